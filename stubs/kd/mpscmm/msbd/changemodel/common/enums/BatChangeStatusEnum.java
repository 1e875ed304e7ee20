// Stand-in for the platform module's change status of a batch change row.
package kd.mpscmm.msbd.changemodel.common.enums;

public enum BatChangeStatusEnum {
    NORMAL("A");

    private final String value;

    BatChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
