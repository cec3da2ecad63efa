/*
 * Carries the fields needed to register a new parking spot. Lombok's @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.dorlatix.project.model.dto.parking_spot;

import lombok.Data;

import java.io.Serializable;

/**
 * 录入新车位时使用的请求体。
 * 记录车位编号、位置描述以及是否可派发设备。
 */
@Data
public class ParkingSpotAddRequest implements Serializable {

    /**
     * Explicit serialization version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 车位的唯一编码。
     */
    private String spotUid;

    /**
     * 对车位所在位置的描述信息。
     */
    private String locationDescription;

    /**
     * 标记该车位当前是否允许被指派。
     */
    private Boolean robotAssignable;
}
