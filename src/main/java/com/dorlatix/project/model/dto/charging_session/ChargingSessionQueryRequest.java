/*
 * Bundles optional filters for listing charging sessions with the paging fields inherited from
 * PageRequest. Equality and hash code also compare those inherited paging fields. Every filter is
 * a nullable object type, so an unset filter stays null instead of defaulting to zero or false.
 */
package com.dorlatix.project.model.dto.charging_session;

import com.dorlatix.project.common.PageRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.List;

/**
 * 查询充电记录的条件对象。
 * 支持按用户、充电器、车位、状态及支付状态过滤，并继承了分页参数。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ChargingSessionQueryRequest extends PageRequest implements Serializable {

    /**
     * Declared explicitly so Java serialization does not derive the version from the class
     * structure.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 充电会话主键 ID。
     */
    private Long id;

    /**
     * 发起会话的用户 ID。
     */
    private Long userId;

    /**
     * 充电器 ID。
     */
    private Long robotId;

    /**
     * 本次充电使用的车位 ID。
     */
    private Long spotId;

    /**
     * 充电器 UID 的快照。
     */
    private String robotUidSnapshot;

    /**
     * 车位 UID 的快照。
     */
    private String spotUidSnapshot;

    /**
     * 会话状态。
     */
    private String status;

    /**
     * 会话状态列表。
     */
    private List<String> orStatusList;

    /**
     * 支付状态。
     */
    private String paymentStatus;
}
