// Stand-in for the host platform: reads a whole data entity from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    /** The same copy of the row that BusinessDataServiceHelper loads. */
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type.getName());
    }
}
