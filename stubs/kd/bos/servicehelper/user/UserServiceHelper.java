// Stand-in for the host platform: the signed-in person, the first bos_user row of the store.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class UserServiceHelper {
    public static DynamicObject getCurrentUser(String selectProperties) {
        List<DynamicObject> users = Store.rows("bos_user");
        return users.isEmpty() ? null : users.get(0).copy();
    }
}
