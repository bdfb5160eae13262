/*
 * Rejects a submitted move to the next period by returning relation records to billstatus A. The
 * validator admits only records whose billstatus is B. endOperationTransaction then resets
 * billstatus, refreshes lastupdatetime and saves every record in the batch.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;

/**
 * 拒绝转下期状态数据
 *
 */
public class RelRecordRejectNextPeriodOp extends AbstractRelRecordServicePlugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded so that the validator can read billstatus and the transaction
        // can write billstatus and lastupdatetime.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("status");
        fieldKeys.add("billstatus");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] extEntitys = this.getDataEntities();
                for (ExtendedDataEntity extEntity : extEntitys) {
                    DynamicObject entity = extEntity.getDataEntity();
                    // 单据状态
                    String billStatus = entity.getString("billstatus");
                    // Any other value, including a null billstatus, fails the record with the same
                    // message.
                    if (!"B".equals(billStatus)) {
                        this.addMessage(extEntity, ResManager.loadKDString("\u4ec5\u652f\u6301\u5bf9\u201c\u63d0\u4ea4\u8f6c\u5165\u4e0b\u671f\u201d\u72b6\u6001\u7684\u6570\u636e\u6267\u884c\u6b64\u64cd\u4f5c\u3002",
                                "RelRecordRejectNextPeriodOp_0", "fi-ict-opplugin"));
                    }
                }
            }

            public ErrorLevel getErrorLevl() {
                return ErrorLevel.Error;
            }
        });
    }

    /**
     * The period fields are neither loaded nor changed here; only the bill status and the
     * timestamp are reset before saving.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {

            // 变更单据状态为暂存
            dyn.set("billstatus", "A");

            // 更新最后更新时间
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());

        }
        // All records are saved in one update call, after the loop has set both fields on each of
        // them.
        SaveServiceHelper.update(dataEntities);
    }

}
