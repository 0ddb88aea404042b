/*
 * Builds a multi-select base-data field value from plain base-data objects, shaped as the
 * collection rows defined by that field's metadata.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多选基础资料工具
 */
public class MulBaseDataUtils {

    /**
     * 由基础资料构造实体上多选基础资料字段的值：每个基础资料一行，放在fbasedataid中
     */
    public static DynamicObjectCollection getMulBaseDataDyColl(String entityNumber, DynamicObject[] baseDatas, String mulFieldKey, String baseDataEntity) {
        // The field must be a MulBasedataProp on the entity, or this cast fails.
        MulBasedataProp prop = (MulBasedataProp) EntityMetadataCache.getDataEntityType(entityNumber).getProperty(mulFieldKey);
        // Rows use the field's item type, and the collection has no parent object.
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), null);
        for (DynamicObject baseData : baseDatas) {
            // Each element is reloaded by primary key from baseDataEntity, so only its id is used.
            // Order follows the array, and an empty array gives an empty collection.
            rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(baseData.getPkValue(), baseDataEntity));
        }
        return rows;
    }
}
