/*
 * Stand-in for the platform class of that name: queries the host store. Whole objects are handed
 * out; the selected fields are not cut out.
 */
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.query(entityName, obj -> QFilter.testAll(filters, obj)));
        return rows;
    }

    /** orderBy names one property, optionally followed by "desc", such as "id desc". */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = query(entityName, selectFields, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(row -> row.getBigDecimal(order[0]));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return new DataSet(rows.iterator());
    }
}
