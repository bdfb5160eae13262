/*
 * Holds the parameters for pulling vouchers: the organization and book type id lists that
 * DataHandleExecuter iterates, and optional booked-date bounds. The executer iterates both lists
 * with no null check, so they must be set before run.
 */
package kd.fi.ict.business.intertrans.syndata;

import java.util.Date;
import java.util.List;

/**
 * 拉取交易凭证的过滤参数
 */
public class FilterParam {

    private List<Long> orgIdLst;

    private List<Long> booktypeIdLst;

    /**
     * Inclusive lower bound on bookeddate; null means no lower bound.
     */
    private Date beginBookDate;

    /**
     * Inclusive upper bound on bookeddate; null means no upper bound.
     */
    private Date endBookDate;

    /**
     * 是否智能方案拉取
     */
    private Boolean intellSchema;

    public List<Long> getOrgIdLst() {
        return orgIdLst;
    }

    public void setOrgIdLst(List<Long> orgIdLst) {
        this.orgIdLst = orgIdLst;
    }

    public List<Long> getBooktypeIdLst() {
        return booktypeIdLst;
    }

    public void setBooktypeIdLst(List<Long> booktypeIdLst) {
        this.booktypeIdLst = booktypeIdLst;
    }

    public Date getBeginBookDate() {
        return beginBookDate;
    }

    public void setBeginBookDate(Date beginBookDate) {
        this.beginBookDate = beginBookDate;
    }

    public Date getEndBookDate() {
        return endBookDate;
    }

    public void setEndBookDate(Date endBookDate) {
        this.endBookDate = endBookDate;
    }

    public void setIntellSchema(Boolean intellSchema) {
        this.intellSchema = intellSchema;
    }
}
