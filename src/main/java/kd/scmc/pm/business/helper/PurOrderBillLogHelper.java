/*
 * Builds readable change logs between a purchase order and its change bill, with one string per
 * area under the keys pm_purorderbill, billentry and purbillentry_pay. compareEntry pairs rows and
 * passes each pair to compare, which writes one segment for each changed field. An area with no
 * change maps to an empty string.
 */
package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购订单变更日志助手
 */
public class PurOrderBillLogHelper {
    /**
     * 比较采购订单与变更单：表头价税合计，订货明细数量与金额上限，付款计划付款金额（分录按行号对应）。
     * 每处差异记作 "字段: 原值 -> 新值; "，分录前加分录标识与行号。
     */
    public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject srcBill, DynamicObject xBill) {
        Map<String, String> logs = new HashMap<>(3);
        logs.put("pm_purorderbill", compare("", srcBill, xBill, "totalallamount"));
        logs.put("billentry", compareEntry(srcBill, xBill, "billentry", "qty", "amountup"));
        logs.put("purbillentry_pay", compareEntry(srcBill, xBill, "purbillentry_pay", "payamount"));
        return logs;
    }

    private static String compareEntry(DynamicObject srcBill, DynamicObject xBill, String entryKey, String... fields) {
        StringBuilder log = new StringBuilder();
        for (DynamicObject xRow : xBill.getDynamicObjectCollection(entryKey)) {
            // Rows are paired by seq, not by position. A change-bill row with no matching source
            // row is skipped, and source rows absent from the change bill are never reported. If
            // two source rows share a seq, the first one is used.
            DynamicObject srcRow = srcBill.getDynamicObjectCollection(entryKey).stream()
                    .filter(row -> row.getLong("seq") == xRow.getLong("seq")).findFirst().orElse(null);
            if (srcRow != null) {
                log.append(compare(entryKey + " " + xRow.getLong("seq") + " ", srcRow, xRow, fields));
            }
        }
        return log.toString();
    }

    private static String compare(String prefix, DynamicObject src, DynamicObject x, String... fields) {
        StringBuilder log = new StringBuilder();
        for (String field : fields) {
            Object oldValue = src.get(field);
            Object newValue = x.get(field);
            // compareTo makes 10 and 10.00 equal, which equals() would not. Other values use
            // Objects.equals, so two nulls count as the same.
            boolean same = oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    ? ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0
                    : Objects.equals(oldValue, newValue);
            if (!same) {
                // For example, row seq 1 with qty raised from 10 to 12 writes "billentry 1 qty: 10
                // -> 12; ".
                log.append(prefix).append(field).append(": ").append(oldValue).append(" -> ").append(newValue).append("; ");
            }
        }
        return log.toString();
    }
}
