// Stand-in for the host platform: the permission service, answered from the store's perm_orgperm rows
// {user, app, entity, permitem, org}.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    /** The organisations where the user holds the permission item on the entity of the app. */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
            .and("permitem", "=", permItemId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_orgperm", "org", filter.toArray(), "org")) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }
}
