// Stand-in for the host platform's query filter: "=", "in" and "not in" on a bill field or an entry field ("entry.field").
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The entry the filter names, or null for a bill field. */
    public String getEntryKey() {
        int dot = property.indexOf('.');
        return dot < 0 ? null : property.substring(0, dot);
    }

    /** Whether the bill matches; an entry filter is tested on the row given, or else on any of the bill's rows. */
    public boolean test(DynamicObject bill, DynamicObject row) {
        String entry = getEntryKey();
        if (entry == null) {
            return matches(bill.get(property));
        }
        String field = property.substring(entry.length() + 1);
        return row != null ? matches(row.get(field))
                : bill.getDynamicObjectCollection(entry).stream().anyMatch(line -> matches(line.get(field)));
    }

    private boolean matches(Object actual) {
        if ("=".equals(cp)) {
            return same(actual, value);
        }
        boolean found = ((Collection<?>) value).stream().anyMatch(item -> same(actual, item));
        return "in".equals(cp) ? found : !found;
    }

    /** Values compare as text, a reference by its pk. */
    private static boolean same(Object actual, Object expected) {
        Object pk = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        return String.valueOf(pk).equals(String.valueOf(expected));
    }
}
