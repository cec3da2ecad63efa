/*
 * Receives MQTT messages and takes the robot UID from the last topic segment. Messages on the
 * status topic prefix go either to the command-acknowledgement handler or to local status
 * processing. A status message with a taskId drives task state changes in RobotTaskService. One
 * without a taskId but with a robot status feeds ChargingRobotService.updateRobotStatus as a
 * heartbeat. Failures inside status processing are caught and logged rather than thrown.
 */
package com.dorlatix.project.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorlatix.project.config.properties.MqttProperties;
import com.dorlatix.project.model.dto.mqtt.RobotStatusMessage;
import com.dorlatix.project.model.enums.RobotStatusEnum;
import com.dorlatix.project.model.enums.RobotTaskStatusEnum;
import com.dorlatix.project.service.ChargingRobotService;
import com.dorlatix.project.service.RobotTaskService;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MqttMessageHandler implements IMqttMessageListener {

    private final RobotTaskService robotTaskService;
    private final ChargingRobotService chargingRobotService;
    private final MqttProperties mqttProperties; // Injected
    private final ObjectMapper objectMapper; // Injected
    /**
     * This is a different class with the same simple name, hence the fully qualified type. It
     * receives acknowledgement payloads.
     */
    private final com.dorlatix.project.mqtt.handler.MqttMessageHandler commandAckHandler; // 指令 ACK 处理

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // The payload is decoded once as UTF-8 and reused for both the acknowledgement check and
        // JSON parsing.
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        log.info("MQTT Message Arrived. Topic: {}, QoS: {}, Payload: {}", topic, message.getQos(), payload);

        String[] topicParts = topic.split("/");
        // String.split drops trailing empty strings, so the length is zero only for topics made
        // entirely of slashes. A trailing slash, as in base/r1/, still yields r1.
        if (topicParts.length == 0) {
            log.error("Received message on invalid topic format: {}", topic);
            return;
        }
        String robotUID = topicParts[topicParts.length - 1];

        // The acknowledgement test must come first because acknowledgements share the status topic
        // prefix. It is a plain substring match on the quoted key command_ack anywhere in the
        // payload, not a parse.
        if (topic.startsWith(mqttProperties.getStatusTopicBase()) && payload.contains("\"command_ack\"")) {
            // 指令确认 (ACK) 推进充电会话流程
            commandAckHandler.handleStatusUpdate(topic, payload);
        } else if (topic.startsWith(mqttProperties.getStatusTopicBase())) {
            handleRobotStatusUpdate(robotUID, payload);
        } else {
            log.warn("Received message on unhandled topic structure: {}. Ignoring.", topic);
        }
    }

    private void handleRobotStatusUpdate(String robotUIDFromTopicSource, String payloadJson) {
        try {
            // Malformed JSON throws here and is caught at the bottom, so the message is logged and
            // dropped.
            RobotStatusMessage statusMessage = objectMapper.readValue(payloadJson, RobotStatusMessage.class);
            log.info("Parsed RobotStatusMessage for robot {}: {}", robotUIDFromTopicSource, statusMessage);

            // taskId takes precedence: a message carrying both a taskId and a robot status updates
            // only the task, never the robot row.
            if (statusMessage.getTaskId() != null) {
                // This is a task-specific status update
                log.debug("Handling task-specific status update for task ID: {} from robot {}", statusMessage.getTaskId(), robotUIDFromTopicSource);
                RobotTaskStatusEnum taskNewStatus = RobotTaskStatusEnum.fromValue(statusMessage.getStatus());

                if (taskNewStatus == null) {
                    log.error("Invalid task status '{}' received for task {} from robot {}. Payload: {}",
                            statusMessage.getStatus(), statusMessage.getTaskId(), robotUIDFromTopicSource, payloadJson);
                    return;
                }

                boolean taskUpdated;
                // Only PROCESSING, COMPLETED and FAILED change the task; every other task status
                // is logged and ignored. Each mark call records the server's receive time, not a
                // time sent by the robot.
                switch (taskNewStatus) {
                    case PROCESSING:
                        taskUpdated = robotTaskService.markTaskAsProcessing(statusMessage.getTaskId(), new Date(), statusMessage.getMessage());
                        break;
                    case COMPLETED:
                        taskUpdated = robotTaskService.markTaskAsCompleted(statusMessage.getTaskId(), new Date(), statusMessage.getMessage());
                        break;
                    case FAILED:
                        // Example: errorCode E1 with message jam gives "E1: jam". Without an
                        // errorCode, the message is used alone.
                        String combinedTaskErrorMessage = statusMessage.getErrorCode() != null ? statusMessage.getErrorCode() + ": " + statusMessage.getMessage() : statusMessage.getMessage();
                        taskUpdated = robotTaskService.markTaskAsFailed(statusMessage.getTaskId(), combinedTaskErrorMessage, new Date());
                        break;
                    default:
                        log.warn("Received unhandled RobotTaskStatusEnum: {} for task {} from robot {}. Ignoring.", 
                                    taskNewStatus, statusMessage.getTaskId(), robotUIDFromTopicSource);
                        return;
                }
                if (taskUpdated) {
                    log.info("Successfully updated task {} to status {} for robot {} based on MQTT message.", 
                                statusMessage.getTaskId(), taskNewStatus, robotUIDFromTopicSource);
                } else {
                    // A false result is only logged, and the message is not retried.
                    log.warn("Failed to update task {} to status {} for robot {} (or task not found/invalid state transition). Message: {}", 
                                statusMessage.getTaskId(), taskNewStatus, robotUIDFromTopicSource, statusMessage.getMessage());
                }

            } else if (statusMessage.getActualRobotStatus() != null) {
                // This is a general heartbeat / status update, not tied to a specific task
                log.debug("Handling general status update from robot {}", robotUIDFromTopicSource);
                // The robot is identified by the topic; a robotUID in the body must match it
                // ChargingRobotService.updateRobotStatus expects robotUID (string uid)
                if (StringUtils.isNotBlank(statusMessage.getRobotUid()) && !statusMessage.getRobotUid().equals(robotUIDFromTopicSource)) {
                    log.warn("Robot UID in message body ({}) does not match robot UID from topic ({}). Ignoring update.",
                                statusMessage.getRobotUid(), robotUIDFromTopicSource);
                    return;
                }
                // Catches a last topic segment that is empty or only whitespace.
                if (StringUtils.isBlank(robotUIDFromTopicSource)) {
                    log.warn("Cannot determine a valid robot UID for general status update (from topic: {}, from message body: {}). Ignoring update.", 
                                robotUIDFromTopicSource, statusMessage.getRobotUid());
                    return;
                }

                // An unrecognised status is logged here but not rejected. The null then reaches
                // updateRobotStatus, whose null-status guard returns false, so the location,
                // battery and task id from that message are not stored either.
                RobotStatusEnum robotStatus = RobotStatusEnum.getEnumByValue(statusMessage.getActualRobotStatus());
                if (robotStatus == null) {
                     log.warn("Received unknown status value '{}' from robot {}. Message: {}", statusMessage.getActualRobotStatus(), robotUIDFromTopicSource, statusMessage);
                }
                
                // Use getLocation() for the location string
                String location = statusMessage.getLocation(); 
                Integer batteryLevel = statusMessage.getBatteryLevel();
                // activeTaskId becomes the robot's current task. A null keeps the stored task id,
                // because updateRobotStatus skips null fields.
                Long activeTaskId = statusMessage.getActiveTaskId(); 
                
                log.info("Processing general status update for robot {}: Status={}, Location={}, Battery={}, ActiveTaskID={}. (Original topic UID: {})", 
                            robotUIDFromTopicSource, robotStatus, location, batteryLevel, activeTaskId, robotUIDFromTopicSource);
                
                // Call updateRobotStatus with the UID string
                chargingRobotService.updateRobotStatus(robotUIDFromTopicSource, robotStatus, location, batteryLevel, activeTaskId, new Date());
            
            } else {
                log.warn("RobotStatusMessage for robot {} has no taskId and no general status fields. Payload: {}. Ignoring.", robotUIDFromTopicSource, payloadJson);
            }

        } catch (Exception e) {
            log.error("Error processing robot status update for robot {}. Payload: {}. Error: {}", robotUIDFromTopicSource, payloadJson, e.getMessage(), e);
        }
    }
}
