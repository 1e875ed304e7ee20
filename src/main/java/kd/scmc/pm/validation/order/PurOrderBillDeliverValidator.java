/*
 * Checks a purchase order's delivery plan. It adds one error for each row without a planned
 * delivery date. It then adds one error per bill if the total planned quantity differs from the
 * total order-detail quantity.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购订单交货计划校验：计划交货日期必录，计划数量合计等于订货明细数量合计
 */
public class PurOrderBillDeliverValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection delivers = bill.getDynamicObjectCollection("purbillentry_deliver");
            if (delivers.isEmpty()) {
                // An order with no delivery plan skips both checks, so its quantity totals are
                // never compared.
                continue;
            }
            for (int i = 0; i < delivers.size(); i++) {
                if (delivers.get(i).getDate("plandeliverdate") == null) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("交货计划第%s行，计划交货日期不能为空。",
                            "PurOrderBillDeliverValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1));
                }
            }
            // compareTo ignores scale. In the submit test's order, the plan's 15 matches 10 + 5,
            // and lowering the plan to 14 fails.
            if (sum(delivers, "planqty").compareTo(sum(bill.getDynamicObjectCollection("billentry"), "qty")) != 0) {
                this.addErrorMessage(extend, ResManager.loadKDString("交货计划的计划数量合计必须等于订货明细的数量合计。",
                        "PurOrderBillDeliverValidator_1", "scmc-pm-opplugin", new Object[0]));
            }
        }
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal(field);
            // A null value adds nothing, so a row without a value counts as zero.
            sum = value == null ? sum : sum.add(value);
        }
        return sum;
    }
}
