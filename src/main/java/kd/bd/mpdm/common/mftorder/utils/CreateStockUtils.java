package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成用料清单分录时的取值规则。
 */
public class CreateStockUtils {

    /**
     * 分录是否倒冲：可负数领料（退料）的行不倒冲（A），否则取物料生产信息的设置，未设置时为 A。
     */
    public static Object getIsbackflush(Object materialIsbackflush, DynamicObject stockEntry, DynamicObject bomEntry,
                                        DynamicObject orderEntry, long orgId) {
        if (stockEntry.getBoolean("iscannegative") || materialIsbackflush == null || "".equals(materialIsbackflush)) {
            return "A";
        }
        return materialIsbackflush;
    }

    /**
     * 按分录物料（物料生产信息）设置供货组织（未设置时为生产组织）、仓库、库位和退料组织、仓库、库位。
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org, String entityName) {
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        if (material == null) {
            return;
        }
        DynamicObject supplyOrg = material.getDynamicObject("supplyorgunitid");
        stockEntry.set("supplyorgid", supplyOrg == null ? org : supplyOrg);
        stockEntry.set("warehouseid", material.get("warehouse"));
        stockEntry.set("location", material.get("location"));
        stockEntry.set("outorgunitid", material.get("outstorageunit"));
        stockEntry.set("outwarehouseid", material.get("outwarehouse"));
        stockEntry.set("outlocation", material.get("outwarelocation"));
    }

    /**
     * 按订单分录设置跟踪号、项目（委外订单为 project）和 WBS，只写分录有的字段。
     */
    public static void setStockEntryFieldByOrderEntry(DynamicObject stockEntry, DynamicObject orderEntry, String entityName) {
        copy(orderEntry, "tracknumber", stockEntry, "entrytracknumber");
        copy(orderEntry, orderEntry.containsProperty("project") ? "project" : "bdproject", stockEntry, "entrybdproject");
        copy(orderEntry, "wbs", stockEntry, "entrywbs");
    }

    private static void copy(DynamicObject from, String fromKey, DynamicObject to, String toKey) {
        if (to.containsProperty(toKey) && from.containsProperty(fromKey)) {
            to.set(toKey, from.get(fromKey));
        }
    }
}
