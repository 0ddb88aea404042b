// Stand-in for the host platform: users' permissions, the store's perm_userperm rows {user, org, entity, permitem}.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class PermissionServiceHelper {
    /** The orgs in which the user holds the permission item on the entity (entity numbers are unique, so the app is not needed). */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.rows("perm_userperm")) {
            long org = row.getLong("org");
            if (row.getLong("user") == userId && entityNum != null && entityNum.equals(row.getString("entity"))
                && permItemId != null && permItemId.equals(row.getString("permitem")) && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** The permissions are read from the store each time, so there is no cache to clear. */
    public static void clearAllCache() {
    }
}
