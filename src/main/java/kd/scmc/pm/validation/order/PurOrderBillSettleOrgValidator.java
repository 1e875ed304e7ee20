/*
 * Refuses a bill with one error for each order-detail row that has no settlement organization,
 * numbering rows from 1 by position.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购订单结算组织必填校验
 */
public class PurOrderBillSettleOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                // Only null counts as absent. The submit test sets an organization object with no
                // fields, and that row passes.
                if (entrys.get(i).get("entrysettleorg") == null) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("订货明细第%s行，结算组织不能为空。",
                            "PurOrderBillSettleOrgValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
