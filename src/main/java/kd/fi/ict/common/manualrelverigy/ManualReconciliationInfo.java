/*
 * Carries one manual reconciliation request as a value object: the header conditions are set once
 * in the constructor and read back through getters, and the two row lists hold the selected rows
 * of this side and of the opposite side. The fields are final, but both lists are kept as the
 * references passed in, so a caller that changes its list after construction changes what the
 * getters return.
 */
package kd.fi.ict.common.manualrelverigy;

import java.util.List;
import java.util.Map;

/**
 * 手工勾兑信息：表头条件与本方、对方勾选行
 */
public class ManualReconciliationInfo {

    private final String showType;

    private final Long org;

    private final Long oppoorg;

    private final Long period;

    private final Long currency;

    private final Long verifyscheme;

    private final String remark;

    private final String time;

    /**
     * 本方、对方勾选行，每行含关联记录（record）与勾稽金额（taoriamount、tlocalcur）
     */
    private final List<Map<String, Object>> bRows;

    /**
     * Opposite-side rows, read through getDRows; they have the same map shape as bRows.
     */
    private final List<Map<String, Object>> dRows;

    /**
     * No argument is checked: nulls are stored as given and later returned as null by the getters.
     */
    public ManualReconciliationInfo(String showType, Long org, Long oppoorg, Long period, Long currency,
                                    Long verifyscheme, String remark, String time,
                                    List<Map<String, Object>> bRows, List<Map<String, Object>> dRows) {
        this.showType = showType;
        this.org = org;
        this.oppoorg = oppoorg;
        this.period = period;
        this.currency = currency;
        this.verifyscheme = verifyscheme;
        this.remark = remark;
        this.time = time;
        this.bRows = bRows;
        this.dRows = dRows;
    }

    public String getShowType() {
        return showType;
    }

    public Long getOrg() {
        return org;
    }

    public Long getOppoorg() {
        return oppoorg;
    }

    public Long getPeriod() {
        return period;
    }

    public Long getCurrency() {
        return currency;
    }

    public Long getVerifyscheme() {
        return verifyscheme;
    }

    public String getRemark() {
        return remark;
    }

    public String getTime() {
        return time;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it are seen by every other
     * reader of this object.
     */
    public List<Map<String, Object>> getBRows() {
        return bRows;
    }

    public List<Map<String, Object>> getDRows() {
        return dRows;
    }
}
