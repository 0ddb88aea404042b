// Stand-in for the host platform: an entity type with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** This type, its entries and theirs, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntryProp) p).getItemType().getAllEntities());
            }
        }
        return all;
    }

    /** The properties of this type that are fields, not entries, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The entity this one extends: none here, so its own name. */
    public String getExtendName() {
        return getName();
    }

    /** A property of this type or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            if (t.getProperty(name) != null) {
                return t.getProperty(name);
            }
        }
        return null;
    }

    /** The entry that holds the property, or null for a header property. */
    public String entryOf(String name) {
        if (getProperty(name) != null) {
            return null;
        }
        for (EntityType t : getAllEntities().values()) {
            if (t != this && t.getProperty(name) != null) {
                return t.getName();
            }
        }
        return null;
    }
}
