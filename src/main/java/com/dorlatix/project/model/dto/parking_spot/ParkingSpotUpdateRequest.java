/*
 * Carries a spot's id plus new values for its code, status, location and assignability. Each is a
 * nullable object type, so any of them may arrive unset.
 */
package com.dorlatix.project.model.dto.parking_spot;

import lombok.Data;

import java.io.Serializable;

/**
 * 更新车位时提交的数据。
 */
@Data
public class ParkingSpotUpdateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 车位 ID，用于定位待更新的车位记录。
     */
    private Long id;

    /**
     * 车位编码。
     */
    private String spotUid;

    /**
     * 车位状态。
     */
    private String status;

    /**
     * 车位的位置描述。
     */
    private String locationDescription;

    /**
     * 标识该车位是否允许被指派给智能体。
     */
    private Boolean robotAssignable;
}
