/*
 * Derives property names for relation record fields by plain concatenation: id("currency") gives
 * currency_id, and a null field gives null_id.
 */
package kd.fi.ict.constant;

/**
 * 关联记录字段
 */
public class RelRecordField {

    /**
     * 基础资料字段的id属性，如 period_id
     */
    public static String id(String field) {
        return field + "_id";
    }
}
