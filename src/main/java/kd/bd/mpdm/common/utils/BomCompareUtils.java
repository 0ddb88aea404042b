/*
 * Supports comparing a production order entry with its component lists. It totals the issued
 * quantity per component material as JSON, and it restricts a list picker to one order entry's
 * component lists.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM差异对比
 */
public class BomCompareUtils {

    /**
     * 生产工单分录各组件物料的已领数量，JSON：{物料id: 数量}
     */
    public static String getPicksqtyMapStr(Long orderEntryId) {
        Map<String, BigDecimal> picks = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pom_mftstock", "stockentry.materialid materialid, stockentry.actissueqty actissueqty",
                new QFilter("orderentryid", "=", orderEntryId).toArray())) {
            // Rows for the same material across several component lists are summed: issued 3 and 2
            // of material 101 give {"101":5}. Keys are the material id as text.
            picks.merge(row.getString("materialid"), row.getBigDecimal("actissueqty"), BigDecimal::add);
        }
        return JSON.toJSONString(picks);
    }

    /**
     * 差异组件引入：只列出该生产工单分录的组件清单
     */
    public static void genShowFiltersForDiffStockImport(ListShowParameter showParameter, DynamicObject orderEntry) {
        // The condition is appended to the list's existing filters rather than replacing them.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("orderentryid", "=", orderEntry.getPkValue()));
    }
}
