package com.dorlatix.project.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlatix.project.model.entity.ParkingSpot;

/**
* @description 针对表【parking_spot(车位表)】的数据库操作Mapper
* @Entity com.dorlatix.project.model.entity.ParkingSpot
*/
public interface ParkingSpotMapper extends BaseMapper<ParkingSpot> {

}
