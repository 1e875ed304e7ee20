/*
 * Holds the bill status code C, the value the tests give to audited orders.
 */
package kd.scmc.pm.enums;

/** 单据状态 */
public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
