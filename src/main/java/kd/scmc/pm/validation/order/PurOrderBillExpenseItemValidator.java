/*
 * Refuses a bill with one error for each order-detail row that has an expense item set but no cost
 * center. Row numbers start at 1 and come from the loop index.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购订单费用校验：录入费用项目的订货明细须录入成本中心
 */
public class PurOrderBillExpenseItemValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObjectCollection entrys = extend.getDataEntity().getDynamicObjectCollection("billentry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                if (entry.get("expenseitem") != null && entry.get("ecostcenter") == null) {
                    this.addErrorMessage(extend, String.format(ResManager.loadKDString("订货明细第%s行，录入了费用项目，成本中心不能为空。",
                            "PurOrderBillExpenseItemValidator_0", "scmc-pm-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
