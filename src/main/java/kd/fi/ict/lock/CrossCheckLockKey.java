/*
 * Builds a lock key by joining the prefix name, org, opposite org, scheme and currency with
 * hyphens: prefix BOND_DEBT, orgs 101 and 202, scheme 1 and currency 1 give BOND_DEBT-101-202-1-1.
 */
package kd.fi.ict.lock;

/**
 * 自动对账锁：组织、对方组织、对账方案、币别
 */
public class CrossCheckLockKey {

    private final String key;

    public CrossCheckLockKey(LockKey lockKey, long org, long opporg, long scheme, long currency) {
        this.key = String.join("-", lockKey.name(), String.valueOf(org), String.valueOf(opporg),
                String.valueOf(scheme), String.valueOf(currency));
    }

    public String getKey() {
        return key;
    }
}
