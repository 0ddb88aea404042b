/*
 * Maps upstream order status codes A, B and C to localized names loaded from the
 * bd-mpdm-formplugin resources.
 */
package kd.bd.mpdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 上游订单单据状态
 */
public enum OrderStatusEnum {
    SAVE("A", "暂存", "OrderStatusEnum_0"),
    SUBMIT("B", "已提交", "OrderStatusEnum_1"),
    AUDIT("C", "已审核", "OrderStatusEnum_2");

    private final String value;
    private final String name;
    private final String key;

    OrderStatusEnum(String value, String name, String key) {
        this.value = value;
        this.name = name;
        this.key = key;
    }

    /**
     * 单据状态编码对应的名称，未知编码(含空)返回空串
     */
    public static String getName(String value) {
        // Linear search over the three constants. Comparing from the constant side means a null
        // code finds no match and yields an empty string instead of failing.
        for (OrderStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return ResManager.loadKDString(status.name, status.key, "bd-mpdm-formplugin", new Object[0]);
            }
        }
        return "";
    }
}
