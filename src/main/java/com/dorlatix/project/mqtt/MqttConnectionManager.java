/*
 * Ties the shared MQTT client's connection to the Spring application lifecycle: it connects with
 * the injected options once the root context has refreshed, and on shutdown disconnects and then
 * closes the client. Connect, disconnect and close errors are logged but not rethrown, so startup
 * and shutdown proceed even when the broker is unreachable.
 */
package com.dorlatix.project.mqtt;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * MQTT 连接管理器
 * 负责在应用程序启动时连接到 MQTT 代理，并在应用程序停止时断开连接。
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class MqttConnectionManager implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private final MqttClient mqttClient;
    private final MqttConnectOptions mqttConnectOptions;

    /**
     * 在应用程序上下文刷新时连接到 MQTT 代理。
     *
     * @param event 应用程序上下文已刷新事件
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh events also fire for child contexts and may repeat; limiting to the root
        // context, plus the isConnected check, keeps a second connect from being attempted on an
        // already connected client.
        if (event.getApplicationContext().getParent() == null) { // 只在根上下文时连接
            connectToMqtt();
        }
    }

    /**
     * 连接到 MQTT 代理。
     */
    private void connectToMqtt() {
        try {
            if (mqttClient != null && !mqttClient.isConnected()) {
                log.info("Attempting to connect to MQTT broker: {} with client ID: {}",
                        mqttClient.getServerURI(), mqttClient.getClientId());
                // A failure here leaves the client disconnected, with nothing in this class
                // scheduled to retry.
                mqttClient.connect(mqttConnectOptions);
            } else if (mqttClient == null) {
                log.error("MqttClient bean is null, cannot connect.");
            }
        } catch (MqttException e) {
            log.error("Error connecting to MQTT broker: ", e);
        }
    }

    /**
     * 在应用程序关闭前调用，用于清理所有 MQTT 连接和相关资源。
     */
    @Override
    public void destroy() throws Exception {
        disconnectFromMqtt();
    }

    /**
     * 从 MQTT 代理断开连接，并关闭客户端。
     */
    private void disconnectFromMqtt() {
        try {
            // Disconnect only when connected; close runs in the finally block regardless, so the
            // client's resources are released even when disconnect fails or was skipped.
            if (mqttClient != null && mqttClient.isConnected()) {
                log.info("Disconnecting from MQTT broker: {}", mqttClient.getServerURI());
                mqttClient.disconnect();
                log.info("Successfully disconnected from MQTT broker.");
            }
        } catch (MqttException e) {
            log.error("Error disconnecting from MQTT broker: ", e);
        } finally {
            try {
                if (mqttClient != null) {
                    log.info("Closing MQTT client for client ID: {}", mqttClient.getClientId());
                    // Once closed, the client cannot be connected again, so this must stay the
                    // last use of it.
                    mqttClient.close();
                    log.info("MQTT client closed successfully for client ID: {}", mqttClient.getClientId());
                }
            } catch (MqttException e) {
                log.error("Error closing MQTT client: ", e);
            }
        }
    }
}
