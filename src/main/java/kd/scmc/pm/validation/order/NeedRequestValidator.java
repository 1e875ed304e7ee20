/*
 * Refuses a bill with one error for each order-detail row whose material requires a purchase
 * request but which has no source bill linked.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 是否需求校验：物料需要采购申请时，订货明细须关联采购申请单
 */
public class NeedRequestValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject material = entrys.get(i).getDynamicObject("material");
                // A row with no srcbillid counts as unlinked. The submit test sets only
                // isneedrequest on row 2 and expects this error for row 2.
                if (material != null && material.getBoolean("isneedrequest") && entrys.get(i).getLong("srcbillid") == 0L) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("订货明细第%s行，物料需要采购申请，请关联采购申请单。",
                            "NeedRequestValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
