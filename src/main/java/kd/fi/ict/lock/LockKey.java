package kd.fi.ict.lock;

/**
 * 锁前缀，每种交易类型一个，名称即交易类型编码
 */
public enum LockKey {

    BOND_DEBT,

    CASH_FLOW;

    public static LockKey getLockKeyByTransactionType(String transactionType) {
        return valueOf(transactionType);
    }
}
