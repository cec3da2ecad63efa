/*
 * Row of parking_spot: a bay where users request charging, with its status and, while occupied,
 * the id of the session that holds it.
 */
package com.dorlatix.project.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 车位表
 */
@TableName("parking_spot")
@Data
public class ParkingSpot implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 车位的唯一业务编号
     */
    private String spotUid;

    private String locationDescription;

    /**
     * 是否可指派机器人
     */
    private Boolean robotAssignable;

    /**
     * 状态 (ParkingSpotStatusEnum 的值)
     */
    private String status;

    /**
     * 当前占用车位的充电会话ID
     */
    private Long currentSessionId;

    private Date createTime;

    private Date updateTime;
}
