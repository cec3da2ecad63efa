package com.dorlatix.project.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlatix.project.model.entity.ChargingRobot;

/**
* @description 针对表【charging_robot(尖兵库存与状态表)】的数据库操作Mapper
* @Entity com.dorlatix.project.model.entity.ChargingRobot
*/
public interface ChargingRobotMapper extends BaseMapper<ChargingRobot> {

}
