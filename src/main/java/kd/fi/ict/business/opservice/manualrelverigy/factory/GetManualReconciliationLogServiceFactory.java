/*
 * Creates a new ManualReconciliationLogService per call for the show type. GetVchDataHandleFactory
 * shares getTransactionType, so row loading and the service pick the same transaction type. Any
 * value other than "acct_type", including null, means cash flow.
 */
package kd.fi.ict.business.opservice.manualrelverigy.factory;

import kd.fi.ict.business.opservice.manualrelverigy.IManualReconciliationLogService;
import kd.fi.ict.business.opservice.manualrelverigy.ManualReconciliationLogService;
import kd.fi.ict.enums.TransactionType;

/**
 * 按显示类型取手工勾兑服务
 */
public class GetManualReconciliationLogServiceFactory {

    public static IManualReconciliationLogService getService(String showType) {
        return new ManualReconciliationLogService(getTransactionType(showType));
    }

    /**
     * acct_type 为往来，其余为资金
     */
    public static TransactionType getTransactionType(String showType) {
        return "acct_type".equals(showType) ? TransactionType.BOND_DEBT : TransactionType.CASH_FLOW;
    }
}
