/*
 * Creates a new distributed cache wrapper for the given module on every call; nothing is cached or
 * shared between calls.
 */
package kd.fi.ict.cache;

/**
 * 缓存工具
 */
public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
