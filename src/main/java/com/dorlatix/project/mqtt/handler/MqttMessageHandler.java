package com.dorlatix.project.mqtt.handler;

/**
 * MQTT消息处理器接口
 */
public interface MqttMessageHandler {
    
    /**
     * 处理状态更新消息
     *
     * @param topic 主题
     * @param payload 消息内容
     */
    void handleStatusUpdate(String topic, String payload);
    
}
