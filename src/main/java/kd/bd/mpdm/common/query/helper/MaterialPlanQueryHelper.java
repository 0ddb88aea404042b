package kd.bd.mpdm.common.query.helper;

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
        return BusinessDataServiceHelper.loadSingle("bd_materialplaninfo",
                fields == null ? "id,masterid,createorg,wastagerateformula" : fields, filter.toArray());
    }
}
