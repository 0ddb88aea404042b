/*
 * Finds working days on an organization's manufacturing calendar and compares dates by day.
 * getRecentleWorkDateNew loads the calendar validity range once per organization into a
 * caller-owned map and then walks forward day by day. compateDateAccurateDay ignores the time of
 * day.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产日历：组织的日历在有效期内周一至周五为工作日
 */
public class CalendarUtils {
    /**
     * 取日期当天或之后最近的工作日
     * @param org 生产组织
     * @param date 日期
     * @param cache 组织日历有效期缓存
     * @return 工作日；组织无日历或日期不在日历有效期内时为null
     */
    public static Date getRecentleWorkDateNew(DynamicObject org, Date date, Map<String, Date> cache) {
        if (org == null || date == null) {
            return null;
        }
        String key = String.valueOf(org.getPkValue());
        // The check uses containsKey rather than a null test, so an organization without a
        // calendar is stored with null bounds and not loaded again.
        if (!cache.containsKey(key + "_begin")) {
            DynamicObject calendar = BusinessDataServiceHelper.loadSingle("mpdm_mfgcalendar", "id,org,startdate,enddate",
                    new QFilter[] {new QFilter("org", "=", org.getPkValue())});
            cache.put(key + "_begin", calendar == null ? null : calendar.getDate("startdate"));
            cache.put(key + "_end", calendar == null ? null : calendar.getDate("enddate"));
        }
        Date begin = cache.get(key + "_begin");
        Date end = cache.get(key + "_end");
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // The walk returns the first weekday or stops past the range end. For example, a Saturday
        // inside the range gives the following Monday if that day is not after the end, while a
        // date before the start returns null without moving. Bounds are compared with the time of
        // day included.
        while (begin != null && end != null && !day.getTime().before(begin) && !day.getTime().after(end)) {
            int week = day.get(Calendar.DAY_OF_WEEK);
            if (week != Calendar.SATURDAY && week != Calendar.SUNDAY) {
                return day.getTime();
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    /**
     * 两个日期是否同一天，有空值时为否
     */
    public static boolean compateDateAccurateDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Year plus day of year identifies a calendar day in the default time zone.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
