package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计划信息（bd_materialplaninfo）的查询。
 */
public class MaterialPlanQueryHelper {

    /**
     * 组织下这些物料主档的计划信息，按物料主档 id 取。
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, long orgId) {
        QFilter filter = new QFilter("masterid", "in", masterIds).and(new QFilter("createorg", "=", orgId));
        Map<Object, DynamicObject> planInfos = new HashMap<>(masterIds.size());
        for (DynamicObject planInfo : BusinessDataServiceHelper.load("bd_materialplaninfo",
            "masterid,createorg,inwarehouse,inwarelocation,supplynetwork", filter.toArray())) {
            planInfos.put(planInfo.getLong("masterid"), planInfo);
        }
        return planInfos;
    }
}
