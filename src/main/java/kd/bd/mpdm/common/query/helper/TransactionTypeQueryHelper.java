package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事务类型查询
 */
public class TransactionTypeQueryHelper {
    /**
     * 是否重工事务类型
     */
    public static boolean isReworkTransType(DynamicObject transType) {
        return transType != null && transType.containsProperty("isrework") && transType.getBoolean("isrework");
    }
}
