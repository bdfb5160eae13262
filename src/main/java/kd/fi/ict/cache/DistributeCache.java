/*
 * Wraps the platform's sessionless distributed cache and gives each module its own region named
 * fi-ict- plus the module name, for example fi-ict-BOND_DEBT, so the same key in two modules never
 * collides. Values are plain strings, and put, get and remove pass straight through to that
 * region.
 */
package kd.fi.ict.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 分布式缓存，每个缓存模块一个区域
 */
public class DistributeCache {

    private final DistributeSessionlessCache cache;

    public DistributeCache(CacheModule module) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-ict-" + module.name());
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
