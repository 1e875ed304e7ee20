/*
 * Prepares the submit operation by adding field keys to the list of values loaded for each bill,
 * then registers two validators that run on that data. The keys cover header totals, entry
 * quantities and amounts, the delivery and payment plan entries with their change types,
 * prepayment settings and source-bill links. The keys are added before the validators are
 * attached.
 */
package kd.scmc.pm.opplugin.order;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.pm.validation.order.XPurOrderBillQtyAmountValidator;
import kd.scmc.pm.validation.order.XPurorderSubmitValidator;

public class XPurOrderBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys are appended after the base class has filled the list, so the base keys stay and
        // these extend them.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("totalallamount");
        keys.add("entrychangetype");
        // Each entry collection key is paired with its own seq key, here and for the delivery and
        // payment entries.
        keys.add("billentry.seq");
        keys.add("qty");
        keys.add("baseqty");
        keys.add("receiveqtyup");
        keys.add("receivebaseqtyup");
        keys.add("returnbaseqty");
        keys.add("returnreceiptbaseqty");
        keys.add("joinqty");
        keys.add("joinbaseqty");
        keys.add("joinpayablepriceqty");
        keys.add("amountup");
        keys.add("joinamount");
        keys.add("performamount"); //执行金额
        //交货计划
        keys.add("purbillentry_deliver");
        keys.add("delentrychangetype");
        keys.add("purbillentry_deliver.seq");
        //协同到货计划
        keys.add("planqty");
        keys.add("planreceiveqty");
        //付款计划
        keys.add("purbillentry_pay");
        keys.add("payentrychangetype");
        keys.add("purbillentry_pay.seq");
        keys.add("payamount");
        keys.add("joinpayamount");//关联付款金额
        //预付款
        keys.add("isprepay");
        keys.add("paysrcbillentity");
        keys.add("pretimepoint");
        //订单行 源单
        keys.add("sourcebillid");
        keys.add("sourcebillentity");
        keys.add("entrysrcid");
        keys.add("srcbillentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators read only fields prepared above.
        e.addValidator(new XPurorderSubmitValidator());
        e.addValidator(new XPurOrderBillQtyAmountValidator());
    }
}
