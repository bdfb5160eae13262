/*
 * Holds the criteria for one automatic reconciliation run: own and opposite organization id lists,
 * plus book type, period, reconciliation scheme and currency ids. AutoReconciliation uses the two
 * organization lists in both directions and applies the scheme only on the own side. The lists are
 * stored as passed, without copying.
 */
package kd.fi.ict.business.bean;

import java.util.List;

/**
 * 自动对账条件
 */
public class AutoCondition {

    private final List<Long> orgs;

    private final long bookType;

    private final List<Long> oppOrgs;

    private final long period;

    private final long scheme;

    private final long currency;

    public AutoCondition(List<Long> orgs, long bookType, List<Long> oppOrgs, long period, long scheme, long currency) {
        this.orgs = orgs;
        this.bookType = bookType;
        this.oppOrgs = oppOrgs;
        this.period = period;
        this.scheme = scheme;
        this.currency = currency;
    }

    public List<Long> getOrgs() {
        return orgs;
    }

    public long getBookType() {
        return bookType;
    }

    public List<Long> getOppOrgs() {
        return oppOrgs;
    }

    public long getPeriod() {
        return period;
    }

    public long getScheme() {
        return scheme;
    }

    public long getCurrency() {
        return currency;
    }
}
