// Stand-in for the host platform: entity types, from the form definitions or the store's rows.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.runner.FormDef;
import kd.bos.runner.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormDef.entityType(entityName);
    }

    /** The table with this id, from the store's "botp_tabledefine" rows (id, entitynumber), or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        DynamicObject row = Store.find("botp_tabledefine", tableId);
        return row == null ? null : new TableDefine(tableId, row.getString("entitynumber"));
    }
}
