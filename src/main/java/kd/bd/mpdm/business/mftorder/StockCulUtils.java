package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 组件清单替代关系计算
 */
public class StockCulUtils {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 分录是否属于替代计划(有替代方案或替代组)
     */
    public static boolean hasReplacePlan(DynamicObject replacePlan, String replaceGroupId) {
        return replacePlan != null || (StringUtils.isNotBlank(replaceGroupId) && !"0".equals(replaceGroupId));
    }

    /**
     * 替代计划比较串：替代方案id_替代组，无替代计划时为"_"
     */
    public static String getReplacePlanCompareStr(DynamicObject replacePlan, String replaceGroupId) {
        return (replacePlan == null ? "" : String.valueOf(replacePlan.getPkValue())) + "_"
                + (replaceGroupId == null ? "" : replaceGroupId);
    }

    /**
     * 替代关系使用比例之和既不等于100%也不等于父项物料使用比例的分录行号(从1开始)。
     * 同一父项同一级别的替代件共用一个比例，只计一次。
     */
    public static List<Integer> getReplaceList(IDataModel model) {
        DynamicObjectCollection entries = model.getEntryEntity("stockentry");
        Map<String, List<Integer>> groupRows = new LinkedHashMap<>(16);
        Map<String, Map<String, BigDecimal>> groupLevels = new LinkedHashMap<>(16);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String groupId = entry.getString("newreplacegroupid");
            DynamicObject plan = entry.getDynamicObject("replaceplan");
            if (!hasReplacePlan(plan, groupId)) {
                continue;
            }
            String compareStr = getReplacePlanCompareStr(plan, groupId);
            groupRows.computeIfAbsent(compareStr, k -> new ArrayList<>()).add(i + 1);
            BigDecimal useratio = entry.getBigDecimal("useratio");
            groupLevels.computeIfAbsent(compareStr, k -> new LinkedHashMap<>())
                    .putIfAbsent(entry.getString("pid") + "_" + entry.getInt("priority"),
                            useratio == null ? BigDecimal.ZERO : useratio);
        }
        List<Integer> rows = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> group : groupRows.entrySet()) {
            BigDecimal sum = groupLevels.get(group.getKey()).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObject first = entries.get(group.getValue().get(0) - 1);
            if (sum.compareTo(HUNDRED) != 0 && sum.compareTo(getFatherUseratio(entries, first)) != 0) {
                rows.addAll(group.getValue());
            }
        }
        return rows;
    }

    private static BigDecimal getFatherUseratio(DynamicObjectCollection entries, DynamicObject entry) {
        DynamicObject parent = entry.getDynamicObject("parentmaterial");
        if (parent != null) {
            for (DynamicObject row : entries) {
                DynamicObject material = row.getDynamicObject("materialid");
                if (material != null && parent.getPkValue().equals(material.getPkValue())) {
                    return row.getBigDecimal("useratio");
                }
            }
        }
        return HUNDRED;
    }
}
