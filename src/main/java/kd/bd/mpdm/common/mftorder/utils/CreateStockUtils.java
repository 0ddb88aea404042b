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
        String project = orderEntry.containsProperty("project") ? "project" : "bdproject";
        String[][] pairs = {{"entrytracknumber", "tracknumber"}, {"entrybdproject", project}, {"entrywbs", "wbs"}};
        for (String[] pair : pairs) {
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
        String value = materialIsbackflush == null ? "" : materialIsbackflush.toString();
        return value.isEmpty() ? "A" : value;
    }

    /**
     * 按物料生产信息给分录填供货组织(未设置时为单据组织)，倒冲的分录再填生产仓库、仓位，物料备料调拨时再填调出组织、仓库、仓位
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
            String entityName) {
        DynamicObject mft = stockEntry.getDynamicObject("materialid");
        Object supplyOrg = mft == null || !mft.containsProperty("supplyorgunitid") ? null : mft.get("supplyorgunitid");
        stockEntry.set("supplyorgid", supplyOrg == null ? org : supplyOrg);
        boolean allot = mft != null && mft.containsProperty("isstockallot") && mft.getBoolean("isstockallot");
        boolean backflush = !"A".equals(stockEntry.getString("isbackflush"));
        String[][] pairs = {{"warehouseid", "warehouse"}, {"location", "location"}, {"outorgunitid", "outstorageunit"},
                {"outwarehouseid", "outwarehouse"}, {"outlocation", "outwarelocation"}};
        for (String[] pair : pairs) {
            boolean out = pair[0].startsWith("out");
            Object value = mft == null || !mft.containsProperty(pair[1]) || !(out ? allot : backflush) ? null : mft.get(pair[1]);
            stockEntry.set(pair[0], value);
        }
    }
}
