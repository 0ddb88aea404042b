// Stand-in for the host platform: reads a whole data entity from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.runner.Store;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Store.find(type.getName(), pk);
    }
}
