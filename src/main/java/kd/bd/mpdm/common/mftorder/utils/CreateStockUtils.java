/*
 * Fills fields of a component list entry from the upstream order entry and from the material data
 * held in the entry.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成组件清单分录的取值规则
 */
public class CreateStockUtils {
    /**
     * 从上游订单分录携带跟踪号、项目、WBS到组件清单分录(分录有该字段时)
     */
    public static void setStockEntryFieldByOrderEntry(DynamicObject stockEntry, DynamicObject orderEntry,
            String entityName) {
        // The order entry's project field is named project or, failing that, bdproject.
        String project = orderEntry.containsProperty("project") ? "project" : "bdproject";
        String[][] pairs = {{"entrytracknumber", "tracknumber"}, {"entrybdproject", project}, {"entrywbs", "wbs"}};
        for (String[] pair : pairs) {
            // A pair is copied only when both sides have the property, so entries of other shapes
            // are left alone.
            if (stockEntry.containsProperty(pair[0]) && orderEntry.containsProperty(pair[1])) {
                stockEntry.set(pair[0], orderEntry.get(pair[1]));
            }
        }
    }

    /**
     * 分录的是否倒冲默认值：物料生产信息的倒冲，未设置时为不倒冲(A)
     */
    public static Object getIsbackflush(Object materialIsbackflush, DynamicObject stockEntry, DynamicObject bomEntry,
            DynamicObject orderEntry, long orgId) {
        // Only the material setting is read; for example, null or empty text gives A, while B
        // stays B.
        String value = materialIsbackflush == null ? "" : materialIsbackflush.toString();
        return value.isEmpty() ? "A" : value;
    }

    /**
     * 按物料生产信息给分录填供货组织(未设置时为单据组织)、仓库、仓位，物料备料调拨时再填调出组织、仓库、仓位；
     * 倒冲的分录取工序工作中心的生产仓库、仓位(工作中心有仓库时)
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
            String entityName) {
        DynamicObject mft = stockEntry.getDynamicObject("materialid");
        Object supplyOrg = mft == null || !mft.containsProperty("supplyorgunitid") ? null : mft.get("supplyorgunitid");
        stockEntry.set("supplyorgid", supplyOrg == null ? org : supplyOrg);
        boolean allot = mft != null && mft.containsProperty("isstockallot") && mft.getBoolean("isstockallot");
        // Every value other than A, null included, counts as backflush.
        boolean backflush = !"A".equals(stockEntry.getString("isbackflush"));
        DynamicObject center = backflush && stockEntry.containsProperty("oprworkcenter") ? stockEntry.getDynamicObject("oprworkcenter") : null;
        // The work center replaces the material data only when it has a warehouse set. The
        // location then comes from the center too, and is null if the center lacks that property.
        DynamicObject production = center != null && center.containsProperty("warehouse") && center.get("warehouse") != null ? center : mft;
        String[][] pairs = {{"warehouseid", "warehouse"}, {"location", "location"}, {"outorgunitid", "outstorageunit"},
                {"outwarehouseid", "outwarehouse"}, {"outlocation", "outwarelocation"}};
        for (String[] pair : pairs) {
            boolean out = pair[0].startsWith("out");
            DynamicObject source = out ? mft : production;
            // Out fields always come from the material data and are set to null when stock allot
            // is off, clearing any earlier value. For example, without allot, outwarehouseid is
            // null while warehouseid is still filled.
            Object value = source == null || !source.containsProperty(pair[1]) || out && !allot ? null : source.get(pair[1]);
            stockEntry.set(pair[0], value);
        }
    }
}
