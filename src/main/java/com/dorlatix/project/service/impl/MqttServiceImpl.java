package com.dorlatix.project.service.impl;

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

    @Override
    @Transactional(rollbackFor = Exception.class) // Ensure task creation and status update are atomic
    public boolean sendCommand(String robotId, CommandTypeEnum commandType, String payloadJson, Long sessionId) throws Exception {
        log.info("Attempting to send command {} to robot {} with payload: {}", commandType, robotId, payloadJson);

        // 检查机器人是否有PENDING或SENT状态的任务，如果有，则机器人繁忙（除特定命令外）
        if (robotTaskService.hasPendingOrSentTask(robotId)) {
            // 遇到 STOP_CHARGE 指令时，不管机器人现在是否繁忙都立即执行
            if (!CommandTypeEnum.STOP_CHARGE.equals(commandType)) {
                log.warn("Robot {} is busy (has PENDING or SENT tasks). Command {} aborted.", robotId, commandType);
                return false; // 机器人繁忙，下发失败
            }
            log.info("Robot {} has pending tasks, but STOP_CHARGE is a priority command, proceeding anyway.", robotId);
        }

        // 创建 RobotTask 记录 (状态为 PENDING)
        RobotTask task = robotTaskService.createTask(robotId, commandType, payloadJson, sessionId);
        if (task == null || task.getId() == null) {
            log.error("Failed to create RobotTask for command {} to robot {}. Aborting send.", commandType, robotId);
            return false;
        }
        log.info("Created PENDING RobotTask with ID: {} for command {} to robot {}.", task.getId(), commandType, robotId);

        // 构建 MQTT 主题
        String topic = mqttProperties.getCommandTopicBase() + "/" + robotId;

        // 如果 payload 为 null，MqttMessage 的内容会是空数组
        String effectivePayload = payloadJson == null ? "" : payloadJson;
        MqttMessage mqttMessage = new MqttMessage(effectivePayload.getBytes(StandardCharsets.UTF_8));
        mqttMessage.setQos(mqttProperties.getDefaultQos());

        try {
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
