/*
 * Normalizes id-like values (data objects, numbers and digit strings) to Long, and tests ids for
 * emptiness.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象取值工具
 */
public class DyObjUtils {
    /**
     * 取基础资料或id值的id，取不到时返回null
     */
    public static Long getDyObjId(Object value) {
        if (value instanceof DynamicObject) {
            // A data object is unwrapped to its primary key, which then goes through the checks
            // below.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // Any Number is accepted, and fractional values are truncated, so 3.7 becomes 3.
            return ((Number) value).longValue();
        }
        // Only an optional minus sign followed by digits is parsed; "12a" or " 12" give null.
        if (value instanceof String && ((String) value).matches("-?\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }

    /**
     * id为空或不大于0
     */
    public static boolean isEmptyId(Long id) {
        return id == null || id <= 0;
    }
}
