/*
 * Row of robot_task: one command sent to a robot over MQTT, holding its command type, payload,
 * related session, and acknowledgement state with send and acknowledgement times.
 */
package com.dorlatix.project.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.dorlatix.project.model.enums.CommandTypeEnum;
import com.dorlatix.project.model.enums.RobotTaskStatusEnum;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 机器人任务表：每条下发给机器人的指令一条记录
 */
@TableName("robot_task")
@Data
public class RobotTask implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 机器人业务编号 (robotUid)
     */
    private String robotId;

    private CommandTypeEnum commandType;

    private String commandPayload;

    private Long relatedSessionId;

    private RobotTaskStatusEnum status;

    /**
     * The timeout check judges a task by this time; the test sets it ten minutes into the past to
     * make an unanswered task time out.
     */
    private Date sentTime;

    private Date ackTime;

    private String errorMessage;

    private Date createTime;

    private Date updateTime;
}
