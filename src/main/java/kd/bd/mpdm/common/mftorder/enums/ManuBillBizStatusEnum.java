/*
 * Holds the business status code A of manufacturing orders, read through getValue.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单业务状态
 */
public enum ManuBillBizStatusEnum {
    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
