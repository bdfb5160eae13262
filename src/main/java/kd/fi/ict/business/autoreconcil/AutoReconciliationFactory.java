/*
 * Builds a new AutoReconciliation per call for the transaction type named by the string.
 */
package kd.fi.ict.business.autoreconcil;

import kd.fi.ict.enums.TransactionType;

/**
 * 按交易类型取自动对账实现
 */
public class AutoReconciliationFactory {

    public static IAutoReconciliation getReconciliation(String transactionType) {
        return new AutoReconciliation(TransactionType.valueOf(transactionType));
    }
}
