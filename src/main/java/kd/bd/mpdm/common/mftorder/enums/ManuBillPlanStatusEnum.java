/*
 * Holds the plan status codes B and C of manufacturing orders, read through getValue.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单计划状态
 */
public enum ManuBillPlanStatusEnum {
    PLANSURE("B"),
    TRANSMIT("C");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
