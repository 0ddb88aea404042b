/*
 * Builds comparison strings that decide whether a stock entry matches a replacement plan's main
 * material, and scales the usage fraction for the replacement material. getRepConfigSet reads
 * which optional attributes take part. The two wrapper methods pass stock-entry fields and
 * main-entry fields to getCompareString with that same config, so both strings share one shape and
 * can be compared for equality. calRepRes then yields the replacement numerator and denominator.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组件替代的匹配与用量计算。
 * 比较串由物料（主档）组成，并按替代配置加入 BOM 版本、辅助属性和用量分子/分母。
 */
public class StockCulUtils {

    private static final String CFG_VERSION = "version";
    private static final String CFG_AUXPROPERTY = "auxproperty";
    private static final String CFG_QTY = "qty";

    /**
     * 替代匹配配置：参数 mmcconfig/rep_compare_&lt;属性&gt; 为 true 时该属性参与匹配。
     */
    public static Map<String, Boolean> getRepConfigSet() {
        Map<String, Boolean> config = new HashMap<>(4);
        for (String key : new String[]{CFG_VERSION, CFG_AUXPROPERTY, CFG_QTY}) {
            // Each of the three keys defaults to false when the parameter is absent.
            config.put(key, Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "rep_compare_" + key, "false")));
        }
        return config;
    }

    /**
     * 用料清单分录的比较串。
     */
    public static String getStockCompareString(DynamicObject stockEntry, Map<String, Boolean> config) {
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        Object masterId = material == null ? null : material.get("masterid_id");
        return getCompareString(masterId, stockEntry.get("bomreversion_id"), stockEntry.get("childauxpropertyid_id"),
            stockEntry.getBigDecimal("qtynumerator"), stockEntry.getBigDecimal("qtydenominator"), config);
    }

    /**
     * 替代方案主物料分录的比较串。
     */
    public static String getReplaceCompareString(DynamicObject mainEntry, Map<String, Boolean> config) {
        return getCompareString(mainEntry.get("entrymaterialid_id"), mainEntry.get("entryversion_id"), mainEntry.get("entryauxproperty_id"),
            mainEntry.getBigDecimal("entryqtynumerator"), mainEntry.getBigDecimal("entryqtydenominator"), config);
    }

    /**
     * 由物料主档、BOM 版本、辅助属性和分子/分母组成比较串，未启用的属性不参与。
     */
    public static String getCompareString(Object masterId, Object version, Object auxProperty, BigDecimal numerator,
                                          BigDecimal denominator, Map<String, Boolean> config) {
        // Example: master 100, version 200, auxiliary property off and quantity on with 3.00/1
        // give "100|200|3/1". Because plain strips trailing zeros, 3.00 and 3 compare equal.
        StringBuilder key = new StringBuilder(String.valueOf(DynamicObject.toLong(masterId)));
        if (Boolean.TRUE.equals(config.get(CFG_VERSION))) {
            key.append('|').append(DynamicObject.toLong(version));
        }
        if (Boolean.TRUE.equals(config.get(CFG_AUXPROPERTY))) {
            key.append('|').append(DynamicObject.toLong(auxProperty));
        }
        if (Boolean.TRUE.equals(config.get(CFG_QTY))) {
            key.append('|').append(plain(numerator)).append('/').append(plain(denominator));
        }
        return key.toString();
    }

    /**
     * 替代物料的用量分子/分母（mole/deno）：被替代分录的用量按替代分录与主物料分录的用量之比折算。
     * 例：分录 3/1，主物料 1/1，替代物料 2/1，得 6/1。
     */
    public static Map<String, BigDecimal> calRepRes(DynamicObject repEntry, DynamicObject mainEntry,
                                                    DynamicObject stockEntry, Map<String, Boolean> config) {
        // one() turns zero factors into one, but the stock numerator is not wrapped, so a zero
        // numerator stays zero. Example: entry 3/2, main 2/1 and replacement 1/1 give mole 3 and
        // deno 4.
        BigDecimal mole = stockEntry.getBigDecimal("qtynumerator").multiply(one(repEntry.getBigDecimal("repqtynumerator")))
            .multiply(one(mainEntry.getBigDecimal("entryqtydenominator")));
        BigDecimal deno = one(stockEntry.getBigDecimal("qtydenominator")).multiply(one(repEntry.getBigDecimal("repqtydenominator")))
            .multiply(one(mainEntry.getBigDecimal("entryqtynumerator")));
        // The fraction is reduced only when the numerator divides exactly, so 6/3 becomes 2/1
        // while 4/6 stays 4/6 and 3/4 is unchanged.
        if (deno.compareTo(BigDecimal.ONE) != 0 && mole.remainder(deno).signum() == 0) {
            mole = mole.divide(deno, 0, RoundingMode.UNNECESSARY);
            deno = BigDecimal.ONE;
        }
        Map<String, BigDecimal> res = new HashMap<>(2);
        res.put("mole", plainValue(mole));
        res.put("deno", plainValue(deno));
        return res;
    }

    /**
     * 是否整数（数值或整数文本）。
     */
    public static boolean isInteger(Object value) {
        // Integer and Long are always integers. A BigDecimal is judged after stripping zeros, so
        // 3.00 counts and 2.50 does not. Any other value is matched as text, so "+12" counts,
        // while "1.0" or a Double such as 3.0 does not.
        if (value instanceof Integer || value instanceof Long) {
            return true;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().scale() <= 0;
        }
        return value != null && value.toString().trim().matches("[-+]?\\d+");
    }

    private static BigDecimal one(BigDecimal value) {
        // A zero factor is treated as one, so an unset numerator or denominator leaves the product
        // unchanged.
        return value.signum() == 0 ? BigDecimal.ONE : value;
    }

    private static BigDecimal plainValue(BigDecimal value) {
        return new BigDecimal(plain(value));
    }

    private static String plain(BigDecimal value) {
        // null becomes "0". toPlainString avoids exponent notation, so a value stored as 1E+2
        // prints as 100.
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
