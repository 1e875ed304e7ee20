// Stand-in for the platform module's amount plan check (金额计划校验): the plan amounts must add up to the bill's total.
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AmountPlanValidator extends AbstractValidator {
    private Map<String, String> validation;

    /** The bill's field for each of the keys planentry, planamount and totalamount. */
    public void setValidation(Map<String, String> validation) {
        this.validation = validation;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection plans = bill.getDynamicObjectCollection(validation.get("planentry"));
            if (plans.isEmpty()) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject plan : plans) {
                BigDecimal amount = plan.getBigDecimal(validation.get("planamount"));
                sum = amount == null ? sum : sum.add(amount);
            }
            BigDecimal total = bill.getBigDecimal(validation.get("totalamount"));
            if (sum.compareTo(total == null ? BigDecimal.ZERO : total) != 0) {
                this.addErrorMessage(extend, "金额计划的金额合计与单据价税合计不一致。");
            }
        }
    }
}
