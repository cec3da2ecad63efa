package com.dorlatix.project.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dorlatix.project.model.entity.ChargingRobot;
import com.dorlatix.project.model.enums.RobotStatusEnum;

import java.util.Date;
import java.util.List;

/**
 * 充电机器人服务
 */
public interface ChargingRobotService extends IService<ChargingRobot> {
    
    /**
     * 注册新机器人
     * 
     * @param robotUid 机器人UID
     * @param status 初始状态
     * @return 注册成功的机器人信息
     */
    ChargingRobot registerRobot(String robotUid, RobotStatusEnum status);
    
    /**
     * 根据机器人UID获取机器人信息
     * 
     * @param robotUid 机器人UID
     * @return 机器人信息
     */
    ChargingRobot findByRobotUid(String robotUid);
    
    /**
     * 更新机器人电量
     * 
     * @param robotId 机器人ID
     * @param batteryLevel 新电量 (%)
     * @return 是否更新成功
     */
    boolean updateBatteryLevel(Long robotId, Integer batteryLevel);
    
    /**
     * 更新机器人心跳时间
     * 
     * @param robotId 机器人ID
     * @param heartbeatTime 心跳时间
     * @return 是否更新成功
     */
    boolean updateHeartbeatTime(Long robotId, Date heartbeatTime);
    
    /**
     * 查询特定状态的机器人
     * 
     * @param status 机器人状态
     * @return 该状态的机器人列表
     */
    List<ChargingRobot> findRobotsByStatus(RobotStatusEnum status);
    
    /**
     * 为充电请求分配空闲机器人
     * 
     * @return 分配给请求的机器人
     */
    ChargingRobot assignIdleRobot();
    
    /**
     * 释放机器人资源
     * 
     * @param robotId 机器人ID
     * @return 是否释放成功
     */
    boolean releaseRobot(Long robotId);
    
    /**
     * 更新机器人状态
     * 
     * @param robotUid 机器人UID
     * @param status 新状态
     * @param location 当前位置
     * @param batteryLevel 电池电量
     * @param currentTaskId 当前任务ID
     * @param lastHeartbeatTime 最后心跳时间
     * @return 是否更新成功
     */
    boolean updateRobotStatus(String robotUid, RobotStatusEnum status, String location, 
                             Integer batteryLevel, Long currentTaskId, Date lastHeartbeatTime);

    /**
     * 统计在线机器人数量
     * @return 在线机器人数量
     */
    long countOnlineRobots();

    /**
     * 统计充电中机器人数量
     * @return 充电中机器人数量
     */
    long countChargingRobots();

    /**
     * 统计空闲机器人数量
     * @return 空闲机器人数量
     */
    long countIdleRobots();

}
