package com.dorlatix.project.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlatix.project.model.entity.ChargingSession;

/**
* @description 针对表【charging_session(充电会话记录表)】的数据库操作Mapper
* @Entity com.dorlatix.project.model.entity.ChargingSession
*/
public interface ChargingSessionMapper extends BaseMapper<ChargingSession> {

}
