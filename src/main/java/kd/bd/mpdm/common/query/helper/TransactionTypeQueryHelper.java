/*
 * Offers a rework check on a transaction type object, and a cache-backed load of production
 * transaction types from mpdm_transactproduct by id.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务类型查询
 */
public class TransactionTypeQueryHelper {
    /**
     * 是否重工事务类型
     */
    public static boolean isReworkTransType(DynamicObject transType) {
        // The containsProperty guard makes an object loaded without the isrework field answer
        // false instead of failing, and a null type is also false.
        return transType != null && transType.containsProperty("isrework") && transType.getBoolean("isrework");
    }

    /**
     * 按id取生产事务类型，不存在时返回null
     */
    public static DynamicObject getDataCacheByID(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct");
    }
}
