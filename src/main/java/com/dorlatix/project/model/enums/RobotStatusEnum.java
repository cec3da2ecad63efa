/*
 * Enumerates a robot's operating states, each pairing a stored string identical to the constant
 * name with a Chinese description.
 */
package com.dorlatix.project.model.enums;

/**
 * 机器人状态枚举类
 *
 */
public enum RobotStatusEnum {

    IDLE("IDLE", "空闲"),
    MOVING("MOVING", "移动中"),
    CHARGING("CHARGING", "充电服务中"),
    ERROR("ERROR", "故障"),
    MAINTENANCE("MAINTENANCE", "维护中"),
    OFFLINE("OFFLINE", "离线");

    private final String value;
    private final String description;

    RobotStatusEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * 根据value获取枚举
     *
     * @param value 枚举值的value
     * @return 枚举值
     */
    public static RobotStatusEnum getEnumByValue(String value) {
        // Exact, case-sensitive scan over all constants; "idle" or null both give null, so callers
        // need a null check instead of catching an exception.
        if (value == null) {
            return null;
        }
        for (RobotStatusEnum anEnum : RobotStatusEnum.values()) {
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
