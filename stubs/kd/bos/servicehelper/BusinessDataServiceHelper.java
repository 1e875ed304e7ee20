// Stand-in for the host platform's data service: one in-memory store of bills; loads hand out copies.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The store: entity number, then pk, then the stored bill. */
    public static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** The stored bills of an entity, by pk. */
    public static Map<Object, DynamicObject> stored(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new HashMap<>());
    }

    /** The stored bills of an entity that match every filter. */
    public static Stream<DynamicObject> find(String entityName, QFilter[] filters) {
        return stored(entityName).values().stream()
                .filter(bill -> Arrays.stream(filters).allMatch(filter -> filter.test(bill, null)));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    /** A copy of the stored bill, null when no bill has that pk. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject bill = stored(entityName).get(pk);
        return bill == null ? null : bill.copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Whole bills come back; the select list is not applied. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> loadSingle(pk, type.getName())).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(entityName, filters).map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }
}
