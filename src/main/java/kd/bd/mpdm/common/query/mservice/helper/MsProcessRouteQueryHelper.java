/*
 * Collects the audited process routes (pdm_route) that a manufactured material can use in an
 * organization, in a map keyed by route id. The filter combines the organization's base-data
 * scope, the audit status, a material-or-common route condition and an optional WBS condition.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工艺路线查询
 */
public class MsProcessRouteQueryHelper {

    /**
     * 生产物料可用的已审核工艺路线：组织可用，物料工艺路线（A）属于该物料或为通用工艺路线（C），
     * 有WBS时只取该WBS或未设置WBS的
     */
    public static Map<Object, DynamicObject> queryRouteMapFromCache(DynamicObject mftMaterial, DynamicObject org, Object processType,
            Object routeType, DynamicObject requireType, DynamicObject wbs, Object date, Object auxProperty, Object configuredCode) {
        // The LinkedHashMap keeps the routes in load order, and each route id appears once.
        Map<Object, DynamicObject> routes = new LinkedHashMap<>(8);
        // A missing material or organization yields an empty map, never null.
        if (mftMaterial == null || org == null) {
            return routes;
        }
        // The organization's primary key must be a Long for this cast. Material routes are matched
        // on the record the material's masterid points to. The A-and-material test is grouped
        // before the OR with C, so a common route needs no material match.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue())
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("processtype", "=", "A").and(new QFilter("material", "=", mftMaterial.getDynamicObject("masterid").getPkValue()))
                        .or(new QFilter("processtype", "=", "C")));
        // Routes bound to a different WBS are excluded, while routes with no WBS stay in.
        if (wbs != null) {
            filter.and(new QFilter("wbs", "=", wbs.getPkValue()).or(new QFilter("wbs", "is null", null)));
        }
        for (DynamicObject route : BusinessDataServiceHelper.load("pdm_route", "id,number,processtype", filter.toArray())) {
            routes.put(route.getPkValue(), route);
        }
        return routes;
    }
}
