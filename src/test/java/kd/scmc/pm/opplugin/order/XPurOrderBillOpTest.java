/*
 * Tests the save and submit operations on pm_xpurorderbill change bills made from an audited
 * pm_purorderbill. Each test starts from a reset with a user and a freshly saved audited order
 * PO-1, and changeBill builds an unsaved change bill X-1 that points back at it. The tests check
 * four things: the source's change status, the single change log row in pm_xpurorderbilllog, the
 * refusal messages for a source that is already changing or not audited, and the errors when a
 * change undercuts executed quantities or deletes executed rows.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.OperationTestSupport.dec;
import static kd.scmc.pm.OperationTestSupport.object;
import static kd.scmc.pm.OperationTestSupport.resetWithUser;
import static kd.scmc.pm.OperationTestSupport.row;
import static kd.scmc.pm.OperationTestSupport.run;
import static kd.scmc.pm.OperationTestSupport.save;
import static kd.scmc.pm.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class XPurOrderBillOpTest {
    /**
     * Set from resetWithUser; the save test expects the change log's creator to carry this user's
     * pk.
     */
    private DynamicObject user;
    private DynamicObject order;

    @BeforeEach
    void setUp() {
        user = resetWithUser();
        order = audited("PO-1");
    }

    private static DynamicObject audited(String billNo) {
        DynamicObject order = object("pm_purorderbill", "billno", billNo, "billstatus", "C", "version", 1, "totalallamount", dec(1000));
        row(order, "billentry", "seq", 1, "qty", dec(10));
        row(order, "purbillentry_pay", "seq", 1, "payamount", dec(500));
        return save(order);
    }

    /**
     * Builds but does not save a change bill in status A that raises the source's three values to
     * 1200, 12 and 600, so three differences are expected in the log; sourceid and sourceno tie it
     * to the order.
     */
    private static DynamicObject changeBill(DynamicObject source) {
        DynamicObject bill = object("pm_xpurorderbill", "billno", "X-1", "billstatus", "A", "sourceid", source.getPkValue(),
                "sourceno", source.get("billno"), "reason", "more", "biztime", new Date(), "totalallamount", dec(1200));
        row(bill, "billentry", "seq", 1, "qty", dec(12));
        row(bill, "purbillentry_pay", "seq", 1, "payamount", dec(600));
        return bill;
    }

    private static DynamicObject[] logs() {
        // An empty filter array loads every log row, so the counts in the tests cover all logs
        // written since the reset.
        return BusinessDataServiceHelper.load("pm_xpurorderbilllog", "id", new QFilter[0]);
    }

    @Test
    void saveMarksSourceChangingAndKeepsOneChangeLog() {
        DynamicObject bill = changeBill(order);

        assertTrue(run("save", bill).isSuccess());

        // Saving the change bill must mark its source as changing, changestatus B.
        assertEquals("B", stored(order).get("changestatus"));
        DynamicObject log = logs()[0];
        // The source version is compared as the text "1", though the order was saved with the
        // number 1.
        assertEquals(List.of(order.getPkValue(), "PO-1", "1", bill.getPkValue(), "X-1", "more", user.getPkValue()),
                List.of(log.get("srcbillid"), log.get("srcbillno"), log.get("srcbillversion"), log.get("xbillid"),
                        log.get("xbillno"), log.get("xreason"), log.getDynamicObject("creator").getPkValue()));
        assertEquals("totalallamount: 1000 -> 1200; billentry 1 qty: 10 -> 12; purbillentry_pay 1 payamount: 500 -> 600; ",
                log.get("xmdjson_tag"));

        // A second save of the same change bill still succeeds but must not add a second log row.
        assertTrue(run("save", bill).isSuccess());
        assertEquals(1, logs().length);
    }

    @Test
    void submitStoresChangeBillSubmitted() {
        DynamicObject bill = changeBill(order);
        run("save", bill);

        // Submit is run on the stored copy, and afterwards the stored change bill must be in
        // status B.
        assertTrue(run("submit", stored(bill)).isSuccess());

        assertEquals("B", stored(bill).get("billstatus"));
    }

    @Test
    void newChangeBillNeedsAuditedSourceNotChanging() {
        run("save", changeBill(order));

        // PO-1 is already changing after the first save, so a second change bill on it is refused.
        OperationResult again = run("save", changeBill(order));
        DynamicObject saved = audited("PO-2");
        saved.set("billstatus", "A");
        // PO-2 is saved audited, then set to status A and saved again, which gives an unaudited
        // source.
        OperationResult unaudited = run("save", changeBill(save(saved)));

        assertEquals("采购订单“PO-1”正在变更中，不能重复变更。", again.getMessage());
        assertEquals("采购订单PO-2必须为“已审核”才能变更。", unaudited.getMessage());
        // Neither refused save may add a log, so only the first save's log remains.
        assertEquals(1, logs().length);
    }

    @Test
    void executedQuantitiesAndRowsAreKeptOnSaveAndSubmit() {
        DynamicObject bill = changeBill(order);
        bill.getDynamicObjectCollection("billentry").get(0).set("joinqty", dec(13));
        // Row 2 and delivery row 4 are executed (3 joined, 2 received) yet marked C for deletion;
        // delivery row 4 also plans 1, below the 2 received.
        row(bill, "billentry", "seq", 2, "qty", dec(3), "joinqty", dec(3), "entrychangetype", "C");
        row(bill, "purbillentry_deliver", "seq", 4, "planqty", dec(1), "planreceiveqty", dec(2), "delentrychangetype", "C");
        // Payment row 5 is also marked C but has joined nothing, and the expected list holds no
        // message for it, so it may be deleted.
        row(bill, "purbillentry_pay", "seq", 5, "payamount", dec(0), "joinpayamount", dec(0), "payentrychangetype", "C");
        // A joined payment amount of 601 exceeds the changed amount of 600.
        bill.getDynamicObjectCollection("purbillentry_pay").get(0).set("joinpayamount", dec(601));
        List<String> expected = List.of("X-1: 订货明细第1行，数量不能小于已关联数量。", "X-1: 交货计划第4行，计划数量不能小于已收货数量。",
                "X-1: 付款计划第1行，付款金额不能小于已关联付款金额。", "X-1: 订货明细第2行已执行，不能删除。", "X-1: 交货计划第4行已执行，不能删除。");

        // Both operations must report the same five messages, each prefixed by the bill number;
        // their order is not checked.
        for (String opKey : List.of("save", "submit")) {
            OperationResult result = run(opKey, bill);

            assertEquals(expected.size(), result.getAllErrorInfo().size(), opKey);
            assertTrue(result.getAllErrorInfo().containsAll(expected), opKey + result.getAllErrorInfo());
        }
        // The bill's pk stays null after both refused operations.
        assertNull(bill.getPkValue());
    }
}
