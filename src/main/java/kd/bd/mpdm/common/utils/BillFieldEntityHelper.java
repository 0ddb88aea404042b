/*
 * Builds dotted field keys and captions from entity metadata. buildPropFullCaption reverses the
 * key format: it splits an absolute key back into entity and field, then returns that field's
 * caption.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 单据字段标识与显示名：头字段为“字段”，分录字段为“分录.字段”。
 */
public class BillFieldEntityHelper {

    /** 字段的绝对标识，如 qty（单据头）或 billentry.qty（分录）。 */
    public static String getAbsolutePropertyName(IDataEntityProperty prop) {
        IDataEntityType owner = prop.getParent();
        // A property with no parent, or whose parent is the main entity, counts as a header field
        // and gets no prefix.
        return owner == null || owner instanceof MainEntityType ? prop.getName() : owner.getName() + "." + prop.getName();
    }

    /** 字段的绝对显示名，如 数量（单据头）或 billentry.数量（分录）。 */
    public static String getAbsoluteDisplayPropertyName(IDataEntityProperty prop) {
        IDataEntityType owner = prop.getParent();
        // The field name is used when no display name is set. The entry prefix stays the entity's
        // name rather than its caption.
        String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
        return owner == null || owner instanceof MainEntityType ? caption : owner.getName() + "." + caption;
    }

    /** 按绝对标识找到字段并给出其绝对显示名；找不到时为 null。 */
    public static String buildPropFullCaption(MainEntityType mainType, String fieldId) {
        // Only the first dot splits the key. For qty, dot is -1, so the main type is used and
        // substring(0) is the whole key. For billentry.qty, dot is 9, giving entity billentry and
        // field qty.
        int dot = fieldId.indexOf('.');
        EntityType entity = dot < 0 ? mainType : mainType.getAllEntities().get(fieldId.substring(0, dot));
        // An unknown entity or field gives null rather than an exception.
        IDataEntityProperty prop = entity == null ? null : entity.getFields().get(fieldId.substring(dot + 1));
        return prop == null ? null : getAbsoluteDisplayPropertyName(prop);
    }
}
