// Stand-in for the host platform: users, the bos_user rows (their departments in entryentity.dpt).
// The signed-in person is the first of them.
package kd.bos.servicehelper.user;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class UserServiceHelper {
    public static DynamicObject getCurrentUser(String selectProperties) {
        List<DynamicObject> users = Store.rows("bos_user");
        return users.isEmpty() ? null : users.get(0).copy();
    }

    public static DynamicObject getUserInfoByID(Long userId, String selectFields) {
        return Store.find("bos_user", userId);
    }

    /** Users with a department among the orgs, or (includeSub) under one of them by bos_org.parent. */
    public static Set<Long> getAllUsersOfOrg(int orgType, List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject user : Store.rows("bos_user")) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (within(row.getLong("dpt"), orgIds, includeSub)) {
                    users.add(user.getLong("id"));
                }
            }
        }
        return users;
    }

    private static boolean within(long org, List<Long> orgIds, boolean includeSub) {
        for (int depth = 0; org != 0L && depth < 32; depth++) {
            if (orgIds.contains(org)) {
                return true;
            }
            DynamicObject row = includeSub ? Store.find("bos_org", org) : null;
            org = row == null ? 0L : row.getLong("parent");
        }
        return false;
    }
}
