/*
 * Serializes related-record operations across users with shared distributed locks. The validator
 * added here takes one lock per key built from each data entity and publishes a holder message to
 * a distributed cache under the same key. It rejects entities whose lock is already held
 * elsewhere. Locks obtained are kept in shareLocks for the life of this plugin instance, and
 * onReturnOperation closes them and removes their cache entries. Subclasses inherit both steps and
 * the preloaded header fields.
 */
package kd.fi.ict.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.lock.ShareLockService;
import kd.fi.ict.business.cancelcheck.bean.OperatorLockKey;
import kd.fi.ict.cache.CacheHelper;
import kd.fi.ict.cache.CacheModule;
import kd.fi.ict.cache.DistributeCache;
import kd.fi.ict.enums.TransactionType;

/**
 * @Description 关联单据反勾稽，加锁操作的通用公用逻辑抽象类
 */
public class AbstractRelRecordServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Locks held by this plugin instance, keyed by lock key. A key already present is skipped on
     * later validation so the same lock is never requested twice, and every entry is released in
     * onReturnOperation.
     */
    protected Map<String, ShareLockResult> shareLocks = new HashMap<>(4);


    /**
     * 为字段属性准备预加载字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The list belongs to the event and already holds the operation's keys; these are appended
        // to it, and subclasses can append more after calling super.
        fieldKeys.add("org");
        fieldKeys.add("booktype");
        fieldKeys.add("oporg");
        fieldKeys.add("reconscheme");
        fieldKeys.add("currency");
    }

    /**
     * 新增验证，加锁验证过滤单据
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] entities = this.getDataEntities();
                if (entities.length > 0) {
                    // The message carries the current user name and operation name; it is what
                    // other users see when they fail to get the same lock.
                    String msg = ResManager.loadKDString("用户“%1$s”正在执行相关勾稽操作，请稍后再试。",
                            "AbstractRelRecordServicePlugin_0",
                            "fi-ict-opplugin",
                            RequestContext.get().getUserName(),
                            getOperationName());
                    // The cache module is chosen once from the first entity's transaction type,
                    // and every entity in the batch uses that same cache.
                    TransactionType transactionType = TransactionType.getTransactionTypeByDynamicObjectType(entities[0].getDataEntity());
                    DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType.getTransactionType()));
                    for (ExtendedDataEntity entity : entities) {
                        OperatorLockKey opLockKey = new OperatorLockKey(entity.getDataEntity());
                        String lockKey = opLockKey.getLockKey();
                        // A key already held by this instance, for example two entities producing
                        // the same key, passes without a second lock request or message.
                        ShareLockResult shareLock = shareLocks.get(lockKey);
                        if (Objects.isNull(shareLock)) {
                            //增加分布式锁
                            shareLock = ShareLockService.requireLock(lockKey, true, 0);
                            //判断是否已加锁
                            if (shareLock.isLocked()) {
                                // 写入分布式缓存，供其他用户提示
                                cache.put(lockKey, msg);
                                shareLocks.put(lockKey, shareLock);
                            } else {
                                // The lock is held elsewhere, so the entity fails validation with
                                // the holder's message read back from the cache under the same
                                // key.
                                addMessage(entity, cache.get(lockKey));
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        if (shareLocks.size() > 0) {
            String transactionType = null;
            DistributeCache cache = null;
            for (Map.Entry<String, ShareLockResult> entry : shareLocks.entrySet()) {
                String key = entry.getKey();
                if (Objects.isNull(transactionType)) {
                    // The cache module comes from the text before the first hyphen of the first
                    // key and is reused for every other key in the map.
                    transactionType = key.split("-")[0];
                    cache = CacheHelper.getDistributeCache(CacheModule.getCacheModule(transactionType));
                }
                // Closing releases the distributed lock; the matching cache entry is then dropped
                // so no holder message remains for that key.
                entry.getValue().close();//释放锁
                if (Objects.nonNull(cache) && Objects.nonNull(key)) {
                    cache.remove(key);
                }
            }
        }
    }


}
