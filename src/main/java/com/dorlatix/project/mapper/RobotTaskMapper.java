package com.dorlatix.project.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dorlatix.project.model.entity.RobotTask;

/**
* @description 针对表【robot_task(尖兵任务表)】的数据库操作Mapper
* @Entity com.dorlatix.project.model.entity.RobotTask
*/
public interface RobotTaskMapper extends BaseMapper<RobotTask> {

}
