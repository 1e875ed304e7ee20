// Stand-in for the host platform's operation option: named text variables.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value, null when unset. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
