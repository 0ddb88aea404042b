/*
 * Looks up a manufacturing system parameter in mpdm_sysparam by group and key, and returns its
 * value as text.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造系统参数
 */
public class ManuSysParameterUtil {
    /**
     * 取参数值，未设置时返回默认值
     * @param group 参数组
     * @param key 参数名
     * @param defaultValue 默认值
     */
    public static String getParamCacheVal(String group, String key, String defaultValue) {
        QFilter filter = new QFilter("group", "=", group).and(new QFilter("key", "=", key));
        DynamicObject param = BusinessDataServiceHelper.loadSingle("mpdm_sysparam", "id,group,key,value",
                filter.toArray());
        // Both a missing parameter row and a row with a null value fall back to defaultValue; any
        // other stored value is returned as is.
        return param == null || param.getString("value") == null ? defaultValue : param.getString("value");
    }
}
