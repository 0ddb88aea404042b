/*
 * Picks the audited production BOM (pdm_mftbom) that applies to a material in an organization. A
 * manufacturing version that carries a BOM wins outright. Otherwise a filter is built from the
 * material, the audit status and the organization's base-data scope, plus optional type,
 * configuration, auxiliary property and WBS conditions. The loaded candidates, ordered by number,
 * are then scanned for the first whose version is valid at the expand time.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 生产BOM查询
 */
public class MsBomQueryHelper {

    /**
     * 取物料在组织下有效的已审核生产BOM：生产版本指定的BOM优先；否则按BOM类型、配置代码、辅助属性、WBS过滤，
     * 启用版本的BOM须在展开时间有效，按编码取第一个；没有时返回null
     */
    public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuversion, Set<Long> bomTypeIds,
            DynamicObject auxProperty, Long configuredCodeId, DynamicObject requireType, DynamicObject wbs, Object unused1, Object unused2,
            Date expandTime, Object unused3, String orderBy) {
        // The version's BOM is returned without checking its status, its organization or the
        // expand time.
        if (manuversion != null && manuversion.getDynamicObject("bom") != null) {
            return manuversion.getDynamicObject("bom");
        }
        if (material == null) {
            return null;
        }
        // Status C is the audited state, and the base-data filter limits results to BOMs this
        // organization may use.
        QFilter filter = new QFilter("materialid", "=", material.getPkValue()).and(new QFilter("status", "=", "C"))
                .and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
        // An empty set adds no type restriction, but the set itself must not be null.
        if (!bomTypeIds.isEmpty()) {
            filter.and(new QFilter("type", "in", bomTypeIds));
        }
        // Both null and 0 mean that no configuration code applies.
        if (configuredCodeId != null && configuredCodeId != 0L) {
            filter.and(new QFilter("configuredcode", "=", configuredCodeId));
        }
        if (auxProperty != null) {
            // The equality test and the is-null test are combined before the AND, so a BOM with no
            // auxiliary property qualifies alongside exact matches.
            filter.and(new QFilter("auxproperty", "=", auxProperty.getPkValue()).or(new QFilter("auxproperty", "is null", null)));
        }
        if (wbs != null) {
            filter.and(new QFilter("wbs", "=", wbs.getPkValue()).or(new QFilter("wbs", "is null", null)));
        }
        for (DynamicObject bom : BusinessDataServiceHelper.load("pdm_mftbom", "id,number,version", filter.toArray(), "number")) {
            DynamicObject version = bom.getDynamicObject("version");
            // Because && binds tighter than ||, a BOM without a version is accepted at once.
            // Otherwise both bounds are exclusive: an expandTime equal to effectdate fails
            // after(), and the next BOM is tried.
            if (version == null || expandTime.after(version.getDate("effectdate")) && expandTime.before(version.getDate("invaliddate"))) {
                return bom;
            }
        }
        return null;
    }
}
