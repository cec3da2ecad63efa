/*
 * Row of charging_session: one user's charging request at one spot. It records the assigned robot,
 * the timestamps from request through arrival and charge start to charge end, the measured energy,
 * duration and cost, and the payment state.
 */
package com.dorlatix.project.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/**
 * 充电会话记录表
 */
@TableName("charging_session")
@Data
public class ChargingSession implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long userId;

    private Long spotId;

    /**
     * Copied in when the session is created, so the uid stays readable on the session itself; for
     * example, the active-session reply shows robotUidSnapshot "R-1".
     */
    private String spotUidSnapshot;

    private Long robotId;

    private String robotUidSnapshot;

    /**
     * 当前关联的机器人任务ID（移动、开始充电或停止充电）
     */
    private Long relatedRobotTaskId;

    /**
     * 状态 (ChargingSessionStatusEnum 的值)
     */
    private String status;

    /**
     * 支付状态 (PaymentStatusEnum 的值)
     */
    private String paymentStatus;

    private Date requestTime;

    private Date robotAssignedTime;

    private Date robotArrivalTime;

    private Date chargeStartTime;

    private Date chargeEndTime;

    private BigDecimal energyConsumedKwh;

    private Integer totalDurationSeconds;

    /**
     * BigDecimal keeps money exact. The tests compare it with compareTo, and a charge lasting
     * about one second costs 0.50.
     */
    private BigDecimal cost;

    private String errorMessage;

    private Date createTime;

    private Date updateTime;
}
