package com.dorlatix.project.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.model.enums.CommandTypeEnum;

import java.util.Date;
import java.util.List;

/**
 * 机器人任务服务
 */
public interface RobotTaskService extends IService<RobotTask> {
    
    /**
     * 检查机器人是否有未完成的指令 (PENDING/SENT 状态)
     * @param robotUid 机器人业务编号
     * @return 是否有未完成任务
     */
    boolean hasPendingOrSentTask(String robotUid);
    
    /**
     * 创建新的机器人任务记录
     * @param robotUid 机器人业务编号
     * @param commandTypeEnum 命令类型
     * @param commandPayload 完整命令负载 (JSON字符串)
     * @param relatedSessionId 关联的充电会话ID (可为null)
     * @return 创建的机器人任务信息
     */
    RobotTask createTask(String robotUid, CommandTypeEnum commandTypeEnum, 
                         String commandPayload, Long relatedSessionId);
    
    /**
     * 标记任务已发送
     * @param taskId 任务ID
     * @param sentTime 发送时间
     * @return 是否标记成功
     */
    boolean markTaskAsSent(Long taskId, Date sentTime);
    
    /**
     * 根据robotUid获取最近的一个已发送的任务
     * @param robotUid 机器人业务编号
     * @return 机器人任务信息，或null
     */
    RobotTask findLatestSentTaskByRobotId(String robotUid);

    /**
     * 根据 MQTT ACK 标记机器人任务结果
     * @param taskId 机器人任务ID
     * @param success 是否成功
     * @param errorMessage 错误消息 (成功时为null)
     * @param ackTime 确认时间
     * @return 是否更新成功
     */
    boolean markTaskAsAcknowledged(Long taskId, boolean success, String errorMessage, Date ackTime);

    /**
     * 查找所有超时（SENT状态）的机器人任务，并将其标记为超时。
     * @param timeoutSeconds 超时时间（秒）
     * @return 超时的任务列表
     */
    List<RobotTask> findAndMarkTimedOutTasks(int timeoutSeconds);

    /**
     * 标记机器人任务已开始处理
     * @param taskId 机器人任务ID
     * @param processingTime 开始处理时间
     * @param resultMessage 结果消息
     * @return 是否更新成功
     */
    boolean markTaskAsProcessing(Long taskId, Date processingTime, String resultMessage);
    
    /**
     * 标记机器人任务已完成
     * @param taskId 机器人任务ID
     * @param completedTime 完成时间
     * @param resultMessage 结果消息
     * @return 是否更新成功
     */
    boolean markTaskAsCompleted(Long taskId, Date completedTime, String resultMessage);
    
    /**
     * 标记机器人任务失败
     * @param taskId 机器人任务ID
     * @param resultMessage 结果消息
     * @param completedTime 完成时间 (失败时通常也是完成时)
     * @return 是否更新成功
     */
    boolean markTaskAsFailed(Long taskId, String resultMessage, Date completedTime);
}
