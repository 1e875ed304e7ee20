/*
 * Supplies the field names that the amount-plan check reads on a purchase order. Each call returns
 * a new mutable map, so a caller may alter it freely.
 */
package kd.scmc.pm.business.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * 采购订单助手
 */
public class PurOrderBillHelper {
    /** 金额计划校验的字段映射：付款计划分录、付款金额、价税合计 */
    public static Map<String, String> getPlanCommonFieldMapping() {
        Map<String, String> mapping = new HashMap<>(3);
        mapping.put("planentry", "purbillentry_pay");
        mapping.put("planamount", "payamount");
        mapping.put("totalamount", "totalallamount");
        return mapping;
    }
}
