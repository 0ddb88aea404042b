// Stand-in for the host platform: calls services of other applications, answered from the store.
// IResourceCheckBuildResult.buildResultData: records the bills to check and the checks in a msplan_checktag row,
// whose id is the tag the check task works on.
package kd.bos.servicehelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        switch (serviceName + "." + methodName) {
            case "IResourceCheckBuildResult.buildResultData":
                return checkTag((Set<Long>) params[0], (Set<Long>) params[1]);
            default:
                throw new UnsupportedOperationException(cloudId + "/" + appId + " " + serviceName + "." + methodName);
        }
    }

    private static Long checkTag(Set<Long> bizIds, Set<Long> checkIds) {
        DynamicObject tag = BusinessDataServiceHelper.newDynamicObject("msplan_checktag");
        tag.set("bizids", String.valueOf(bizIds));
        tag.set("checkids", String.valueOf(checkIds));
        SaveServiceHelper.save(new DynamicObject[] {tag});
        return (Long) tag.getPkValue();
    }
}
