/*
 * Prepares and checks purchase orders on submit. It loads the header, supplier, payment plan,
 * detail and delivery plan fields, then registers the submit validators. Before the transaction it
 * aligns each detail row's amount cap with the row's price-and-tax total whenever the cap is not
 * enforced.
 */
package kd.scmc.pm.opplugin.order;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.opplugin.AmountPlanValidator;
import kd.scmc.pm.business.helper.PurOrderBillHelper;
import kd.scmc.pm.validation.order.CanPurControlValidator;
import kd.scmc.pm.validation.order.NeedRequestValidator;
import kd.scmc.pm.validation.order.PurOrderBillDeliverValidator;
import kd.scmc.pm.validation.order.PurOrderBillExpenseItemValidator;
import kd.scmc.pm.validation.order.PurOrderBillMftSupplierValidator;
import kd.scmc.pm.validation.order.PurOrderBillSettleOrgValidator;
import kd.scmc.pm.validation.order.PurOrderSupplierPurChaseHoldValidator;

/**
 * 采购订单提交操作插件
 */
public class PurOrderBillSubmitOp extends AbstractOperationServicePlugIn {
	private static final Log log = LogFactory.getLog(PurOrderBillSubmitOp.class);

	/**
	 * Fields not named here may be absent from the bills that the validators and the amount cap
	 * step below receive.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		// 头
		keys.add("biztime");
		keys.add("operator");
		keys.add("operatorgroup");
		keys.add("dept");
		keys.add("billno");
		// 供应商
		keys.add("supplier");
		keys.add("paycondition");
		// 付款计划
		keys.add("totalallamount");
		keys.add("purbillentry_pay");
		keys.add("payrate");
		keys.add("payamount");
		keys.add("payentrychangetype");
		keys.add("isprepay");
		// 明细
		keys.add("billentry");
		keys.add("qty");
		keys.add("material");
		keys.add("deliverdate");
		keys.add("expenseitem");
		keys.add("srcbillid");
		keys.add("salbillid");
		keys.add("entrychangetype");
		keys.add("expenseitem");
		keys.add("iscontrolamountup");
		keys.add("amountup");
		keys.add("entryreqdept");
		keys.add("ecostcenter");
		keys.add("ispresent");
		keys.add("entrysettleorg");
		// 交货计划
		keys.add("purbillentry_deliver");
		keys.add("planqty");
		keys.add("plandeliverdate");
		keys.add("delentrychangetype");
		
		keys.add("totalamount");// 合计本位币金额
		keys.add("totaltaxamount");// 合计本位币税额
		keys.add("amount");// 本位币金额
		keys.add("taxamount");// 本位币税额
		keys.add("amountandtax");// 本位币价税合计
		keys.add("amountup");// 金额上限
		keys.add("ispayrate");// 是否按交货款
		keys.add("settlecurrency");// 币别
		keys.add("isvirtualbill");// 是否经营虚拟单据
		keys.add("mftdirect");// 直运
		keys.add("mftsupplier");// 直运供应商

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// 提交校验规则列表

		// 采购订单交货计划校验
		e.addValidator(new PurOrderBillDeliverValidator());

		// 是否需求校验器
		e.addValidator(new NeedRequestValidator());

		// 采购订单费用相关校验
		e.addValidator(new PurOrderBillExpenseItemValidator());
		
		// 判断供应商是否采购保留
		e.addValidator(new PurOrderSupplierPurChaseHoldValidator());
		
		//判断物料是否可采购
		e.addValidator(new CanPurControlValidator());
		
		//金额计划校验
		AmountPlanValidator amountPlanValidator = new AmountPlanValidator();
		// The validator gets its own HashMap copied from the helper's plan field mapping rather
		// than the map the helper returned.
		amountPlanValidator.setValidation(new HashMap<>(PurOrderBillHelper.getPlanCommonFieldMapping()));
		e.addValidator(amountPlanValidator);
		
		//采购订单结算组织必填校验
		e.addValidator(new PurOrderBillSettleOrgValidator());
		
		// 是否经营虚拟校验代采直运供应商
		e.addValidator(new PurOrderBillMftSupplierValidator());
	}

	/**
	 * 操作事务之前
	 * 
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// 对数据包进行非空校验
		if (dataEntities == null || dataEntities.length < 1) {
			return;
		}
		// Bills without detail rows are skipped.
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObjectCollection billEntrys = dataEntity.getDynamicObjectCollection("billentry");
			if (billEntrys == null || billEntrys.isEmpty()) {
				continue;
			}
			for (DynamicObject entry : billEntrys) {
				BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
				BigDecimal amountUp = entry.getBigDecimal("amountup");
				boolean isControlAmountUp = entry.getBoolean("iscontrolamountup");
				// Rows missing either amount, or whose cap is under control, keep the cap as
				// entered. For an uncontrolled row the cap follows the total: amountandtax 1130
				// with amountup 1000 becomes amountup 1130.
				if (amountAndTax == null || amountUp == null || isControlAmountUp) {
					continue;
				}
				// compareTo ignores scale, so 1130.00 and 1130 count as equal and the row is left
				// untouched.
				if (amountUp.compareTo(amountAndTax) != 0) {
					entry.set("amountup", amountAndTax);
				}
			}
		}
	}

}
