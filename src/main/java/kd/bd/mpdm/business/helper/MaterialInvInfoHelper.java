/*
 * Looks up material inventory-info records by material master id and creating organization.
 * getMaterialInvInfo looks up one pair at a time, and batchGetMaterialInvInfo runs one query per
 * organization for a map of organizations to material master ids.
 */
package kd.bd.mpdm.business.helper;

import java.util.Map;
import java.util.List;
import java.util.HashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料库存信息
 */
public class MaterialInvInfoHelper {
    /**
     * 物料在库存组织下的库存信息，组织或物料为空、或没有时返回null
     */
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
        // The guard keeps getPkValue from being called on a missing org or material.
        if (org == null || material == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue())
                .and(new QFilter("createorg", "=", org.getPkValue()));
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id,masterid,createorg",
                filter.toArray());
    }

    /**
     * 按库存组织批量取物料库存信息：组织 -> 物料 -> 库存信息，没有库存信息的物料不在结果中
     * @param orgMaterials 组织 -> 物料(masterid)
     */
    public static Map<Long, Map<Long, DynamicObject>> batchGetMaterialInvInfo(Map<Long, List<Long>> orgMaterials) {
        // Outer keys mirror the input. An organization whose materials have no records still gets
        // an empty inner map.
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(orgMaterials.size());
        orgMaterials.forEach((orgId, materialIds) -> {
            Map<Long, DynamicObject> infos = new HashMap<>(materialIds.size());
            // One "in" query per organization covers all of that organization's listed materials.
            QFilter filter = new QFilter("masterid", "in", materialIds).and(new QFilter("createorg", "=", orgId));
            for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialinventoryinfo", "id,masterid,createorg", filter.toArray())) {
                // The map is keyed by masterid, so if two records loaded for one organization
                // share a master id, the one loaded later replaces the earlier.
                infos.put(info.getLong("masterid"), info);
            }
            result.put(orgId, infos);
        });
        return result;
    }
}
