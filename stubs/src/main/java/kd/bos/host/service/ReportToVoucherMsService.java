/*
 * Host stand-in for the consolidation app's report service: a report is audited when the store
 * entity bcm_report holds a row with that org number, year, period number and audited true.
 */
package kd.bos.host.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Store;

public class ReportToVoucherMsService {

    public Map<String, Object> isAuditted4ict(Map<String, Object> param) {
        boolean audited = !Store.query("bcm_report", row -> row.getBoolean("audited")
                && String.valueOf(param.get("org")).equals(row.getString("org"))
                && String.valueOf(param.get("year")).equals(row.getString("year"))
                && String.valueOf(param.get("period")).equals(row.getString("period"))).isEmpty();
        Map<String, Object> result = new HashMap<>(2);
        result.put("status", audited);
        if (audited) {
            result.put("msg", String.format("Report of org %s for period %s is audited.", param.get("org"), param.get("period")));
        }
        return result;
    }
}
