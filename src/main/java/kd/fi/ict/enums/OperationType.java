/*
 * Operation types written to the amount log by name, so CANNEXTPERIOD is stored in the log as that
 * exact text.
 */
package kd.fi.ict.enums;

/**
 * 金额日志的操作类型
 */
public enum OperationType {
    CANNEXTPERIOD
}
