/*
 * Client-facing copy of a ChargingSession that leaves out relatedRobotTaskId and updateTime, and
 * can also carry the owning User for admin listings.
 */
package com.dorlatix.project.model.vo;

import com.dorlatix.project.model.entity.ChargingSession;
import com.dorlatix.project.model.entity.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;
import org.springframework.beans.BeanUtils;

/**
 * 充电会话视图
 */
@Data
public class ChargingSessionVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long userId;

    private Long spotId;

    private String spotUidSnapshot;

    private Long robotId;

    private String robotUidSnapshot;

    private String status;

    private String paymentStatus;

    private Date requestTime;

    private Date robotAssignedTime;

    private Date robotArrivalTime;

    private Date chargeStartTime;

    private Date chargeEndTime;

    private BigDecimal energyConsumedKwh;

    private Integer totalDurationSeconds;

    private BigDecimal cost;

    private String errorMessage;

    private Date createTime;

    /**
     * 会话所属用户（管理员查询时填充）
     */
    private User user;

    /**
     * Returns null for null input. Otherwise BeanUtils copies every property whose name and type
     * match, so entity fields without a counterpart here are dropped, and user stays null until a
     * caller sets it.
     */
    public static ChargingSessionVO objToVo(ChargingSession session) {
        if (session == null) {
            return null;
        }
        ChargingSessionVO vo = new ChargingSessionVO();
        // The copy is shallow: the Date objects are shared with the entity rather than duplicated.
        BeanUtils.copyProperties(session, vo);
        return vo;
    }
}
