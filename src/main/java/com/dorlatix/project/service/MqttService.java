package com.dorlatix.project.service;

import com.dorlatix.project.model.enums.CommandTypeEnum;

/**
 * MQTT服务接口
 */
public interface MqttService {
    
    /**
     * 发送MQTT命令
     * @param robotId 机器人ID
     * @param commandTypeEnum 命令类型枚举
     * @param params 命令参数 (JSON字符串)
     * @param taskId 关联的机器人任务ID，用于消息关联
     * @return 是否发送成功
     */
    boolean sendCommand(String robotId, CommandTypeEnum commandTypeEnum, String params, Long taskId) throws Exception;
    
}
