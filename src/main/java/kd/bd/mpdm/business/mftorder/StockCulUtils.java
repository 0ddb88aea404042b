package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 用料清单替代关系的判断。
 */
public class StockCulUtils {

    /**
     * 分录是否参与替代：有替代方案或有替代分组。
     */
    public static boolean hasReplacePlan(DynamicObject replacePlan, String newReplaceGroupId) {
        return replacePlan != null || StringUtils.isNotEmpty(newReplaceGroupId);
    }
}
