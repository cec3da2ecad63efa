/*
 * Shape of the JSON that robots publish on the status topic. The snake_case naming strategy maps
 * fields such as task_id, robot_uid and battery_level onto these camelCase properties.
 */
package com.dorlatix.project.model.dto.mqtt;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;

/**
 * 机器人在状态主题上报的消息：带 task_id 时为任务状态，否则为机器人自身状态（心跳）
 */
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RobotStatusMessage {

    /**
     * 任务ID
     */
    private Long taskId;

    /**
     * 任务状态 (PROCESSING / COMPLETED / FAILED)
     */
    private String status;

    private String message;

    private String errorCode;

    /**
     * 机器人状态 (RobotStatusEnum 的值)
     */
    private String actualRobotStatus;

    private String robotUid;

    private String location;

    /**
     * Integer rather than int, so a message without battery_level leaves it null instead of 0.
     */
    private Integer batteryLevel;

    /**
     * 机器人当前执行的任务ID
     */
    private Long activeTaskId;
}
