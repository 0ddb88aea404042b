/*
 * Lookups for split/restructure forms: organization function flags, default delegated
 * organizations, materials visible to a cost organization, and the inventory organizations a
 * production organization may deliver to.
 */
package kd.bd.mpdm.business.splitandrestruct.query;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 拆分改制：组织与成本结转物料的取值范围
 */
public class SplitResIdQuery {

    /**
     * 组织是否有该业务职能（bos_org 上的标志，如 fisinventory、fispurchase）
     */
    public static boolean checkOrgFunction(long orgId, String function) {
        DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
        // An unknown organization gives false. The function argument must name a boolean field on
        // the organization record.
        return org != null && org.getBoolean(function);
    }

    /**
     * 组织按业务关系委托的第一个组织，作为表单默认值；没有时为0
     */
    public static Long getOrgForFormDefValue(long orgId, String fromViewType, String toViewType, String direction) {
        // Only the first organization returned is used, and an empty list gives 0.
        List<Long> orgs = OrgUnitServiceHelper.getAllToOrg(fromViewType, toViewType, orgId, false);
        return orgs.isEmpty() ? 0L : orgs.get(0);
    }

    /**
     * 成本结转组织可用的物料
     */
    public static Set<Long> getCostMaterialInfoSet(long costOrgId) {
        Set<Long> ids = new HashSet<>(16);
        // A single query collects every material that the base-data filter allows for the
        // organization.
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", BaseDataServiceHelper.getBaseDataFilter("bd_material", costOrgId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 物料是否可作为成本结转组织的成本结转物料
     */
    public static boolean getCostMaterialInfo(long costOrgId, long materialId) {
        // This reruns the full material query on every call; for many checks against one
        // organization, the set method avoids repeated queries.
        return getCostMaterialInfoSet(costOrgId).contains(materialId);
    }

    /**
     * 生产组织可入库的库存组织
     */
    public static List<Long> getInWareOrgFilter(Long orgId) {
        return OrgUnitServiceHelper.getAllToOrg("04", "05", orgId, true);
    }
}
