// Stand-in for the host platform: entity types, from the form definitions or the store's rows.
package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.exception.KDBizException;
import kd.bos.runner.FormDef;
import kd.bos.runner.Store;

public class EntityMetadataCache {
    /** The entity's type; a blank number names no entity and fails, as on the platform. */
    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null || entityName.isBlank()) {
            throw new KDBizException("No entity with the number \"" + entityName + "\".");
        }
        return FormDef.entityType(entityName);
    }

    /** The ids of the permission items the entity declares: its bos_entityobject row's entry permitems. */
    public static Set<String> getPermissionItems(String entityNumber) {
        Set<String> items = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows("bos_entityobject")) {
            if (row.getString("number").equals(entityNumber)) {
                for (DynamicObject item : row.getDynamicObjectCollection("permitems")) {
                    items.add(item.getString("permitem"));
                }
            }
        }
        return items;
    }

    /** The table with this id, from the store's "botp_tabledefine" rows (id, entitynumber), or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = Store.find("botp_tabledefine", tableId);
        return row == null ? null : new TableDefine(tableId, row.getString("entitynumber"));
    }

    /** The main table of the entity: its "botp_tabledefine" row; an entity no row names gets an id made from its number. */
    public static TableDefine loadMainTableDefine(String entityNumber) {
        for (DynamicObject row : Store.rows("botp_tabledefine")) {
            if (entityNumber.equals(row.getString("entitynumber"))) {
                return new TableDefine(row.getLong("id"), entityNumber);
            }
        }
        return new TableDefine((long) entityNumber.hashCode(), entityNumber);
    }
}
