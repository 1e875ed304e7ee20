/*
 * Guards and records the saving or submitting of purchase order change bills. Before the
 * transaction, each change bill not yet stored is checked against its source purchase order, and
 * the whole operation is cancelled if that order is already CHANGING or not audited. At the end of
 * the transaction, the source orders are marked CHANGING and, for each change bill, a log record
 * is rebuilt in pm_xpurorderbilllog holding the differences between the source order and the
 * change bill. The before, end and after hooks act only for the save and submit operation keys.
 */
package kd.scmc.pm.opplugin.order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.pm.business.helper.PurOrderBillLogHelper;
import kd.scmc.pm.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.utils.CommonUtils;
import kd.scmc.pm.validation.order.XPurOrderBillQtyAmountValidator;
import kd.scmc.pm.validation.order.XPurorderSubmitValidator;

/**
 * 采购订单变更单保存插件
 */
public class XPurOrderBillSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the source order reference (sourceid, sourceno) and reason read by the hooks below,
     * along with detail, delivery plan and payment plan fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("sourceid");
        keys.add("sourceno");
        keys.add("org");//采购组织
        keys.add("reason");// 变动原因
        keys.add("totalallamount");
        keys.add("entrychangetype");
        // 订货明细
        keys.add("billentry");
        keys.add("qty");
        keys.add("joinqty");
        keys.add("joinpayablepriceqty");
        keys.add("joinbaseqty");
        keys.add("returnbaseqty");
        keys.add("returnreceiptbaseqty");
        keys.add("seq");
        keys.add("amountup");
        keys.add("joinamount");
        keys.add("performamount");
        // 交货计划
        keys.add("purbillentry_deliver");
        keys.add("delentrychangetype");
        keys.add("planqty");
        keys.add("planreceiveqty");
        keys.add("seq");
        // 付款计划
        keys.add("purbillentry_pay");
        keys.add("payamount");
        keys.add("joinpayamount");
        keys.add("payentrychangetype");
        keys.add("seq");
        keys.add("billno");
        // 是否预付
        keys.add("isprepay");
        keys.add("paysrcbillentity");
        keys.add("pretimepoint");
        keys.add("sourcebillid");
        keys.add("sourcebillentity");
        keys.add("entrysrcid");
        keys.add("srcbillentity");
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 变更单数量金额校验
        e.addValidator(new XPurOrderBillQtyAmountValidator());

        // 校验是否可以提交
        e.addValidator(new XPurorderSubmitValidator());

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 保存和提交操作时校验源单状态
        if(("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) && !CommonUtils.isNull(e.getDataEntities())) {
            // 获取业务对象
            DynamicObject[] bills = e.getDataEntities();

            for(int i = 0;i < bills.length;i++) {
                DynamicObject bill = bills[i];

                // A cache lookup of just the id tells new change bills from stored ones. Only a
                // new change bill is checked, so saving again or submitting an existing one is not
                // refused by the CHANGING mark its own first save put on the source order.
                DynamicObject storedBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),bill.getDynamicObjectType().getName(),"id");
                // 判别是否是新增
                if(storedBill == null) {
                    String srcBillNo = bill.getString("sourceno");
                    Long srcBillID = bill.getLong("sourceid");
                    DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(srcBillID,"pm_purorderbill");
                    // 判断源单数据状态，如果为变更中则不能再次执行变更操作
                    if(ChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("changestatus"))) {
                        e.cancel = true;
                        String message = String.format(ResManager.loadKDString("采购订单“%1$s”正在变更中，不能重复变更。", "XPurOrderBillSaveOp_0","scmc-pm-opplugin", new Object[0]), srcBillNo);
                        e.setCancelMessage(message);
                        return;
                    }

                    // A source order that is not audited cannot be changed.
                    if(!StatusEnum.AUDIT.getValue().equals(srcBill.get("billstatus"))) {
                        e.cancel = true;
                        String message = String.format(ResManager.loadKDString("采购订单%1$s必须为“已审核”才能变更。", "XPurOrderBillSaveOp_1","scmc-pm-opplugin", new Object[0]), srcBillNo);
                        e.setCancelMessage(message);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 保存和提交操作更改源单变更状态，并记录变更日志
        if(("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) && !CommonUtils.isNull(e.getDataEntities())) {
            // 获取业务对象
            DynamicObject[] bills = e.getDataEntities();
            // 判断非空
            if(bills == null || bills.length == 0) {
                return;
            }
            // 汇集源单的ID
            List<Long> srcBillIDs = new ArrayList<>(16);
            for(DynamicObject bill : bills) {
                srcBillIDs.add(bill.getLong("sourceid"));
            }

            // Every source order is marked CHANGING inside the transaction, and null results are
            // skipped. This mark is what the check in beforeExecuteOperationTransaction and the
            // change-status rule in PurOrderBillPayAccordSettingOp's validator look for.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcBillIDs.toArray(),BusinessDataServiceHelper.newDynamicObject("pm_purorderbill").getDynamicObjectType());
            for(DynamicObject srcBill:srcBills) {
                if(srcBill != null) {
                    srcBill.set("changestatus",ChangeStatusEnum.CHANGING.getValue());
                }
            }
            // Saves only when the load returned at least one order.
            if(srcBills.length != 0) {
                SaveServiceHelper.save(srcBills);
            }

            // 日志变更
            ArrayList<DynamicObject> xBillLogs = new ArrayList<>();

            for(int i = 0;i < bills.length;i++) {

                DynamicObject bill = bills[i];

                Long srcBillID = bill.getLong("sourceid");
                // The source order and change bill are loaded in full here, unlike the prepared
                // bills, so the comparison and the version number see every field.
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID,"pm_purorderbill");
                // Metadata for the log entity, used to create each new log record.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pm_xpurorderbilllog");

                DynamicObject xBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),"pm_xpurorderbill");

                QFilter qFilter1 = new QFilter("srcbillid","=",srcBill.getPkValue());
                QFilter qFilter2 = new QFilter("xbillid","=",bill.getPkValue());
                QFilter qFilter3 = new QFilter("srcbillversion","=",srcBill.getString("version"));
                // Any earlier log for the same source order, change bill and source version is
                // deleted first, so saving and then submitting a change bill leaves one log record
                // instead of two.
                DeleteServiceHelper.delete("pm_xpurorderbilllog",new QFilter[]{qFilter1,qFilter2,qFilter3});

                // 写入动态对象
                DynamicObject xBillLog = new DynamicObject(dataEntityType);
                xBillLog.set("srcbillid",srcBill.getPkValue());
                xBillLog.set("srcbillno",srcBill.getString("billno"));
                xBillLog.set("srcbillversion",srcBill.getString("version"));
                xBillLog.set("xbillid",bill.getPkValue());
                xBillLog.set("xbillno",bill.getString("billno"));
                // The creator field is given the current user's bos_user object, not just the id.
                xBillLog.set("creator",BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(),"bos_user"));
                xBillLog.set("biztime",bill.getDate("biztime"));
                xBillLog.set("xreason",bill.getString("reason"));

                Map<String,String> map = PurOrderBillLogHelper.compareOrderBillNXOrderBill(srcBill,xBill);
                // The comparison returns text keyed by entity or entry name, and the header,
                // detail entry and payment plan texts are joined in that order into the tag field.
                String xmdlog = map.get("pm_purorderbill")+map.get("billentry")+map.get("purbillentry_pay");

                xBillLog.set("xmdjson_tag",xmdlog);

                xBillLogs.add(xBillLog);
            }

            // Log records are saved in one batch after the loop.
            if(xBillLogs.size() != 0) {
                SaveServiceHelper.save(xBillLogs.toArray(new DynamicObject[0]));
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if(("save".equals(e.getOperationKey()) || "submit".equals(e.getOperationKey())) && !CommonUtils.isNull(e.getDataEntities())) {
            // 获取业务对象
            DynamicObject[] bills = e.getDataEntities();
            // 判断非空
            if(bills == null || bills.length == 0) {
                return;
            }
        }
    }

}
