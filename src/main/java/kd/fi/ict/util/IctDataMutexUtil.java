/*
 * Takes and releases per-record distributed locks in batches. requireMutex tries each id without
 * waiting and remembers every lock it got in a per-thread map, and batchRelease closes the
 * matching entries. Release therefore has to run on the locking thread with the same entity name;
 * ids never locked there are skipped.
 */
package kd.fi.ict.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * 数据互斥：每条数据一把锁，键为 实体-id；锁归加锁的线程所有，只能由它释放
 */
public class IctDataMutexUtil {

    /**
     * Per-thread map from key to held lock; entries stay until batchRelease removes them.
     */
    private static final ThreadLocal<Map<String, DLock>> LOCKS = ThreadLocal.withInitial(HashMap::new);

    /**
     * @return 未能加锁的数据id及提示
     */
    public static Map<Long, String> requireMutex(String entityName, Set<Long> ids) {
        Map<Long, String> failed = new HashMap<>(4);
        for (Long id : ids) {
            String key = entityName + "-" + id;
            DLock lock = DLock.create(key);
            // tryLock does not wait: a held record goes into the failed map and the loop goes on,
            // so some ids can end up locked while others fail, and the caller still has to release
            // the ones it got.
            if (lock.tryLock()) {
                LOCKS.get().put(key, lock);
            } else {
                failed.put(id, ResManager.loadKDString("数据%1$s正在被其他操作处理，请稍后再试。",
                        "IctDataMutexUtil_0", "fi-ict-business", id));
            }
        }
        // An empty map means every id was locked; an empty ids set also returns an empty map.
        return failed;
    }

    public static void batchRelease(String entityName, Set<Long> ids) {
        for (Long id : ids) {
            DLock lock = LOCKS.get().remove(entityName + "-" + id);
            if (lock != null) {
                lock.close();
            }
        }
    }
}
