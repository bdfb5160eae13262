/*
 * When the operation option gl_intellexecschema is present, pulls reconciliation data before the
 * operation transaction starts. The bill's extend name chooses the pull kind: account records use
 * OP_PULLACCT and cash flow records use OP_PULLCF. A DataHandleExecuter then runs under a fresh
 * task id, with a FilterParam built from the scheme's organizations and the configured book types.
 * Any other entity pulls nothing.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.handle.impl.DataHandleExecuter;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.util.ICTUtils;
import kd.fi.ict.util.PermissonType;

/**
 * 分录拉取对账关系
 */
public class VchEntryPullDataOp extends AbstractOperationServicePlugIn {

    public static final String OP_PULLACCT = "pullacct";
    
    public static final String OP_PULLCF = "pullcf";
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        super.beforeExecuteOperationTransaction(e);
        String intellexecschema = operateOption.getVariableValue("gl_intellexecschema");
        // The pull runs only when the option carries a value; without it the operation goes on
        // untouched.
        if(Objects.nonNull(intellexecschema)){
            intellSchemeSynData();
        }
    }

    /**
     * 方案定义非手动发起的时候
     */
    private void intellSchemeSynData(){
        // 提前准备数据
        String extendName = this.billEntityType.getExtendName();
        // A new id is generated on every run, so no two pulls share a task id.
        String taskId = DBServiceHelper.genStringId();
        DataHandleExecuter executer = null;
        // If neither extend name matches, executer stays null and the null check below skips the
        // run.
        if("ict_relacctrecord".equals(extendName)){
            executer = new DataHandleExecuter(taskId, getFilterValue(), OP_PULLACCT);
        }
        if("ict_relcfrecord".equals(extendName)){
            executer = new DataHandleExecuter(taskId, getFilterValue(), OP_PULLCF);
        }
        if(Objects.nonNull(executer)){
            executer.run();
        }
    }

    protected FilterParam getFilterValue(){
        FilterParam param = new FilterParam();
        String extendName = this.billEntityType.getExtendName();
        String schemaIdStr = this.getOption().getVariableValue("gl_intellexecschema");
        // The option is parsed as a numeric scheme id, so a non-numeric value throws
        // NumberFormatException here.
        Long schemaid = Long.valueOf(schemaIdStr);
        DynamicObject schemaDyn = BusinessDataServiceHelper.loadSingle(schemaid, "gl_intellexecschema");
        Set<Long> orgIds = new HashSet<>(10);
        schemaDyn.getDynamicObjectCollection("orgentryentity").forEach(value -> orgIds.add(value.getLong("orgid.id")));
        // A scheme with no organization rows falls back to every accounting organization the user
        // may view for this entity.
        if(orgIds.size() == 0) {
            orgIds.addAll(AccSysUtil.getAcctOrgPkList(extendName, false, PermissonType.VIEW));
        }
        param.setOrgIdLst(new ArrayList<>(orgIds));
        param.setBooktypeIdLst(ICTUtils.getAcctBooksTypesOrDefaultByConfig());
        // Marks the filter as coming from a scheme run rather than a manual pull.
        param.setIntellSchema(Boolean.TRUE);
        return param;
    }
}
