/*
 * Holds the close status code B as a named constant for comparing with stored bill values.
 */
package kd.scmc.pm.enums;

/** 关闭状态 */
public enum BizCloseStatusEnum {
    CLOSE("B");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
