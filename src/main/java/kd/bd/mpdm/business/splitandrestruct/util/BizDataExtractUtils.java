/*
 * Narrows a set of production order entry ids to those still found in production orders.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分割改制业务数据提取
 */
public class BizDataExtractUtils {

    /**
     * 筛选需要处理的生产订单分录：仍存在于生产订单中的分录
     * @param orderEntryIds 订单分录Id
     */
    public static Set<Long> getNeedDealOrderEntryIds(Set<Long> orderEntryIds) {
        Set<Long> needDeal = new HashSet<>(orderEntryIds.size());
        QFilter filter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        // Ids with no matching entry simply drop out, so the result is always a subset of the
        // input.
        for (DynamicObject row : QueryServiceHelper.query("pom_mftorder", "treeentryentity.id", filter.toArray())) {
            needDeal.add(row.getLong("treeentryentity.id"));
        }
        return needDeal;
    }
}
