/*
 * Refuses a bill whose supplier is marked as purchase hold and names that supplier in the message.
 * A bill with no supplier passes.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商采购保留校验：已采购保留的供应商不能提交
 */
public class PurOrderSupplierPurChaseHoldValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject supplier = extend.getDataEntity().getDynamicObject("supplier");
            if (supplier != null && supplier.getBoolean("ispurchasehold")) {
                // The supplier's name fills the placeholder, which gives S1 in the submit test's
                // message.
                this.addErrorMessage(extend, String.format(ResManager.loadKDString("供应商“%s”已采购保留，不能提交。",
                        "PurOrderSupplierPurChaseHoldValidator_0", "scmc-pm-opplugin", new Object[0]), supplier.getString("name")));
            }
        }
    }
}
