// Stand-in for the platform module's batch change bill helper: the rows the user selected.
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;

public class BatXBillHelper {
    /** The option variable selectrows, comma-separated entry pks; null when unset or blank. */
    public static Set<Long> getSelectRows(OperateOption option) {
        String selectRows = option.getVariableValue("selectrows");
        if (StringUtils.isBlank(selectRows)) {
            return null;
        }
        Set<Long> rows = new HashSet<>();
        for (String row : selectRows.split(",")) {
            rows.add(Long.valueOf(row.trim()));
        }
        return rows;
    }
}
