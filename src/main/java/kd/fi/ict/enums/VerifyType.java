/*
 * Verify types; VerifySchemaUtils maps CF to CASH_FLOW and any other value to BOND_DEBT.
 */
package kd.fi.ict.enums;

/**
 * 勾稽类型：往来勾稽、资金勾稽
 */
public enum VerifyType {
    ACCT, CF
}
