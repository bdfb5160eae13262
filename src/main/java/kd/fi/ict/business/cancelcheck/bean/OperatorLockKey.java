/*
 * Builds a dash-joined lock key string from a lock name and the ids that identify a group of
 * relation or check records, so any operation on the same group yields the same string. The second
 * constructor reads those ids from either record shape.
 */
package kd.fi.ict.business.cancelcheck.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.lock.LockKey;

/**
 * 关联记录操作锁：交易类型-组织-账簿类型-对方组织-币别-对账方案
 */
public class OperatorLockKey {

    private final String lockKey;

    public OperatorLockKey(LockKey lockKey, long org, long bookType, long oporg, long currency, long scheme) {
        this.lockKey = String.join("-", lockKey.name(), String.valueOf(org), String.valueOf(bookType),
                String.valueOf(oporg), String.valueOf(currency), String.valueOf(scheme));
    }

    /**
     * 关联记录取 org、reconscheme，勾稽记录取 curorg、verifyscheme
     */
    public OperatorLockKey(DynamicObject record) {
        // A record without an "org" property is read as a check record, using curorg and
        // verifyscheme. For org 1, book type 2, opposite org 3, currency 4 and scheme 5, the key
        // ends in "-1-2-3-4-5".
        this(LockKey.getLockKeyByTransactionType(TransactionType.getTransactionTypeByDynamicObjectType(record).getTransactionType()),
                record.getLong(record.containsProperty("org") ? "org_id" : "curorg_id"), record.getLong("booktype_id"),
                record.getLong("oporg_id"), record.getLong("currency_id"),
                record.getLong(record.containsProperty("reconscheme") ? "reconscheme_id" : "verifyscheme_id"));
    }

    public String getLockKey() {
        return lockKey;
    }
}
