// Stand-in for the host platform's validator base: the bills, the option, the operation key and the messages.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;

    /** Called by the host before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
    }

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity entity, String text, ErrorLevel level) {
        entity.getMessages().add(text);
    }

    public void addErrorMessage(ExtendedDataEntity entity, String text) {
        addMessage(entity, text, ErrorLevel.Error);
    }
}
