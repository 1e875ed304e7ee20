/*
 * Refuses a bill with one error for each order-detail row whose material is set but not marked
 * purchasable. Rows with no material pass.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 物料可采购校验
 */
public class CanPurControlValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject material = entrys.get(i).getDynamicObject("material");
                if (material != null && !material.getBoolean("ispurchase")) {
                    // The row number in the message is the 1-based position i + 1, so the first
                    // row reads as row 1.
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("订货明细第%s行，物料不可采购。",
                            "CanPurControlValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
