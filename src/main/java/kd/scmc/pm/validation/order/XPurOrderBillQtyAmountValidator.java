/*
 * Checks three entries of a change bill (order detail, delivery plan and payment plan) so that no
 * changed quantity or amount falls below the part already executed. check walks one entry for one
 * pair of fields and adds one error for each offending row.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 变更单数量金额校验：变更后的数量、计划数量、付款金额不能小于已执行的部分
 */
public class XPurOrderBillQtyAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            check(extend, "billentry", "qty", "joinqty", "订货明细第%s行，数量不能小于已关联数量。", "XPurOrderBillQtyAmountValidator_0");
            check(extend, "purbillentry_deliver", "planqty", "planreceiveqty", "交货计划第%s行，计划数量不能小于已收货数量。", "XPurOrderBillQtyAmountValidator_1");
            check(extend, "purbillentry_pay", "payamount", "joinpayamount", "付款计划第%s行，付款金额不能小于已关联付款金额。", "XPurOrderBillQtyAmountValidator_2");
        }
    }

    private void check(ExtendedDataEntity extend, String entryKey, String field, String executedField, String text, String key) {
        for (DynamicObject row : extend.getDataEntity().getDynamicObjectCollection(entryKey)) {
            BigDecimal value = row.getBigDecimal(field);
            BigDecimal executed = row.getBigDecimal(executedField);
            // A row is skipped when either value is null, and equal values pass. For example, qty
            // 12 with joinqty 12 is accepted, while qty 12 with joinqty 20 is refused.
            if (value != null && executed != null && value.compareTo(executed) < 0) {
                // Rows are named by their seq field, not by their position as the order validators
                // name them.
                this.addErrorMessage(extend, String.format(ResManager.loadKDString(text, key, "scmc-pm-opplugin", new Object[0]), row.getLong("seq")));
            }
        }
    }
}
