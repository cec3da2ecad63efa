/*
 * Lists the states a charging session can be in, each pairing a stored string value with a Chinese
 * display description; getEnumByValue turns a stored string back into its constant.
 */
package com.dorlatix.project.model.enums;

/**
 * 充电会话状态枚举类
 *
 */
public enum ChargingSessionStatusEnum {

    REQUESTED("REQUESTED", "已请求"),
    ROBOT_ASSIGNED("ROBOT_ASSIGNED", "机器人已分配"),
    ROBOT_EN_ROUTE("ROBOT_EN_ROUTE", "机器人前往中"),
    ROBOT_ARRIVED("ROBOT_ARRIVED", "机器人已到达"),
    CHARGING_STARTED("CHARGING_STARTED", "充电进行中"),
    CHARGING_COMPLETED("CHARGING_COMPLETED", "充电已完成"),
    PAYMENT_PENDING("PAYMENT_PENDING", "待支付"),
    PAID("PAID", "已支付"),
    CANCELLED_BY_USER("CANCELLED_BY_USER", "用户取消"),
    CANCELLED_BY_SYSTEM("CANCELLED_BY_SYSTEM", "系统取消"),
    ERROR("ERROR", "会话错误");

    /**
     * Each value equals its constant's name, for example "PAYMENT_PENDING".
     */
    private final String value;
    private final String description;

    ChargingSessionStatusEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * 根据value获取枚举
     *
     * @param value 枚举值的value
     * @return 枚举值
     */
    public static ChargingSessionStatusEnum getEnumByValue(String value) {
        // Null and unrecognised values both yield null rather than an exception, so callers must
        // null-check; matching is exact and case-sensitive, so "paid" does not find PAID.
        if (value == null) {
            return null;
        }
        for (ChargingSessionStatusEnum anEnum : ChargingSessionStatusEnum.values()) {
            if (anEnum.value.equals(value)) {
                return anEnum;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
