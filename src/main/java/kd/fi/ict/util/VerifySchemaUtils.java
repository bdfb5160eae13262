/*
 * Loads the verify schemes of one org and book type whose transaction type code matches the verify
 * type, selecting only id, book type and entry rows.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ict.enums.TransactionType;
import kd.fi.ict.enums.VerifyType;

/**
 * 对账方案查询
 */
public class VerifySchemaUtils {

    /**
     * 组织、账簿类型下该勾稽类型对应交易类型的已保存方案
     */
    public static DynamicObject[] getVerifySchemaByOrg(long orgId, long bookTypeId, VerifyType verifyType) {
        // Compared by identity with CF, so ACCT and also null map to BOND_DEBT.
        TransactionType transactionType = verifyType == VerifyType.CF ? TransactionType.CASH_FLOW : TransactionType.BOND_DEBT;
        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("booktype", "=", bookTypeId))
                .and(new QFilter("transactiontype", "=", transactionType.getTransactionType()));
        // Returns every match, possibly none or several; only the three conditions above filter.
        return BusinessDataServiceHelper.load("ict_verifyscheme", "id,booktype,entryentity", filter.toArray());
    }
}
