/*
 * Builds property paths on verify scheme fields: id delegates to RelRecordField so both entities
 * use the same _id suffix, and join("org", "number") gives org.number.
 */
package kd.fi.ict.constant;

/**
 * 对账方案字段
 */
public class VerifySchemeField {

    /**
     * 基础资料字段的id属性，如 org_id
     */
    public static String id(String field) {
        return RelRecordField.id(field);
    }

    /**
     * 基础资料字段的属性，如 account.number
     */
    public static String join(String field, String property) {
        return field + "." + property;
    }
}
