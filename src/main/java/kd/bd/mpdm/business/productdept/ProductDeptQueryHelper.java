/*
 * Collects the department ids referenced by the audited, enabled workshop setups of one
 * organization.
 */
package kd.bd.mpdm.business.productdept;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产部门查询：生产组织下的生产部门即该组织已审核、可用的车间定义（mpdm_workshopsetup）所指的部门
 */
public class ProductDeptQueryHelper {

    /**
     * 生产组织下所有生产部门（车间）的内码；没有时返回空集合，调用方据此不加过滤
     */
    public static Set<Long> getProductDeptIds(Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId).and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        // LinkedHashSet keeps query order and drops a department that several setups point to.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg", new QFilter[]{filter})) {
            // A zero id means the setup has no department set, so it is skipped.
            if (row.getLong("workshoporg") != 0L) {
                ids.add(row.getLong("workshoporg"));
            }
        }
        return ids;
    }
}
