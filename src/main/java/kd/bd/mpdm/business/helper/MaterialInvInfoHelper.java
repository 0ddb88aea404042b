package kd.bd.mpdm.business.helper;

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
        if (org == null || material == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue())
                .and(new QFilter("createorg", "=", org.getPkValue()));
        return BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id,masterid,createorg",
                filter.toArray());
    }
}
