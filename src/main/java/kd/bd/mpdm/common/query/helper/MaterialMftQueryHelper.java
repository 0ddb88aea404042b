/*
 * Loads a material manufacturing-info record by id with loadSingle rather than the cache-backed
 * load; a null id returns null without a query.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息查询
 */
public class MaterialMftQueryHelper {
    /**
     * 按id取物料生产信息，不存在时返回null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bd_materialmftinfo");
    }
}
