/*
 * Reads one manufacturing version record from pdm_manuversion by id, using the cache-backed single
 * load.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产版本查询
 */
public class MsManuVersionQueryHelper {
    /**
     * The id is passed on unchanged, with no null check at this level.
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "pdm_manuversion");
    }
}
