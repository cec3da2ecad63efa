/*
 * Combines the paging fields inherited from PageRequest with optional spot filters, and equality
 * includes those inherited fields. robotAssignable is a Boolean, so it can be null as well as true
 * or false.
 */
package com.dorlatix.project.model.dto.parking_spot;

import com.dorlatix.project.common.PageRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

/**
 * 查询车位时使用的请求对象。
 * 支持按照车位编码、状态或是否可指派字段进行筛选。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ParkingSpotQueryRequest extends PageRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 车位的唯一编码。
     */
    private String spotUid;

    /**
     * 状态过滤条件。
     */
    private String status;

    /**
     * 是否允许被指派到智能体的过滤条件。
     */
    private Boolean robotAssignable;
}
