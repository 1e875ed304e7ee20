/*
 * Flips the allow-overpay flag on selected purchase orders for the pay-accord setting operation. A
 * validator first rejects any order whose change status is CHANGING. Inside the transaction, one
 * new flag value is derived from the submitted bills, written to each order reloaded from
 * pm_purorderbill, and stored in the operation option under a cache key. After the transaction,
 * that cached value is read back to write a business log line per order and to fire
 * IsAllowOverPayChangeEvent for audited orders that carry a prepayment row, so the
 * after-transaction hook depends on beginOperationTransaction having stored it.
 */
package kd.scmc.pm.opplugin.order;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.mpscmm.msbd.business.helper.OperateLogHelper;
import kd.scmc.pm.business.helper.MetaDataHelper;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 采购订单按履约支付设置操作
 */
public class PurOrderBillPayAccordSettingOp extends AbstractOperationServicePlugIn {
	/**
	 * Both transaction hooks return at once unless the incoming operation key equals this value,
	 * and the log step uses it to look up the operation's display name.
	 */
	private static final String OP_KEY = "payaccordsetting";
	/**
	 * Option key that carries the computed flag from beginOperationTransaction to
	 * afterExecuteOperationTransaction; it evaluates to payaccordsettingresult.
	 */
	private static final String CACHE_RESULTKEY = OP_KEY + "result";

	/**
	 * Loads the fields read later: isallowoverpay for the flip, changestatus for the validator,
	 * billno and org for the log, and billstatus, the payment plan entries and their isprepay flag
	 * for choosing which orders the event covers.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("isallowoverpay");
		e.getFieldKeys().add("changestatus");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("purbillentry_pay");// 付款计划
		e.getFieldKeys().add("isprepay");// 是否预付

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				if (dataEntities == null || dataEntities.length == 0)
					return;

				for (ExtendedDataEntity extendedData : dataEntities) {

					if (extendedData == null)
						continue;

					DynamicObject bill = extendedData.getDataEntity();

					if (bill == null)
						continue;

					String changeStatus = bill.getString("changestatus");

					// An order held by a change bill is marked CHANGING by the change-bill save
					// operation, so the flag cannot be flipped while a change is pending; a null
					// change status passes.
					if (changeStatus != null && ChangeStatusEnum.CHANGING.getValue().equals(changeStatus)) {
						this.addErrorMessage(extendedData,
								ResManager.loadKDString("请选择变更状态不等于变更中的数据。",
										"PurOrderBillPayAccordSettingOp_3", "scmc-pm-opplugin",
										new Object[0]));
					}
				}
			}

		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();

		DynamicObject[] dataEntities = e.getDataEntities();

		if (dataEntities == null || !OP_KEY.equals(operationKey) || dataEntities.length == 0)
			return;

		// Stays null until a bill with a non-null flag is seen, and that first bill decides the
		// value for all: if the first order has isallowoverpay false, every selected order is set
		// to true, whatever the others currently hold.
		Boolean isOverPayResult = null;
		Set<Long> ids = new HashSet<>(10);

		for (DynamicObject bill : dataEntities) {

			Object pkValue = bill.getPkValue();

			ids.add((Long) pkValue);

			Object isOverPay = bill.get("isallowoverpay");

			if (isOverPayResult == null && isOverPay != null)
				isOverPayResult = !((Boolean) isOverPay);
		}

		// With no flag found nothing is cached, so the after-transaction hook reads a blank value
		// and skips both logging and the event.
		if (isOverPayResult == null || ids.isEmpty())
			return;

		// 缓存设置结果
		getOption().setVariableValue(CACHE_RESULTKEY, String.valueOf(isOverPayResult));

		QFilter idFilter = new QFilter("id", "in", ids);

		// Fresh copies carrying only id and isallowoverpay are loaded, so the save below works on
		// stored orders rather than on the prepared operation bills.
		DynamicObject[] billFromDB = BusinessDataServiceHelper.load("pm_purorderbill",
				"id,isallowoverpay", new QFilter[] { idFilter });

		if (billFromDB == null || billFromDB.length == 0)
			return;

		for (DynamicObject bill : billFromDB) {
			bill.set("isallowoverpay", isOverPayResult);
		}

		SaveServiceHelper.save(billFromDB);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();

		DynamicObject[] dataEntities = e.getDataEntities();

		if (dataEntities == null || !OP_KEY.equals(operationKey) || dataEntities.length == 0)
			return;

		// Blank when beginOperationTransaction returned before caching, for example when no
		// submitted bill carried a flag.
		String payaccordsettingresult = getOption().getVariableValue(CACHE_RESULTKEY);

		if (StringUtils.isBlank(payaccordsettingresult))
			return;

		boolean isOverPayResult = Boolean.parseBoolean(payaccordsettingresult);

		// 记录业务操作日志
		writeOperateLog(dataEntities, getOperationResult(), isOverPayResult);

		// 发送事件通知
		sendEventMsg(dataEntities, getOperationResult(), isOverPayResult);
	}

	/**
	 * 发送按履约支付变更事件
	 * 
	 * @param dataEntities
	 * @param operationResult
	 * @param isOverPayResult
	 */
	private void sendEventMsg(DynamicObject[] dataEntities, OperationResult operationResult, boolean isOverPayResult) {

		// 获取操作成功数据
		List<Object> successPkIds = operationResult.getSuccessPkIds() == null ? new ArrayList<>(10)
				: new ArrayList<>(operationResult.getSuccessPkIds());

		// No bill succeeded, so no event is sent.
		if (successPkIds.isEmpty())
			return;

		// 只通知已审核且含预付款计划的单据
		for (DynamicObject bill : dataEntities) {

			String billStatus = bill.getString("billstatus");
			DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");// 付款计划

			if (payEntrys == null || payEntrys.isEmpty() || !StatusEnum.AUDIT.getValue().equals(billStatus)) {
				// Since getPkValue returns Object, remove(Object) drops the id by value, and an id
				// absent from the list is ignored. Only this copy shrinks; the operation result
				// keeps every successful bill.
				successPkIds.remove(bill.getPkValue());
				continue;
			}

			// A bill stays in the list only if at least one payment plan row is marked as
			// prepayment; the scan stops at the first such row.
			boolean hasPrePay = false;

			for (DynamicObject payRow : payEntrys) {

				if (payRow.getBoolean("isprepay")) {
					hasPrePay = true;
					break;
				}
			}

			if (!hasPrePay)
				successPkIds.remove(bill.getPkValue());
		}

		if (successPkIds.isEmpty())
			return;

		// The payload holds the entity name, the remaining ids as a JSON array and the new flag as
		// the text true or false, and the whole map is serialized to JSON again for the
		// subscribers.
		Map<String, Object> param = new HashMap<>(3);
		param.put("entityno", billEntityType.getName());
		param.put("billids", SerializationUtils.toJsonString(successPkIds));
		param.put("isallowoverpay", String.valueOf(isOverPayResult));

		EventServiceHelper.triggerEventSubscribe("IsAllowOverPayChangeEvent", SerializationUtils.toJsonString(param));

	}

	/**
	 * 记录业务操作日志
	 * 
	 * @param dataEntities     当前提交数据
	 * @param operationResult  当前操作结果
	 * @param isOverPayResult  按履约支付设置结果（是/否）
	 */
	private void writeOperateLog(DynamicObject[] dataEntities, OperationResult operationResult,
			boolean isOverPayResult) {
		// 应用标识
		String appId = billEntityType.getAppId();

		// 当前用户
		Long userId = RequestContext.get().getCurrUserId();

		// 实体标识
		String name = billEntityType.getName();

		// 当前时间
		Date now = TimeServiceHelper.now();

		List<AppLogInfo> logList = new ArrayList<>(10);

		// 获取操作成功数据
		List<Object> successPkIds = operationResult.getSuccessPkIds();

		// 获取操作显示名称
		String opDisplayName = MetaDataHelper.getOpName(name, OP_KEY);

		// One log entry per bill that has an org; bills without an org get none. A bill missing
		// from the success ids, or every bill when that list is null, is logged as failed;
		// otherwise the message states the direction, so true gives the no-to-yes wording.
		for (DynamicObject bill : dataEntities) {

			Long pkValue = (Long) bill.getPkValue();

			String billNo = bill.getString("billno");

			DynamicObject org = bill.getDynamicObject("org");

			if (org == null)
				continue;

			Long orgId = (Long) org.getPkValue();

			// 描述信息
			String msg;

			// 是否成功（成功或失败）
			if (successPkIds == null || !successPkIds.contains(pkValue)) {
				msg = String.format(ResManager.loadKDString("编号%1$s，按履约支付设置失败。", "PurOrderBillPayAccordSettingOp_2",
						"scmc-pm-opplugin", new Object[0]), billNo);
			} else {

				if (isOverPayResult) {

					msg = String.format(
							ResManager.loadKDString("编号%1$s，按履约支付由“否”更改为“是”",
									"PurOrderBillPayAccordSettingOp_0", "scmc-pm-opplugin", new Object[0]),
							billNo);

				} else {

					msg = String.format(
							ResManager.loadKDString("编号%1$s，按履约支付由“是”更改为“否”",
									"PurOrderBillPayAccordSettingOp_1", "scmc-pm-opplugin", new Object[0]),
							billNo);
				}
			}

			logList.add(
					OperateLogHelper.buildAppLogInfo(userId, appId, name, orgId, now, opDisplayName, msg));
		}

		// 保存业务操作日志
		OperateLogHelper.saveAppLog(logList);
	}
}
