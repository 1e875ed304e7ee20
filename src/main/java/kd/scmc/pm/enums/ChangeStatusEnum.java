/*
 * Holds the change status code B, the value the tests set on an order that is being changed.
 */
package kd.scmc.pm.enums;

/** 变更状态 */
public enum ChangeStatusEnum {
    CHANGING("B");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
