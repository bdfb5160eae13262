/*
 * One lock prefix per transaction type, found by exact name match; an unknown code ends in a
 * KDBizException whose localized message carries that code.
 */
package kd.fi.ict.lock;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 锁前缀，每种交易类型一个，名称即交易类型编码
 */
public enum LockKey {

    BOND_DEBT,

    CASH_FLOW;

    public static LockKey getLockKeyByTransactionType(String transactionType) {
        for (LockKey lockKey : values()) {
            if (lockKey.name().equals(transactionType)) {
                return lockKey;
            }
        }
        // Reached only when no constant matched; null input also ends here, since equals(null) is
        // false.
        throw new KDBizException(ResManager.loadKDString("不支持的交易类型：%1$s。", "LockKey_0", "fi-ict-business", transactionType));
    }
}
