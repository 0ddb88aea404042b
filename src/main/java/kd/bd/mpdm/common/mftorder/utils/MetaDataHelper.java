/*
 * Returns the names of an entity type's properties minus entry (child collection) properties,
 * which leaves header field names in the order getProperties yields them.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据工具
 */
public class MetaDataHelper {
    /**
     * 表头字段名(不含分录及分录字段)
     */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType type) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                names.add(property.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}
