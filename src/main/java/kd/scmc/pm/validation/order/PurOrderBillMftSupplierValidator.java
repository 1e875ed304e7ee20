/*
 * Refuses a bill only when it is a virtual operating bill, is shipped direct, and has no
 * mftsupplier set. If either flag is false, the bill passes.
 */
package kd.scmc.pm.validation.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 经营虚拟单据直运时，代采直运供应商必填
 */
public class PurOrderBillMftSupplierValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            if (bill.getBoolean("isvirtualbill") && bill.getBoolean("mftdirect") && bill.get("mftsupplier") == null) {
                this.addErrorMessage(extend, ResManager.loadKDString("经营虚拟单据为直运时，代采直运供应商不能为空。",
                        "PurOrderBillMftSupplierValidator_0", "scmc-pm-opplugin", new Object[0]));
            }
        }
    }
}
