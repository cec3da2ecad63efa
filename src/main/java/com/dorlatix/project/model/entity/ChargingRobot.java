/*
 * Row of charging_robot: one robot's stored status, battery level, location, current task and last
 * heartbeat time, keyed by an auto-increment id that sits alongside its business uid.
 */
package com.dorlatix.project.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 充电机器人库存与状态表
 */
@TableName("charging_robot")
@Data
public class ChargingRobot implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO lets the database assign the id on insert, and MyBatis-Plus writes it back into
     * this field.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 机器人的唯一业务编号，也是 MQTT 主题的最后一段
     */
    private String robotUid;

    /**
     * 状态 (RobotStatusEnum 的值)
     */
    private String status;

    private Integer batteryLevel;

    private String currentLocation;

    private Long currentTaskId;

    private Date lastHeartbeatTime;

    private Date createTime;

    private Date updateTime;
}
