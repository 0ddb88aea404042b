/*
 * Supplies outsourcing-model field defaults from a fixed map and builds an optional
 * conversion-rule filter on the source entity number. Both methods only read fixed data, so they
 * can be called in any order.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 委外模型参数：字段缺省值与自动生成单据的转换规则过滤
 */
public class OMParameter {

    /**
     * Filled once in the static block and only read afterwards; a key not put there yields null
     * from getDefaultValue.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        // 执行方式默认为A，是否前序工序默认为否
        DEFAULTS.put("executionmode", "A");
        DEFAULTS.put("isprecedingprocess", Boolean.FALSE);
    }

    public Object getDefaultValue(String fieldKey) {
        return DEFAULTS.get(fieldKey);
    }

    /**
     * 被下推单据为源单的转换规则；未选择时不过滤
     */
    public QFilter getAutoMakeBillTypeQfilter(String purBillMakeMethod) {
        if (StringUtils.isEmpty(purBillMakeMethod)) {
            return null;
        }
        // Exact match on the source entity, e.g. value X gives sourceentitynumber = X.
        return new QFilter("sourceentitynumber", "=", purBillMakeMethod);
    }
}
