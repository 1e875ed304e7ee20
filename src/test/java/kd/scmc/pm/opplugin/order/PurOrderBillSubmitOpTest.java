/*
 * Tests the submit operation on purchase orders. A valid order is stored with status B and its
 * uncontrolled amount limits reset. Each submit rule is broken alone on a fresh valid order and
 * must refuse it with exactly its own message, storing nothing.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.OperationTestSupport.dec;
import static kd.scmc.pm.OperationTestSupport.object;
import static kd.scmc.pm.OperationTestSupport.resetWithUser;
import static kd.scmc.pm.OperationTestSupport.row;
import static kd.scmc.pm.OperationTestSupport.run;
import static kd.scmc.pm.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class PurOrderBillSubmitOpTest {

    @BeforeEach
    void setUp() {
        resetWithUser();
    }

    /** An order of 1130 that keeps every submit rule: an uncontrolled row and a controlled one. */
    private static DynamicObject validOrder() {
        // The totals line up: the header's 1695 equals 1130 + 565, which equals the single pay
        // row. The planned quantity 15 equals 10 + 5, so the amount and delivery checks pass.
        DynamicObject order = object("pm_purorderbill", "billno", "PO-1", "billstatus", "A", "totalallamount", dec(1695),
                "supplier", object("bd_supplier", "name", "S1"));
        row(order, "billentry", "material", object("bd_material", "ispurchase", true), "qty", dec(10),
                "entrysettleorg", object("bos_org"), "amountup", dec(1000), "amountandtax", dec(1130));
        row(order, "billentry", "material", object("bd_material", "ispurchase", true), "qty", dec(5),
                "entrysettleorg", object("bos_org"), "amountup", dec(500), "amountandtax", dec(565), "iscontrolamountup", true);
        row(order, "purbillentry_pay", "payamount", dec(1695));
        row(order, "purbillentry_deliver", "planqty", dec(15), "plandeliverdate", new Date());
        return order;
    }

    @Test
    void submitStoresOrderAndResetsUncontrolledAmountUp() {
        DynamicObject order = validOrder();

        OperationResult result = run("submit", order);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        DynamicObject saved = stored(order);
        assertEquals("B", saved.get("billstatus"));
        // Row 1 has no iscontrolamountup, so its amountup of 1000 is expected to become its
        // amountandtax of 1130. Row 2 is controlled and keeps 500.
        assertEquals(dec(1130), saved.getDynamicObjectCollection("billentry").get(0).get("amountup"));
        assertEquals(dec(500), saved.getDynamicObjectCollection("billentry").get(1).get("amountup"));
    }

    @Test
    void eachRuleRefusesItsOrder() {
        // LinkedHashMap keeps the rules in insertion order, so failures appear in a fixed order.
        // Each key is the exact expected error, and each value breaks one rule.
        Map<String, Consumer<DynamicObject>> rules = new LinkedHashMap<>();
        rules.put("PO-1: 交货计划第1行，计划交货日期不能为空。", o -> first(o, "purbillentry_deliver").set("plandeliverdate", null));
        rules.put("PO-1: 交货计划的计划数量合计必须等于订货明细的数量合计。", o -> first(o, "purbillentry_deliver").set("planqty", dec(14)));
        rules.put("PO-1: 订货明细第2行，物料需要采购申请，请关联采购申请单。",
                o -> o.getDynamicObjectCollection("billentry").get(1).getDynamicObject("material").set("isneedrequest", true));
        rules.put("PO-1: 订货明细第1行，录入了费用项目，成本中心不能为空。", o -> first(o, "billentry").set("expenseitem", object("bd_expenseitem")));
        rules.put("PO-1: 供应商“S1”已采购保留，不能提交。", o -> o.getDynamicObject("supplier").set("ispurchasehold", true));
        rules.put("PO-1: 订货明细第1行，物料不可采购。", o -> first(o, "billentry").getDynamicObject("material").set("ispurchase", false));
        // A payamount of 1694 against the header's 1695 breaks the amount-plan total.
        rules.put("PO-1: 金额计划的金额合计与单据价税合计不一致。", o -> first(o, "purbillentry_pay").set("payamount", dec(1694)));
        rules.put("PO-1: 订货明细第1行，结算组织不能为空。", o -> first(o, "billentry").set("entrysettleorg", null));
        rules.put("PO-1: 经营虚拟单据为直运时，代采直运供应商不能为空。", o -> {
            // mftsupplier is left unset, which completes the failing case for the direct-ship
            // rule.
            o.set("isvirtualbill", true);
            o.set("mftdirect", true);
        });
        rules.forEach((message, breakRule) -> {
            // A fresh order for each rule keeps earlier breaks from adding extra errors.
            DynamicObject order = validOrder();
            breakRule.accept(order);

            OperationResult result = run("submit", order);

            assertFalse(result.isSuccess(), message);
            // Exactly one error shows that each break trips only its own rule.
            assertEquals(List.of(message), result.getAllErrorInfo());
            // A refused order is not stored, so it never receives a pk.
            assertNull(order.getPkValue(), message);
        });
    }

    private static DynamicObject first(DynamicObject bill, String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).get(0);
    }
}
