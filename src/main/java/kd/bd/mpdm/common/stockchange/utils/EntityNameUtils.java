package kd.bd.mpdm.common.stockchange.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 用料清单变更单的实体名。
 */
public class EntityNameUtils {

    private static final Set<String> STOCK_CHANGE_NAMES = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList("pom_xmftstock", "om_xmftstock", "om_xxcomponentlist", "prop_xmftstock")));

    public static Set<String> getAllStockChangeName() {
        return STOCK_CHANGE_NAMES;
    }
}
