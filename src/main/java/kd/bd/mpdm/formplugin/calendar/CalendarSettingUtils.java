/*
 * Tests whether a text value is null, empty or whitespace only.
 */
package kd.bd.mpdm.formplugin.calendar;

/**
 * 日历设置工具
 */
public class CalendarSettingUtils {

    /**
     * 判断缓存文本是否为空：null、空串或只有空白都算空
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
