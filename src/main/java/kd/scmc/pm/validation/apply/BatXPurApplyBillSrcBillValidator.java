/*
 * Checks the rows of a batch change bill against the source entries they point to, adding one
 * error message per failed rule and row. A first pass gathers the source entry ids of in-scope
 * rows whose change status is normal. One query then loads the organization, statuses, material,
 * unit, quantity and linked base quantity of those source entries into a map. A second pass
 * compares each row with its map entry. Source bill ids seen on submit are carried from bill to
 * bill to catch two bills sharing a source bill, and any exception is logged and replaced with a
 * generic business exception.
 */
package kd.scmc.pm.validation.apply;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.BatXBillHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;
import kd.scmc.pm.enums.BizCancelStatusEnum;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.RowCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

public class BatXPurApplyBillSrcBillValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(BatXPurApplyBillSrcBillValidator.class);

    @Override
    public void validate() {
        try {
            // 用户选中的行
            Set<Long> selectRows = BatXBillHelper.getSelectRows(getOption());
            Set<Long> allNeedValidSBEntryIds = new HashSet<>();
            // 采购申请单分录主键
            for (ExtendedDataEntity extend : this.dataEntities) {
                DynamicObject bill = extend.getDataEntity();
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                if (entrys != null) {
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        // 用户选中的行
                        if (selectRows == null || selectRows.size() <= 0 || selectRows.contains(entry.getPkValue())) {
                            // 变更状态
                            String entryChangeStatus = entry.getString("changestatus");

                            // Rows in any other change status add no id here, and the second pass
                            // skips them too because it requires the id to be in this set.
                            if (BatChangeStatusEnum.NORMAL.getValue().equals(entryChangeStatus)) {
                                allNeedValidSBEntryIds.add(entry.getLong("xsbillentryid"));
                            }
                        }
                    }
                }
            }
            // No row qualifies, so the method returns before querying and adds no messages.
            if (allNeedValidSBEntryIds.size() == 0) {
                return;
            }
            // Keyed by source entry id; each value holds the source bill's header fields, repeated
            // for every entry of that bill, together with the entry's own fields.
            Map<Long, Map<String, Object>> purApplyData = new HashMap<>(8);
            // 查询源头采购申请单的组织、状态、物料、计量单位、数量、关联数量
            QFilter q = new QFilter("billentry.id", "in", allNeedValidSBEntryIds);
            // The try-with-resources block closes the DataSet once the map is built.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_purapplybill",
                    "org,billstatus,changestatus,cancelstatus,closestatus,billentry.id entryid,billentry.rowclosestatus rowclosestatus,billentry.material material,billentry.unit unit,billentry.qty qty,billentry.joinbaseqty joinbaseqty", new QFilter[] { q }, null)) {

                if (ds != null) {
                    for (Row row : ds) {
                        Long entryid = row.getLong("entryid");
                        Map<String, Object> map = new HashMap<>();

                        map.put("org", row.getLong("org"));
                        map.put("billstatus", row.getString("billstatus"));
                        map.put("changestatus", row.getString("changestatus"));
                        map.put("cancelstatus", row.getString("cancelstatus"));
                        map.put("closestatus", row.getString("closestatus"));
                        map.put("rowclosestatus", row.getString("rowclosestatus"));
                        map.put("joinbaseqty", row.getBigDecimal("joinbaseqty"));
                        map.put("qty", row.getBigDecimal("qty"));
                        map.put("unit", row.getLong("unit"));
                        map.put("material", row.getLong("material"));
                        purApplyData.put(entryid, map);
                    }
                }
            }

            // allSrcBillIds holds source bill ids from bills already finished in this run, while
            // srcBillIds holds those of the current bill and is merged only after its rows are
            // done. Example: if bills A and B both point at source bill 100, A raises nothing and
            // B's row gets the same-source-in-another-bill message; two rows of A pointing at 100
            // raise nothing, because the shared set is not yet updated.
            Set<Long> allSrcBillIds = new HashSet<>(8);
            Set<Long> srcBillIds = new HashSet<>(8);
            for (ExtendedDataEntity extend : this.dataEntities) {

                DynamicObject bill = extend.getDataEntity();
                // This is the status of the batch bill itself, unlike billstatus read later from
                // the source data.
                String billStatus = bill.getString("billstatus");
                DynamicObject org = bill.getDynamicObject("org");

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                srcBillIds.clear();
                if (entrys != null) {
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);

                        // 用户选中的行
                        if (selectRows == null || selectRows.size() <= 0 || selectRows.contains(entry.getPkValue())) {

                            long xsBillId = entry.getLong("xsbillid");
                            long xsBillEntryId = entry.getLong("xsbillentryid");
                            // A zero bill or entry id means the row has no source link and is not
                            // checked at all.
                            if (xsBillId != 0 && xsBillEntryId != 0 && allNeedValidSBEntryIds.contains(xsBillEntryId)) {

                                // 获取源头单据的组织 、物料等字段
                                Map<String, Object> data = purApplyData.get(xsBillEntryId);
                                // An absent or empty map entry means the query returned no row for
                                // this source entry, which the else branch reports.
                                if (data != null && data.size() > 0) {

                                    String billstatus = (String) data.get("billstatus");
                                    String changestatus = (String) data.get("changestatus");
                                    String cancelstatus = (String) data.get("cancelstatus");
                                    String closestatus = (String) data.get("closestatus");
                                    String rowclosestatus = (String) data.get("rowclosestatus");

                                    BigDecimal joinbaseqty = (BigDecimal) data.get("joinbaseqty");

                                    // Organizations are compared by primary key, and only when the
                                    // batch bill has one; i + 1 turns the zero-based index into
                                    // the row number shown to the user.
                                    if (org != null && !org.getPkValue().equals(data.get("org"))) {
                                        String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单“采购组织”与批量变更单“采购组织”不一致，请修改。", "BatXPurApplyBillSrcBillValidator_12", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                                    }

                                    // The source bill must be audited whatever the batch bill's
                                    // own status is.
                                    if (!StatusEnum.AUDIT.getValue().equals(billstatus)) {

                                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单状态不是“已审核”，无法变更。",
                                                "BatXPurApplyBillSrcBillValidator_0", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                    }

                                    //「已保存」状态 订单 才做校验
                                    if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {

                                        //提交
                                        if ("submit".equals(getOperateKey())) {
                                            // Reached only while the batch bill is saved and the
                                            // operation key is submit; the first bill to claim a
                                            // source bill keeps it, and later bills in the same
                                            // run get the error.
                                            if (allSrcBillIds.contains(xsBillId)) {
                                                String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，其他批量变更单中已存在同一采购申请单，无法同时提交。", "BatXPurApplyBillSrcBillValidator_9", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                                this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                            } else {
                                                srcBillIds.add(xsBillId);
                                            }
                                        }
                                        // Still inside the saved-status branch: a source bill that
                                        // is revising or changing blocks the row.
                                        if (ChangeStatusEnum.REVISING.getValue().equals(changestatus)
                                                || ChangeStatusEnum.CHANGING.getValue().equals(changestatus)) {

                                            String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单变更状态为“变更中”，无法变更。", "BatXPurApplyBillSrcBillValidator_1", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                            this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                        }
                                    }
                                    // The cancel, close and row-close checks below apply in every
                                    // batch bill status.
                                    if (BizCancelStatusEnum.CANCEL.getValue().equals(cancelstatus)) {

                                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单作废状态为“已作废”，无法变更。", "BatXPurApplyBillSrcBillValidator_2", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                    }

                                    if (BizCloseStatusEnum.CLOSE.getValue().equals(closestatus)) {
                                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单关闭状态为“已关闭”，无法变更。", "BatXPurApplyBillSrcBillValidator_3", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                    }

                                    if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowclosestatus)) {

                                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单行关闭状态为“已关闭”，无法变更。", "BatXPurApplyBillSrcBillValidator_4", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                    }

                                    // 有值才比较
                                    DynamicObject unit = entry.getDynamicObject("unit");
                                    Object srcUnit = data.get("unit");
                                    // Compared only when the row has a unit; the map holds the
                                    // source unit's id as a Long.
                                    if (unit != null && !unit.getPkValue().equals(srcUnit)) {

                                        String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与采购申请单行“计量单位”不一致，无法变更。",
                                                "BatXPurApplyBillSrcBillValidator_6", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                                    }

                                    // 有值才比较
                                    DynamicObject material = entry.getDynamicObject("material");
                                    Object srcMaterial = data.get("material");
                                    if (material != null && !material.getPkValue().equals(srcMaterial)) {
                                        String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与采购申请单行“物料编码”不一致，无法变更。", "BatXPurApplyBillSrcBillValidator_7", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                                    }

                                    // 有值才比较
                                    BigDecimal qty = entry.getBigDecimal("qty");
                                    BigDecimal srcQty = (BigDecimal) data.get("qty");
                                    // compareTo ignores scale, so 5.0 and 5.00 count as equal and
                                    // only a numeric difference raises the error.
                                    if (qty != null && qty.compareTo(srcQty) != 0) {
                                        String errMsg = String.format(ResManager.loadKDString("变更明细第%s行，与采购申请单行“核准数量”不一致，无法变更。", "BatXPurApplyBillSrcBillValidator_8", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errMsg, ErrorLevel.Error);
                                    }

                                    // afterbaseqty is the row's base quantity after the change,
                                    // set against how much of the source entry is already linked.
                                    BigDecimal afterBaseQty = entry.getBigDecimal("afterbaseqty");

                                    // The new quantity may not drop below the linked quantity:
                                    // with 30 linked, 25 raises the error while 30 or 40 passes.
                                    if (joinbaseqty != null && afterBaseQty.compareTo(joinbaseqty) < 0) {
                                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，变更后数量必须大于等于原单据“关联数量”，请修改。",
                                                "BatXPurApplyBillSrcBillValidator_5", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                    }
                                } else {
                                    // The source entry id was collected and queried, but no row
                                    // came back for it, so the source line no longer exists.
                                    String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单行被删除，无法变更。",
                                            "BatXPurApplyBillSrcBillValidator_11", "scmc-pm-opplugin", new Object[0]), (i + 1));
                                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                                }
                            }
                        }
                    }
                    // Merged after the bill's rows, so repeats within one bill do not trip the
                    // cross-bill check.
                    allSrcBillIds.addAll(srcBillIds);
                }
            }
        } catch (Exception e) {
            // Any failure, including a query error, is logged and surfaced only as a generic
            // message; the cause appears only in the log.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("校验失败。", "BatXPurApplyBillSrcBillValidator_10", "scmc-pm-opplugin", new Object[0]));
        }
    }
}
