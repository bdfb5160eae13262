/*
 * Mutable bean for one manually selected row, filled through setters. Every field starts as null
 * until its setter runs, and nothing checks the amounts against each other.
 */
package kd.fi.ict.entity;

import java.math.BigDecimal;

/**
 * 手工勾兑勾选行：关联记录id、勾稽原币金额、勾稽本位币（折算）金额、行号
 */
public class RecordManualVo {

    private Long recordId;

    /**
     * BigDecimal keeps the amount exact; no scale or rounding is applied here.
     */
    private BigDecimal taoriamount;

    private BigDecimal tlocalcur;

    private Integer index;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public BigDecimal getTaoriamount() {
        return taoriamount;
    }

    public void setTaoriamount(BigDecimal taoriamount) {
        this.taoriamount = taoriamount;
    }

    public BigDecimal getTlocalcur() {
        return tlocalcur;
    }

    public void setTlocalcur(BigDecimal tlocalcur) {
        this.tlocalcur = tlocalcur;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
