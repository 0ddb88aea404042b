package kd.bd.mpdm.business.productdept;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产部门查询
 */
public class ProductDeptQueryHelper {

    private ProductDeptQueryHelper() {
    }

    /**
     * 生产组织下具有生产职能的部门；没有时返回空集合
     */
    public static Set<Long> getProductDeptIds(Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        QFilter filter = new QFilter("parent", "=", orgId).and("fisproduce", "=", true);
        for (DynamicObject dept : QueryServiceHelper.query("bos_adminorg", "id", filter.toArray())) {
            ids.add(dept.getLong("id"));
        }
        return ids;
    }
}
