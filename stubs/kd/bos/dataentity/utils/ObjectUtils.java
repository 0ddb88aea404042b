// Stand-in for the host platform: object helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || "".equals(o) || o instanceof Collection && ((Collection<?>) o).isEmpty()
            || o instanceof Map && ((Map<?, ?>) o).isEmpty() || o instanceof Object[] && ((Object[]) o).length == 0;
    }
}
