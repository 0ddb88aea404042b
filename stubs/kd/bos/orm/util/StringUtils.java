// Stand-in for the host platform: text helpers of the data layer; any value is read as its text.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }
}
