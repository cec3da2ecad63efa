/*
 * Holds the MQTT settings that Spring Boot binds from properties under the mqtt prefix. Lombok
 * @Data generates the accessors, and as a component the object can be injected wherever these
 * values are needed.
 */
package com.dorlatix.project.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * MQTT配置属性
 *
 */
@Component
@ConfigurationProperties(prefix = "mqtt")
@Data
public class MqttProperties {
    private String brokerUrl;
    private String username;
    private String password;
    private String clientIdPrefix;
    private int defaultQos;
    private int connectionTimeout;
    private int keepAliveInterval;
    private String commandTopicBase;
    private String statusTopicBase;
}
