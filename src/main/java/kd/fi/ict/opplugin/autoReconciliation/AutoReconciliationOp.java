/*
 * Runs automatic reconciliation for every scheme string passed in the autoScheme operation option,
 * one after another inside the operation transaction. Each string is split into org, opposite org,
 * scheme, currency, transaction type and book type. These are combined with the period from the
 * first data entity and handed to the reconciliation implementation chosen for that transaction
 * type. A distributed lock per org, opposite org, scheme and currency makes a scheme that is
 * already being reconciled get skipped instead of waited for.
 */
package kd.fi.ict.opplugin.autoReconciliation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ict.business.autoreconcil.AutoReconciliationFactory;
import kd.fi.ict.business.autoreconcil.IAutoReconciliation;
import kd.fi.ict.business.bean.AutoCondition;
import kd.fi.ict.lock.CrossCheckLockKey;
import kd.fi.ict.lock.LockKey;

/**
 * @Description 自动对账操作插件
 */
public class AutoReconciliationOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AutoReconciliationOp.class);

    /**
     * First data entity of the current operation. autoReconProcess reads period_id from it, so it
     * must be set before any scheme runs.
     */
    private DynamicObject dataEntity;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        dataEntity = dynamicObjects[0];
        //自动对账方案
        String autoScheme = operateOption.getVariableValue("autoScheme");
        List<String> paramList = (List<String>) SerializationUtils.fromJsonString(autoScheme, List.class);
        // Success starts true and only a KDException turns it false. The message keeps the last
        // failure, and the remaining schemes still run.
        operationResult.setSuccess(true);
        for (String reconScheme : paramList) {
            try {
                this.autoReconProcess(reconScheme);
            } catch (KDException ex) {
                operationResult.setSuccess(false);
                operationResult.setMessage(ex.getMessage());
                logger.error(ex);
            }
        }
        logger.info("所有方案执行完毕!");
    }

    private void autoReconProcess(String reconScheme) {
        logger.info("开始执行对账任务:方案:{}", reconScheme);
        List<Long> orgList = new ArrayList<>();
        List<Long> oppOrgList = new ArrayList<>();
        // Example: 101,202,303,1,T,x,7 gives org 101, opposite org 202, scheme 303, currency 1,
        // transaction type T and book type 7. The sixth part is not read, because the period comes
        // from the data entity instead.
        String[] reconStr = reconScheme.split(",");
        String orgId = reconStr[0];
        String oppOrgId = reconStr[1];
        String schemeId = reconStr[2];
        String currencyId = reconStr[3];
        String transactionType = reconStr[4];
        long period_id = this.dataEntity.getLong("period_id");
        String bookTypeId = reconStr[6];
        orgList.add(Long.valueOf(orgId));
        oppOrgList.add(Long.valueOf(oppOrgId));
        //增加分布式锁
        CrossCheckLockKey checkLockKey = new CrossCheckLockKey(LockKey.getLockKeyByTransactionType(transactionType), Long.parseLong(orgId), Long.parseLong(oppOrgId), Long.parseLong(schemeId), Long.parseLong(currencyId));
        // try-with-resources closes the lock whether reconciliation returns or throws.
        try (DLock dLock = DLock.create(checkLockKey.getKey()).fastMode()) {
            //判断是否已加锁
            if (dLock.tryLock()) {
                AutoCondition autoCondition = new AutoCondition(orgList, Long.parseLong(bookTypeId), oppOrgList, period_id, Long.valueOf(schemeId), Long.valueOf(currencyId));
                IAutoReconciliation reconciliation = AutoReconciliationFactory.getReconciliation(transactionType);
                long now = System.currentTimeMillis();
                reconciliation.autoProcess(autoCondition);
                logger.info("==AutoReconciliationOp==对账总耗时:{}", System.currentTimeMillis() - now);
            } else {
                logger.info("【对账方案】:{}有其他方案正在对账，请稍后再试！", reconScheme);
            }
        }
    }

}
