/*
 * Finds the period just before a given one by scanning every bd_period with an earlier begin date
 * and keeping the one whose begin date is latest.
 */
package kd.fi.ict.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间工具
 */
public class PeriodUtil {

    /**
     * 上一期：开始日期早于本期且最晚的期间，没有时返回null
     */
    public static DynamicObject getPreviousPeriod(long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        DynamicObject previous = null;
        QFilter filter = new QFilter("begindate", "<", period.getDate("begindate"));
        for (DynamicObject dyn : BusinessDataServiceHelper.load("bd_period", "id,begindate", filter.toArray())) {
            // after is strict, so on equal begin dates the first one loaded is kept; with periods
            // beginning 01-01, 02-01 and 03-01, the one of 03-01 yields the one of 02-01, and the
            // earliest yields null.
            if (previous == null || dyn.getDate("begindate").after(previous.getDate("begindate"))) {
                previous = dyn;
            }
        }
        return previous;
    }
}
