// Stand-in for the host platform's query service: one row per bill, or per entry row when a field or filter names an entry.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** selectFields: comma-separated "field", "entry.field" or "path alias". */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        // Unlike the platform, which sorts the result by orderBy, this stub ignores orderBy and
        // algoKey: rows come out in the store's HashMap order.
        String[] fields = selectFields.split(",");
        String entry = null;
        for (String field : fields) {
            if (field.contains(".")) {
                entry = field.trim().substring(0, field.trim().indexOf('.'));
            }
        }
        for (QFilter filter : filters) {
            if (filter.getEntryKey() != null) {
                entry = filter.getEntryKey();
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.stored(entityName).values()) {
            List<DynamicObject> lines = entry == null ? Collections.singletonList(null)
                    : bill.getDynamicObjectCollection(entry);
            for (DynamicObject line : lines) {
                if (!Arrays.stream(filters).allMatch(filter -> filter.test(bill, line))) {
                    continue;
                }
                Map<String, Object> values = new HashMap<>();
                for (String field : fields) {
                    String[] pathAndAlias = field.trim().split("\\s+");
                    String path = pathAndAlias[0];
                    int dot = path.indexOf('.');
                    Object value = dot < 0 ? bill.get(path) : line.get(path.substring(dot + 1));
                    values.put(pathAndAlias[pathAndAlias.length - 1],
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }
}
