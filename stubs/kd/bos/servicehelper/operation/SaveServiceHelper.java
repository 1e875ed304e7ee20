// Stand-in for the host platform's save service: stores a copy, giving each bill and entry row without a pk a new one.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private static long lastPk;

    public static void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            assignPk(bill);
            BusinessDataServiceHelper.stored(bill.getDynamicObjectType().getName()).put(bill.getPkValue(), bill.copy());
        }
    }

    private static void assignPk(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", ++lastPk);
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(SaveServiceHelper::assignPk);
            }
        }
    }
}
