/*
 * Enumerates the states a parking spot can be in, pairing each stored string with a Chinese
 * description and offering getEnumByValue to map a stored string back to its constant.
 */
package com.dorlatix.project.model.enums;

/**
 * 车位状态枚举类
 *
 */
public enum ParkingSpotStatusEnum {

    AVAILABLE("AVAILABLE", "可用"),
    OCCUPIED_BY_CAR("OCCUPIED_BY_CAR", "有车占用"),
    RESERVED("RESERVED", "已预订"),
    CHARGING("CHARGING", "充电中"),
    MAINTENANCE("MAINTENANCE", "维护中"),
    UNAVAILABLE("UNAVAILABLE", "不可用");

    private final String value;
    private final String description;

    ParkingSpotStatusEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * 根据value获取枚举
     *
     * @param value 枚举值的value
     * @return 枚举值
     */
    public static ParkingSpotStatusEnum getEnumByValue(String value) {
        // Returns null both for a null argument and for any string that does not exactly match a
        // value, case included.
        if (value == null) {
            return null;
        }
        for (ParkingSpotStatusEnum anEnum : ParkingSpotStatusEnum.values()) {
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
