/*
 * Payment states of a charging session. The value string is what ChargingSession.paymentStatus
 * stores, for example "PAID", which the admin session list can filter by.
 */
package com.dorlatix.project.model.enums;

/**
 * 支付状态枚举类
 *
 */
public enum PaymentStatusEnum {

    PENDING("PENDING", "待支付"),
    PAID("PAID", "已支付"),
    FAILED("FAILED", "支付失败");

    private final String value;
    private final String description;

    PaymentStatusEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
