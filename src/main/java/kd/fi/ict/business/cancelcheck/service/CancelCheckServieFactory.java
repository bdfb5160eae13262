/*
 * Picks the transaction type from the check record entity name: bond/debt check records map to
 * BOND_DEBT and cash flow check records to CASH_FLOW, matching CheckRecordHelper.getCheckEntity.
 * Callers must handle the null returned for any other name.
 */
package kd.fi.ict.business.cancelcheck.service;

import kd.fi.ict.enums.TransactionType;

/**
 * 按勾稽记录实体取取消勾稽服务，不支持的实体返回null
 */
public class CancelCheckServieFactory {

    public static AbstractCancelCheckService getService(String entityName) {
        if ("ict_check_record".equals(entityName)) {
            return new CancelCheckService(TransactionType.BOND_DEBT);
        }
        if ("ict_cfcheck_record".equals(entityName)) {
            return new CancelCheckService(TransactionType.CASH_FLOW);
        }
        return null;
    }
}
