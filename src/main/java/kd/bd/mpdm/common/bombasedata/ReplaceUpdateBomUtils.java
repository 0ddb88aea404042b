/*
 * Reads the advanced replacement switch from the cached manufacturing system parameters. A missing
 * value falls back to "false", and only text equal to "true", ignoring case, turns it on.
 */
package kd.bd.mpdm.common.bombasedata;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;

/**
 * BOM 替代相关的参数。
 */
public class ReplaceUpdateBomUtils {

    /**
     * 是否启用高级替代（参数 mmcconfig/bom_enableAdvanceReplace）。
     */
    public static boolean isAdvanceRep() {
        return Boolean.parseBoolean(ManuSysParameterUtil.getParamCacheVal("mmcconfig", "bom_enableAdvanceReplace", "false"));
    }
}
