/*
 * Maps an entity name to its counterpart of another kind through a fixed name table. The column
 * where the entity is found gives its bill type, and the requested row gives the kind.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 组件清单及其变更单的实体名
 */
public class EntityNameUtils {
    /** 行：0 组件清单，1 上游订单，2 变更单，3 变更单的上游订单；列：单据类型 */
    private static final String[][] NAMES = {
            {"pom_mftstock", "om_mftstock", "om_componentlist", "prop_mftstock", "om_mftstockplan"},
            {"pom_mftorder", "om_mftorder", "pm_om_purorderbill", "prop_mftorder", "pm_purapplybill"},
            {"pom_xmftstock", "om_xmftstock", "om_xxcomponentlist", "prop_xmftstock", ""},
            {"pom_mftorder", "om_mftorder", "pm_om_purorderbill", "prop_mftorder", ""}};

    /**
     * The set is built once from the first four names of row 2 and wrapped read-only, so every
     * caller shares the same instance.
     */
    private static final Set<String> STOCK_CHANGE_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NAMES[2]).subList(0, 4)));

    /**
     * 所有组件清单变更单
     */
    public static Set<String> getAllStockChangeName() {
        return STOCK_CHANGE_NAMES;
    }

    /**
     * 取与单据同类型的实体名
     * @param kind 0 组件清单，1 上游订单，2 变更单，3 变更单的上游订单
     * @param idx 未用到单据时的类型序号
     * @param entity 组件清单或变更单实体名
     * @return 实体名
     */
    public static String getEntityName(int kind, int idx, String entity) {
        // idx is used only when the entity appears nowhere in the table.
        int type = idx;
        // Rows are searched top to bottom, and the first hit decides the column. For example,
        // om_xmftstock is at column 1 of row 2, so kind 1 returns om_mftorder.
        for (String[] names : NAMES) {
            int found = Arrays.asList(names).indexOf(entity);
            if (found >= 0) {
                type = found;
                break;
            }
        }
        // A kind outside 0 to 3, or a fallback idx outside 0 to 4, throws
        // ArrayIndexOutOfBoundsException.
        return NAMES[kind][type];
    }
}
