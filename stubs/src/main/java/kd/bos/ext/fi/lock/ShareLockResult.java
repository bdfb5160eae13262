/*
 * Stand-in for the platform class of that name: the answer to a lock request; closing it releases
 * a lock that was taken.
 */
package kd.bos.ext.fi.lock;

import kd.bos.dlock.DLock;

public class ShareLockResult implements AutoCloseable {

    private final DLock lock;

    public ShareLockResult(DLock lock) {
        this.lock = lock;
    }

    public boolean isLocked() {
        return lock != null;
    }

    @Override
    public void close() {
        if (lock != null) {
            lock.close();
        }
    }
}
