/*
 * Adds nothing to the base class. The transaction type passed in selects the entities and amount
 * fields used.
 */
package kd.fi.ict.business.cancelcheck.service;

import kd.fi.ict.enums.TransactionType;

/**
 * 往来或资金勾稽记录的取消勾稽服务
 */
public class CancelCheckService extends AbstractCancelCheckService {

    public CancelCheckService(TransactionType transactionType) {
        super(transactionType);
    }
}
