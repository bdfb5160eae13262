/*
 * Stand-in for the platform class of that name: one row of a data set.
 */
package kd.bos.algo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }
}
