/*
 * Holds the cancel status code B as a named constant for comparing with stored values.
 */
package kd.scmc.pm.enums;

/** 作废状态 */
public enum BizCancelStatusEnum {
    CANCEL("B");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
