// Stand-in for the host platform: calls services of other applications, answered from the store.
// IResourceCheckBuildResult.buildResultData: records the bills to check and the checks in a msplan_checktag row,
// whose id is the tag the check task works on.
// CostCenterService: bd_costcentermapping rows (entity, fillkey, sourcekey, sourcetype) say which field
// a cost centre fills from which source field; bos_costcenter rows (id, name, sourcetype, sourceid)
// say which source each cost centre belongs to.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        switch (serviceName + "." + methodName) {
            case "IResourceCheckBuildResult.buildResultData":
                return checkTag((Set<Long>) params[0], (Set<Long>) params[1]);
            case "CostCenterService.getMappingFieldByEntity":
                return costCenterMapping((String) params[0]);
            case "BdWbsService.queryBdWbs":
                return wbsOfProject((String) params[0]);
            case "RequireTypeService.getRequireType":
                return requireTypes((Map<Long, Set<Long>>) params[0]);
            case "CostCenterService.getCostCenterByMappingParam":
                return costCenters((List<Pair<List<List<Pair<Long, String>>>, Date>>) params[0]);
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

    /** Fill path -> its source paths with their source types. */
    private static Map<String, List<Pair<String, String>>> costCenterMapping(String entity) {
        Map<String, List<Pair<String, String>>> mapping = new LinkedHashMap<>();
        for (DynamicObject row : Store.rows("bd_costcentermapping")) {
            if (entity.equals(row.getString("entity"))) {
                mapping.computeIfAbsent(row.getString("fillkey"), k -> new ArrayList<>())
                    .add(Pair.of(row.getString("sourcekey"), row.getString("sourcetype")));
            }
        }
        return mapping;
    }

    /** For each batch, for each list of sources, the cost centre of the first source that has one (id 0 if none). */
    private static Map<String, Object> costCenters(List<Pair<List<List<Pair<Long, String>>>, Date>> batches) {
        List<List<Pair<Long, String>>> data = new ArrayList<>();
        for (Pair<List<List<Pair<Long, String>>>, Date> batch : batches) {
            List<Pair<Long, String>> found = new ArrayList<>();
            for (List<Pair<Long, String>> sources : batch.getKey()) {
                Pair<Long, String> costCenter = Pair.of(0L, null);
                for (Pair<Long, String> source : sources) {
                    for (DynamicObject cc : Store.rows("bos_costcenter")) {
                        if (costCenter.getKey() == 0L && source.getValue().equals(cc.getString("sourcetype"))
                            && Store.samePk(source.getKey(), cc.get("sourceid"))) {
                            costCenter = Pair.of(cc.getLong("id"), cc.getString("name"));
                        }
                    }
                }
                found.add(costCenter);
            }
            data.add(found);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /** The bd_wbs rows of the project with this number: {success, data: [{wbsId}]}. */
    private static Map<String, Object> wbsOfProject(String projectNumber) {
        ArrayList<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject wbs : Store.rows("bd_wbs")) {
            DynamicObject project = wbs.getDynamicObject("project");
            if (project != null && projectNumber.equals(project.getString("number"))) {
                data.add(new HashMap<>(Map.of("wbsId", wbs.getPkValue())));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /** The requirement type of each org's materials, from bd_materialplaninfo (createorg, masterid, requiretype): "org"+"material" -> id. */
    private static Map<String, Long> requireTypes(Map<Long, Set<Long>> orgMaterials) {
        Map<String, Long> types = new HashMap<>();
        for (DynamicObject plan : Store.rows("bd_materialplaninfo")) {
            long org = plan.getLong("createorg");
            long material = plan.getLong("masterid");
            if (plan.getLong("requiretype") != 0L && orgMaterials.getOrDefault(org, Set.of()).contains(material)) {
                types.put(org + "" + material, plan.getLong("requiretype"));
            }
        }
        return types;
    }
}
