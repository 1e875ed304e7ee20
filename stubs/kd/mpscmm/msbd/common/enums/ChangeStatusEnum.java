// Stand-in for the platform module's change status.
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    CHANGING("B"),
    REVISING("C");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
