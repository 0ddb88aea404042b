package kd.bd.mpdm.business.productdept;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产部门的查询。
 */
public class ProductDeptQueryHelper {

    /**
     * 生产组织下的生产部门：上级为该组织且标记为生产部门的组织 id。
     */
    public static Set<Long> getProductDeptIds(Long orgId) {
        QFilter filter = new QFilter("parent", "=", orgId).and(new QFilter("isproductdept", "=", Boolean.TRUE));
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dept : QueryServiceHelper.query("bos_org", "id", filter.toArray())) {
            ids.add(dept.getLong("id"));
        }
        return ids;
    }
}
