/*
 * Manages parking spot rows through MyBatis-Plus: it creates spots with unique UIDs, looks them
 * up, lists or counts free ones, and changes a spot's status and linked session. Every status
 * change ends in updateSpotStatus, whether it starts from an id (updateParkingSpotStatus,
 * occupySpot, releaseSpot) or from a UID. That method reloads the spot by UID, works out which
 * fields differ from the request and writes only those. Id-based callers therefore read twice:
 * getById to get the UID, then findBySpotUid inside updateSpotStatus.
 */
package com.dorlatix.project.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.mapper.ParkingSpotMapper;
import com.dorlatix.project.model.entity.ParkingSpot;
import com.dorlatix.project.model.enums.ParkingSpotStatusEnum;
import com.dorlatix.project.service.ParkingSpotService;

import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ParkingSpotServiceImpl extends ServiceImpl<ParkingSpotMapper, ParkingSpot>
    implements ParkingSpotService {

    @Override
    @Transactional
    public ParkingSpot addParkingSpot(String spotUid, String locationDescription, boolean robotAssignable) {
        // A duplicate UID is rejected with PARAMS_ERROR before anything is inserted. A new spot
        // always starts AVAILABLE, with its create and update times set to the current time.
        if (findBySpotUid(spotUid) != null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "车位UID已存在: " + spotUid);
        }
        ParkingSpot spot = new ParkingSpot();
        spot.setSpotUid(spotUid);
        spot.setLocationDescription(locationDescription);
        spot.setRobotAssignable(robotAssignable);
        spot.setStatus(ParkingSpotStatusEnum.AVAILABLE.getValue());
        spot.setCreateTime(new Date());
        spot.setUpdateTime(new Date());
        // save returns false when no row is inserted. That case becomes an OPERATION_ERROR, so
        // callers never get back a spot that was not stored.
        boolean saved = save(spot);
        if (!saved) {
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "添加车位失败");
        }
        log.info("车位添加成功: {}", spot);
        return spot;
    }

    @Override
    public ParkingSpot findBySpotUid(String spotUid) {
        // Matches on the spot_uid column and returns null when no spot has that UID.
        QueryWrapper<ParkingSpot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("spot_uid", spotUid);
        return getOne(queryWrapper);
    }

    @Override
    @Transactional
    public boolean updateParkingSpotStatus(Long spotId, ParkingSpotStatusEnum newStatus, Long currentSessionId) {
        // This is the OLD method based on spotId.
        ParkingSpot spot = this.getById(spotId);
        // A missing id is reported as false rather than thrown, like the other id-based methods.
        // Otherwise the request is forwarded by the spot's UID.
        if (spot == null) {
            log.warn("旧版 updateParkingSpotStatus: 车位不存在, spotId: {}", spotId);
            return false;
        }
        // Delegate to the new main status update method using spotUID
        return updateSpotStatus(spot.getSpotUid(), newStatus, currentSessionId);
    }

    @Override
    public List<ParkingSpot> findAvailableAndAssignableSpots() {
        // A spot must meet both conditions to be a candidate: it must be AVAILABLE and have
        // robot_assignable true.
        QueryWrapper<ParkingSpot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", ParkingSpotStatusEnum.AVAILABLE.getValue());
        queryWrapper.eq("robot_assignable", true);
        return list(queryWrapper);
    }

    @Override
    @Transactional
    public boolean occupySpot(Long spotId, Long sessionId, ParkingSpotStatusEnum targetStatus) {
        ParkingSpot spot = this.getById(spotId);
        if (spot == null) {
            log.warn("OccupySpot: 车位不存在, spotId: {}", spotId);
            return false;
        }
        // 确保车位是空闲状态才能被占用
        if (!ParkingSpotStatusEnum.AVAILABLE.getValue().equals(spot.getStatus())) {
            log.warn("尝试占用一个非可用车位: spotId={}, currentStatus={}", spotId, spot.getStatus());
            return false;
        }
        // Both checks must pass, so an AVAILABLE spot that is not robot-assignable is still
        // refused. targetStatus is passed through unchecked, so the caller chooses which occupied
        // status is written.
        if (!spot.getRobotAssignable()){
            log.warn("尝试占用一个不可指派机器人的车位: spotId={}", spotId);
            return false;
        }
        // Use the main status update method
        return updateSpotStatus(spot.getSpotUid(), targetStatus, sessionId);
    }

    @Override
    @Transactional
    public boolean releaseSpot(Long spotId) {
        // Release passes a null session id, which updateSpotStatus reads as "clear the current
        // session". Releasing a spot that is already AVAILABLE with no session writes nothing and
        // returns true.
        ParkingSpot spot = this.getById(spotId);
        if (spot == null) {
            log.warn("尝试释放车位失败，车位不存在: {}", spotId);
            return false;
        }
        // 更新车位状态为空闲，并清空当前关联的会话ID
        // Use the main status update method
        return updateSpotStatus(spot.getSpotUid(), ParkingSpotStatusEnum.AVAILABLE, null);
    }

    @Override
    @Transactional
    public boolean updateSpotStatus(String spotUID, ParkingSpotStatusEnum newStatus, Long currentSessionId) {
        // A blank UID or a null status ends here with false, before any query is made.
        if (StringUtils.isBlank(spotUID) || newStatus == null) {
            log.warn("更新车位状态失败：spotUID 或 newStatus 为空。spotUID: {}, newStatus: {}", spotUID, newStatus);
            return false;
        }

        ParkingSpot parkingSpot = findBySpotUid(spotUID);

        if (parkingSpot == null) {
            log.warn("更新车位状态失败：未找到 UID 为 {} 的车位。", spotUID);
            return false;
        }

        // Check if there's any actual change needed
        ParkingSpot spotToUpdate = new ParkingSpot();
        // The entity is filled with the id and then only with the fields that differ from the
        // stored row.
        spotToUpdate.setId(parkingSpot.getId());
        // changed records whether any field differs. Example: the stored row is AVAILABLE with
        // session 7. A request for AVAILABLE with session 7 changes nothing and returns true
        // without a write. A request for AVAILABLE with null marks the session for clearing.
        boolean changed = false;

        if (newStatus != null && !newStatus.getValue().equals(parkingSpot.getStatus())) {
            spotToUpdate.setStatus(newStatus.getValue());
            changed = true;
        }

        // Handle currentSessionId update/clearing
        if (currentSessionId == null && parkingSpot.getCurrentSessionId() != null) {
            spotToUpdate.setCurrentSessionId(null);
            changed = true;
        } else if (currentSessionId != null && !currentSessionId.equals(parkingSpot.getCurrentSessionId())) {
            spotToUpdate.setCurrentSessionId(currentSessionId);
            changed = true;
        }

        // An identical repeated request counts as success, so callers can call this again safely
        // and get true.
        if (!changed) {
            log.info("车位 {} 的状态与数据库一致 (状态: {}, 会话ID: {})，无需更新。", spotUID, newStatus, (currentSessionId == null ? "null" : currentSessionId));
            return true; // State is already as requested
        }

        // The result is the update outcome. A false result is only logged, not thrown, so this
        // method itself triggers no rollback.
        // 会话ID为 null 时按列清空，实体中的 null 字段不会被更新
        boolean success = this.update(spotToUpdate, new UpdateWrapper<ParkingSpot>().eq("id", parkingSpot.getId())
                .set(currentSessionId == null, "current_session_id", null));
        if (success) {
            log.info("成功更新车位 {} 的状态。新状态: {}, 当前会话ID: {}", spotUID, newStatus, (currentSessionId == null ? "null" : currentSessionId));
        } else {
            log.error("更新车位 {} 的状态失败 (数据库操作失败)。", spotUID);
        }
        return success;
    }

    @Override
    public long countAvailableSpots() {
        // Counts every AVAILABLE spot whatever its robot_assignable value, so the count can be
        // larger than the list from findAvailableAndAssignableSpots.
        QueryWrapper<ParkingSpot> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", ParkingSpotStatusEnum.AVAILABLE.getValue());
        return this.count(queryWrapper);
    }
}
