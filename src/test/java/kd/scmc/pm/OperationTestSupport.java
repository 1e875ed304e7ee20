/*
 * Prepares operation tests. resetWithUser empties the shared store, the logs and the events, then
 * installs a fresh current user. The builders fill objects and entry rows from alternating
 * name-value pairs. run executes an operation named by its key on bills of one entity, taking the
 * entity from the first bill.
 */
package kd.scmc.pm;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;

/** The tests' set-up: an empty store with a current user, bills built from name-value pairs, and operations run as the host runs them. */
public final class OperationTestSupport {

    private OperationTestSupport() {
    }

    public static DynamicObject resetWithUser() {
        // Clearing comes before the user is saved; otherwise the new user would be wiped along
        // with the rest of the store.
        BusinessDataServiceHelper.STORE.clear();
        OperateLogHelper.SAVED_LOGS.clear();
        EventServiceHelper.EVENTS.clear();
        DynamicObject user = save(object("bos_user", "name", "tester"));
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        return user;
    }

    public static BigDecimal dec(long value) {
        return BigDecimal.valueOf(value);
    }

    public static DynamicObject object(String entityNumber, Object... pairs) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entityNumber), pairs);
    }

    public static DynamicObject row(DynamicObject bill, String entryKey, Object... pairs) {
        return fill(bill.getDynamicObjectCollection(entryKey).addNew(), pairs);
    }

    public static DynamicObject fill(DynamicObject object, Object... pairs) {
        // Pairs alternate field name and value. An odd count throws on pairs[i + 1], and a name
        // that is not a String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    public static DynamicObject stored(DynamicObject bill) {
        // Works only on a bill that has been saved, because it loads by the bill's pk and the
        // bill's own entity name.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
    }

    public static OperationResult run(String opKey, OperateOption option, DynamicObject... bills) {
        // Every bill is run under the first bill's entity. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return OperationServiceHelper.executeOperation(opKey, bills[0].getDynamicObjectType().getName(), bills, option);
    }

    public static OperationResult run(String opKey, DynamicObject... bills) {
        return run(opKey, new OperateOption(), bills);
    }
}
