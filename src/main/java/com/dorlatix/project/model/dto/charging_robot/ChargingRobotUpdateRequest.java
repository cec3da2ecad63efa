/*
 * Names one robot by its id and carries new values for its uid, status, location and battery
 * level. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.dorlatix.project.model.dto.charging_robot;

import java.io.Serializable;

import lombok.Data;

/**
 * 管理员更新充电尖兵的请求体对象DTO
 */
@Data
public class ChargingRobotUpdateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 尖兵ID
     */
    private Long id;

    /**
     * 尖兵的唯一ID
     */
    private String robotUid;

    /**
     * 状态
     */
    private String status;

    /**
     * 当前位置
     */
    private String currentLocation;

    /**
     * 电量
     */
    private Integer batteryLevel;
}
