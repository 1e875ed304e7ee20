// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> allErrorInfo = new ArrayList<>();
    private boolean success = true;
    private String message;

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The validators' messages, each as "billno: message". */
    public List<String> getAllErrorInfo() {
        return allErrorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
