/*
 * Loads one warehouse record from bd_warehouse by its long id, using a direct single load rather
 * than the cache-backed one.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库查询
 */
public class WarehouseQueryHelper {
    /**
     * 按id取仓库，不存在时返回null
     */
    public static DynamicObject getDataCacheByID(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_warehouse");
    }
}
