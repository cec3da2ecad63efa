/*
 * Receives the Paho client's connection and delivery callbacks. Each time a connection is made or
 * re-made it subscribes to the robot status wildcard topic, handing those messages to
 * MqttMessageHandler as the subscription's listener, while the other callbacks only log. The
 * client used for subscribing is not set by the constructor and must be supplied through
 * setMqttClient before a connection completes, or no subscription is made.
 */
package com.dorlatix.project.mqtt;

import com.dorlatix.project.config.properties.MqttProperties;
import com.dorlatix.project.service.impl.MqttMessageHandler;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.stereotype.Component;

/**
 * MQTT消息回调处理器
 * 实现MqttCallbackExtended接口允许处理连接完成事件
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MqttCallbackHandler implements MqttCallbackExtended {

    private final MqttMessageHandler mqttMessageHandler;
    private final MqttProperties mqttProperties;
    private MqttClient mqttClient;

    /**
     * 注入MQTT客户端实例
     *
     * @param mqttClient MQTT客户端实例
     */
    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        log.info("MQTT connection {} to broker: {}", (reconnect ? "re-established" : "established"), serverURI);

        // 连接完成后，订阅所有必要的主题
        try {
            // Runs on reconnects too, so the status subscription is requested again after every
            // re-established connection.
            if (mqttClient != null && mqttClient.isConnected()) {
                // 订阅机器人状态主题
                String statusTopic = mqttProperties.getStatusTopicBase() + "/+";
                mqttClient.subscribe(statusTopic, mqttProperties.getDefaultQos(), mqttMessageHandler);
                log.info("Subscribed to MQTT topic: {} with MqttMessageHandler", statusTopic);
            } else {
                log.warn("MQTT client not available or not connected, cannot subscribe to topic.");
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so no exception escapes into the client's callback
            // thread.
            log.error("Error subscribing to MQTT topic after connection complete: ", e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        log.error("MQTT connection lost!", cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // 订阅的主题由MqttMessageHandler处理，到达这里的消息属于意外情况，仅记录警告
        String payload = new String(message.getPayload());
        // Reached only for messages that no subscription-specific listener claimed; the payload
        // was decoded with the platform default charset.
        log.warn("Unexpected MQTT message arrived in MqttCallbackHandler. Topic: {}, QoS: {}, Payload:\n{}. This should ideally be handled by a specific MqttMessageHandler.",
                topic, message.getQos(), payload);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // 对于发送的消息，此方法用于确认消息是否已成功送达
        try {
            // getMessage on the token can throw MqttException, hence the surrounding catch; when
            // it returns null only the message ID is logged.
            if (token.isComplete() && token.getMessage() != null) {
                log.trace("MQTT message delivery complete. Message ID: {}, Payload: {}",
                        token.getMessageId(), new String(token.getMessage().getPayload()));
            } else if (token.isComplete()) {
                log.trace("MQTT message delivery complete. Message ID: {}", token.getMessageId());
            }
        } catch (Exception e) {
            log.error("Error in MQTT deliveryComplete callback: ", e);
        }
    }
}
