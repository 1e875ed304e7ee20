/*
 * Checks that each row of a batch change bill names a source entry and that no source entry is
 * claimed twice: within one bill, across the bills being validated, or by a normal-status row of
 * any other stored batch bill. Ids are gathered in a first pass, one query finds clashes with
 * other stored bills, and a second pass flags the matching rows.
 */
package kd.scmc.pm.validation.apply;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;

/**
 * 采购申请单行唯一性校验
 */
public class BatXPurApplyBillUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {

        Set<Long> allSBEntryIds = new HashSet<>();
        // allIds holds the primary keys of the bills being validated so the query below can leave
        // them out; the cast assumes a Long key.
        Set<Long> allIds = new HashSet<>(this.dataEntities.length);

        for (ExtendedDataEntity extend : this.dataEntities) {

            DynamicObject bill = extend.getDataEntity();
            allIds.add((Long) bill.getPkValue());
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {

                // 校验单据内重复的 采购申请单行
                Set<Long> xsBillEntryIds = new HashSet<>(entrys.size());
                // rows counts non-zero ids, so more rows than distinct ids means a repeat.
                // Example: ids 7, 7, 9 give rows 3 and a set of 2, so the bill gets one error.
                int rows = 0;
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    Long xsBillEntryId = entry.getLong("xsbillentryid");

                    if (xsBillEntryId != 0L) {
                        xsBillEntryIds.add(xsBillEntryId);
                        rows++;
                    } else {
                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，采购申请单分录数据为空，请修改。",
                                "BatXPurApplyBillUniqueValidator_3", "scmc-pm-opplugin", new Object[0]), (i + 1));
                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    }
                }
                if (rows > xsBillEntryIds.size()) {
                    String errorMsg = ResManager.loadKDString("存在变更明细多行关联同一采购申请单行，请修改。",
                            "BatXPurApplyBillUniqueValidator_0", "scmc-pm-opplugin", new Object[0]);
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                }

                // 校验所有单据间 采购申请单行重复
                int beforeSize = allSBEntryIds.size();
                allSBEntryIds.addAll(xsBillEntryIds);
                // If the union grew by less than this bill's distinct ids, some overlap an earlier
                // bill: with 4 ids before and 3 added, a size of 6 reveals one shared id. Only the
                // later bill gets the message.
                if (beforeSize + xsBillEntryIds.size() > allSBEntryIds.size()) {
                    String errorMsg = ResManager.loadKDString("存在多单变更明细关联同一采购申请单行，请修改。",
                            "BatXPurApplyBillUniqueValidator_1", "scmc-pm-opplugin", new Object[0]);
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                }
            }
        }

        // 校验系统中已存在的状态未生效的 采购申请单行
        QFilter q1 = new QFilter("id", "not in", allIds);
        QFilter q2 = new QFilter("entryentity.xsbillentryid", "in", allSBEntryIds);
        QFilter q3 = new QFilter("entryentity.changestatus", "=",
                BatChangeStatusEnum.NORMAL.getValue());
        Set<Long> entryIds = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_batxpurapplybill",
                "id,entryentity.xsbillentryid xsbillentryid", new QFilter[] { q1, q2, q3 }, null)) {
            if (ds != null) {
                for (Row row : ds) {
                    entryIds.add(row.getLong("xsbillentryid"));
                }
            }

        }

        for (ExtendedDataEntity extend : this.dataEntities) {

            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    long xsBillEntryId = entry.getLong("xsbillentryid");
                    // Every row is checked here, not just selected ones, and each match adds a
                    // separate message.
                    if (entryIds.contains(xsBillEntryId)) {
                        String errorMsg = String.format(ResManager.loadKDString("变更明细第%s行，系统已存在未生效的采购申请单行，请修改。",
                                "BatXPurApplyBillUniqueValidator_2", "scmc-pm-opplugin", new Object[0]), (i + 1));
                        this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
