/*
 * Carries what an admin supplies to create a charging robot: its uid and its starting status,
 * battery level and location. Lombok's @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.dorlatix.project.model.dto.charging_robot;

import java.io.Serializable;

import lombok.Data;

/**
 * 管理员添加充电尖兵的请求体对象DTO
 */
@Data
public class ChargingRobotAddRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 尖兵的唯一ID
     */
    private String robotUid;

    /**
     * 初始状态
     */
    private String status;

    /**
     * 初始电量
     */
    private Integer batteryLevel;

    /**
     * 初始位置
     */
    private String currentLocation;
}
