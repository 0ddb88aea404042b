/*
 * Queries material plan info (bd_materialplaninfo) by material master and creating organization.
 * It returns either one record with chosen fields or, for a set of masters, a map keyed by master
 * id.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料计划信息查询
 */
public class MaterialPlanQueryHelper {
    /**
     * 取物料在组织下的计划信息
     * @param masterId 基础物料id
     * @param orgId 创建组织id
     * @param fields 字段，为空时取全部
     * @return 计划信息，没有时返回null
     */
    public static DynamicObject getDataCacheByMaterialID(long masterId, long orgId, String fields) {
        QFilter filter = new QFilter("masterid", "=", masterId).and(new QFilter("createorg", "=", orgId));
        // When fields is null, the query falls back to id, masterid, createorg and
        // wastagerateformula.
        return BusinessDataServiceHelper.loadSingle("bd_materialplaninfo",
                fields == null ? "id,masterid,createorg,wastagerateformula" : fields, filter.toArray());
    }

    /**
     * 组织下这些物料主档的计划信息，按物料主档 id 取。
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, long orgId) {
        QFilter filter = new QFilter("masterid", "in", masterIds).and(new QFilter("createorg", "=", orgId));
        Map<Object, DynamicObject> planInfos = new HashMap<>(masterIds.size());
        for (DynamicObject planInfo : BusinessDataServiceHelper.load("bd_materialplaninfo",
            "masterid,createorg,inwarehouse,inwarelocation,supplynetwork", filter.toArray())) {
            // Keys are Long master ids, so callers must look up with Long values. If a master
            // repeats, the later record overwrites the earlier one, and masters with no plan info
            // are simply absent.
            planInfos.put(planInfo.getLong("masterid"), planInfo);
        }
        return planInfos;
    }
}
