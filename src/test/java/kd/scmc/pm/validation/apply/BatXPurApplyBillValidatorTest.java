/*
 * Tests the validators that run on save and submit of pm_batxpurapplybill batch change bills,
 * whose entryentity rows each point at a line of a pm_purapplybill request through xsbillid and
 * xsbillentryid. The helpers batch() and change() build an unsaved org 1 bill whose rows match a
 * saved request's lines. Each test then breaks a match and checks the expected messages. The tests
 * cover three things: one row-numbered message per mismatch, checks made only on submit or only on
 * selected rows, and the uniqueness of request lines across rows, bills in one run, and stored
 * bills.
 */
package kd.scmc.pm.validation.apply;

import static kd.scmc.pm.OperationTestSupport.dec;
import static kd.scmc.pm.OperationTestSupport.fill;
import static kd.scmc.pm.OperationTestSupport.object;
import static kd.scmc.pm.OperationTestSupport.resetWithUser;
import static kd.scmc.pm.OperationTestSupport.row;
import static kd.scmc.pm.OperationTestSupport.run;
import static kd.scmc.pm.OperationTestSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class BatXPurApplyBillValidatorTest {
    /**
     * Default audited request, saved fresh in setUp; tests that need lines no other row uses call
     * request() again.
     */
    private DynamicObject request;

    @BeforeEach
    void setUp() {
        resetWithUser();
        request = request();
    }

    /** An audited request of org 1 with two lines of material 7, unit 3, qty 50 and 30 already joined. */
    private static DynamicObject request(Object... pairs) {
        // Extra pairs go through fill on top of org 1 and status C; the tests pass org,
        // billstatus, changestatus, cancelstatus or closestatus this way and expect each one to
        // show up as a mismatch.
        DynamicObject request = fill(object("pm_purapplybill", "org", object("bos_org", "id", 1L), "billstatus", "C"), pairs);
        for (int i = 0; i < 2; i++) {
            // Qty 50 is what a change row must match as the approved quantity, and the 30 joined
            // is the floor for the changed quantity: 40 passes, 25 does not.
            row(request, "billentry", "material", object("bd_material", "id", 7L), "unit", object("bd_unit", "id", 3L),
                    "qty", dec(50), "joinbaseqty", dec(30));
        }
        return save(request);
    }

    private static DynamicObject batch(String billNo) {
        // Status A and org 1, the org that request() uses, so an unchanged bill matches its
        // source.
        return object("pm_batxpurapplybill", "billno", billNo, "billstatus", "A", "org", object("bos_org", "id", 1L));
    }

    /** A NORMAL change row on the request's line that matches it, changed to 40. */
    private static DynamicObject change(DynamicObject batch, DynamicObject request, int line) {
        DynamicObject source = request.getDynamicObjectCollection("billentry").get(line);
        // Qty 50 must equal the line's approved quantity and afterbaseqty 40 must be at least the
        // 30 joined; the tests break one of these at a time.
        return row(batch, "entryentity", "changestatus", "A", "xsbillid", request.getPkValue(), "xsbillentryid",
                source.getPkValue(), "material", object("bd_material", "id", 7L), "unit", object("bd_unit", "id", 3L),
                "qty", dec(50), "afterbaseqty", dec(40));
    }

    @Test
    void matchingBatchBillPassesOnSaveAndSubmit() {
        DynamicObject bill = batch("BX-1");
        change(bill, request, 0);
        change(bill, request, 1);

        assertTrue(run("save", bill).isSuccess());
        assertTrue(run("submit", bill).isSuccess());
    }

    @Test
    void sourceValidatorFlagsEachMismatchOnItsRow() {
        DynamicObject bill = batch("BX-1");
        // Each expect call adds one bill row with one mismatch, so row N gets the Nth expected
        // message.
        List<String> expected = new ArrayList<>();
        expect(expected, change(bill, request("org", object("bos_org", "id", 2L)), 0), "采购申请单“采购组织”与批量变更单“采购组织”不一致");
        expect(expected, change(bill, request("billstatus", "B"), 0), "采购申请单状态不是“已审核”");
        expect(expected, change(bill, request("changestatus", "B"), 0), "采购申请单变更状态为“变更中”");
        expect(expected, change(bill, request("cancelstatus", "B"), 0), "采购申请单作废状态为“已作废”");
        expect(expected, change(bill, request("closestatus", "B"), 0), "采购申请单关闭状态为“已关闭”");
        DynamicObject closedLine = request();
        closedLine.getDynamicObjectCollection("billentry").get(0).set("rowclosestatus", "B");
        expect(expected, change(bill, save(closedLine), 0), "采购申请单行关闭状态为“已关闭”");
        // Rows 7 and 8 use the two lines of the shared request, so no two rows point at the same
        // line; each mismatch is set on the row after expect returns it.
        expect(expected, change(bill, request, 0), "计量单位").set("unit", object("bd_unit", "id", 4L));
        expect(expected, change(bill, request, 1), "物料编码").set("material", object("bd_material", "id", 8L));
        // Qty 49 differs from the line's 50; on the next row 25 is below the 30 joined; on the row
        // after that, 999999 names no line of the request.
        expect(expected, change(bill, request(), 0), "核准数量").set("qty", dec(49));
        expect(expected, change(bill, request(), 1), "变更后数量必须大于等于").set("afterbaseqty", dec(25));
        expect(expected, change(bill, request(), 0), "采购申请单行被删除").set("xsbillentryid", 999999L);

        assertMessages(expected, run("save", bill));

        // With the bill in status B, the third row, whose request is marked changing, is no longer
        // flagged; the other rows keep the numbers expect gave them.
        bill.set("billstatus", "B");
        expected.remove(2);
        assertMessages(expected, run("save", bill));
    }

    @Test
    void sourceValidatorOnSubmitRefusesSecondBillOnSameRequestAndChecksSelectedRowsOnly() {
        DynamicObject first = batch("BX-1");
        change(first, request, 0);
        DynamicObject second = batch("BX-2");
        change(second, request, 1);

        // One submit of two bills on the same request refuses only the second bill, BX-2, on its
        // row 1, even though the two bills use different lines.
        assertEquals(List.of("BX-2: 变更明细第1行，其他批量变更单中已存在同一采购申请单，无法同时提交。"),
                run("submit", first, second).getAllErrorInfo());

        DynamicObject other = request();
        DynamicObject bill = batch("BX-3");
        // Both rows differ from the line's qty 50 (1 and 2), but selectrows names only the second
        // row's pk as text, so only row 2 is reported.
        change(bill, other, 0).set("qty", dec(1));
        DynamicObject selected = change(bill, other, 1);
        selected.set("qty", dec(2));
        save(bill);
        OperateOption option = new OperateOption();
        option.setVariableValue("selectrows", String.valueOf(selected.getPkValue()));
        assertEquals(List.of("BX-3: 变更明细第2行，与采购申请单行“核准数量”不一致，无法变更。"), run("save", option, bill).getAllErrorInfo());
    }

    @Test
    void sourceValidatorEndsOperationWhenRowLacksChangedQuantity() {
        DynamicObject bill = batch("BX-1");
        // A row without a changed quantity ends the whole save with the general message "校验失败。"
        // instead of a row message.
        change(bill, request, 0).set("afterbaseqty", null);

        OperationResult result = run("save", bill);

        assertFalse(result.isSuccess());
        assertEquals("校验失败。", result.getMessage());
    }

    @Test
    void uniqueValidatorFlagsMissingAndRepeatedLines() {
        DynamicObject held = batch("BX-0");
        change(held, request, 1);
        save(held);
        DynamicObject bill = batch("BX-1");
        change(bill, request, 0).set("xsbillid", 0L);
        change(bill, request, 0);
        change(bill, request, 0).set("xsbillentryid", null);
        DynamicObject second = batch("BX-2");
        change(second, request, 0);
        change(second, request, 1);

        OperationResult result = run("save", bill, second);

        // The four messages are compared as a list, so their order is checked too.
        assertEquals(List.of("BX-1: 变更明细第3行，采购申请单分录数据为空，请修改。", "BX-1: 存在变更明细多行关联同一采购申请单行，请修改。",
                "BX-2: 存在多单变更明细关联同一采购申请单行，请修改。", "BX-2: 变更明细第2行，系统已存在未生效的采购申请单行，请修改。"),
                result.getAllErrorInfo());
    }

    /** Expects the row, the latest of the bill, to get one message holding its row number and the text. */
    private static DynamicObject expect(List<String> expected, DynamicObject row, String text) {
        // With two messages already expected, the next call gives "第3行，|text"; the "|" marks where
        // assertMessages splits the row part from the text.
        expected.add("第" + (expected.size() + 1) + "行，|" + text);
        return row;
    }

    private static void assertMessages(List<String> expected, OperationResult result) {
        // The counts must match, and message i must contain both parts of expectation i, so the
        // order matters.
        List<String> errors = result.getAllErrorInfo();
        assertEquals(expected.size(), errors.size(), errors.toString());
        for (int i = 0; i < errors.size(); i++) {
            String[] rowAndText = expected.get(i).split("\\|");
            assertTrue(errors.get(i).contains(rowAndText[0]) && errors.get(i).contains(rowAndText[1]), errors.get(i));
        }
    }
}
