/*
 * Maps each verify status to the string code stored on records: 0 none, 1 partial, 2 full; a
 * record with part of its amount verified carries 1.
 */
package kd.fi.ict.enums;

/**
 * 勾稽状态
 */
public enum CheckStatus {

    NO_CHECK("0"),

    PART_CHECK("1"),

    ALL_CHECK("2");

    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
