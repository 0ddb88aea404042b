/*
 * Reads one organization record from bos_org by id, using the data service's cache-backed single
 * load.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织查询
 */
public class OrgQueryHelper {

    /**
     * The private constructor keeps this holder of static lookups from being instantiated.
     */
    private OrgQueryHelper() {
    }

    /**
     * 按id从缓存读取业务单元（含职能标识 fisproduce、fisinventory）
     */
    public static DynamicObject getDataCacheByID(Object orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }
}
