/*
 * An immutable map key that pairs a book type id with a reconciliation type id.
 * VerifySchemeValidator uses it to group other schemes' item numbers, so equality and hashing both
 * depend on exactly these two fields.
 */
package kd.fi.ict.opplugin.verfischeme.validate;

import java.util.Objects;

/**
 * <p>
 * Description: 方案级别校验分组Key
 * </p>
 */
public class BooKTypeAcctTableGroupKey {

    /**
     * 账簿类型ID
     */
    private final long bookTypeId;

    /**
     * 对账类型
     */
    private final long acctTableId;

    public BooKTypeAcctTableGroupKey(long bookTypeId, long acctTableId) {
        this.bookTypeId = bookTypeId;
        this.acctTableId = acctTableId;
    }

    /**
     * 初始化
     * @param bookTypeId 账簿类型ID
     * @param acctTableId 对账类型
     * @return 分组key
     */
    public static BooKTypeAcctTableGroupKey of(long bookTypeId, long acctTableId) {
        return new BooKTypeAcctTableGroupKey(bookTypeId, acctTableId);
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BooKTypeAcctTableGroupKey groupKey = (BooKTypeAcctTableGroupKey) o;
        return bookTypeId == groupKey.bookTypeId && acctTableId == groupKey.acctTableId;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal keys in the same bucket.
        return Objects.hash(bookTypeId, acctTableId);
    }
}
