package com.dorlatix.project.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dorlatix.project.model.entity.ParkingSpot;
import com.dorlatix.project.model.enums.ParkingSpotStatusEnum;

import java.util.List;

/**
 * 车位服务
 */
public interface ParkingSpotService extends IService<ParkingSpot> {
    
    /**
     * 添加新车位
     * 
     * @param spotUid 车位的唯一业务编号
     * @param location 车位的物理位置描述
     * @param robotAssignable 车位是否支持机器人充电服务
     * @return 添加成功的车位信息
     */
    ParkingSpot addParkingSpot(String spotUid, String location, boolean robotAssignable);
    
    /**
     * 根据车位SPOT_UID获取车位信息
     * @param spotUid 车位的唯一业务编号
     * @return 车位信息
     */
    ParkingSpot findBySpotUid(String spotUid);
    
    /**
     * 更新车位状态和关联的机器人
     * 
     * @param spotId 车位ID
     * @param status 新状态
     * @param currentSessionId 关联的充电会话ID (可为null)
     * @return 是否更新成功
     */
    boolean updateParkingSpotStatus(Long spotId, ParkingSpotStatusEnum status, Long currentSessionId);
    
    /**
     * 查找所有当前可用且允许被分配的车位
     * 
     * @return 可用车位列表
     */
    List<ParkingSpot> findAvailableAndAssignableSpots();
    
    /**
     * 占用车位
     * 
     * @param spotId 车位ID
     * @param sessionId 充电会话ID
     * @param newStatus 新状态
     * @return 是否分配成功
     */
    boolean occupySpot(Long spotId, Long sessionId, ParkingSpotStatusEnum newStatus);
    
    /**
     * 释放车位资源
     * 
     * @param spotId 车位ID
     * @return 是否释放成功
     */
    boolean releaseSpot(Long spotId);
    
    /**
     * 根据车位编号更新车位状态
     * @param spotUid 车位的唯一业务编号
     * @param status 新状态
     * @param currentSessionId 关联的充电会话ID (可为null)
     * @return 是否更新成功
     */
    boolean updateSpotStatus(String spotUid, ParkingSpotStatusEnum status, Long currentSessionId);

    /**
     * 统计当前可用车位数
     * @return 可用车位数
     */
    long countAvailableSpots();

}
