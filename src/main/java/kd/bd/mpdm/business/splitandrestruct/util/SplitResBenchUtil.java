/*
 * Decides whether the split/restructure workbench must reload quantities.
 */
package kd.bd.mpdm.business.splitandrestruct.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 拆分改制工作台工具
 */
public class SplitResBenchUtil {
    /**
     * 拆分/改制操作返回了结果消息时，数量可能已变化，需要刷新
     */
    public static boolean isRefreshQty(String message) {
        // Any non-empty message, even whitespace, triggers a refresh.
        return StringUtils.isNotEmpty(message);
    }
}
