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
     * Puts back the component-list quantities that the given logs recorded (entryentity: stockentity,
     * stockentryid, qtyfield, oldqty) and marks the logs rolled back. Nothing is written unless every
     * log can be rolled back.
     * @return an empty text on success, else the reason
     */
    public static String dealErrorData(Set<Object> logIds) {
        DynamicObject[] logs = BusinessDataServiceHelper.load(LOG, "isrollback,entryentity", new QFilter("id", "in", logIds).toArray());
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject log : logs) {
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
                stockEntry.set(entry.getString("qtyfield"), entry.getBigDecimal("oldqty"));
            }
            log.set("isrollback", Boolean.TRUE);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs);
        return "";
    }

    /** The stock entry row, from a bill already loaded or else loaded into bills. */
    private static DynamicObject findStockEntry(List<DynamicObject> bills, String entity, long entryId) {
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
                bills.addAll(List.of(BusinessDataServiceHelper.load(entity, "stockentry", new QFilter("stockentry.id", "=", entryId).toArray())));
            }
        }
        return null;
    }
}
