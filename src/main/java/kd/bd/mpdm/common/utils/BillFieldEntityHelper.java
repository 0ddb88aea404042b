package kd.bd.mpdm.common.utils;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 单据字段路径与名称
 */
public class BillFieldEntityHelper {

    private BillFieldEntityHelper() {
    }

    /**
     * 字段路径的完整名称，如 entryentity.material 得到“分录.物料”；路径中有不存在的字段时返回 null
     */
    public static String buildPropFullCaption(MainEntityType type, String fieldKey) {
        StringJoiner caption = new StringJoiner(".");
        EntityType scope = type;
        for (String key : fieldKey.split("\\.")) {
            IDataEntityProperty property = scope == null ? null : scope.findProperty(key);
            if (property == null) {
                return null;
            }
            caption.add(property.getDisplayName().getLocaleValue());
            if (property instanceof EntryProp) {
                scope = ((EntryProp) property).getItemType();
            } else if (property instanceof BasedataProp) {
                scope = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else {
                scope = null;
            }
        }
        return caption.toString();
    }
}
