// Stand-in for the host platform: business relations between organisations, read from the store's
// "bos_org_bizrelation" rows (fromviewtype, fromorg -> toviewtype, toorg).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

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
}
