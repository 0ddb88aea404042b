/*
 * Rolls back quantity changes recorded in material-move logs. For each log entry it finds the
 * recorded stock bill row, writes the old quantity back into the recorded field, and marks the log
 * as rolled back. Bills and logs are saved only after every entry succeeds. findStockEntry shares
 * one list of loaded bills, so entries that point at the same bill reuse one in-memory object and
 * one save.
 */
package kd.bd.mpdm.common.movematerials.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 挪料历史数据转换回滚
 */
public class MoveErrorDataRollbackUtils {

    private static final String LOG = "pom_movematerials_log";

    /**
     * 按挪料日志记录的原数量（分录 entryentity：stockentity、stockentryid、qtyfield、oldqty）还原组件清单分录，
     * 并把日志标记为已回滚。只要有一条日志不能回滚，就什么都不写。
     * @return 成功时为空串，否则为不能回滚的原因
     */
    public static String dealErrorData(Set<Object> logIds) {
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "isrollback,entryentity", new QFilter("id", "in", logIds).toArray());
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject log : logs) {
            // Returning here comes before any save, so in-memory edits already made to earlier
            // rows are never written.
            if (log.getBoolean("isrollback")) {
                return String.format(ResManager.loadKDString("挪料日志%s已回滚，不能重复回滚。", "MoveErrorDataRollbackUtils_0",
                        "bd-mpdm-formplugin", new Object[0]), log.getPkValue());
            }
            for (DynamicObject entry : log.getDynamicObjectCollection("entryentity")) {
                DynamicObject stockEntry = findStockEntry(bills, entry.getString("stockentity"), entry.getLong("stockentryid"));
                if (stockEntry == null) {
                    return String.format(ResManager.loadKDString("组件清单分录%s不存在，不能回滚。", "MoveErrorDataRollbackUtils_1",
                            "bd-mpdm-formplugin", new Object[0]), entry.getLong("stockentryid"));
                }
                // Both the field name and the value come from the log entry, so any quantity field
                // of the row can be restored.
                stockEntry.set(entry.getString("qtyfield"), entry.getBigDecimal("oldqty"));
            }
            log.set("isrollback", Boolean.TRUE);
        }
        // Bills are saved before logs, in two separate save calls.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs);
        return "";
    }

    /** 组件清单分录：先在已加载的单据中找，找不到时加载其单据放入 bills 再找。 */
    private static DynamicObject findStockEntry(List<DynamicObject> bills, String entity, long entryId) {
        // The first pass searches bills already loaded. If it finds nothing, the bills of that
        // entity containing the entry are loaded and a second pass searches again without loading
        // a second time.
        for (int pass = 0; pass < 2; pass++) {
            for (DynamicObject bill : bills) {
                if (!bill.getDataEntityType().getName().equals(entity)) {
                    continue;
                }
                for (DynamicObject row : bill.getDynamicObjectCollection("stockentry")) {
                    if (row.getLong("id") == entryId) {
                        return row;
                    }
                }
            }
            if (pass == 0) {
                // Only the stockentry collection is loaded, which is all the rollback writes to.
                bills.addAll(List.of(BusinessDataServiceHelper.load(entity, "stockentry", new QFilter("stockentry.id", "=", entryId).toArray())));
            }
        }
        return null;
    }
}
