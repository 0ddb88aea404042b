// Stand-in for the host platform: a multi-select base-data field: rows holding the base data in "fbasedataid".
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static EntryType itemType(String name, String baseEntityId) {
        EntryType item = new EntryType(name);
        item.addProperty(new LongProp("id"));
        item.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return item;
    }
}
