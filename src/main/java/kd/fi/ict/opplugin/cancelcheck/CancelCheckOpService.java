/*
 * Cancels reconciliation for two record types with one plugin: ict_check_record entities count as
 * account reconciliation and any other entity type as cash flow reconciliation. That choice
 * decides the extra entry fields loaded and the type flag sent to the report check. Validation
 * first adds the inherited lock validator. It then asks a remote bcm service, once per distinct
 * org and period, whether the related report is audited, and blocks every entity tied to an
 * audited one. In the transaction the actual cancellation is delegated to a service picked by
 * entity name, and entities it reports as failed are dropped from the operation with fatal errors.
 */
package kd.fi.ict.opplugin.cancelcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ict.business.cancelcheck.service.AbstractCancelCheckService;
import kd.fi.ict.business.cancelcheck.service.CancelCheckServieFactory;
import kd.fi.ict.enums.VerifyType;
import kd.fi.ict.opplugin.AbstractRelRecordServicePlugin;

/**
 * @Description 取消往来对账， 取消资金对账 共用的操作插件， 区别性逻辑通过工厂获取的服务实现
 */
public class CancelCheckOpService extends AbstractRelRecordServicePlugin {

    /**
     * 日志工具
     */
    protected Log LOGGER = LogFactory.getLog(CancelCheckOpService.class);

    /**
     * 判断取消勾稽的主体 是 资金勾稽还是往来勾稽
     *
     * @return
     */
    private VerifyType getVerifyType() {
        // Only the exact entity name ict_check_record maps to ACCT; every other bill type maps to
        // CF.
        String billEntityTypeName = this.billEntityType.getName();
        if ("ict_check_record".equals(billEntityTypeName)) {
            return VerifyType.ACCT;//往来勾稽
        } else {
            return VerifyType.CF;//资金勾稽
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.relrecordid");
        fieldKeys.add("entryentity.amtverify");
        fieldKeys.add("entryentity.amtbal");
        // getVerifyType returns a single value, so exactly one of these two blocks adds its
        // type-specific amount fields.
        if (VerifyType.ACCT == getVerifyType()) {//往来勾稽
            fieldKeys.add("entryentity.amtverifyloc");
            fieldKeys.add("entryentity.amtballoc");
            fieldKeys.add("entryentity.loccur");
        }
        if (VerifyType.CF == getVerifyType()) {//资金勾稽
            fieldKeys.add("entryentity.concurrency");
            fieldKeys.add("entryentity.convertamt");
            fieldKeys.add("entryentity.convertamtbal");
            fieldKeys.add("entryentity.convertamtverify");
        }
        fieldKeys.add("entryentity.org");
        fieldKeys.add("entryentity.opporg");
        fieldKeys.add("entryentity.currency");
        fieldKeys.add("entryentity.relrecordid");
        fieldKeys.add("entryentity.dc");
        fieldKeys.add("entryentity.voucherid");

        //获取上下文信息
        fieldKeys.add("verifyscheme");
        fieldKeys.add("checktype");
        fieldKeys.add("period");
        // Period year and begin date are read by the validator below to group entities for the
        // report check.
        fieldKeys.add("period.periodyear");
        fieldKeys.add("period.begindate");
        fieldKeys.add("curorg");
        fieldKeys.add("booktype");
        fieldKeys.add("oporg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                // Entities are grouped by ParamVO so each distinct org, year, period, date and
                // type is checked remotely once, however many entities share it.
                Map<ParamVO, List<ExtendedDataEntity>> params = new HashMap<>(8);
                for (ExtendedDataEntity entity : entities) {
                    DynamicObject dynObj = entity.getDataEntity();
                    String periodyear = dynObj.getString("period.periodyear");
                    String periodNumber = dynObj.getString("period.number");
                    Date begindate = dynObj.getDate("period.begindate");
                    // Type flag for the report check: 0 for account reconciliation, 1 for cash
                    // flow.
                    String type = VerifyType.ACCT == getVerifyType() ? "0" : "1";
                    // Each entity is registered under its own org and again under its opposite
                    // org, so an audited report on either side blocks it.
                    params.computeIfAbsent(
                            ParamVO.of(dynObj.getString("curorg.number"), periodyear, periodNumber, begindate, type), x -> new ArrayList<>(8)
                    ).add(entity);
                    params.computeIfAbsent(
                            ParamVO.of(dynObj.getString("oporg.number"), periodyear, periodNumber, begindate, type), x -> new ArrayList<>(8)
                    ).add(entity);
                }
                for (Map.Entry<ParamVO, List<ExtendedDataEntity>> entry : params.entrySet()) {
                    // Example: three entities in org A against opposite org B for the same period
                    // give two keys and two remote calls, not six.
                    Map<String, Object> checkResult = checkReportStatus(entry.getKey().getValueMap());
                    // A null result from a failed remote call, or a false status, lets the group
                    // through. A true status attaches the service's msg to every entity in the
                    // group.
                    if (Objects.nonNull(checkResult) && (boolean) checkResult.get("status")) {
                        String msg = String.valueOf(checkResult.get("msg"));
                        for (ExtendedDataEntity dataEntity : entry.getValue()) {
                            this.addMessage(dataEntity, msg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // voucherids is an optional JSON list. A blank or missing value leaves the list empty, and
        // the list is passed to the cancel service either way.
        String voucherParams = this.getOption().getVariableValue("voucherids", "");//凭证id
        List<Long> voucherids = new ArrayList<>(10);
        if (StringUtils.isNotBlank(voucherParams)) {
            voucherids.addAll(SerializationUtils.fromJsonString(voucherParams, List.class));
        }
        String billEntityName = this.billEntityType.getName();

        //通过工厂获取取消勾稽服务
        AbstractCancelCheckService cancelCheckService = CancelCheckServieFactory.getService(billEntityName);
        // A null service means the entity name is unsupported, which falls through to the
        // exception below and aborts the operation.
        if (null != cancelCheckService) {//校验工厂模式获取服务是否支持
            // The service returns a map from primary key to error message for the entities it
            // could not cancel; an empty map means all succeeded.
            Map<Object, String> pkToError = cancelCheckService.cancelCheck(billEntityName, e.getDataEntities(), voucherids);
            if (!pkToError.isEmpty()) {
                OperationResult delResult = this.getOperationResult();
                for (Map.Entry<Object, String> errorInfo : pkToError.entrySet()) {
                    // Each failure becomes a fatal error bound to that entity's primary key, so it
                    // is reported against the right record.
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("ICT_CANCEL_CHECK", ErrorLevel.FatalError, errorInfo.getKey());
                    operateErrorInfo.setMessage(errorInfo.getValue());
                    operateErrorInfo.setTitle(ResManager.loadKDString("取消勾稽", "CancelCheckOpService_1", "fi-ict-opplugin"));
                    delResult.addErrorInfo(operateErrorInfo);
                }
                // A single failure marks the whole result unsuccessful, even though the other
                // entities carry on.
                delResult.setSuccess(false);


                Set<Object> failPkValueSet = pkToError.keySet();
                // Failed entities are removed from the event so that later steps of the operation
                // only see the ones that were cancelled.
                DynamicObject[] successDataEntities = Arrays.stream(e.getDataEntities())
                        .filter(x -> !failPkValueSet.contains(x.getPkValue()))//过滤不执行成功的
                        .toArray(DynamicObject[]::new);
                e.setDataEntities(successDataEntities);
            }
            // This return is the only normal exit; the throw below is reached only when no service
            // was found.
            return;
        }
        throw new KDBizException(ResManager.loadKDString("没有找到对应的反勾稽操作服务，请联系管理员检查。", "CancelCheckOpService_2", "fi-ict-opplugin"));
    }

    /**
     * 查询报表审核状态
     *
     * @return check结果封装为status和msg
     */
    protected Map<String, Object> checkReportStatus(Map<String, Object> param) {
        // Any RuntimeException from the remote call is logged and mapped to null, so the validator
        // treats an unreachable service as not audited.
        try {
            return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "bcm", "ReportToVoucherMsService"
                    , "isAuditted4ict", param);
        } catch (RuntimeException e) {
            LOGGER.error(e);
            return null;
        }
    }

    /**
     * 参数结构抽出封装
     */
    static class ParamVO {
        /**
         * Fields are never changed after construction, which keeps hashCode stable while instances
         * serve as HashMap keys.
         */
        private String org;
        private String year;
        private String period;
        private Date date;
        private String type;

        public ParamVO(String org, String year, String period, Date date, String type) {
            this.org = org;
            this.year = year;
            this.period = period;
            this.date = date;
            this.type = type;
        }

        public static ParamVO of(String org, String year, String period, Date date, String type) {
            return new ParamVO(org, year, period, date, type);
        }

        /**
         * The keys org, year, period, date and type are the parameter names passed to
         * isAuditted4ict.
         */
        public Map<String, Object> getValueMap() {
            Map<String, Object> param = new HashMap<>(5);
            param.put("org", this.org);
            param.put("year", this.year);
            param.put("period", this.period);
            param.put("date", this.date);
            param.put("type", this.type);
            return param;
        }

        /**
         * equals and hashCode both cover all five fields, so entities share a group only when
         * every value matches, with null equal to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ParamVO paramVO = (ParamVO) o;
            return Objects.equals(org, paramVO.org)
                    && Objects.equals(year, paramVO.year)
                    && Objects.equals(period, paramVO.period)
                    && Objects.equals(date, paramVO.date)
                    && Objects.equals(type, paramVO.type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(org, year, period, date, type);
        }

    }
}
