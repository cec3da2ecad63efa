/*
 * Keeps the lifecycle of robot command tasks through MyBatis-Plus. A task is created PENDING and
 * moved to SENT with a sent time. It then ends through an acknowledgement (COMPLETED or FAILED),
 * the timeout sweep (TIMED_OUT), or the explicit processing, completed and failed markers. Each
 * transition reads the task by id and checks that its current status allows the move; a missing
 * task or a disallowed status gives false, not an exception. Most transitions write a partial
 * entity holding just the id, the new status and its times. hasPendingOrSentTask and
 * findLatestSentTaskByRobotId let callers look up a robot's in-flight work.
 */
package com.dorlatix.project.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dorlatix.project.mapper.RobotTaskMapper;
import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.model.enums.CommandTypeEnum;
import com.dorlatix.project.model.enums.RobotTaskStatusEnum;
import com.dorlatix.project.service.RobotTaskService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class RobotTaskServiceImpl extends ServiceImpl<RobotTaskMapper, RobotTask>
    implements RobotTaskService {

    @Override
    public boolean hasPendingOrSentTask(String robotId) {
        // A null robotId is answered with false, the same answer as for a robot with no queued
        // work.
        if (robotId == null) {
            log.warn("Cannot check for pending/sent tasks: robotId is null.");
            return false;
        }
        QueryWrapper<RobotTask> queryWrapper = new QueryWrapper<>();
        // Counts this robot's tasks in PENDING or SENT; any count above zero means work is queued
        // or in flight. PROCESSING tasks are not included.
        queryWrapper.eq("robot_id", robotId)
                   .in("status", RobotTaskStatusEnum.PENDING, RobotTaskStatusEnum.SENT);
        long count = this.count(queryWrapper);
        if (count > 0) {
            log.info("Robot {} has {} PENDING or SENT tasks.", robotId, count);
            return true;
        }
        return false;
    }

    @Override
    @Transactional
    public RobotTask createTask(String robotId, CommandTypeEnum commandType, String payloadJson, Long sessionId) {
        // Only robotId and commandType are required; the payload and the session may be null. A
        // failed save returns null, so callers must check the result for null.
        if (robotId == null || commandType == null) {
            log.error("Cannot create task: robotId or commandType is null.");
            return null;
        }

        RobotTask task = new RobotTask();
        task.setRobotId(robotId);
        task.setCommandType(commandType);
        task.setCommandPayload(payloadJson); // Will be null if payloadJson is null
        task.setRelatedSessionId(sessionId); // Will be null if sessionId is null
        task.setStatus(RobotTaskStatusEnum.PENDING);

        // After a successful save, MyBatis-Plus fills the generated id into task, and the log and
        // the caller use that id.
        boolean saved = this.save(task);
        if (saved) {
            log.info("Created new RobotTask with ID: {}, Robot ID: {}, Command: {}, Status: PENDING",
                     task.getId(), robotId, commandType);
            return task;
        } else {
            log.error("Failed to save new RobotTask for Robot ID: {}, Command: {}", robotId, commandType);
            return null;
        }
    }

    @Override
    @Transactional
    public boolean markTaskAsSent(Long taskId, Date sentTime) {
        if (taskId == null || sentTime == null) {
            log.error("Cannot mark task as sent: taskId or sentTime is null.");
            return false;
        }
        RobotTask task = this.getById(taskId);
        if (task == null) {
            log.warn("Cannot mark task as sent: Task with ID {} not found.", taskId);
            return false;
        }

        // Ensure the task is in PENDING state before marking as SENT
        if (task.getStatus() != RobotTaskStatusEnum.PENDING) {
            log.warn("Cannot mark task {} as SENT. Current status is {}, expected PENDING.", taskId, task.getStatus());
            return false;
        }

        // Only a PENDING task reaches this point, so a second send attempt cannot overwrite the
        // first sentTime. findAndMarkTimedOutTasks later compares that sentTime against its
        // threshold.
        RobotTask updateTask = new RobotTask();
        updateTask.setId(taskId);
        updateTask.setStatus(RobotTaskStatusEnum.SENT);
        updateTask.setSentTime(sentTime);

        boolean updated = this.updateById(updateTask);
        if (updated) {
            log.info("Marked RobotTask with ID: {} as SENT at {}.", taskId, sentTime);
        } else {
            log.error("Failed to mark RobotTask with ID: {} as SENT.", taskId);
        }
        return updated;
    }

    @Override
    public RobotTask findLatestSentTaskByRobotId(String robotId) {
        if (robotId == null) {
            log.warn("Cannot find latest sent task: robotId is null.");
            return null;
        }
        QueryWrapper<RobotTask> queryWrapper = new QueryWrapper<>();
        // Picks this robot's SENT tasks with the newest create_time first. LIMIT 1 keeps getOne to
        // one row when several SENT tasks exist. The task returned is the most recently created
        // one, not necessarily the most recently sent.
        queryWrapper.eq("robot_id", robotId)
                    .eq("status", RobotTaskStatusEnum.SENT)
                    .orderByDesc("create_time") // Order by create_time to get the latest
                    .last("LIMIT 1"); // Ensure only one record is fetched

        RobotTask task = this.getOne(queryWrapper);
        if (task != null) {
            log.info("Found latest SENT task with ID {} for Robot ID: {}.", task.getId(), robotId);
        } else {
            log.debug("No SENT task found for Robot ID: {}.", robotId);
        }
        return task;
    }

    @Override
    @Transactional
    public boolean markTaskAsAcknowledged(Long taskId, boolean success, String errorMessage, Date ackTime) {
        if (taskId == null || ackTime == null) {
            log.error("Cannot mark task as acknowledged: taskId or ackTime is null.");
            return false;
        }
        RobotTask task = this.getById(taskId);
        if (task == null) {
            log.warn("Cannot mark task as acknowledged: Task with ID {} not found.", taskId);
            return false;
        }

        // Task should be in SENT state to be acknowledged
        if (task.getStatus() != RobotTaskStatusEnum.SENT) {
            log.warn("Cannot mark task {} as acknowledged. Current status is {}, expected SENT.", taskId, task.getStatus());
            return false;
        }

        RobotTask updateTask = new RobotTask();
        updateTask.setId(taskId);
        // success chooses COMPLETED, otherwise FAILED. Only SENT tasks get here, so a task that is
        // PENDING, PROCESSING, finished or timed out cannot be acknowledged.
        updateTask.setStatus(success ? RobotTaskStatusEnum.COMPLETED : RobotTaskStatusEnum.FAILED);
        updateTask.setAckTime(ackTime);
        // On failure the message is set only when one is given. On success the message field is
        // set to null.
        if (!success && errorMessage != null) {
            updateTask.setErrorMessage(errorMessage);
        } else if (success) {
            updateTask.setErrorMessage(null); // Clear any previous error message on success
        }

        boolean updated = this.updateById(updateTask);
        if (updated) {
            log.info("Marked RobotTask with ID: {} as {}{}.",
                     taskId,
                     success ? RobotTaskStatusEnum.COMPLETED.getValue() : RobotTaskStatusEnum.FAILED.getValue(),
                     success ? "" : " with error: " + errorMessage);
        } else {
            log.error("Failed to mark RobotTask with ID: {} as acknowledged.", taskId);
        }
        return updated;
    }

    @Override
    @Transactional
    public List<RobotTask> findAndMarkTimedOutTasks(int timeoutSeconds) {
        // A zero or negative timeout would put the threshold at or after now and match nearly
        // every SENT task, so it is refused with an empty list.
        if (timeoutSeconds <= 0) {
            log.warn("Invalid timeoutSeconds: {}. Must be positive.", timeoutSeconds);
            return Collections.emptyList(); // Return empty list if timeout is invalid
        }

        // The threshold is now minus timeoutSeconds. Example: a timeout of 300 at 12:10:00 gives
        // 12:05:00. A SENT task with sent_time 12:04:59 matches, but one sent at 12:05:00 does
        // not, because lt is a strict less-than.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, -timeoutSeconds);
        Date timeoutThreshold = cal.getTime();

        QueryWrapper<RobotTask> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("status", RobotTaskStatusEnum.SENT)
                    .lt("sent_time", timeoutThreshold); // sent_time is before (now - timeoutSeconds)

        // A SENT task whose sent_time is NULL never satisfies the SQL less-than, so the sweep
        // skips it.
        List<RobotTask> timedOutTasks = this.list(queryWrapper);
        if (timedOutTasks.isEmpty()) {
            log.debug("No tasks found that timed out (threshold: {}s, before {}).", timeoutSeconds, timeoutThreshold);
            return Collections.emptyList(); // Return empty list if no tasks to update
        }

        log.info("Found {} tasks that timed out (threshold: {}s, sent before {}). Attempting to mark them.", 
                 timedOutTasks.size(), timeoutSeconds, timeoutThreshold);

        // Each task gets its own update with its own ackTime, made only while the task is still
        // SENT. A task acknowledged in the meantime keeps its result, is only logged and is left out
        // of the returned list.
        List<RobotTask> markedTasks = new ArrayList<>();
        for (RobotTask task : timedOutTasks) {
            RobotTask updateTask = new RobotTask();
            updateTask.setId(task.getId());
            updateTask.setStatus(RobotTaskStatusEnum.TIMED_OUT);
            updateTask.setErrorMessage("Task timed out after " + timeoutSeconds + " seconds.");
            updateTask.setAckTime(new Date());

            boolean updated = this.update(updateTask, new QueryWrapper<RobotTask>()
                    .eq("id", task.getId()).eq("status", RobotTaskStatusEnum.SENT));
            if (updated) {
                markedTasks.add(task);
                log.info("Marked task {} (Robot ID: {}) as TIMED_OUT.", task.getId(), task.getRobotId());
            } else {
                log.error("Failed to mark task {} (Robot ID: {}) as TIMED_OUT.", task.getId(), task.getRobotId());
            }
        }
        // The returned entities are the rows as they were read, so their status field still shows
        // SENT, not TIMED_OUT.
        return markedTasks;

    }

    @Override
    @Transactional
    public boolean markTaskAsProcessing(Long taskId, Date ackTime, String message) {
        if (taskId == null) {
            log.error("Cannot mark task as processing: taskId is null.");
            return false;
        }

        RobotTask task = this.getById(taskId);
        if (task == null) {
            log.warn("Cannot mark task as processing: Task with ID {} not found.", taskId);
            return false;
        }

        // 只允许从 PENDING 或 SENT 状态标记为 PROCESSING
        if (task.getStatus() != RobotTaskStatusEnum.PENDING && task.getStatus() != RobotTaskStatusEnum.SENT) {
            log.warn("Cannot mark task {} as PROCESSING. Current status is {}, expected PENDING or SENT.", 
                    taskId, task.getStatus());
            return false;
        }

        // PROCESSING can be reached from PENDING or SENT. ackTime and message are set only when
        // they are non-null, and message is stored in the error message field.
        RobotTask updateTask = new RobotTask();
        updateTask.setId(taskId);
        updateTask.setStatus(RobotTaskStatusEnum.PROCESSING);
        if (ackTime != null) {
            updateTask.setAckTime(ackTime);
        }
        if (message != null) {
            updateTask.setErrorMessage(message);
        }

        boolean updated = this.updateById(updateTask);
        if (updated) {
            log.info("Marked RobotTask with ID: {} as PROCESSING{}.", 
                    taskId, message != null ? " with message: " + message : "");
        } else {
            log.error("Failed to mark RobotTask with ID: {} as PROCESSING.", taskId);
        }
        return updated;
    }

    @Override
    @Transactional
    public boolean markTaskAsCompleted(Long taskId, Date ackTime, String message) {
        if (taskId == null) {
            log.error("Cannot mark task as completed: taskId is null.");
            return false;
        }

        RobotTask task = this.getById(taskId);
        if (task == null) {
            log.warn("Cannot mark task as completed: Task with ID {} not found.", taskId);
            return false;
        }

        // 只允许从 PENDING, SENT 或 PROCESSING 状态标记为 COMPLETED
        if (task.getStatus() != RobotTaskStatusEnum.PENDING && 
            task.getStatus() != RobotTaskStatusEnum.SENT && 
            task.getStatus() != RobotTaskStatusEnum.PROCESSING) {
            log.warn("Cannot mark task {} as COMPLETED. Current status is {}, expected PENDING, SENT or PROCESSING.", 
                    taskId, task.getStatus());
            return false;
        }

        // COMPLETED is accepted from PENDING, SENT or PROCESSING, so a task can be completed
        // without ever being marked SENT. message is set even when it is null.
        RobotTask updateTask = new RobotTask();
        updateTask.setId(taskId);
        updateTask.setStatus(RobotTaskStatusEnum.COMPLETED);
        if (ackTime != null) {
            updateTask.setAckTime(ackTime);
        }
        // 允许将成功消息也保存到 error_message
        updateTask.setErrorMessage(message);

        boolean updated = this.updateById(updateTask);
        if (updated) {
            log.info("Marked RobotTask with ID: {} as COMPLETED{}.", 
                    taskId, message != null ? " with message: " + message : "");
        } else {
            log.error("Failed to mark RobotTask with ID: {} as COMPLETED.", taskId);
        }
        return updated;
    }

    @Override
    @Transactional
    public boolean markTaskAsFailed(Long taskId, String errorMessage, Date failedTime) {
        // Unlike the other markers, this one changes the loaded entity itself and writes it back
        // whole, with updateTime set explicitly.
        RobotTask task = this.getById(taskId);
        if (task == null) {
            log.warn("尝试标记任务 {} 为失败失败：任务不存在", taskId);
            return false;
        }
        // 如果任务已经是结束状态，则不再更新
        if (RobotTaskStatusEnum.isFinalStatus(task.getStatus())) {
             log.warn("任务 {} 当前状态为 {} (终态)，无法标记为失败", taskId, task.getStatus());
            return false;
        }

        task.setStatus(RobotTaskStatusEnum.FAILED);
        task.setErrorMessage(errorMessage);
        task.setAckTime(failedTime); // 确认时间也更新为失败时间
        task.setUpdateTime(new Date()); // 手动更新修改时间

        boolean updated = this.updateById(task);
        if (updated) {
            log.info("机器人任务 {} 已标记为失败. 原因: {}", taskId, errorMessage);
        }
        return updated;
    }
}
