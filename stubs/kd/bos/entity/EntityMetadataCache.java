// Stand-in for the host platform: entity types, from the form definitions or the store's rows.
package kd.bos.entity;

import kd.bos.runner.FormDef;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return FormDef.entityType(entityName);
    }
}
