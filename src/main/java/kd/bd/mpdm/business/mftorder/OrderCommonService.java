/*
 * Calculation helpers for production orders. One works out how much base quantity of each order
 * entry can still be split off. The other picks one process route by a fixed priority.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单通用服务
 */
public class OrderCommonService {

    /**
     * 工单分录的可拆分基本数量：基本数量减去已入库基本数量，不小于0
     * @param entity 工单实体
     * @param orderEntryIds 工单分录id
     */
    public Map<Long, BigDecimal> calSeparableBaseQty(String entity, Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> result = new HashMap<>(orderEntryIds.size());
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        for (DynamicObject row : QueryServiceHelper.query(entity, "treeentryentity.id id, treeentryentity.baseqty baseqty, treeentryentity.stockqty stockqty",
                filter.toArray())) {
            // Example: baseqty 100 and stockqty 30 give 70. Baseqty 100 and stockqty 120 give -20,
            // which is clamped to 0. Entry ids that the query does not return are absent from the
            // map.
            result.put(row.getLong("id"), row.getBigDecimal("baseqty").subtract(row.getBigDecimal("stockqty")).max(BigDecimal.ZERO));
        }
        return result;
    }

    /**
     * 按优先顺序取一条工艺路线：物料工艺路线（A）先于物料组（B）、通用（C），同类按编码；没有时为null
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        // Routes are sorted by processtype text, then number text. String.valueOf turns a null
        // into "null", which sorts after A, B and C. Example: C/001 and A/009 yield A/009. An
        // empty map gives null.
        return routes.values().stream()
                .min(Comparator.comparing((DynamicObject r) -> String.valueOf(r.getString("processtype"))).thenComparing(r -> String.valueOf(r.getString("number"))))
                .orElse(null);
    }
}
