/*
 * Defines the MQTT connect options and the client bean. The options carry credentials only when a
 * username is configured, and they turn on automatic reconnect with clean sessions. The client is
 * created here but not connected, and uses in-memory persistence. It is wired to
 * MqttCallbackHandler in both directions: the handler receives the client's callbacks and also
 * gets a reference to the client.
 */
package com.dorlatix.project.config;

import com.dorlatix.project.config.properties.MqttProperties;
import com.dorlatix.project.mqtt.MqttCallbackHandler;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MQTT 客户端配置：客户端以 MqttCallbackHandler 为回调，连接由 MqttConnectionManager 建立
 */
@Configuration
public class MqttConfig {

    @Bean
    public MqttConnectOptions mqttConnectOptions(MqttProperties mqttProperties) {
        MqttConnectOptions options = new MqttConnectOptions();
        if (StringUtils.isNotBlank(mqttProperties.getUsername())) {
            options.setUserName(mqttProperties.getUsername());
            // defaultString turns a missing password into an empty one, so toCharArray never sees
            // null.
            options.setPassword(StringUtils.defaultString(mqttProperties.getPassword()).toCharArray());
        }
        options.setConnectionTimeout(mqttProperties.getConnectionTimeout());
        options.setKeepAliveInterval(mqttProperties.getKeepAliveInterval());
        options.setAutomaticReconnect(true);
        // With clean sessions the broker keeps no subscriptions or queued messages across
        // connections, so subscriptions have to be made again after each connect.
        options.setCleanSession(true);
        return options;
    }

    @Bean
    public MqttClient mqttClient(MqttProperties mqttProperties, MqttCallbackHandler mqttCallbackHandler) throws MqttException {
        // A random 8-character UUID suffix keeps client ids distinct; the broker drops an existing
        // connection when a second client connects with the same id.
        String clientId = mqttProperties.getClientIdPrefix() + UUID.randomUUID().toString().substring(0, 8);
        MqttClient client = new MqttClient(mqttProperties.getBrokerUrl(), clientId, new MemoryPersistence());
        client.setCallback(mqttCallbackHandler);
        mqttCallbackHandler.setMqttClient(client);
        return client;
    }
}
