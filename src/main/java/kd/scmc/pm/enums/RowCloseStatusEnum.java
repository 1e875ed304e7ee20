/*
 * Holds the row close status code B as a named constant for comparing rows.
 */
package kd.scmc.pm.enums;

/** 行关闭状态 */
public enum RowCloseStatusEnum {
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
