// Stand-in for the host platform: the type of a bill or base-data entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) super.getProperty(name);
    }

    /** The date field that versions the entity's rows; none is defined here. */
    public String getVersionControl() {
        return null;
    }
}
