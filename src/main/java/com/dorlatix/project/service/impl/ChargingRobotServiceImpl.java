/*
 * Persists and queries charging robots through MyBatis-Plus. Most lookups use the string robot UID
 * and a few use the numeric row id. updateRobotStatus is the shared change path: it writes only
 * the fields that differ from the stored row. assignIdleRobot locks the idle rows and moves the
 * oldest one to MOVING in one transaction, and releaseRobot returns a robot to IDLE and clears its
 * task id. The count methods group robots by status.
 */
package com.dorlatix.project.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.mapper.ChargingRobotMapper;
import com.dorlatix.project.model.entity.ChargingRobot;
import com.dorlatix.project.model.enums.RobotStatusEnum;
import com.dorlatix.project.service.ChargingRobotService;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ChargingRobotServiceImpl extends ServiceImpl<ChargingRobotMapper, ChargingRobot>
        implements ChargingRobotService {

    @Override
    @Transactional
    public ChargingRobot registerRobot(String robotUid, RobotStatusEnum initialStatus) {
        // Uniqueness is checked by a lookup before the insert, and a hit aborts with a parameter
        // error. initialStatus must be non-null because its value is read below.
        if (findByRobotUid(robotUid) != null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "机器人UID已存在: " + robotUid);
        }
        ChargingRobot robot = new ChargingRobot();
        robot.setRobotUid(robotUid);
        robot.setStatus(initialStatus.getValue());
        robot.setCreateTime(new Date());
        robot.setUpdateTime(new Date());
        // save returns false when no row is inserted. That is turned into an exception so the
        // transaction rolls back and the caller gets an error instead of an unsaved robot.
        boolean saved = save(robot);
        if (!saved) {
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "机器人注册失败");
        }
        log.info("机器人注册成功: {}", robot);
        return robot;
    }

    @Override
    public ChargingRobot findByRobotUid(String robotUid) {
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("robot_uid", robotUid);
        return this.getOne(queryWrapper);
    }

    @Override
    @Transactional
    public boolean updateRobotStatus(String robotUID, RobotStatusEnum status, String location, Integer batteryLevel, Long currentTaskId, Date lastHeartbeatTime) {
        if (StringUtils.isBlank(robotUID) || status == null) {
            log.warn("更新机器人状态失败：robotUID 或 status 为空。robotUID: {}, status: {}", robotUID, status);
            return false;
        }
        ChargingRobot robot = findByRobotUid(robotUID);
        if (robot == null) {
            log.warn("更新机器人状态失败：未找到 UID 为 {} 的机器人。", robotUID);
            return false;
        }

        // The fresh entity carries only the id and the changed fields. Under MyBatis-Plus's
        // default of skipping null fields, updateById then writes just those columns, so a null
        // argument means leave unchanged, not clear.
        ChargingRobot robotToUpdate = new ChargingRobot();
        robotToUpdate.setId(robot.getId()); // 确保使用数据库中的 ID
        boolean changed = false;

        // Each field is compared with the stored row. Example: a robot stored as IDLE with battery
        // 80, called with MOVING and battery 80, gets only its status set, so the update touches
        // one column.
        if (status != null && !status.getValue().equals(robot.getStatus())) {
            robotToUpdate.setStatus(status.getValue());
            changed = true;
        }
        if (location != null && !location.equals(robot.getCurrentLocation())) {
            robotToUpdate.setCurrentLocation(location);
            changed = true;
        }
        if (batteryLevel != null && !batteryLevel.equals(robot.getBatteryLevel())) {
            robotToUpdate.setBatteryLevel(batteryLevel);
            changed = true;
        }
        // 只有当 currentTaskId 实际提供且与数据库不同时才更新
        if (currentTaskId != null && !currentTaskId.equals(robot.getCurrentTaskId())) {
            robotToUpdate.setCurrentTaskId(currentTaskId);
            changed = true;
        }
        // Date.equals compares milliseconds. The MQTT handler passes a new Date() for each
        // message, so a heartbeat alone nearly always counts as a change and triggers a write.
        if (lastHeartbeatTime != null && (robot.getLastHeartbeatTime() == null || !lastHeartbeatTime.equals(robot.getLastHeartbeatTime()))) {
            robotToUpdate.setLastHeartbeatTime(lastHeartbeatTime);
            changed = true;
        }

        // A call with no differences still reports success, so callers such as releaseRobot treat
        // an already-matching robot as updated.
        if (!changed) {
            log.info("机器人 {} 的状态与数据库一致 (状态: {}, 位置: {}, 电量: {}, 任务ID: {}, 心跳: {})，无需更新。", 
                    robotUID, status, location, batteryLevel, currentTaskId, lastHeartbeatTime);
            return true;
        }
        boolean success = this.updateById(robotToUpdate);
        if (success) {
            log.info("成功更新机器人 {} 的状态。新状态: {}, 位置: {}, 电量: {}, 当前任务ID: {}, 心跳: {}", robotUID, status, location, batteryLevel, currentTaskId, lastHeartbeatTime);
        } else {
            log.error("更新机器人 {} 的状态失败 (数据库操作失败)。", robotUID);
        }
        return success;
    }

    @Override
    public boolean updateBatteryLevel(Long robotId, Integer batteryLevel) {
        ChargingRobot robot = this.getById(robotId);
        if (robot == null) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "机器人不存在");
        }
        // The range is 0 to 100 inclusive and is checked only after the existence lookup. A null
        // batteryLevel fails here on unboxing.
        if (batteryLevel < 0 || batteryLevel > 100) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "无效的电池电量值");
        }
        robot.setBatteryLevel(batteryLevel);
        robot.setUpdateTime(new Date());
        // Unlike updateRobotStatus, this writes the whole loaded entity with a refreshed
        // updateTime.
        return this.updateById(robot);
    }

    @Override
    public boolean updateHeartbeatTime(Long robotId, Date heartbeatTime) {
        ChargingRobot robot = this.getById(robotId);
        if (robot == null) {
            log.warn("尝试更新心跳失败，机器人不存在: {}", robotId);
            return false;
        }
        robot.setLastHeartbeatTime(heartbeatTime);
        robot.setUpdateTime(new Date());
        return this.updateById(robot);
    }

    @Override
    public List<ChargingRobot> findRobotsByStatus(RobotStatusEnum status) {
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", status.getValue());
        return this.list(queryWrapper);
    }

    @Override
    @Transactional
    public ChargingRobot assignIdleRobot() {
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        // Ordering by oldest update_time picks the robot that has been idle longest. FOR UPDATE is
        // appended raw to the SQL and locks the matching idle rows until this transaction ends, so
        // concurrent callers wait instead of picking the same robot.
        queryWrapper.eq("status", RobotStatusEnum.IDLE.getValue())
                .orderByAsc("update_time") // assign the one idle for the longest
                .last("FOR UPDATE"); // Lock to prevent concurrency issues
        
        List<ChargingRobot> idleRobots = this.list(queryWrapper);
        if (idleRobots.isEmpty()) {
            log.warn("没有可用的空闲机器人");
            return null;
        }
        ChargingRobot assignedRobot = idleRobots.get(0);
        // Mark the robot as busy by setting its status to MOVING
        boolean success = updateRobotStatus(assignedRobot.getRobotUid(), RobotStatusEnum.MOVING, null, null, null, null);
        if (success) {
            log.info("成功分配机器人: {} (ID: {})", assignedRobot.getRobotUid(), assignedRobot.getId());
            return assignedRobot;
        } else {
            log.error("分配机器人 {} 失败，未能更新其状态", assignedRobot.getRobotUid());
            // Throwing rolls the transaction back and keeps a failed update distinct from the null
            // returned when no robot is idle.
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "分配机器人失败，无法更新状态");
        }
    }

    @Override
    public boolean releaseRobot(Long robotId) {
        ChargingRobot robot = this.getById(robotId);
        if (robot == null) {
            log.warn("尝试释放机器人失败，机器人不存在: {}", robotId);
            return false;
        }
        // Set status to IDLE and clear its finished task (updateRobotStatus keeps a null task id unchanged)
        boolean released = updateRobotStatus(robot.getRobotUid(), RobotStatusEnum.IDLE, null, null, null, null);
        // The explicit UpdateWrapper is needed because updateRobotStatus skips a null task id.
        // This second update runs only when the first reports success, and the two are separate
        // statements.
        return released && this.update(new UpdateWrapper<ChargingRobot>().eq("id", robotId).set("current_task_id", null));
    }

    @Override
    public long countOnlineRobots() {
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        // Exclude robots that are definitely offline
        List<String> offlineStatus = Arrays.asList(RobotStatusEnum.OFFLINE.getValue(), RobotStatusEnum.ERROR.getValue());
        queryWrapper.notIn("status", offlineStatus);
        return this.count(queryWrapper);
    }

    @Override
    public long countChargingRobots() {
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", RobotStatusEnum.CHARGING.getValue());
        return this.count(queryWrapper);
    }

    @Override
    public long countIdleRobots() {
        QueryWrapper<ChargingRobot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", RobotStatusEnum.IDLE.getValue());
        return this.count(queryWrapper);
    }
}
