/*
 * Handles robot acknowledgement messages from MQTT by updating the acknowledged robot task and
 * then advancing or failing its linked charging session. The JSON payload is read into a map; the
 * robot uid comes from the last topic segment, and the command type, task id and success flag come
 * from payload fields. A task is marked acknowledged only if it is still in SENT status. After
 * that, a successful ack is routed by command type to the session service, and a failed ack
 * cancels the linked session with ERROR status. Any exception inside the handler is logged and
 * swallowed.
 */
package com.dorlatix.project.mqtt.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.model.enums.ChargingSessionStatusEnum;
import com.dorlatix.project.model.enums.CommandTypeEnum;
import com.dorlatix.project.model.enums.RobotTaskStatusEnum;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.RobotTaskService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MQTT消息处理器实现
 */
@Component
public class MqttMessageHandlerImpl implements MqttMessageHandler {

    private static final Logger log = LoggerFactory.getLogger(MqttMessageHandlerImpl.class);

    @Resource
    private RobotTaskService robotTaskService;

    @Resource
    private ChargingSessionService chargingSessionService;

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void handleStatusUpdate(String topic, String payload) {
        log.info("收到MQTT状态消息 - Topic: {}, Payload: {}", topic, payload);

        try {
            // The raw map holds Jackson's default types, so JSON numbers arrive as Integer, Long,
            // Double and so on, which is why numeric fields are read through Number.
            Map<String, Object> payloadMap = objectMapper.readValue(payload, Map.class);
            
            // 从 topic 中解析 robot_uid
            String robotUid = extractRobotUidFromTopic(topic);
            String commandTypeStr = (String) payloadMap.get("command_ack");
            CommandTypeEnum commandType = CommandTypeEnum.fromAck(commandTypeStr);
            Number taskIdValue = (Number) payloadMap.get("task_id");
            // A fractional id is truncated, so a task_id of 12.7 looks up task 12.
            Long originalTaskId = taskIdValue == null ? null : taskIdValue.longValue(); // 直接获取原始下发的任务 ID
            // The default applies only when the key is absent; a present null or non-boolean value
            // throws and the message is dropped by the catch below.
            boolean success = (boolean) payloadMap.getOrDefault("success", false);
            String message = (String) payloadMap.getOrDefault("message", "");

            // The uid is used only for logging, but a topic made only of slashes still stops
            // processing here.
            if (robotUid == null || commandType == null || originalTaskId == null) {
                log.error("MQTT状态消息解析失败：robotUid, commandType,或taskId为空. Topic: {}, Payload: {}", topic, payload);
                return;
            }

            // 获取机器人任务实体
            RobotTask task = robotTaskService.getById(originalTaskId);
            if (task == null) {
                log.warn("未找到与MQTT消息关联的机器人任务: taskId={}, robotUid={}", originalTaskId, robotUid);
                return;
            }
            
            // 只处理 SENT 状态任务的 ACK
            if (task.getStatus() != RobotTaskStatusEnum.SENT) {
                log.warn("任务 {} 状态为 {}, 非SENT状态，不再处理ACK消息。", originalTaskId, task.getStatus());
                return;
            }

            // 根据 ACK 的 success 字段更新机器人任务状态
            robotTaskService.markTaskAsAcknowledged(originalTaskId, success, success ? null : message, new Date());
            log.info("机器人任务 {} (robotUid: {}) 已确认为: {}, 消息: '{}'", originalTaskId, robotUid, success ? "成功" : "失败", message);

            if (success) {
                // The session id comes from the task as it was read before the acknowledgement
                // update.
                Long sessionId = task.getRelatedSessionId();
                if (sessionId == null) {
                    log.warn("机器人任务 {} 成功，但未关联充电会话ID，不处理会话状态更新。", originalTaskId);
                    return;
                }

                // 根据ACK类型更新充电会话状态
                switch (commandType) {
                    case MOVE_TO_SPOT:
                        log.info("机器人 {} 到达车位指令已确认 (任务ID: {}), 更新会话 {} 状态。",
                                robotUid, originalTaskId, sessionId);
                        chargingSessionService.handleRobotArrival(sessionId, originalTaskId);
                        break;
                    case START_CHARGE: // 处理机器人开始充电 ACK
                        log.info("机器人 {} 开始充电指令已确认 (任务ID: {}), 更新会话 {} 状态。",
                                robotUid, originalTaskId, sessionId);
                        chargingSessionService.handleChargingStart(sessionId, originalTaskId);
                        break;
                    case STOP_CHARGE:
                        // Reading through toString accepts integer, decimal or numeric-string
                        // values, so 12.5 becomes 12.5 kWh; an absent key yields zero, while a
                        // present null throws.
                        BigDecimal energyConsumed = payloadMap.containsKey("energy_kwh") ? new BigDecimal(payloadMap.get("energy_kwh").toString()) : BigDecimal.ZERO;
                        // Fractions are truncated, so 3600.9 becomes 3600 seconds.
                        int durationSeconds = payloadMap.containsKey("duration_s") ? ((Number) payloadMap.get("duration_s")).intValue() : 0;
                        log.info("机器人 {} 停止充电指令已确认 (任务ID: {}), 更新会话 {} 状态。电量: {}kWh, 时长: {}s",
                                robotUid, originalTaskId, sessionId, energyConsumed, durationSeconds);
                        chargingSessionService.handleChargingEnd(sessionId, originalTaskId, energyConsumed, durationSeconds);
                        break;
                    default:
                        log.info("收到机器人任务 {} (类型:{}) 的ACK，但此类型不直接更新充电会话。", originalTaskId, commandType);
                        break;
                }
            } else {
                // 如果机器人任务失败，也应该将关联的充电会话标记为失败/错误状态
                Long sessionId = task.getRelatedSessionId();
                if (sessionId != null) {
                    log.warn("机器人任务 {} (类型:{}) 失败，将关联的会话 {} 标记为错误。错误: {}", originalTaskId, commandType, sessionId, message);
                    // No user id is passed because a robot failure, not a user, triggers this
                    // cancellation; the reason carries the command type and the robot's message.
                    chargingSessionService.cancelChargingSession(sessionId, null, "机器人任务失败: " + commandType + " - " + message, ChargingSessionStatusEnum.ERROR);
                }
            }

        } catch (Exception e) {
            // Passing the exception as the final argument makes SLF4J log its stack trace.
            log.error("处理MQTT状态消息时发生错误 - Topic: {}, Payload: {}", topic, payload, e);
        }
    }

    private String extractRobotUidFromTopic(String topic) {
        // topic 以 / 分隔
        String[] parts = topic.split("/");
        // For a topic ending in "/r1" this returns "r1"; a topic of only slashes splits to an
        // empty array and yields null, and an empty topic yields an empty string.
        if (parts.length > 0) {
            return parts[parts.length - 1]; // 最后一个部分即为robotUid
        }
        return null;
    }
    
}
