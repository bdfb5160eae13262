/*
 * Names one cache area per transaction type; getCacheModule needs the exact constant name, and
 * valueOf throws IllegalArgumentException for any other string and NullPointerException for null.
 */
package kd.fi.ict.cache;

/**
 * 缓存模块，每种交易类型一个
 */
public enum CacheModule {

    BOND_DEBT,

    CASH_FLOW;

    public static CacheModule getCacheModule(String transactionType) {
        return valueOf(transactionType);
    }
}
