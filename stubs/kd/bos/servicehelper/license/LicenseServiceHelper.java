// Stand-in for the host platform: the licence service. It always refuses: nothing turns it on.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    /** A refusal naming the perform group. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse(groupNumber);
    }

    /** A refusal naming the application. */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String formId) {
        return refuse(appId);
    }

    private static LicenseCheckResult refuse(String what) {
        LicenseCheckResult result = new LicenseCheckResult();
        result.setHasLicense(Boolean.FALSE);
        result.setMsg(String.format("No licence for %s.", what));
        return result;
    }
}
