package kd.bd.mpdm.business.productdept;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产部门查询
 */
public class ProductDeptQueryHelper {

    /**
     * Production departments of an org: its child org units flagged as producing. Never null.
     */
    public static Set<Long> getProductDeptIds(Long orgId) {
        Set<Long> ids = new HashSet<>();
        QFilter filter = new QFilter("parent.id", "=", orgId).and("fisproduce", "=", Boolean.TRUE);
        for (DynamicObject dept : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            ids.add(dept.getLong("id"));
        }
        return ids;
    }
}
