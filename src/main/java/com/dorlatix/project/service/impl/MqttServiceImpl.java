/*
 * Publishes a command to one robot over MQTT for a task record the caller has already created,
 * then marks that task SENT. Sending is refused while the robot has a SENT task, except for
 * STOP_CHARGE. The task id is added to the JSON body so the robot's replies can carry it.
 */
package com.dorlatix.project.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorlatix.project.config.properties.MqttProperties;
import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.model.enums.CommandTypeEnum;
import com.dorlatix.project.service.MqttService;
import com.dorlatix.project.service.RobotTaskService;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class MqttServiceImpl implements MqttService {

    private final MqttClient mqttClient;
    private final MqttProperties mqttProperties;
    private final RobotTaskService robotTaskService; // To manage RobotTask records
    private final ObjectMapper objectMapper;

    @Override
    @Transactional(rollbackFor = Exception.class) // Ensure publishing and status update are atomic
    public boolean sendCommand(String robotId, CommandTypeEnum commandType, String payloadJson, Long taskId) throws Exception {
        log.info("Attempting to send command {} to robot {} with payload: {}", commandType, robotId, payloadJson);

        // 检查机器人是否有已发送未确认 (SENT) 的任务，如果有，则机器人繁忙（除特定命令外）
        if (robotTaskService.findLatestSentTaskByRobotId(robotId) != null) {
            // 遇到 STOP_CHARGE 指令时，不管机器人现在是否繁忙都立即执行
            if (!CommandTypeEnum.STOP_CHARGE.equals(commandType)) {
                log.warn("Robot {} is busy (has a SENT task). Command {} aborted.", robotId, commandType);
                return false; // 机器人繁忙，下发失败
            }
            log.info("Robot {} has pending tasks, but STOP_CHARGE is a priority command, proceeding anyway.", robotId);
        }

        // 调用方已创建的 RobotTask 记录 (状态为 PENDING)
        RobotTask task = robotTaskService.getById(taskId);
        // An unknown id makes getById return null, and false is returned before anything is
        // published.
        if (task == null || task.getId() == null) {
            log.error("RobotTask {} for command {} to robot {} not found. Aborting send.", taskId, commandType, robotId);
            return false;
        }

        // 构建 MQTT 主题
        String topic = mqttProperties.getCommandTopicBase() + "/" + robotId;

        // 消息中带上 task_id，机器人在 ACK 中原样返回以关联任务；payload 为 null 时只含 task_id
        ObjectNode body = payloadJson == null ? objectMapper.createObjectNode() : (ObjectNode) objectMapper.readTree(payloadJson);
        String effectivePayload = body.put("task_id", task.getId()).toString();
        MqttMessage mqttMessage = new MqttMessage(effectivePayload.getBytes(StandardCharsets.UTF_8));
        // QoS for every command comes from configuration.
        mqttMessage.setQos(mqttProperties.getDefaultQos());

        try {
            // A disconnected client returns false without throwing, so the caller sees the same
            // result as for a busy robot.
            if (!mqttClient.isConnected()) {
                log.error("MQTT client is not connected. Cannot send command {} to robot {}. Task ID: {}", commandType, robotId, task.getId());
                // 记录错误，任务状态保持PENDING
                return false;
            }

            log.debug("Publishing to topic: {}, QoS: {}, Payload: {}", topic, mqttMessage.getQos(), effectivePayload);
            mqttClient.publish(topic, mqttMessage);
            log.info("Successfully published command {} to robot {} on topic {}. Task ID: {}", commandType, robotId, topic, task.getId());

            // 更新 RobotTask 状态为 SENT
            boolean markedAsSent = robotTaskService.markTaskAsSent(task.getId(), new Date());
            if (!markedAsSent) {
                log.warn("Command {} published to robot {}, but failed to mark task {} as SENT. System might be in an inconsistent state.", commandType, robotId, task.getId());
            }
            return true;
        } catch (MqttException e) {
            log.error("MqttException while publishing command {} to robot {} (Task ID: {}). Error: {}",
                    commandType, robotId, task.getId(), e.getMessage(), e);
            throw e; // 重新抛出异常，让调用者知道发生了错误
        } catch (Exception e) {
            log.error("Unexpected exception while sending command {} to robot {} (Task ID: {}). Error: {}",
                    commandType, robotId, task.getId(), e.getMessage(), e);
            throw e; // 重新抛出异常
        }
    }
}
