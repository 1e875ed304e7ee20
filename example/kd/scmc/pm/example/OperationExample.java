// Example: plays the user who runs the six jobs on sample data kept in the host stand-in's store.
package kd.scmc.pm.example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;

public class OperationExample {

    /**
     * Runs six operations in turn against one shared store, so each step depends on the ones
     * before it. The audited order PO-3 built in step 2 is the source of every change bill in
     * steps 3 and 4. XPO-1, saved in step 3, is submitted in step 4. The request PR-1 feeds every
     * batch change bill in steps 5 and 6.
     */
    public static void main(String[] args) {
        DynamicObject user = object("bos_user", "name", "demo");
        SaveServiceHelper.save(new DynamicObject[] { user });
        // Set before any operation runs. The operation logs printed in step 2 are expected to
        // carry this user's id, which the pay-by-performance test checks.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());

        System.out.println("== 1 submit a purchase order (pm_purorderbill, submit)");
        DynamicObject order = order("pm_purorderbill", "PO-1", "A");
        // PO-2 differs from PO-1 only in having a supplier marked as purchase hold. The submit run
        // is therefore expected to refuse PO-2 with the purchase-hold message, while PO-1 goes
        // through.
        DynamicObject held = order("pm_purorderbill", "PO-2", "A");
        held.set("supplier", object("bd_supplier", "name", "Held Supplier", "ispurchasehold", true));
        run("submit", "pm_purorderbill", order, held);
        // Reloaded from the store to show what submit saved. The submit test expects billstatus B
        // and expects the uncontrolled row's amountup to rise from 1000 to its amountandtax of
        // 1130.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pm_purorderbill");
        System.out.println("   PO-1 stored: billstatus " + stored.get("billstatus") + ", amountup of row 1 "
                + stored.getDynamicObjectCollection("billentry").get(0).get("amountup"));

        System.out.println("== 2 pay-by-performance setting (pm_purorderbill, payaccordsetting)");
        DynamicObject audited = order("pm_purorderbill", "PO-3", "C");
        DynamicObject changing = order("pm_purorderbill", "PO-4", "C");
        changing.set("changestatus", "B");
        // Both orders are saved before the run, as the pay-by-performance test does. PO-4 has
        // change status B and is expected to be refused. PO-3 is audited with a prepaid pay row,
        // so it should flip isallowoverpay from false to true and raise one event.
        SaveServiceHelper.save(new DynamicObject[] { audited, changing });
        run("payaccordsetting", "pm_purorderbill", audited, changing);
        System.out.println("   PO-3 stored: isallowoverpay "
                + BusinessDataServiceHelper.loadSingle(audited.getPkValue(), "pm_purorderbill").get("isallowoverpay"));
        // Both lists are static and filled by the operations. event[0] holds the event name and
        // event[1] its JSON payload, as the tests read them.
        OperateLogHelper.SAVED_LOGS.forEach(log -> System.out.println("   operation log: " + log.getOpName() + " " + log.getDescription()));
        EventServiceHelper.EVENTS.forEach(event -> System.out.println("   event: " + event[0] + " " + event[1]));

        System.out.println("== 3 save a purchase-order change bill (pm_xpurorderbill, save)");
        DynamicObject xBill = changeBill("XPO-1", audited);
        run("save", "pm_xpurorderbill", xBill);
        run("save", "pm_xpurorderbill", changeBill("XPO-2", audited));
        System.out.println("   PO-3 stored: changestatus "
                + BusinessDataServiceHelper.loadSingle(audited.getPkValue(), "pm_purorderbill").get("changestatus"));
        // An empty filter array loads every stored change-log record, selecting only the
        // xmdjson_tag field.
        for (DynamicObject log : BusinessDataServiceHelper.load("pm_xpurorderbilllog", "xmdjson_tag", new QFilter[0])) {
            System.out.println("   change log of " + log.get("xbillno") + ": " + log.get("xmdjson_tag"));
        }

        System.out.println("== 4 submit a purchase-order change bill (pm_xpurorderbill, submit)");
        DynamicObject overJoined = changeBill("XPO-3", audited);
        // Row 1 of XPO-3 now has qty 12 against joinqty 20, which breaks the rule that a changed
        // quantity may not fall below the joined quantity. XPO-1 has no joinqty.
        overJoined.getDynamicObjectCollection("billentry").get(0).set("joinqty", new BigDecimal("20"));
        run("submit", "pm_xpurorderbill", xBill, overJoined);
        System.out.println("   XPO-1 stored: billstatus "
                + BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), "pm_xpurorderbill").get("billstatus"));

        DynamicObject request = object("pm_purapplybill", "billno", "PR-1", "org", object("bos_org", "id", 1L), "billstatus", "C");
        for (int i = 0; i < 2; i++) {
            DynamicObject line = request.getDynamicObjectCollection("billentry").addNew();
            line.set("material", object("bd_material", "id", 7L));
            line.set("qty", new BigDecimal("50"));
            line.set("joinbaseqty", new BigDecimal("30"));
        }
        // Saved before any batch bill is built, because batchBill copies the pk of the request and
        // of its lines. Each line holds qty 50, with 30 already joined.
        SaveServiceHelper.save(new DynamicObject[] { request });

        System.out.println("== 5 source check of a purchase-request batch change bill (pm_batxpurapplybill, save)");
        DynamicObject batch = batchBill("BX-1", request, 0, "40");
        // BX-1 asks the first line for base qty 40 and BX-2 asks the second line for 25. That puts
        // one above the 30 already joined and one below it.
        run("save", "pm_batxpurapplybill", batch, batchBill("BX-2", request, 1, "25"));

        System.out.println("== 6 uniqueness check of the same bill (pm_batxpurapplybill, submit)");
        DynamicObject noLine = batchBill("BX-3", request, 1, "40");
        // BX-3 targets the same line as BX-2 but has its line reference cleared. It is submitted
        // together with BX-1 from step 5.
        noLine.getDynamicObjectCollection("entryentity").get(0).set("xsbillentryid", null);
        run("submit", "pm_batxpurapplybill", batch, noLine);
        System.out.println("   BX-1 stored: billstatus "
                + BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "pm_batxpurapplybill").get("billstatus"));
    }

    private static void run(String opKey, String entityNumber, DynamicObject... bills) {
        // Reports the result of all bills together: the pks that passed, the message if there is
        // one, then one line for each refused bill.
        OperationResult result = OperationServiceHelper.executeOperation(opKey, entityNumber, bills, new OperateOption());
        System.out.println("   success " + result.isSuccess() + ", saved pks " + result.getSuccessPkIds()
                + (result.getMessage() == null ? "" : ", message " + result.getMessage()));
        result.getAllErrorInfo().forEach(error -> System.out.println("   refused " + error));
    }

    private static DynamicObject object(String entityNumber, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // values alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException on values[i + 1], and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /** An order that keeps every submit rule: one row of 10 at 1130 with an uncontrolled upper limit of 1000. */
    private static DynamicObject order(String entityNumber, String billNo, String billStatus) {
        // The header total of 1130 equals the single pay row's payamount and the row's
        // amountandtax, so the amount-plan check passes. The header and the row's settlement
        // organization both use org id 1.
        DynamicObject order = object(entityNumber, "billno", billNo, "billstatus", billStatus, "version", 1,
                "org", object("bos_org", "id", 1L), "supplier", object("bd_supplier", "name", "Supplier"),
                "isallowoverpay", false, "totalallamount", new BigDecimal("1130"));
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("seq", 1);
        row.set("material", object("bd_material", "ispurchase", true));
        row.set("qty", new BigDecimal("10"));
        row.set("entrysettleorg", object("bos_org", "id", 1L));
        row.set("amountup", new BigDecimal("1000"));
        row.set("amountandtax", new BigDecimal("1130"));
        DynamicObject pay = order.getDynamicObjectCollection("purbillentry_pay").addNew();
        pay.set("seq", 1);
        pay.set("payamount", new BigDecimal("1130"));
        pay.set("isprepay", true);
        return order;
    }

    /** A new change bill of the order: row 1 goes from 10 to 12. */
    private static DynamicObject changeBill(String billNo, DynamicObject source) {
        // Built through order(), so the change bill has the same row seqs as its source, which is
        // how the change log pairs rows.
        DynamicObject xBill = order("pm_xpurorderbill", billNo, "A");
        xBill.set("sourceid", source.getPkValue());
        xBill.set("sourceno", source.get("billno"));
        xBill.set("reason", "more needed");
        xBill.set("biztime", new Date());
        // Only qty changes, so comparing against the source gives "billentry 1 qty: 10 -> 12; ".
        // The header total, amountup and payamount all match.
        xBill.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("12"));
        return xBill;
    }

    /** A saved batch change bill with one NORMAL row on the request's line. */
    private static DynamicObject batchBill(String billNo, DynamicObject request, int lineIndex, String afterBaseQty) {
        DynamicObject bill = object("pm_batxpurapplybill", "billno", billNo, "billstatus", "A", "org", request.get("org"));
        DynamicObject line = request.getDynamicObjectCollection("billentry").get(lineIndex);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("changestatus", "A");
        row.set("xsbillid", request.getPkValue());
        // Line pks exist only after the request has been saved, which main does before calling
        // this method.
        row.set("xsbillentryid", line.getPkValue());
        row.set("material", line.get("material"));
        row.set("qty", line.get("qty"));
        row.set("afterbaseqty", new BigDecimal(afterBaseQty));
        return bill;
    }
}
