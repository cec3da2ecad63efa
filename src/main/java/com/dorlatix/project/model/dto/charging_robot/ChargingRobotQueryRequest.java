/*
 * Filters an admin search for robots by robotUid and status, on top of the paging fields inherited
 * from PageRequest. callSuper = true makes equals and hashCode include those inherited fields.
 */
package com.dorlatix.project.model.dto.charging_robot;

import com.dorlatix.project.common.PageRequest;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 管理端查询充电尖兵的请求体对象DTO
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class ChargingRobotQueryRequest extends PageRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 尖兵的唯一ID
     */
    private String robotUid;

    /**
     * 状态
     */
    private String status;
}
