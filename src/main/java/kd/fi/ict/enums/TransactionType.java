/*
 * Two transaction types whose code is the constant name itself; that code is what the scheme
 * queries filter on.
 */
package kd.fi.ict.enums;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交易类型：往来（BOND_DEBT）与资金（CASH_FLOW），编码即名称
 */
public enum TransactionType {

    BOND_DEBT,

    CASH_FLOW;

    public String getTransactionType() {
        return name();
    }

    /**
     * 按实体名称取交易类型：往来关联记录和往来勾稽记录为往来，其余为资金
     */
    public static TransactionType getTransactionTypeByDynamicObjectType(DynamicObject dynamicObject) {
        String name = dynamicObject.getDynamicObjectType().getName();
        // Any other entity name falls to CASH_FLOW, including one from neither family; a null
        // dynamicObject throws NullPointerException.
        return "ict_relacctrecord".equals(name) || "ict_check_record".equals(name) ? BOND_DEBT : CASH_FLOW;
    }
}
