// Stand-in for the host platform: organisation relations, from the store: bos_org (parent, company)
// and bos_org_biz (fromorg, fromviewtype, toorg, toviewtype: one org delegates business to another).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class OrgUnitServiceHelper {
    /** The orgs the org delegates to, from one view type to another. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return relations("fromorg", orgId, fromViewType, toViewType, "toorg");
    }

    /** The orgs that delegate to the org, from one view type to another. */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        return relations("toorg", orgId, fromViewType, toViewType, "fromorg");
    }

    /** The company of the org: {id, name}, empty when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkPermission) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.find("bos_org", orgId);
        DynamicObject found = org == null ? null : org.getDynamicObject("company");
        if (found != null) {
            company.put("id", DynamicObject.toLong(found.getPkValue()));
            company.put("name", found.getString("name"));
        }
        return company;
    }

    private static List<Long> relations(String byField, Long orgId, String fromViewType, String toViewType, String resultField) {
        QFilter filter = new QFilter(byField, "=", orgId).and("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows("bos_org_biz")) {
            if (filter.test(row)) {
                ids.add(row.getLong(resultField));
            }
        }
        return ids;
    }
}
