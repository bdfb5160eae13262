/*
 * Performs a manual reconciliation between selected own-side and counterpart rows in three phases:
 * a validator takes a shared lock, beginOperationTransaction does the matching, and
 * onReturnOperation gives the locks back. The validator stores each lock it obtains in shareLocks,
 * and this map is the only state linking it to onReturnOperation, so a lock lasts from validation
 * until the operation returns. In the transaction, the selected rows arrive as JSON option
 * variables and become RecordManualVo lists. They are resolved to voucher rows by a handle picked
 * by showtype and converted to a ManualReconciliationInfo. That info then passes service
 * validation, optional extension-plugin validation and service processing, all under a per-record
 * mutex.
 */
package kd.fi.ict.opplugin.manualrelverigy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.business.opservice.manualrelverigy.IManualReconciliationLogService;
import kd.fi.ict.business.opservice.manualrelverigy.converttomanual.ManualReconciliationConvertToManualReconciliation;
import kd.fi.ict.business.opservice.manualrelverigy.factory.GetManualReconciliationLogServiceFactory;
import kd.fi.ict.business.opservice.manualrelverigy.factory.GetVchDataHandleFactory;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.common.manualrelverigy.ManualReconciliationInfo;
import kd.fi.ict.entity.RecordManualVo;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.lock.LockKey;
import kd.fi.ict.util.IctDataMutexUtil;
import kd.sdk.fi.ict.extpoint.IAutoReconcValidate;

/**
 * 手工勾兑服务
 *
 */
public class ManualReconciliationOp extends AbstractOperationServicePlugIn {

    /**
     * Lock results keyed by lock key string, filled by the validator and closed in
     * onReturnOperation. A key already present here makes the validator reject the entity instead
     * of locking again.
     */
    protected Map<String, ShareLockResult> shareLocks = new HashMap<>(4);

    protected Log LOGGER = LogFactory.getLog(ManualReconciliationOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = getDataEntities();
                // Only the first entity decides the lock: its showtype, org, book type,
                // counterpart org, currency and verify scheme build one key for the whole batch.
                // With no entities, nothing is locked.
                if (entities.length > 0) {
                    String msg = ResManager.loadKDString("%1$s\u6b63\u5728\u6267\u884c%2$s\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                            "ManualReconciliationOp_1", "fi-ict-opplugin",
                            RequestContext.get().getUserName(), getOperationName());
                    DynamicObject entity = entities[0].getDataEntity();
                    // The showtype "acct_type" (account records) selects BOND_DEBT, and every other
                    // value, including null, selects CASH_FLOW. The type name also picks the cache
                    // module.
                    TransactionType transactionType = "acct_type".equals(entity.getString("showtype")) ? TransactionType.BOND_DEBT : TransactionType.CASH_FLOW;
                    OperatorLockKey opLockKey = new OperatorLockKey(LockKey.getLockKeyByTransactionType(transactionType.name()), entity.getLong("org_id"), entity.getLong("bookType_id")
                            , entity.getLong("oppoorg_id"), entity.getLong("currency_id"), entity.getLong("verifyscheme_id"));
                    DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType.name()));
                    String lockKey = opLockKey.getLockKey();
                    ShareLockResult shareLock = shareLocks.get(lockKey);
                    if (Objects.isNull(shareLock)) {
                        shareLock = ShareLockService.requireLock(lockKey, true, 0);
                        // Only a lock that is actually held is kept for later release, and only its
                        // holder writes the message naming the current user and operation under the
                        // lock key. A failed attempt leaves the map untouched and fails the first
                        // entity with the holder's cached message.
                        if (shareLock.isLocked()) {
                            cache.put(lockKey, msg);
                            shareLocks.put(lockKey, shareLock);
                        } else {
                            addMessage(entities[0], cache.get(lockKey));
                        }
                    } else {
                        // The key is already held by this plugin instance, so the request is
                        // rejected rather than locked twice.
                        addMessage(entities[0], cache.get(lockKey));
                    }
                }
            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ManualReconciliationConvertToManualReconciliation manualReconciliationConvert = new ManualReconciliationConvertToManualReconciliation();

        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first data entity is passed to the converter, and it also supplies the entity
        // type name used for the record mutex.
        DynamicObject dataEntity = dataEntities[0];
        // 解析本方和对方勾选的行
        List<LinkedHashMap<String,Object>> bselList = (List<LinkedHashMap<String,Object>>)  SerializationUtils.fromJsonString(operateOption.getVariableValue("select_b_entryentity"), List.class);
        List<LinkedHashMap<String,Object>> dselList = (List<LinkedHashMap<String,Object>>)  SerializationUtils.fromJsonString(operateOption.getVariableValue("select_d_entryentity"), List.class);

        List<RecordManualVo> bselectList = toRecordManualVos(bselList);
        List<RecordManualVo> dselectList = toRecordManualVos(dselList);

        String showType = operateOption.getVariableValue("showtype");
        String remark = operateOption.getVariableValue("remark");
        String currentTime = operateOption.getVariableValue("current_time");

        // 查询勾选行对应的凭证数据
        List<Map<String,Object>> bentryList = GetVchDataHandleFactory.getHandle(showType).compileSelectRows(bselectList);
        // Only the own side must resolve to at least one voucher row. An empty counterpart result
        // still goes on to conversion.
        if(bentryList.size() == 0){
            throw new KDBizException(ResManager.loadKDString("\u60a8\u52fe\u9009\u7684\u672c\u65b9\u5173\u8054\u4ea4\u6613\u51ed\u8bc1\u5df2\u88ab\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u518d\u91cd\u8bd5\u3002","ManualReconciliationOp_0", "fi-ict-opplugin"));
        }
        List<Map<String,Object>> dentryList = GetVchDataHandleFactory.getHandle(showType).compileSelectRows(dselectList);

        // init must run before convert and validate, because validate later receives the converter
        // itself rather than the converted info.
        manualReconciliationConvert.init(dataEntity, bselList,dselList,showType,remark,currentTime);
        // 转换为手工勾兑信息
        ManualReconciliationInfo manualReconciliationInfo = manualReconciliationConvert.convert(bentryList, dentryList);
        // 进行校验和分录处理
        IManualReconciliationLogService service = GetManualReconciliationLogServiceFactory.getService(manualReconciliationInfo.getShowType());

        // Record ids of both sides are merged into one set, so an id selected on both sides is
        // locked once.
        Set<Long> recordIds = bselectList.stream().map(RecordManualVo::getRecordId).collect(Collectors.toSet());
        recordIds.addAll(dselectList.stream().map(RecordManualVo::getRecordId).collect(Collectors.toSet()));
        // When requireMutex returns a non-empty map, another caller holds one of the records: the
        // operation is cancelled with its messages and control falls through to the logging,
        // skipping validation and processing. The finally block frees the ids this call locked
        // (batchRelease frees only the caller's own locks) on every path, a thrown one included.
        Map<Long, String> requireMutex = IctDataMutexUtil.requireMutex(dataEntity.getDataEntityType().getName(), recordIds);
        try {
            if(requireMutex.size()>0){
                operationResult.setSuccess(false);
                operationResult.setMessage(String.join("", requireMutex.values()));
                e.setCancelOperation(true);
            } else {
                Map<String, Object> validateResult = service.validate(manualReconciliationConvert);
                // cancelIfFailed returns true on failure, so a true result has already cancelled the
                // operation and set the message.
                if (cancelIfFailed(e, validateResult)) {
                    return;
                }

                // 调用扩展插件进行校验
                PluginProxy<IAutoReconcValidate> pluginProxy = PluginProxy.create(IAutoReconcValidate.class, "fi.ict.autoReconc.validate");
                // Extension plugins run only when at least one is registered for the extension point.
                // They receive the two record id lists in selection order, plus a map of org,
                // counterpart org, period, currency and verify scheme ids taken from the converted
                // info.
                if (pluginProxy.getPlugins().size() > 0){
                   List<Long> bRecordIdList = bselectList.stream().map(rec -> rec.getRecordId()).collect(Collectors.toList());
                   List<Long> dRecordIdList = dselectList.stream().map(rec -> rec.getRecordId()).collect(Collectors.toList());
                   Map<String,Long> infoMap = new HashMap<>(5);
                   infoMap.put("org",manualReconciliationInfo.getOrg());
                   infoMap.put("oppoorg",manualReconciliationInfo.getOppoorg());
                   infoMap.put("period",manualReconciliationInfo.getPeriod());
                   infoMap.put("currency",manualReconciliationInfo.getCurrency());
                   infoMap.put("verifyscheme",manualReconciliationInfo.getVerifyscheme());
                    List<String> validateResultList = pluginProxy.callReplace(proxy -> proxy.noDiffManualAutoValidate(bRecordIdList, dRecordIdList,
                                                                                       infoMap));
                    // Only the first entry of the plugin result is inspected: a non-null first string
                    // becomes the failure message and cancels the operation. An empty list or a null
                    // first entry lets processing continue.
                    if (null != validateResultList &&
                        validateResultList.size() > 0 &&
                        null != validateResultList.get(0)) {
                        operationResult.setSuccess(false);
                        operationResult.setMessage(validateResultList.get(0));
                        e.setCancelOperation(true);
                        return;
                    }
                }

                // Processing runs only after both validations pass.
                Map<String, Object> processResult = service.process(manualReconciliationInfo);
                if (cancelIfFailed(e, processResult)) {
                    return;
                }
            }
        } finally {
            IctDataMutexUtil.batchRelease(dataEntity.getDataEntityType().getName(), recordIds);
        }
        // The selections are logged on every path that does not return early, which means after
        // successful processing and after a non-empty mutex result.
        LOGGER.info("- bselList:{}",SerializationUtils.toJsonString(bselectList));
        LOGGER.info("- dselList:{}",SerializationUtils.toJsonString(dselectList));

    }


    /**
     * Builds one RecordManualVo per JSON map, keeping list order. recordId and index are cast
     * directly, so they must arrive as Long and Integer. The amounts go through String.valueOf, so
     * either a number or a numeric string parses, while a missing amount becomes "null" and throws
     * NumberFormatException.
     */
    private List<RecordManualVo> toRecordManualVos(List<LinkedHashMap<String, Object>> selList) {
        List<RecordManualVo> selectList = new ArrayList<>(10);
        for (LinkedHashMap<String, Object> linkedHashMap : selList) {
            RecordManualVo vo = new RecordManualVo();
            vo.setRecordId((Long) linkedHashMap.get("recordId"));
            vo.setTaoriamount(new BigDecimal(String.valueOf(linkedHashMap.get("taoriamount"))));
            vo.setTlocalcur(new BigDecimal(String.valueOf(linkedHashMap.get("tlocalcur"))));
            vo.setIndex((Integer) linkedHashMap.get("index"));
            selectList.add(vo);
        }
        return selectList;
    }

    /**
     * 校验结果不成功时设置失败信息并取消操作
     *
     * @return 结果不成功时返回true
     */
    private boolean cancelIfFailed(BeginOperationTransactionArgs e, Map<String, Object> result) {
        // The success entry is unboxed, so the map must hold a Boolean under "success"; a missing
        // entry throws NullPointerException.
        if (!(boolean) result.get("success")) {
            operationResult.setSuccess(false);
            operationResult.setMessage((String) result.get("message"));
            e.setCancelOperation(true);
            return true;
        }
        return false;
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Closes every lock taken by the validator and removes its cached message. The cache
        // module is derived once, from the text before the first dash of the first key, and reused
        // for all keys. It matches the module the validator used as long as every key starts with
        // the same transaction type name.
        if (shareLocks.size() > 0) {
            String transactionType = null;
            DistributeCache cache = null;
            for (Map.Entry<String, ShareLockResult> entry : shareLocks.entrySet()) {
                String key = entry.getKey();
                if (Objects.isNull(transactionType)) {
                    transactionType = key.split("-")[0];
                    cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType));
                }
                entry.getValue().close();
                if (Objects.nonNull(cache) && Objects.nonNull(key)) {
                    cache.remove(key);
                }
            }
        }
    }

}
