/*
 * Tests the payaccordsetting operation on purchase orders. The operation toggles and stores
 * isallowoverpay on each order and writes one operation log per order. It raises one
 * IsAllowOverPayChangeEvent only for orders that are audited and have a prepaid pay row, and it
 * refuses orders whose change status is B.
 */
package kd.scmc.pm.opplugin.order;

import static kd.scmc.pm.OperationTestSupport.object;
import static kd.scmc.pm.OperationTestSupport.resetWithUser;
import static kd.scmc.pm.OperationTestSupport.row;
import static kd.scmc.pm.OperationTestSupport.run;
import static kd.scmc.pm.OperationTestSupport.save;
import static kd.scmc.pm.OperationTestSupport.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;

class PurOrderBillPayAccordSettingOpTest {
    /**
     * Id of the user created in setUp, compared with the user recorded on each operation log.
     */
    private long userId;

    @BeforeEach
    void setUp() {
        userId = (Long) resetWithUser().getPkValue();
    }

    /**
     * Each order gets org id 9 and one pay row whose isprepay is the argument, and is saved so
     * that it has a pk.
     */
    private static DynamicObject order(String billNo, String billStatus, boolean prepay) {
        DynamicObject order = object("pm_purorderbill", "billno", billNo, "billstatus", billStatus, "isallowoverpay", false,
                "org", object("bos_org", "id", 9L));
        row(order, "purbillentry_pay", "isprepay", prepay);
        return save(order);
    }

    @Test
    void settingFlipsFlagLogsEachOrderAndRaisesEventForAuditedPrepaidOrder() {
        DynamicObject a = order("A", "C", true);
        DynamicObject b = order("B", "A", false);

        OperationResult result = run("payaccordsetting", a, b);

        assertTrue(result.isSuccess());
        // The success pks keep the order in which the bills were passed.
        assertEquals(List.of(a.getPkValue(), b.getPkValue()), result.getSuccessPkIds());

        assertEquals(true, stored(a).get("isallowoverpay"));
        assertEquals(true, stored(b).get("isallowoverpay"));
        List<AppLogInfo> logs = OperateLogHelper.SAVED_LOGS;
        assertEquals(2, logs.size());
        AppLogInfo log = logs.get(1);
        // The second log belongs to B. It holds app pm, the entity, org 9, the current user, the
        // operation's display name, and a description of the flag moving from no to yes.
        assertEquals(List.of("pm", "pm_purorderbill", 9L, userId, "按履约支付设置", "编号B，按履约支付由“否”更改为“是”"),
                List.of(log.getAppId(), log.getEntityNumber(), log.getOrgId(), log.getUserId(), log.getOpName(), log.getDescription()));
        assertEquals(1, EventServiceHelper.EVENTS.size());
        assertEquals("IsAllowOverPayChangeEvent", EventServiceHelper.EVENTS.get(0)[0]);
        // Gson reads the payload as a map of strings. billids lists only A, because B is neither
        // audited nor prepaid, and the new flag value is the string "true".
        assertEquals(Map.of("entityno", "pm_purorderbill", "billids", "[" + a.getPkValue() + "]", "isallowoverpay", "true"),
                new Gson().fromJson(EventServiceHelper.EVENTS.get(0)[1], Map.class));

        run("payaccordsetting", stored(a));

        // Running again on the stored A flips the flag back. Logs are not cleared within a test,
        // so this is the third log.
        assertEquals(false, stored(a).get("isallowoverpay"));
        assertEquals("编号A，按履约支付由“是”更改为“否”", logs.get(2).getDescription());
    }

    @Test
    void changingOrderIsRefusedAndOnlyAuditedPrepaidOrdersRaiseEvent() {
        DynamicObject changing = order("C", "C", true);
        changing.set("changestatus", "B");
        save(changing);
        DynamicObject auditedWithoutPrepay = order("D", "C", false);
        DynamicObject savedWithPrepay = order("E", "A", true);

        OperationResult result = run("payaccordsetting", changing, auditedWithoutPrepay, savedWithPrepay);

        // Only C is refused, reported as its bill number, a colon and the message. D and E still
        // flip to true.
        assertEquals(List.of("C: 请选择变更状态不等于变更中的数据。"), result.getAllErrorInfo());
        assertEquals(false, stored(changing).get("isallowoverpay"));
        assertEquals(true, stored(auditedWithoutPrepay).get("isallowoverpay"));
        assertEquals(true, stored(savedWithPrepay).get("isallowoverpay"));
        // No event is raised: D is audited but not prepaid, and E is prepaid but not audited.
        assertTrue(EventServiceHelper.EVENTS.isEmpty());
    }
}
