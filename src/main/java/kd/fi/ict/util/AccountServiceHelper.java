/*
 * Finds the numbers of accounts or cash flow items that lie below given long numbers. Both public
 * methods load the candidates of one org, with accounts also limited to one account table, and
 * hand them to a shared filter. That filter keeps an item when its long number starts with a given
 * long number plus the level delimiter: underscore for accounts and @ for cash flow items.
 */
package kd.fi.ict.util;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 科目、现金流量项目查询
 */
public class AccountServiceHelper {

    /**
     * 组织在该科目表下，长编码位于任一给定长编码之下的科目编码
     */
    public static Set<String> getAcctAllChildNumbersByLongNumbers(long orgId, long acctTableId, Set<String> longNumbers) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("accounttable", "=", acctTableId));
        return getChildNumbers("bd_accountview", filter, longNumbers, "_");
    }

    /**
     * 组织下长编码位于任一给定长编码之下的现金流量项目编码
     */
    public static Set<String> getCfAllChildNumbersByLongNumbers(long orgId, Set<String> longNumbers) {
        return getChildNumbers("gl_cashflowitem", new QFilter("org", "=", orgId), longNumbers, "@");
    }

    private static Set<String> getChildNumbers(String entityName, QFilter filter, Set<String> longNumbers, String delimiter) {
        // HashSet collapses duplicate numbers and keeps no order.
        Set<String> numbers = new HashSet<>(8);
        for (DynamicObject item : BusinessDataServiceHelper.load(entityName, "number,longnumber", filter.toArray())) {
            String longNumber = item.getString("longnumber");
            // Adding the delimiter excludes the parent itself and look-alikes: for prefix 1122,
            // 1122_112201 matches, but 1122 and 11221 do not. Null entries in longNumbers are
            // skipped, and an empty set matches nothing.
            if (longNumber != null && longNumbers.stream().filter(Objects::nonNull).anyMatch(p -> longNumber.startsWith(p + delimiter))) {
                numbers.add(item.getString("number"));
            }
        }
        return numbers;
    }
}
