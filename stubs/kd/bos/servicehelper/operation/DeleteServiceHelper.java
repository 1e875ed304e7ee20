// Stand-in for the host platform's delete service: removes the stored bills that match the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        Object[] pks = BusinessDataServiceHelper.find(entityName, filters).map(bill -> bill.getPkValue()).toArray();
        for (Object pk : pks) {
            BusinessDataServiceHelper.stored(entityName).remove(pk);
        }
    }
}
