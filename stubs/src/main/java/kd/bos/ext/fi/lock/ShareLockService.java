/*
 * Stand-in for the platform class of that name: takes a process-wide lock on a key, refused while
 * someone else holds it.
 */
package kd.bos.ext.fi.lock;

import kd.bos.dlock.DLock;

public class ShareLockService {

    public static ShareLockResult requireLock(String key, boolean share, long waitMillis) {
        DLock lock = DLock.create(key);
        return new ShareLockResult(lock.tryLock() ? lock : null);
    }
}
