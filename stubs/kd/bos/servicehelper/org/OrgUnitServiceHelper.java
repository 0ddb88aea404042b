// Stand-in for the host platform: business relations between organisations.
// They are the store's "bos_org_bizrelation" rows (fromviewtype, fromorg -> toviewtype, toorg).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;

public class OrgUnitServiceHelper {
    /** The organisations that the organisation relates to from one view to the other, itself first when asked. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        for (DynamicObject r : Store.rows("bos_org_bizrelation")) {
            if (fromViewType.equals(r.getString("fromviewtype")) && toViewType.equals(r.getString("toviewtype"))
                && r.getLong("fromorg") == orgId && !orgs.contains(r.getLong("toorg"))) {
                orgs.add(r.getLong("toorg"));
            }
        }
        return orgs;
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        return getAllToOrg(fromViewType, toViewType, orgId, false);
    }

    /** The organisations that relate to the organisation from one view to the other. */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject r : Store.rows("bos_org_bizrelation")) {
            if (fromViewType.equals(r.getString("fromviewtype")) && toViewType.equals(r.getString("toviewtype"))
                && r.getLong("toorg") == orgId) {
                orgs.add(r.getLong("fromorg"));
            }
        }
        return orgs;
    }

    /** The company of the organisation (its "company" field): {id, name}, empty when it has none. */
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
}
