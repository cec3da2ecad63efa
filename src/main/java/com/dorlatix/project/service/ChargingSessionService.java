package com.dorlatix.project.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;
import com.dorlatix.project.model.dto.charging_session.ChargingRequest;
import com.dorlatix.project.model.dto.charging_session.ChargingSessionQueryRequest;
import com.dorlatix.project.model.entity.ChargingSession;
import com.dorlatix.project.model.entity.User;
import com.dorlatix.project.model.enums.ChargingSessionStatusEnum;

import java.math.BigDecimal;
import java.util.List;

/**
 * 充电会话服务
 */
public interface ChargingSessionService extends IService<ChargingSession> {
    
    /**
     * 请求新的充电会话
     * @param user 请求用户
     * @param chargingRequest 充电请求参数 (包含车位等信息)
     * @return 创建的充电会话，如果失败则返回null
     */
    ChargingSession requestCharging(User user, ChargingRequest chargingRequest);

    /**
     * 为充电会话分配机器人
     * @param sessionId 会话ID
     * @return 分配后的充电会话
     */
    ChargingSession assignRobotToSession(Long sessionId);
    
    /**
     * 处理机器人到达事件
     * @param sessionId 会话ID
     * @param taskId 关联的机器人任务ID
     * @return 是否有效处理
     */
    boolean handleRobotArrival(Long sessionId, Long taskId);
    
    /**
     * 处理充电开始事件
     * @param sessionId 会话ID
     * @param taskId 关联的机器人任务ID
     * @return 是否有效处理
     */
    boolean handleChargingStart(Long sessionId, Long taskId);
    
    /**
     * 处理充电结束事件
     * @param sessionId 会话ID
     * @param taskId 关联的机器人任务ID
     * @param energyKwh 充电电量
     * @param chargingDurationSeconds 充电时长(秒)
     * @return 是否有效处理
     */
    boolean handleChargingEnd(Long sessionId, Long taskId, BigDecimal energyKwh, int chargingDurationSeconds);
    
    /**
     * 计算充电会话的费用并结束会话
     * @param sessionId 会话ID
     * @return 是否有效处理
     */
    boolean calculateCostAndFinalizeSession(Long sessionId);
    
    /**
     * 处理订单支付
     * @param sessionId 会话ID
     * @param userId 用户ID
     * @return 是否有效处理
     */
    boolean processPayment(Long sessionId, Long userId);

    /**
     * 取消充电会话 (适用于用户主动取消或机器人任务失败)
     * @param sessionId 会话ID
     * @param userId 用户ID (可为null)
     * @param reason 取消原因
     * @param finalStatus 最终状态
     * @return 是否有效处理
     */
    boolean cancelChargingSession(Long sessionId, Long userId, String reason, ChargingSessionStatusEnum finalStatus);
    
    /**
     * 根据用户ID获取充电会话列表
     * @param userId 用户ID
     * @return 该用户的充电会话列表
     */
    List<ChargingSession> findUserSessions(Long userId);
    
    /**
     * 通过机器人任务ID查找关联的充电会话
     * @param taskId 机器人任务ID
     * @return 充电会话，如果不存在则返回null
     */
    ChargingSession findSessionByRobotTaskId(Long taskId);

    /**
     * 处理会话关联的机器人任务超时。
     * @param robotTaskId 超时的机器人任务ID
     */
    void handleSessionTaskTimeout(Long robotTaskId);

    /**
     * 停止充电会话
     * @param sessionId 充电会话ID
     * @param userId 操作用户ID
     * @return 是否停止成功
     */
    boolean stopChargingByUser(Long sessionId, Long userId);

    /**
     * 根据查询请求构建查询条件
     * @param chargingSessionQueryRequest 查询请求
     * @return 查询条件
     */
    QueryWrapper<ChargingSession> getQueryWrapper(ChargingSessionQueryRequest chargingSessionQueryRequest);

    /**
     * 获取用户待完成的充电会话
     * @param userId 用户ID
     * @return 待完成的充电会话，如果没有则返回null
     */
    ChargingSession getActiveSessionByUserId(Long userId);

    /**
     * 统计今日充电会话数
     * @return 今日充电会话数
     */
    long countTodaySessions();

    /**
     * 统计今日总收入
     * @return 今日总收入
     */
    BigDecimal sumTodayRevenue();

    /**
     * 统计所有进行中的充电会话数
     * @return 进行中的充电会话数
     */
    long countActiveSessions();

    /**
     * 统计总收入
     * @return 总收入
     */
    BigDecimal getTotalRevenue();

}
