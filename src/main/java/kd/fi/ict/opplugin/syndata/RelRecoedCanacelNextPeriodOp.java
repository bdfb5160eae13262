/*
 * Undoes a move to the next period on relation records, stepping back one period per run. The
 * validator rejects records whose period precedes ori_period, records whose period still equals
 * ori_period, and records whose status is ALL_CHECK. The transaction step then moves each
 * remaining record's period back by one, resets billstatus to A and refreshes lastupdatetime.
 * Finally it saves the records and writes a CANNEXTPERIOD amount log.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ict.constant.RelRecordField;
import kd.fi.ict.enums.CheckStatus;
import kd.fi.ict.enums.OperationType;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;
import kd.fi.ict.pullcheck.IPuchAmtLog;
import kd.fi.ict.pullcheck.PuchLogFactory;
import kd.fi.ict.util.PeriodUtil;

/**
 * 撤销转下期状态数据
 *
 */
public class RelRecoedCanacelNextPeriodOp extends AbstractRelRecordServicePlugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field the validator reads or the transaction writes is added here, so that the
        // loaded entities carry it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("lastupdatetime");
        fieldKeys.add("ori_period");
        fieldKeys.add("period");
        fieldKeys.add("isnextperiod");
        fieldKeys.add("status");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject dyn = data.getDataEntity();
                    long period = dyn.getLong(RelRecordField.id("period"));
                    long oriPeriod = dyn.getLong(RelRecordField.id("ori_period"));
                    // Each failed check adds its own message, and the status check is independent
                    // of the period checks. One record can therefore collect two messages.
                    if (period < oriPeriod) {
                        this.addMessage(data, ResManager.loadKDString("\u5bf9\u8d26\u65e5\u671f\u4e0d\u5141\u8bb8\u5c0f\u4e8e\u8bb0\u8d26\u65e5\u671f\u3002",
                                "RelRecoedCanacelNextPeriodOp_0", "fi-ict-opplugin"));
                    }
                    if (period == oriPeriod) {
                        this.addMessage(data, ResManager.loadKDString("\u6570\u636e\u672a\u6267\u884c\u8fc7\u201c\u8f6c\u4e0b\u671f\u201d\u64cd\u4f5c\uff0c\u65e0\u9700\u6267\u884c\u201c\u64a4\u9500\u8f6c\u4e0b\u671f\u201d\u64cd\u4f5c\u3002",
                                "RelRecoedCanacelNextPeriodOp_2", "fi-ict-opplugin"));
                    }
                    // 已勾稽的数据不允许撤销转下期
                    if (CheckStatus.ALL_CHECK.getValue().equals(dyn.getString("status"))) {
                        this.addMessage(data, ResManager.loadKDString("\u5df2\u7ecf\u52fe\u7a3d\u7684\u6570\u636e\u4e0d\u80fd\u53d6\u6d88\u8f6c\u5165\u4e0b\u671f\u3002",
                                "RelRecoedCanacelNextPeriodOp_1", "fi-ict-opplugin"));
                    }
                }
            }
        });

    }


    /**
     * 修改‘对账日期’为上一期，同时更新‘最后更新时间’
     *
     * @param e 操作参数
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {
            // 变更单据状态为暂存
            dyn.set("billstatus", "A");
            // 设置为上一期
            long prePeriodId = PeriodUtil.getPreviousPeriod(dyn.getLong(RelRecordField.id("period"))).getLong("id");
            dyn.set("period", prePeriodId);
            // 更新最后更新时间
            dyn.set("lastupdatetime", TimeServiceHelper.getTimeStamp());
            // 将标记是否是下期勾兑记录置为否
            if (dyn.getLong(RelRecordField.id("ori_period")) == prePeriodId) {
                dyn.set("isnextperiod", false);
            }

        }
        // Saving and logging are skipped for an empty batch. The log implementation is chosen by
        // the entity type name of the first record and receives all records.
        if (dataEntities.length > 0) {
            SaveServiceHelper.update(dataEntities);
            IPuchAmtLog checkBalLog = PuchLogFactory.getPuchLog(dataEntities[0].getDynamicObjectType().getName());
            checkBalLog.setAddLog(dataEntities, OperationType.CANNEXTPERIOD);
        }
    }

}
