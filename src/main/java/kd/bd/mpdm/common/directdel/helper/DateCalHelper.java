/*
 * Date arithmetic for shelf life on direct delivery bills, built on java.util.Calendar in the
 * default time zone. Month and year steps go through one add method, and day steps go through
 * DateUtils.
 */
package kd.bd.mpdm.common.directdel.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bd.mpdm.common.utils.DateUtils;

/**
 * 直送单保质期日期计算工具
 */
public class DateCalHelper {

    private DateCalHelper() {
    }

    /**
     * 按月加减；目标月没有同一天时取该月末日，如 01/31 + 1个月 = 02/28
     */
    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * 按年加减；02/29 遇非闰年取 02/28
     */
    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addOneDay(Date date) {
        return DateUtils.addDay(date, 1);
    }

    public static Date reduceOneDay(Date date) {
        return DateUtils.addDay(date, -1);
    }

    /**
     * 日期所在月的月末日（时分秒不变）
     */
    public static Date getLastMonthEndDayByDate(Date date) {
        // Sets the day to the actual maximum of the date's month, so a day in a 30-day month
        // becomes day 30 and February gives 28 or 29.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /**
     * Negative amounts move backwards, and the time of day is kept.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
