/*
 * Runs a charging session from request to payment and answers reporting queries over stored
 * sessions. requestCharging stores a REQUESTED row and calls assignRobotToSession, which claims an
 * idle robot, reserves the spot, records a MOVE_TO_SPOT task and publishes it over MQTT. Robot
 * acknowledgements enter through handleRobotArrival, handleChargingStart and handleChargingEnd.
 * Each is accepted only when the session has the expected prior status and the acknowledged task
 * id equals relatedRobotTaskId, which every outgoing command overwrites. Charging end leads to
 * cost calculation and PAYMENT_PENDING, then processPayment; cancellation, user stop and task
 * timeout release robot and spot on their own paths.
 */
package com.dorlatix.project.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.constant.CommonConstant;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.exception.ThrowUtils;
import com.dorlatix.project.mapper.ChargingSessionMapper;
import com.dorlatix.project.model.dto.charging_session.ChargingRequest;
import com.dorlatix.project.model.dto.charging_session.ChargingSessionQueryRequest;
import com.dorlatix.project.model.entity.ChargingRobot;
import com.dorlatix.project.model.entity.ChargingSession;
import com.dorlatix.project.model.entity.ParkingSpot;
import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.model.entity.User;
import com.dorlatix.project.model.enums.ChargingSessionStatusEnum;
import com.dorlatix.project.model.enums.CommandTypeEnum;
import com.dorlatix.project.model.enums.ParkingSpotStatusEnum;
import com.dorlatix.project.model.enums.PaymentStatusEnum;
import com.dorlatix.project.model.enums.RobotStatusEnum;
import com.dorlatix.project.model.enums.RobotTaskStatusEnum;
import com.dorlatix.project.service.ChargingRobotService;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.MqttService;
import com.dorlatix.project.service.ParkingSpotService;
import com.dorlatix.project.service.RobotTaskService;
import com.dorlatix.project.service.UserService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 充电会话服务实现类
 */
@Service
@Slf4j
public class ChargingSessionServiceImpl extends ServiceImpl<ChargingSessionMapper, ChargingSession>
        implements ChargingSessionService {

    /**
     * Spot status changes go through updateSpotStatus keyed by the spot UID snapshot. It carries
     * the owning session id when reserving or charging, and null when making the spot AVAILABLE
     * again.
     */
    @Resource
    private ParkingSpotService parkingSpotService;

    @Resource
    private ChargingRobotService chargingRobotService;

    @Resource
    private RobotTaskService robotTaskService;

    /**
     * Injected lazily, so the MQTT bean is resolved when a command is first sent rather than while
     * this service is being constructed.
     */
    @Resource
    @Lazy
    private MqttService mqttService;

    /**
     * Also resolved lazily; used only by processPayment to deduct the session cost from the user's
     * balance.
     */
    @Resource
    @Lazy
    private UserService userService;

    /**
     * Hourly rate used by calculateCostAndFinalizeSession, read from configuration with the
     * fallback shown when the property is absent.
     */
    @Value("${charging.price.perHour:10.0}") // 默认10元/小时
    private BigDecimal pricePerHour;
    
    /**
     * Floor for every computed cost: a session whose time-based cost rounds below this value is
     * billed this amount instead.
     */
    @Value("${charging.minChargeAmount:0.5}") // 默认最低0.5元
    private BigDecimal minChargeAmount;

    /**
     * Validates the request, persists a new REQUESTED session for the user's spot and immediately
     * tries to assign a robot. A null from assignRobotToSession (no idle robot, or the session not
     * REQUESTED) is turned here into a system cancellation followed by an error. Other assignment
     * failures are thrown from inside assignRobotToSession itself. On success returns the session
     * as updated to ROBOT_ASSIGNED.
     */
    @Override
    @Transactional
    public ChargingSession requestCharging(User currentUser, ChargingRequest chargingRequest) {
        // 1. 校验参数
        if (currentUser == null || chargingRequest == null || chargingRequest.getSpotId() == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "请求参数错误");
        }

        // 2. 检查车位是否可用且支持机器人服务
        ParkingSpot spot = parkingSpotService.getById(chargingRequest.getSpotId());
        // A spot qualifies only if it exists, is marked robot-assignable and is currently
        // AVAILABLE; a spot already RESERVED or CHARGING for another session is refused here.
        if (spot == null || !spot.getRobotAssignable() || !ParkingSpotStatusEnum.AVAILABLE.getValue().equals(spot.getStatus())) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "车位不可用或不存在");
        }

        // 3. 创建充电会话
        ChargingSession session = new ChargingSession();
        session.setUserId(currentUser.getId());
        session.setSpotId(spot.getId());
        // The spot UID is copied onto the session because later steps address the spot by this
        // snapshot, not by spot id.
        session.setSpotUidSnapshot(spot.getSpotUid());
        session.setStatus(ChargingSessionStatusEnum.REQUESTED.getValue());
        session.setRequestTime(new Date());
        // Payment starts as PENDING although no cost exists yet; cost is only set once charging
        // ends.
        session.setPaymentStatus(PaymentStatusEnum.PENDING.getValue());
        session.setCreateTime(new Date());
        session.setUpdateTime(new Date());

        // The id read back from session right after this insert is passed through the rest of the
        // flow, so save must populate it.
        boolean saved = this.save(session);
        if (!saved) {
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "创建充电会话失败");
        }
        log.info("用户 {} 请求在车位 {} (ID:{}) 开始充电会话 (ID:{})", 
                 currentUser.getId(), spot.getSpotUid(), spot.getId(), session.getId());

        // 4. 分配机器人并启动充电流程
        ChargingSession updatedSession = assignRobotToSession(session.getId());
        if (updatedSession == null) {
            // 分配机器人失败，由系统取消会话
            cancelChargingSession(session.getId(), null, "无可用机器人", ChargingSessionStatusEnum.CANCELLED_BY_SYSTEM);
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "无可用机器人，充电请求失败");
        }
        return updatedSession;
    }

    /**
     * Moves a REQUESTED session to ROBOT_ASSIGNED. Returns null without side effects when the
     * session is missing, not REQUESTED, or no robot is idle. When reserving the spot, creating
     * the move task or sending it fails, it throws after undoing what it has claimed so far.
     * Resources are claimed in the order robot, spot, task, and each failure branch releases the
     * ones claimed before it.
     */
    @Override
    @Transactional
    public ChargingSession assignRobotToSession(Long sessionId) {
        ChargingSession session = this.getById(sessionId);
        if (session == null || !ChargingSessionStatusEnum.REQUESTED.getValue().equals(session.getStatus())) {
            log.warn("分配机器人失败，会话不存在或状态不正确: sessionId={}", sessionId);
            return null;
        }

        // 1. 尝试分配空闲机器人
        ChargingRobot assignedRobot = chargingRobotService.assignIdleRobot();
        if (assignedRobot == null) {
            log.warn("分配机器人失败，没有空闲机器人可供会话 {} 使用", sessionId);
            // 返回null，由上层决定如何处理
            return null;
        }
        
        // 2. 占用车位
        boolean spotOccupied = parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.RESERVED, session.getId());
        // The spot is reserved with this session's id, which lets cancellation and timeout
        // handling later recognise the spot as held by this session through its currentSessionId.
        if (!spotOccupied) {
            log.error("分配机器人后，占用车位 {} (UID: {}) 失败 for session {}", session.getSpotId(), session.getSpotUidSnapshot(), sessionId);
            // 释放已分配的机器人
            chargingRobotService.releaseRobot(assignedRobot.getId());
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "占用车位失败");
        }

        // 3. 创建一个移动任务给机器人
        // payload 包含目标车位的UID
        String moveToSpotPayload = String.format("{\"command\":\"MOVE\", \"target_spot_uid\":\"%s\"}", session.getSpotUidSnapshot());
        // The task is linked to the session id and becomes the session's relatedRobotTaskId below.
        // The same payload string is later published over MQTT, so the stored task and the sent
        // command match.
        RobotTask moveTask = robotTaskService.createTask(assignedRobot.getRobotUid(), CommandTypeEnum.MOVE_TO_SPOT, moveToSpotPayload, sessionId);
        if (moveTask == null) {
            log.error("为会话 {} 创建机器人移动任务失败", sessionId);
            // 释放机器人和车位
            chargingRobotService.releaseRobot(assignedRobot.getId());
            parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.AVAILABLE, null);
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "创建机器人移动任务失败");
        }

        // 4. 更新充电会话
        session.setRobotId(assignedRobot.getId());
        session.setRobotUidSnapshot(assignedRobot.getRobotUid());
        session.setStatus(ChargingSessionStatusEnum.ROBOT_ASSIGNED.getValue());
        session.setRobotAssignedTime(new Date());
        session.setRelatedRobotTaskId(moveTask.getId());
        session.setUpdateTime(new Date());
        // The session is persisted as ROBOT_ASSIGNED with the move task id before the command goes
        // out, so an arrival acknowledgement for that task finds the state handleRobotArrival
        // requires.
        this.updateById(session);

        // 5. 发送 MQTT 指令给机器人移动
        try {
            // sendCommand 发布指令并将任务标记为 SENT；返回 false 表示机器人繁忙或 MQTT 未连接
            if (!mqttService.sendCommand(assignedRobot.getRobotUid(), CommandTypeEnum.MOVE_TO_SPOT, moveToSpotPayload, moveTask.getId())) {
                // A false return is turned into an exception so it takes the same cleanup path in
                // the catch block as a thrown send error.
                throw new IllegalStateException("机器人繁忙或MQTT未连接");
            }
            log.info("已向机器人 {} 发送移动指令 for session {}, 任务ID: {}", assignedRobot.getRobotUid(), sessionId, moveTask.getId());
        } catch (Exception e) {
            log.error("发送MQTT移动指令失败 for session {}, 任务ID: {}: ", sessionId, moveTask.getId(), e);
            robotTaskService.markTaskAsFailed(moveTask.getId(), "MQTT发送失败: " + e.getMessage(), new Date());
            chargingRobotService.releaseRobot(assignedRobot.getId());
            parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.AVAILABLE, null);
            // Unlike the earlier failure branches, this one leaves the session in ERROR, because
            // the row was already saved as ROBOT_ASSIGNED above and cannot simply stay REQUESTED.
            session.setStatus(ChargingSessionStatusEnum.ERROR.getValue()); // 标记会话为错误
            session.setErrorMessage("分配机器人并发送指令失败");
            this.updateById(session);
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "发送MQTT指令失败");
        }

        log.info("成功为会话 {} 分配机器人 {} (任务ID: {})", sessionId, assignedRobot.getRobotUid(), moveTask.getId());
        return session;
    }

    /**
     * Accepts the arrival acknowledgement for the move task. The session must be ROBOT_ASSIGNED
     * and robotTaskId must equal relatedRobotTaskId; otherwise false is returned and nothing
     * changes. On success the robot is marked CHARGING and the spot moves from RESERVED to
     * CHARGING. A START_CHARGE task is then created and sent, and its id replaces
     * relatedRobotTaskId. A failed or throwing send only marks that task failed, and the method
     * still returns true because the arrival itself was recorded.
     */
    @Override
    @Transactional
    public boolean handleRobotArrival(Long sessionId, Long robotTaskId) {
        ChargingSession session = this.getById(sessionId);
        if (session == null) {
            log.warn("处理机器人到达事件失败，会话不存在: sessionId={}", sessionId);
            return false;
        }

        // 校验任务是否匹配当前会话的关联任务
        if (!ChargingSessionStatusEnum.ROBOT_ASSIGNED.getValue().equals(session.getStatus()) || !robotTaskId.equals(session.getRelatedRobotTaskId())) {
            log.warn("处理机器人到达事件失败，会话状态 ({}) 或任务ID ({}) 不匹配 (期望任务ID: {}) for session {}",
                    session.getStatus(), robotTaskId, session.getRelatedRobotTaskId(), sessionId);
            return false;
        }
        
        session.setStatus(ChargingSessionStatusEnum.ROBOT_ARRIVED.getValue());
        session.setRobotArrivalTime(new Date());
        session.setUpdateTime(new Date());
        boolean updated = this.updateById(session);

        if (updated) {
            log.info("机器人已到达，会话 {} 状态更新为 ROBOT_ARRIVED. 关联任务ID: {}", sessionId, robotTaskId);
            // 机器人已到达并为本会话服务，状态改为充电服务中，不再可被分配给其他会话
            chargingRobotService.updateRobotStatus(session.getRobotUidSnapshot(), RobotStatusEnum.CHARGING, null, null, null, new Date());
            // 更新车位状态为 CHARGING (因为机器人已就位，准备开始充电流程的下一步)
            parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.CHARGING, session.getId());

            // 机器人已就位，下发开始充电指令；其 ACK 由 handleChargingStart 处理
            String startChargePayload = String.format("{\"command\":\"START_CHARGE\", \"session_id\":%d}", sessionId);
            // The payload carries the session id as a JSON number through %d, while the move
            // payload carried the spot UID as a string.
            RobotTask startTask = robotTaskService.createTask(session.getRobotUidSnapshot(), CommandTypeEnum.START_CHARGE, startChargePayload, sessionId);
            // From here an acknowledgement of the move task no longer matches; handleChargingStart
            // expects this START_CHARGE task id instead.
            session.setRelatedRobotTaskId(startTask.getId());
            this.updateById(session);
            boolean mqttSent;
            try {
                mqttSent = mqttService.sendCommand(session.getRobotUidSnapshot(), CommandTypeEnum.START_CHARGE, startChargePayload, startTask.getId());
            } catch (Exception e) {
                log.error("发送MQTT开始充电指令失败 for session {}, 任务ID: {}: ", sessionId, startTask.getId(), e);
                mqttSent = false;
            }
            // When the send fails, the session stays ROBOT_ARRIVED, pointing at a related task
            // that is now marked failed.
            if (!mqttSent) {
                robotTaskService.markTaskAsFailed(startTask.getId(), "MQTT发送失败", new Date());
            }
        }
        return updated;
    }

    /**
     * Accepts the start acknowledgement. The session must be ROBOT_ARRIVED and robotTaskId must
     * equal relatedRobotTaskId, which handleRobotArrival set to the START_CHARGE task. On success
     * it moves the session to CHARGING_STARTED and stamps chargeStartTime, which billing later
     * subtracts from chargeEndTime.
     */
    @Override
    @Transactional
    public boolean handleChargingStart(Long sessionId, Long robotTaskId) {
        ChargingSession session = this.getById(sessionId);
        if (session == null) {
            log.warn("处理充电开始事件失败，会话不存在: sessionId={}", sessionId);
            return false;
        }
        // 充电开始前机器人应先到达 (ROBOT_ARRIVED)
        if (!ChargingSessionStatusEnum.ROBOT_ARRIVED.getValue().equals(session.getStatus()) || !robotTaskId.equals(session.getRelatedRobotTaskId())) {
             log.warn("处理充电开始事件失败，会话状态 ({}) 或任务ID ({}) 不匹配 (期望任务ID: {}) for session {}",
                    session.getStatus(), robotTaskId, session.getRelatedRobotTaskId(), sessionId);
            return false;
        }

        session.setStatus(ChargingSessionStatusEnum.CHARGING_STARTED.getValue());
        session.setChargeStartTime(new Date());
        session.setUpdateTime(new Date());
        boolean updated = this.updateById(session);
        // The robot and spot updates repeat the CHARGING status already set on arrival; the robot
        // update here also passes the acknowledged task id as one of its arguments.
        if (updated) {
            log.info("充电开始，会话 {} 状态更新为 CHARGING_STARTED. 关联任务ID: {}", sessionId, robotTaskId);
            // 机器人状态应为 CHARGING
            chargingRobotService.updateRobotStatus(session.getRobotUidSnapshot(), RobotStatusEnum.CHARGING, null, null, robotTaskId, new Date());
            // 车位状态保持为 CHARGING
            parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.CHARGING, session.getId());
        }
        return updated;
    }

    /**
     * Accepts the end-of-charge acknowledgement. The session must be CHARGING_STARTED and
     * robotTaskId must equal relatedRobotTaskId, which after stopChargingByUser is the STOP_CHARGE
     * task id and otherwise still the START_CHARGE task id. It records energy and duration as
     * reported, frees robot and spot, then bills the session. The stored cost is derived from
     * server timestamps, not from durationSeconds.
     */
    @Override
    @Transactional
    public boolean handleChargingEnd(Long sessionId, Long robotTaskId, BigDecimal energyConsumedKwh, int durationSeconds) {
        ChargingSession session = this.getById(sessionId);
        if (session == null) {
            log.warn("处理充电结束事件失败，会话不存在: sessionId={}", sessionId);
            return false;
        }
        // 充电结束前会话应处于 CHARGING_STARTED 状态
        if (!ChargingSessionStatusEnum.CHARGING_STARTED.getValue().equals(session.getStatus()) || !robotTaskId.equals(session.getRelatedRobotTaskId())) {
            log.warn("处理充电结束事件失败，会话状态 ({}) 或任务ID ({}) 不匹配 (期望任务ID: {}) for session {}",
                    session.getStatus(), robotTaskId, session.getRelatedRobotTaskId(), sessionId);
            return false;
        }

        session.setStatus(ChargingSessionStatusEnum.CHARGING_COMPLETED.getValue());
        // chargeEndTime is taken when the acknowledgement is processed; together with
        // chargeStartTime it alone decides the cost.
        session.setChargeEndTime(new Date());
        session.setEnergyConsumedKwh(energyConsumedKwh);
        session.setTotalDurationSeconds(durationSeconds);
        session.setUpdateTime(new Date());
        boolean updated = this.updateById(session);

        if (updated) {
            log.info("充电结束，会话 {} 状态更新为 CHARGING_COMPLETED. 电量:{} kWh, 时长:{}s. 关联任务ID: {}", 
                     sessionId, energyConsumedKwh, durationSeconds, robotTaskId);
            // 机器人状态应更新为 IDLE (此时机器人完成充电，准备撤离)，并清除其已完成的充电任务
            chargingRobotService.updateRobotStatus(session.getRobotUidSnapshot(), RobotStatusEnum.IDLE, null, null, null, new Date());
            // The robot is first set IDLE through updateRobotStatus and then released by its id.
            chargingRobotService.releaseRobot(session.getRobotId());
            // 车位状态更新为 AVAILABLE，并释放
            parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.AVAILABLE, null);
            
            // 触发计费
            calculateCostAndFinalizeSession(sessionId);
        }
        return updated;
    }

    /**
     * Prices a session by the wall-clock time between chargeStartTime and chargeEndTime, applies
     * the minimum charge, and moves the session to PAYMENT_PENDING with payment status PENDING.
     * Returns false without changes when the session or either timestamp is missing. It is called
     * from handleChargingEnd after the row has already been saved as CHARGING_COMPLETED.
     */
    @Override
    @Transactional
    public boolean calculateCostAndFinalizeSession(Long sessionId) {
        ChargingSession session = this.getById(sessionId);
        if (session == null || session.getChargeEndTime() == null || session.getChargeStartTime() == null) {
            log.error("计算费用失败，会话 {} 不存在或充电时间不完整", sessionId);
            return false;
        }

        // Example: a start at 10:00:00 and an end at 11:30:00 give 5,400,000 ms.
        long durationMillis = session.getChargeEndTime().getTime() - session.getChargeStartTime().getTime();
        // Dividing by 3,600,000 ms per hour turns 5,400,000 ms into 1.5 hours; the double division
        // keeps fractions of an hour.
        double hours = (double) durationMillis / TimeUnit.HOURS.toMillis(1);
        
        // 简单计费：总时长 * 单价
        BigDecimal cost = pricePerHour.multiply(BigDecimal.valueOf(hours))
                                     .setScale(2, RoundingMode.HALF_UP);
        // With the default 10.0 per hour, 1.5 hours costs 15.00. A two-minute session gives 0.0333
        // hours, which is 0.33 after HALF_UP rounding to two places. That is below the default 0.5
        // floor, so it is billed 0.50.
        if (cost.compareTo(minChargeAmount) < 0) {
            cost = minChargeAmount;
        }

        session.setCost(cost);
        session.setStatus(ChargingSessionStatusEnum.PAYMENT_PENDING.getValue());
        session.setPaymentStatus(PaymentStatusEnum.PENDING.getValue());
        session.setUpdateTime(new Date());
        boolean updated = this.updateById(session);

        if(updated) {
            log.info("会话 {} 费用计算完成: {}元. 状态更新为 PAYMENT_PENDING", sessionId, cost);
        }

        // --- 确保在会话最终确认时释放车位 ---
        String sessionStatus = session.getStatus();
        String paymentStatus = session.getPaymentStatus();

        if (ChargingSessionStatusEnum.CHARGING_COMPLETED.getValue().equals(sessionStatus) ||
            PaymentStatusEnum.PAID.getValue().equals(paymentStatus) ||
            PaymentStatusEnum.FAILED.getValue().equals(paymentStatus)) {
            // 以上状态意味着会话已结束，此时应确保车位是可用的
            ParkingSpot spot = parkingSpotService.getById(session.getSpotId());
            if (spot != null && !ParkingSpotStatusEnum.AVAILABLE.getValue().equals(spot.getStatus())) {
                log.info("在 finalizeSession for session {} 时，车位 {} (UID: {}) 状态为 {}，将其更新为 AVAILABLE。", 
                         sessionId, spot.getId(), spot.getSpotUid(), spot.getStatus());
                parkingSpotService.updateSpotStatus(spot.getSpotUid(), ParkingSpotStatusEnum.AVAILABLE, null);
            }
        }
        return updated;
    }

    /**
     * Charges a PAYMENT_PENDING session to its owner's balance. Ownership is checked before
     * status, so a session owned by someone else reports not found rather than revealing its
     * state. The balance is deducted before the session is marked paid, and a false from
     * decreaseBalance stops the method with an error before any session change.
     */
    @Override
    @Transactional
    public boolean processPayment(Long sessionId, Long userId) {
        ChargingSession session = this.getById(sessionId);
        if (session == null || !session.getUserId().equals(userId)) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "会话不存在或不属于您");
        }
        if (!ChargingSessionStatusEnum.PAYMENT_PENDING.getValue().equals(session.getStatus())) {
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "会话状态不正确，无法支付");
        }

        // 从用户余额扣除费用，余额不足时扣款失败
        boolean paid = userService.decreaseBalance(userId, session.getCost());
        ThrowUtils.throwIf(!paid, ErrorCode.OPERATION_ERROR, "余额不足，支付失败");
        session.setPaymentStatus(PaymentStatusEnum.PAID.getValue());
        session.setStatus(ChargingSessionStatusEnum.PAID.getValue());
        // Both payment status and session status become PAID; the revenue queries below count only
        // sessions whose status is PAID.
        boolean success = this.updateById(session);
        ThrowUtils.throwIf(!success, ErrorCode.SYSTEM_ERROR, "支付状态更新失败");
        return true;
    }

    /**
     * Ends a session that has not reached billing or a cancelled state, recording newStatus and
     * the reason in errorMessage. A non-null userId must own the session; null means a
     * system-initiated cancellation with no ownership check. After the update the robot is
     * released if one was assigned, and the related task is failed if still PENDING, SENT or
     * PROCESSING. The spot is freed only when it still records this session as current.
     */
    @Override
    @Transactional
    public boolean cancelChargingSession(Long sessionId, Long userId, String reason, ChargingSessionStatusEnum newStatus) {
        ChargingSession session = this.getById(sessionId);
        if (session == null) {
            log.warn("尝试取消会话 {} 失败: 会话不存在", sessionId);
            return false;
        }
        
        // 检查是否允许取消：已完成、待支付、已支付或已取消的会话不可取消
        ChargingSessionStatusEnum currentStatus = ChargingSessionStatusEnum.getEnumByValue(session.getStatus());
        // Any status outside these five, including in-progress sessions and ERROR, may be
        // cancelled; a second cancellation is rejected through the two CANCELLED values.
        if (currentStatus == ChargingSessionStatusEnum.CHARGING_COMPLETED || 
            currentStatus == ChargingSessionStatusEnum.PAYMENT_PENDING ||
            currentStatus == ChargingSessionStatusEnum.PAID || 
            currentStatus == ChargingSessionStatusEnum.CANCELLED_BY_SYSTEM || 
            currentStatus == ChargingSessionStatusEnum.CANCELLED_BY_USER) {
            log.warn("会话 {} 当前状态 {} 不可取消", sessionId, currentStatus);
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "当前状态不可取消");
        }

        // 如果是用户取消，校验用户ID
        if (userId != null && !session.getUserId().equals(userId)) {
            throw new BusinessException(ErrorCode.NO_AUTH_ERROR, "无权取消他人会话");
        }

        session.setStatus(newStatus.getValue());
        session.setErrorMessage("会话取消: " + reason);
        // The end time is set even when charging never started, so a cancelled session can have
        // chargeEndTime without chargeStartTime.
        session.setChargeEndTime(new Date()); // 标记结束时间
        session.setUpdateTime(new Date());
        boolean updated = this.updateById(session);

        if (updated) {
            log.info("充电会话 {} 已被取消，原因: {}. 操作者ID(若有): {}", sessionId, reason, userId);
            // 如果机器人已分配，需要释放机器人
            if (session.getRobotId() != null) {
                chargingRobotService.releaseRobot(session.getRobotId());
                // 如果有关联的未完成机器人任务，标记为失败
                if (session.getRelatedRobotTaskId() != null) {
                    RobotTask task = robotTaskService.getById(session.getRelatedRobotTaskId());
                    // Tasks already finished or failed are left untouched; only the three open
                    // task states are marked failed.
                    if (task != null && (task.getStatus() == RobotTaskStatusEnum.PENDING || task.getStatus() == RobotTaskStatusEnum.SENT || task.getStatus() == RobotTaskStatusEnum.PROCESSING)) {
                        robotTaskService.markTaskAsFailed(task.getId(), "充电会话被取消: " + reason, new Date());
                        log.info("因会话 {} 取消，关联的机器人任务 {} 已标记为失败。", sessionId, task.getId());
                    }
                }
            }
            // 如果车位被本会话占用，需要释放车位
            ParkingSpot spot = parkingSpotService.findBySpotUid(session.getSpotUidSnapshot());
            // Checking currentSessionId leaves alone a spot that another session has since taken,
            // and an already AVAILABLE spot needs no update.
            if (spot != null && sessionId.equals(spot.getCurrentSessionId()) && !ParkingSpotStatusEnum.AVAILABLE.getValue().equals(spot.getStatus())) {
                log.info("取消会话 {} 时，释放车位 {} (UID: {})。", sessionId, spot.getId(), spot.getSpotUid());
                parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.AVAILABLE, null);
            }
        }
        return updated;
    }

    /**
     * Returns every session of the user, newest request first, without paging.
     */
    @Override
    public List<ChargingSession> findUserSessions(Long userId) {
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("user_id", userId);
        queryWrapper.orderByDesc("request_time");
        return this.list(queryWrapper);
    }

    @Override
    public ChargingSession findSessionByRobotTaskId(Long robotTaskId) {
        if (robotTaskId == null) {
            return null;
        }
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("related_robot_task_id", robotTaskId);
        // With false, getOne returns the first match instead of throwing when several sessions
        // reference the same task id, and null when none does.
        return this.getOne(queryWrapper, false); // 不抛异常
    }

    /**
     * Reacts to a robot task that timed out; the session is found only through relatedRobotTaskId,
     * so only the task a session currently points to affects it. If no session matches, only the
     * task's robot is freed when it is not IDLE. Otherwise the session is set to ERROR with the
     * task id and command type in errorMessage. Its robot is then released and its spot released
     * by id. Finally the spot is checked again by UID and set AVAILABLE if it still names this
     * session.
     */
    @Override
    @Transactional
    public void handleSessionTaskTimeout(Long robotTaskId) {
        log.warn("处理机器人任务超时，任务ID: {}", robotTaskId);
        RobotTask task = robotTaskService.getById(robotTaskId);
        if (task == null) {
            log.error("任务超时处理失败：任务 {} 未找到", robotTaskId);
            return;
        }

        // 查找关联的充电会话
        ChargingSession session = findSessionByRobotTaskId(robotTaskId);
        if (session == null) {
            log.warn("任务 {} 超时，但未找到关联的充电会话。可能任务与会话解耦或已被处理。", robotTaskId);
            // 即使没有关联会话，如果机器人仍然非空闲，也需要释放机器人
            ChargingRobot robot = chargingRobotService.findByRobotUid(task.getRobotId());
            if (robot != null && !RobotStatusEnum.IDLE.getValue().equals(robot.getStatus())) { 
                log.info("超时任务 {} 的机器人 {} 将被释放。", robotTaskId, robot.getRobotUid());
                chargingRobotService.releaseRobot(robot.getId());
            }
            return;
        }

        log.info("任务 {} (类型: {}) 超时，关联会话ID: {}", robotTaskId, task.getCommandType(), session.getId());
        // 将会话标记为错误状态
        session.setStatus(ChargingSessionStatusEnum.ERROR.getValue());
        session.setErrorMessage("机器人任务超时 (TaskID: " + robotTaskId + ", Type: " + task.getCommandType() + ")");
        session.setChargeEndTime(new Date()); // 标记异常结束的时间
        session.setUpdateTime(new Date());
        this.updateById(session);

        // 释放关联的机器人
        if (session.getRobotId() != null) {
            chargingRobotService.releaseRobot(session.getRobotId());
        }
        // 释放车位
        if (session.getSpotId() != null) {
            // releaseSpot works by spot id, whereas the follow-up check below goes through the UID
            // snapshot and the spot's currentSessionId.
            parkingSpotService.releaseSpot(session.getSpotId());
        }
        log.warn("会话 {} 因任务 {} 超时而被标记为错误并释放了资源。", session.getId(), robotTaskId);

        // --- 确保车位释放 ---
        // 若会话已结束且车位仍被本会话占用，则按车位UID再次释放
        if (session != null && session.getSpotUidSnapshot() != null) {
            if (ChargingSessionStatusEnum.ERROR.getValue().equals(session.getStatus()) || 
                ChargingSessionStatusEnum.CANCELLED_BY_SYSTEM.getValue().equals(session.getStatus()) ||
                ChargingSessionStatusEnum.CANCELLED_BY_USER.getValue().equals(session.getStatus())) {
                
                ParkingSpot spot = parkingSpotService.findBySpotUid(session.getSpotUidSnapshot());
                // With ERROR just set above, this reduces to the spot check: update only if the
                // spot still lists this session and is not yet AVAILABLE.
                if (spot != null && session.getId().equals(spot.getCurrentSessionId()) && !ParkingSpotStatusEnum.AVAILABLE.getValue().equals(spot.getStatus())) {
                    log.info("任务 {} 超时导致会话 {} 结束，释放车位 {} (UID: {})。", robotTaskId, session.getId(), spot.getId(), spot.getSpotUid());
                    parkingSpotService.updateSpotStatus(session.getSpotUidSnapshot(), ParkingSpotStatusEnum.AVAILABLE, null);
                }
            }
        }
    }

    /**
     * Builds a MyBatis-Plus filter from a query request for listing sessions; a null request is
     * rejected. Each condition is added only when its value is present: ids must be positive and
     * text fields non-blank. The UID snapshot fields match by substring through LIKE, while status
     * and payment status must match exactly.
     */
    @Override
    public QueryWrapper<ChargingSession> getQueryWrapper(ChargingSessionQueryRequest queryRequest) {
        if (queryRequest == null) {
            throw new BusinessException(ErrorCode.PARAMS_ERROR, "请求参数为空");
        }
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        Long id = queryRequest.getId();
        Long userId = queryRequest.getUserId();
        Long robotId = queryRequest.getRobotId();
        Long spotId = queryRequest.getSpotId();
        String robotUidSnapshot = queryRequest.getRobotUidSnapshot();
        String spotUidSnapshot = queryRequest.getSpotUidSnapshot();
        String status = queryRequest.getStatus();
        List<String> orStatusList = queryRequest.getOrStatusList();
        String paymentStatus = queryRequest.getPaymentStatus();
        String sortField = queryRequest.getSortField();
        String sortOrder = queryRequest.getSortOrder();

        // The boolean first argument switches each condition on or off, so an id of 0 or null adds
        // no clause.
        queryWrapper.eq(id != null && id > 0, "id", id);
        queryWrapper.eq(userId != null && userId > 0, "user_id", userId);
        queryWrapper.eq(robotId != null && robotId > 0, "robot_id", robotId);
        queryWrapper.eq(spotId != null && spotId > 0, "spot_id", spotId);
        queryWrapper.like(StringUtils.isNotBlank(robotUidSnapshot), "robot_uid_snapshot", robotUidSnapshot);
        queryWrapper.like(StringUtils.isNotBlank(spotUidSnapshot), "spot_uid_snapshot", spotUidSnapshot);
        queryWrapper.eq(StringUtils.isNotBlank(status), "status", status);
        queryWrapper.eq(StringUtils.isNotBlank(paymentStatus), "payment_status", paymentStatus);

        if (CollectionUtils.isNotEmpty(orStatusList)) {
            // Example: orStatusList [A, B] adds AND (status = A OR status = B), combined through
            // AND with an exact status filter if one is also given.
            queryWrapper.and(qw -> {
                for (String orStatus : orStatusList) {
                    qw.or().eq("status", orStatus);
                }
            });
        }

        // orderBy places the field directly as a column name, so it is applied only when the field
        // passes isValidSortField. The order is ascending when sortOrder equals the ascending
        // constant and descending otherwise.
        queryWrapper.orderBy(isValidSortField(sortField), sortOrder.equals(CommonConstant.SORT_ORDER_ASC), sortField);
        
        return queryWrapper;
    }

    private boolean isValidSortField(String sortField) {
        // Example: create_time passes, while "create_time desc" fails because of the space, and a
        // blank value fails outright.
        return StringUtils.isNotBlank(sortField) && sortField.matches("[A-Za-z0-9_]+");
    }

    /**
     * Lets the session owner stop an active charge by sending STOP_CHARGE to the session's robot.
     * Only a CHARGING_STARTED session with a robot UID snapshot qualifies. The status is not
     * changed here; it stays CHARGING_STARTED with relatedRobotTaskId pointing at the stop task,
     * and handleChargingEnd completes it when the robot acknowledges that task. Returns true once
     * the command is published; every failure throws.
     */
    @Override
    @Transactional
    public boolean stopChargingByUser(Long sessionId, Long userId) {
        ChargingSession session = this.getById(sessionId);

        // 1. 校验会话是否存在
        if (session == null) {
            throw new BusinessException(ErrorCode.NOT_FOUND_ERROR, "充电会话不存在");
        }
        // 2. 校验会话是否属于该用户
        if (!session.getUserId().equals(userId)) {
            throw new BusinessException(ErrorCode.NO_AUTH_ERROR, "无权操作他人充电记录");
        }
        // 3. 校验会话状态是否为充电中
        if (!ChargingSessionStatusEnum.CHARGING_STARTED.getValue().equals(session.getStatus())) {
            log.warn("用户 {} 尝试停止一个非充电中状态的会话 {} (当前状态: {})", userId, sessionId, session.getStatus());
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "当前会话并非正在充电状态，无法停止");
        }

        if (StringUtils.isBlank(session.getRobotUidSnapshot())) {
            log.error("会话 {} 缺少机器人UID快照，无法发送停止指令", sessionId);
            throw new BusinessException(ErrorCode.SYSTEM_ERROR, "会话数据异常，缺少机器人UID快照");
        }

        // 4. 创建停止充电任务给机器人 (STOP_CHARGE)
        // 负载中包含 sessionId，以便机器人端和服务端做关联
        String stopChargePayload = String.format("{\"command\":\"STOP_CHARGE\", \"session_id\":%d}", sessionId);
        RobotTask stopTask = robotTaskService.createTask(session.getRobotUidSnapshot(), CommandTypeEnum.STOP_CHARGE, stopChargePayload, sessionId);

        if (stopTask == null) {
            log.error("为会话 {} 创建机器人停止充电任务失败", sessionId);
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "创建机器人停止任务失败");
        }
        // 将会话的关联任务更新为这个停止任务
        session.setRelatedRobotTaskId(stopTask.getId());
        session.setUpdateTime(new Date());
        // Persisted before publishing, so an acknowledgement of the stop task already matches
        // relatedRobotTaskId when it arrives.
        this.updateById(session);

        // 5. 发送 MQTT 指令给机器人
        boolean mqttSent = false;
        try {
            mqttSent = mqttService.sendCommand(session.getRobotUidSnapshot(), CommandTypeEnum.STOP_CHARGE, stopChargePayload, stopTask.getId());
        } catch (Exception e) {
            log.error("发送MQTT停止充电指令失败 for session {}, 任务ID: {}: {}", sessionId, stopTask.getId(), e.getMessage(), e);
            // 发送失败时机器人很可能没收到，标记停止任务为失败
            robotTaskService.markTaskAsFailed(stopTask.getId(), "MQTT发送失败: " + e.getMessage(), new Date());
            throw new BusinessException(ErrorCode.OPERATION_ERROR, "发送MQTT停止指令失败: " + e.getMessage());
        }

        // A false from sendCommand gets the same treatment as a thrown error, only without an
        // exception message to record.
        if (!mqttSent) {
             log.error("发送MQTT停止充电指令失败 for session {}, 任务ID: {}", sessionId, stopTask.getId());
             robotTaskService.markTaskAsFailed(stopTask.getId(), "MQTT发送失败", new Date());
             throw new BusinessException(ErrorCode.OPERATION_ERROR, "发送MQTT停止指令失败");
        }
        
        log.info("用户 {} 已请求停止充电会话 {}。等待机器人确认。", userId, sessionId);
        return true; 
    }

    /**
     * Returns the newest CHARGING_STARTED session of the user, or null when the user id is null or
     * no such session exists. Sessions in earlier states such as ROBOT_ASSIGNED do not count as
     * active here.
     */
    @Override
    public ChargingSession getActiveSessionByUserId(Long userId) {
        if (userId == null) {
            return null;
        }
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("user_id", userId);
        queryWrapper.eq("status", ChargingSessionStatusEnum.CHARGING_STARTED.getValue());
        queryWrapper.orderByDesc("create_time"); // 获取最新的一条
        // LIMIT 1 is appended as raw SQL, so getOne never receives more than one row even if
        // several sessions are charging.
        queryWrapper.last("LIMIT 1"); // 只取一条
        return this.getOne(queryWrapper);
    }

    /**
     * Counts sessions created today in server local time whose current status is CHARGING_STARTED,
     * CHARGING_COMPLETED or PAID. Sessions created today that now sit in PAYMENT_PENDING are
     * therefore not counted.
     */
    @Override
    public long countTodaySessions() {
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        // 获取今天的开始和结束时间
        LocalDateTime startOfDay = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
        // LocalTime.MAX is 23:59:59.999999999, so the inclusive range covers the whole calendar
        // day.
        LocalDateTime endOfDay = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
        
        queryWrapper.ge("create_time", startOfDay);
        queryWrapper.le("create_time", endOfDay);
        // 只统计充电中、已完成或已付费的会话
        List<String> relevantStatuses = Arrays.asList(
            ChargingSessionStatusEnum.CHARGING_STARTED.getValue(),
            ChargingSessionStatusEnum.CHARGING_COMPLETED.getValue(),
            ChargingSessionStatusEnum.PAID.getValue()
        );
        queryWrapper.in("status", relevantStatuses);
        return this.count(queryWrapper);
    }

    /**
     * Sums cost over PAID sessions whose charge ended today in the system default time zone. A
     * session that charged yesterday but was paid today is attributed by its end time, not its
     * payment time.
     */
    @Override
    public BigDecimal sumTodayRevenue() {
        // 获取今天的开始和结束时间 (Date类型)
        LocalDateTime startOfDay = LocalDate.now().atStartOfDay();
        LocalDateTime endOfDay = LocalDate.now().atTime(LocalTime.MAX);
        // The day bounds are converted to Date through the system default zone, matching the Date
        // values stored in charge_end_time.
        Date startDate = Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
        Date endDate = Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());

        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", ChargingSessionStatusEnum.PAID.getValue()); // 只统计已支付的收入
        queryWrapper.between("charge_end_time", startDate, endDate); // 按充电结束时间统计
        // SUM yields NULL when no rows match, which IFNULL turns into 0; the alias is the key read
        // from the result map below.
        queryWrapper.select("IFNULL(SUM(cost), 0) as totalRevenue"); // 使用IFNULL确保空时返回0

        // MybatisPlus的getMap返回Map<String, Object>
        Map<String, Object> result = this.getMap(queryWrapper);
        if (result != null && result.get("totalRevenue") != null) {
            // 安全地转换为BigDecimal
            Object revenueObj = result.get("totalRevenue");
            // The sum may arrive as BigDecimal or another Number type. Other numeric types are
            // converted through their double value, and anything else falls through to zero.
            if (revenueObj instanceof BigDecimal) {
                return (BigDecimal) revenueObj;
            } else if (revenueObj instanceof Number) {
                return BigDecimal.valueOf(((Number) revenueObj).doubleValue());
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Counts sessions in the pre-payment states listed plus PAYMENT_PENDING; ERROR, cancelled and
     * PAID sessions are excluded. CHARGING_COMPLETED is not listed, because handleChargingEnd
     * normally moves a session on to PAYMENT_PENDING in the same call.
     */
    @Override
    public long countActiveSessions() {
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        // 定义活动会话的状态列表
        List<String> activeStatuses = Arrays.asList(
            ChargingSessionStatusEnum.REQUESTED.getValue(),
            ChargingSessionStatusEnum.ROBOT_ASSIGNED.getValue(),
            ChargingSessionStatusEnum.ROBOT_ARRIVED.getValue(),
            ChargingSessionStatusEnum.CHARGING_STARTED.getValue(),
            ChargingSessionStatusEnum.PAYMENT_PENDING.getValue() // 待支付也算活动
        );
        queryWrapper.in("status", activeStatuses);
        return this.count(queryWrapper);
    }

    /**
     * Same aggregation as sumTodayRevenue without the date range: the sum of cost over every PAID
     * session, or zero when there is none.
     */
    @Override
    public BigDecimal getTotalRevenue() {
        QueryWrapper<ChargingSession> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", ChargingSessionStatusEnum.PAID.getValue()); // 只统计已支付的收入
        queryWrapper.select("IFNULL(SUM(cost), 0) as totalRevenue"); // 使用IFNULL确保空时返回0

        Map<String, Object> result = this.getMap(queryWrapper);
        if (result != null && result.get("totalRevenue") != null) {
            Object revenueObj = result.get("totalRevenue");
            if (revenueObj instanceof BigDecimal) {
                return (BigDecimal) revenueObj;
            } else if (revenueObj instanceof Number) {
                return BigDecimal.valueOf(((Number) revenueObj).doubleValue());
            }
        }
        return BigDecimal.ZERO;
    }
}
