/*
 * Loads a BOM version by id through the platform's cache-backed single load; a null id returns
 * null without a query.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本查询
 */
public class BomVersionQueryHelper {
    /**
     * 按id取BOM版本（生效、失效日期），不存在时返回null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_bomversion");
    }
}
