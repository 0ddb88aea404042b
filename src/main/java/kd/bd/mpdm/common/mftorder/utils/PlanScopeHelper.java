/*
 * Resolves plan scopes (msplan_planscope) for an organization and derives from them, or from
 * material plan info, the default inbound organization, warehouse and location for order rows.
 * Most lookups call scopes(orgId), which queries every scope of the organization on each call with
 * the fields the callers read, and then filter in memory by type, listed material, default flag or
 * warehouse. Row-level helpers read supplyrule and entrustdept from the model to choose between
 * the entrusting organization and the order organization.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划范围（msplan_planscope）：组织的计划范围，类型 A 为通用范围，类型 B 只含分录 entryentity 所列物料（material 为物料主档）；
 * 表头 inwarorg、inwarehouse、inwarelocation 为范围的默认入库组织、仓库、库位，isdefault 标记组织的默认范围。
 */
public class PlanScopeHelper {

    /** 是否使用计划范围（参数 mmcconfig/order_usePlanScope）。 */
    public static boolean isUsePlanscope() {
        // A missing parameter defaults to "false". parseBoolean treats anything other than "true",
        // ignoring case, as false.
        return Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "order_usePlanScope", "false"));
    }

    /** 决定分录计划范围的组织：取值规则 C（委外）且有委托组织时为委托组织，否则为工单组织。 */
    public static Long innerTypeOrgId(int row, IDataModel model) {
        DynamicObject entrustdept = (DynamicObject) model.getValue("entrustdept");
        // Rule C with an entrusting organization picks entrustdept; rule C without one falls back
        // to org. The result is null when neither is set, and the primary key is cast to Long.
        DynamicObject org = "C".equals(model.getValue("supplyrule", row)) && entrustdept != null
            ? entrustdept : (DynamicObject) model.getValue("org");
        return org == null ? null : (Long) org.getPkValue();
    }

    /** 组织的通用计划范围。 */
    public static List<Long> getPlanScopes(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject scope : scopes(orgId)) {
            // Only type A scopes are returned, and the list is empty when there are none.
            if ("A".equals(scope.getString("type"))) {
                ids.add(scope.getLong("id"));
            }
        }
        return ids;
    }

    /** 组织下列有该物料的计划范围。 */
    public static List<Long> getPlanScopes(Long orgId, Long masterId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject scope : scopes(orgId)) {
            for (DynamicObject entry : scope.getDynamicObjectCollection("entryentity")) {
                // Scope type is not checked, so any scope that lists the material matches. The
                // break adds each scope id at most once.
                if (masterId.equals(entry.getLong("material"))) {
                    ids.add(scope.getLong("id"));
                    break;
                }
            }
        }
        return ids;
    }

    /** 组织的默认计划范围，没有时为 null。 */
    public static Long getPlanScope(Long orgId) {
        for (DynamicObject scope : scopes(orgId)) {
            // The first default scope in load order wins when several are flagged.
            if (scope.getBoolean("isdefault")) {
                return scope.getLong("id");
            }
        }
        return null;
    }

    /** 计划范围的默认入库组织（未设置时为该组织）、仓库、库位，0 表示没有。 */
    public static Map<String, Long> getDefInwareInfo(DynamicObject planScope, DynamicObject materialMaster, DynamicObject org) {
        DynamicObject scope = BusinessDataServiceHelper.loadSingleFromCache(planScope.getPkValue(), "msplan_planscope");
        if (scope == null) {
            // A planScope id that is not found returns null instead of a map.
            return null;
        }
        Map<String, Long> info = new HashMap<>(4);
        long inwarOrg = scope.getLong("inwarorg");
        // Example: inwarorg 0 with org id 100 gives 100. With org null, the 0 is stored.
        info.put("inwarorg", inwarOrg == 0 && org != null ? org.getLong("id") : inwarOrg);
        info.put("inwarehouse", scope.getLong("inwarehouse"));
        info.put("inwarelocation", scope.getLong("inwarelocation"));
        return info;
    }

    /** 以该仓库为默认入库仓库的组织计划范围及其入库组织；仓库不属于任何计划范围时为 null。 */
    public static Map<String, Long> getInwareInfoByInwarehouse(long warehouseId, Long orgId, boolean withOrg) {
        for (DynamicObject scope : scopes(orgId)) {
            // The first scope whose default warehouse matches wins. withOrg decides whether an
            // unset inbound organization becomes orgId or stays 0.
            if (scope.getLong("inwarehouse") == warehouseId) {
                Map<String, Long> info = new HashMap<>(2);
                long inwarOrg = scope.getLong("inwarorg");
                info.put("inwarorg", inwarOrg == 0 && withOrg ? orgId : inwarOrg);
                info.put("planscope", scope.getLong("id"));
                return info;
            }
        }
        return null;
    }

    /** 分录的默认取值规则：有委托组织时为 C（委外），否则为 A。 */
    public static void setDefSupplyRule(IDataModel model) {
        // The same rule is written to every row of treeentryentity, overwriting values already
        // there.
        String rule = model.getValue("entrustdept") == null ? "A" : "C";
        for (int i = 0; i < model.getEntryRowCount("treeentryentity"); i++) {
            model.setValue("supplyrule", rule, i);
        }
    }

    /** 计划信息中的供应网络，按物料主档 id 取。 */
    public static Map<Object, DynamicObject> getSupplynetworkMap(Collection<DynamicObject> planMaterials) {
        // Only plan records with a supply network are kept. A repeated master id overwrites the
        // earlier entry.
        Map<Object, DynamicObject> networks = new HashMap<>(planMaterials.size());
        for (DynamicObject planMaterial : planMaterials) {
            DynamicObject network = planMaterial.getDynamicObject("supplynetwork");
            if (network != null) {
                networks.put(planMaterial.getLong("masterid"), network);
            }
        }
        return networks;
    }

    /**
     * 物料变化后的校验：物料须在决定计划的组织（取值规则 C 时为委托组织）有计划信息，取值规则 C 时还须有供应网络。
     *
     * @return 错误信息，通过时为空串
     */
    public static String validateAfterMaterialChanged(DynamicObject row, DynamicObject material,
                                                      Map<Long, Map<Object, DynamicObject>> orgPlanMaterialMap,
                                                      Map<Object, DynamicObject> supplynetworkMap, DynamicObject org,
                                                      DynamicObject entrustdept) {
        // The plan organization is entrustdept only under rule C with an entrusting organization;
        // otherwise org is used and must not be null.
        boolean entrust = "C".equals(row.getString("supplyrule")) && entrustdept != null;
        DynamicObject planOrg = entrust ? entrustdept : org;
        Long masterId = material.getLong("masterid");
        // Plan materials are looked up by org id. Their keys must be Long master ids to match the
        // boxed masterId, and MaterialPlanQueryHelper.getDataCacheByMaterialSet builds keys of
        // that form.
        Map<Object, DynamicObject> planMaterials = orgPlanMaterialMap.getOrDefault(planOrg.getLong("id"), Collections.emptyMap());
        if (!planMaterials.containsKey(masterId)) {
            return String.format(ResManager.loadKDString("物料“%1$s”在组织“%2$s”没有计划信息。", "PlanScopeHelper_0",
                "bd-mpdm-formplugin", new Object[0]), material.getString("number"), planOrg.getString("name"));
        }
        // The supply network is required only in the entrust case.
        if (entrust && !supplynetworkMap.containsKey(masterId)) {
            return String.format(ResManager.loadKDString("物料“%1$s”没有供应网络。", "PlanScopeHelper_1",
                "bd-mpdm-formplugin", new Object[0]), material.getString("number"));
        }
        return "";
    }

    /** 不使用计划范围时按物料计划信息设置分录的入库组织、仓库、库位。 */
    public static void setInWarInfo(IDataModel model, long orgId, long masterId, int row) {
        // This queries one material. Without plan info, warehouse and location are cleared, while
        // inwardept is still set to orgId.
        DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterialSet(Collections.singleton(masterId), orgId).get(masterId);
        model.setValue("inwardept", orgId, row);
        model.setValue("warehouse", planInfo == null ? null : planInfo.get("inwarehouse"), row);
        model.setValue("location", planInfo == null ? null : planInfo.get("inwarelocation"), row);
    }

    /**
     * The selected fields are exactly those the callers read; entryentity.material is needed by
     * the material lookup.
     */
    private static DynamicObject[] scopes(Long orgId) {
        return BusinessDataServiceHelper.load("msplan_planscope",
            "id,name,type,isdefault,inwarorg,inwarehouse,inwarelocation,entryentity.material",
            new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
