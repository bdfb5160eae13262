/*
 * Returns a new PuchAmtLog bound to the entity name on every call; no instance is reused.
 */
package kd.fi.ict.pullcheck;

/**
 * 金额日志工厂
 */
public class PuchLogFactory {

    public static IPuchAmtLog getPuchLog(String entityName) {
        return new PuchAmtLog(entityName);
    }
}
