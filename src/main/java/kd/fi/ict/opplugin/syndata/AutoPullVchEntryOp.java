/*
 * Pulls transaction vouchers automatically when the operation is started from an intelligent
 * execution scheme. beforeExecuteOperationTransaction acts only when the gl_intellexecschema
 * option is present. intellSchemeSynData then limits itself to the pullacct and pullcf operations,
 * asks getFilterValue for orgs, book types and a date range, and runs a DataHandleExecuter under a
 * freshly generated task id. A null filter, returned when none of the selected orgs is permitted,
 * skips the run.
 */
package kd.fi.ict.opplugin.syndata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.accsys.AccSysUtil;
import kd.fi.ict.business.handle.impl.DataHandleExecuter;
import kd.fi.ict.business.intertrans.syndata.FilterParam;
import kd.fi.ict.util.ICTUtils;

/**
 * 自动拉取交易凭证
 *
 */
public class AutoPullVchEntryOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // bookstype is loaded so that getFilterValue can read bookstype.id from each entity.
        e.getFieldKeys().add("bookstype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String intellexecschema = operateOption.getVariableValue("gl_intellexecschema");
        if(Objects.nonNull(intellexecschema)){
            intellSchemeSynData(e);
        }
    }

    /**
     * 智能执行方案拉取交易凭证
     *
     * @param e 操作参数
     */
    private void intellSchemeSynData(BeforeOperationArgs e) {
        //任务id
        String taskId = DBServiceHelper.genStringId();
        String operationKey = e.getOperationKey();
        //仅处理拉取操作
        if (Arrays.asList("pullacct", "pullcf").contains(operationKey)) {
            FilterParam filterParam = getFilterValue(e.getDataEntities());
            if (Objects.nonNull(filterParam)) {
                DataHandleExecuter executer = new DataHandleExecuter(taskId, filterParam, operationKey);
                executer.run();
            }
        }
    }

    /**
     * 设置自动处理参数
     *
     * @return 拉取过滤参数，无有权限组织时返回null
     *
     */
    protected FilterParam getFilterValue(DynamicObject[] dataEntities) {
        FilterParam param = new FilterParam();
        Set<Long> orgIds = new HashSet<>(10);
        Set<Long> bookTypeIds = new HashSet<>(1);
        // Sets remove duplicates, so many entities sharing an org or book type yield one id each.
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org.id"));
            bookTypeIds.add(dataEntity.getLong("bookstype.id"));
        }
        HasPermOrgResult permOrgResult = AccSysUtil.getAllPermOrgs("ict_autopulldata", "1Q7MJDFAAHQK");
        // Without all-org permission, orgs outside the permitted set are dropped, and if none
        // remain nothing is pulled. Book types are not filtered by permission.
        if (!permOrgResult.hasAllOrgPerm()) {
            orgIds.retainAll(permOrgResult.getHasPermOrgs());
            if (orgIds.isEmpty()) {
                return null;
            }
        }
        param.setOrgIdLst(new ArrayList<>(orgIds));
        param.setBooktypeIdLst(new ArrayList<>(bookTypeIds));
        //设置业务日期范围
        String schemaIdStr = getOption().getVariableValue("gl_intellexecschema");
        // The range starts at execenddate of this scheme's log rows with execstatus "2". These
        // rows are ordered by id descending, so the row with the highest id is used.
        QFilter filter = new QFilter("intelschemaid", "=", Long.valueOf(schemaIdStr));
        filter.and(new QFilter("execstatus", "=", "2"));
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_intelschemasumlog", "execenddate", filter.toArray(), "id desc")) {
            if (Objects.nonNull(ds) && ds.hasNext()) {
                Row next = ds.next();
                param.setBeginBookDate(next.getDate("execenddate"));
                param.setEndBookDate(ICTUtils.getEndCurTime());
            } else {
                param.setBeginBookDate(ICTUtils.getBeforeCurTimeByDays(2));
                param.setEndBookDate(ICTUtils.getEndCurTime());
            }
        }
        //设置智能方案拉取标识
        param.setIntellSchema(Boolean.TRUE);
        return param;
    }

}
