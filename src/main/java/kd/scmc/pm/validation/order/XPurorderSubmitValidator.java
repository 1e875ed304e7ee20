/*
 * Refuses entry rows of a change bill that are marked deleted but already executed, across order
 * detail, delivery plan and payment plan. check handles one entry with its own change-type field
 * and executed field.
 */
package kd.scmc.pm.validation.order;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 变更单提交校验：已执行的分录行不能删除（变更类型 C）
 */
public class XPurorderSubmitValidator extends AbstractValidator {
    /**
     * Change-type code that marks a row as deleted.
     */
    private static final String DELETED = "C";

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            check(extend, "billentry", "entrychangetype", "joinqty", "订货明细第%s行已执行，不能删除。", "XPurorderSubmitValidator_0");
            check(extend, "purbillentry_deliver", "delentrychangetype", "planreceiveqty", "交货计划第%s行已执行，不能删除。", "XPurorderSubmitValidator_1");
            check(extend, "purbillentry_pay", "payentrychangetype", "joinpayamount", "付款计划第%s行已执行，不能删除。", "XPurorderSubmitValidator_2");
        }
    }

    private void check(ExtendedDataEntity extend, String entryKey, String changeTypeField, String executedField, String text, String key) {
        for (DynamicObject row : extend.getDataEntity().getDynamicObjectCollection(entryKey)) {
            BigDecimal executed = row.getBigDecimal(executedField);
            // The constant is on the left, so a null change type simply gives false. The executed
            // value must be positive: 0, a negative value or null lets the deletion through.
            if (DELETED.equals(row.getString(changeTypeField)) && executed != null && executed.signum() > 0) {
                this.addErrorMessage(extend, String.format(ResManager.loadKDString(text, key, "scmc-pm-opplugin", new Object[0]), row.getLong("seq")));
            }
        }
    }
}
