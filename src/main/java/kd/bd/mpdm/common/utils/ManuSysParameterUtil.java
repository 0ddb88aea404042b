package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 制造系统参数：参数按分组和键保存在 mpdm_sysparam（group, key, value）中。
 */
public class ManuSysParameterUtil {

    /**
     * 取系统参数值，未设置时返回默认值。
     */
    public static String getParamCacheVal(String group, String key, String defaultVal) {
        QFilter filter = new QFilter("group", "=", group).and(new QFilter("key", "=", key));
        DynamicObject param = QueryServiceHelper.queryOne("mpdm_sysparam", "value", filter.toArray());
        String value = param == null ? null : param.getString("value");
        return value == null || value.trim().isEmpty() ? defaultVal : value.trim();
    }
}
