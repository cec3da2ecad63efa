/*
 * Regularly sweeps robot tasks that stayed SENT too long, leaving the querying and marking to
 * RobotTaskService.findAndMarkTimedOutTasks. The timeout defaults to 300 seconds and the check
 * interval to 60000 ms, unless mqtt.task.timeoutSeconds or mqtt.task.timeoutCheckRateMs are set.
 * It logs every task returned and passes each task that has a related charging session to the
 * session service.
 */
package com.dorlatix.project.service.impl;

import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.RobotTaskService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务，用于处理超时的机器人控制任务
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TaskTimeoutHandler {

    private final RobotTaskService robotTaskService;

    private final ChargingSessionService chargingSessionService;

    // 从配置中读取超时阈值，默认为5分钟
    @Value("${mqtt.task.timeoutSeconds:300}")
    private int taskTimeoutSeconds;

    /**
     * With the defaults, a task becomes eligible 300 seconds after it is sent and is caught at the
     * next run, up to about 360 seconds after sending.
     */
    @Scheduled(fixedRateString = "${mqtt.task.timeoutCheckRateMs:60000}") // 默认每隔1分钟检查一次
    public void checkAndHandleTimedOutTasks() {
        log.info("Scheduled task: Checking for timed-out robot tasks (timeout: {}s).", taskTimeoutSeconds);
        // Any exception from the service is caught and logged here, so it never leaves this
        // method.
        try {
            // 调用服务层方法，该方法会查找并标记超时任务
            List<RobotTask> timedOutTasks = robotTaskService.findAndMarkTimedOutTasks(taskTimeoutSeconds);
            if (timedOutTasks != null && !timedOutTasks.isEmpty()) {
                log.warn("Marked {} tasks as TIMED_OUT: {}",
                        timedOutTasks.size(),
                        timedOutTasks.stream().map(RobotTask::getId).collect(Collectors.toList()));
            } else {
                log.info("No tasks found to be timed out during this check.");
                return;
            }
            // Tasks come back already marked by the service call, so this loop only reports them and
            // notifies sessions.
            for (RobotTask task : timedOutTasks) {
                log.warn("任务ID: {} (RobotUID: {}, Command: {}, Status: {}, SentTime: {}) 已超时。",
                        task.getId(), task.getRobotId(), task.getCommandType(), task.getStatus(), task.getSentTime());

                // 如果此超时任务关联了充电会话，则通知 ChargingSessionService
                if (task.getRelatedSessionId() != null) {
                    log.info("任务 {} 超时与充电会话 {} 相关联，将通知会话服务处理。", task.getId(), task.getRelatedSessionId());
                    // The exception is caught per task, so one failing session notification is only
                    // logged and the remaining tasks are still processed.
                    try {
                        chargingSessionService.handleSessionTaskTimeout(task.getId());
                    } catch (Exception e) {
                        log.error("调用 chargingSessionService.handleSessionTaskTimeout 失败 for task ID {}: ", task.getId(), e);
                    }
                } else {
                    // A timed-out task with no session id gets only a warning; nothing else acts on it
                    // here.
                    log.warn("任务 {} 超时，但未关联任何充电会话。", task.getId());
                }
            }
        } catch (Exception e) {
            log.error("Error during scheduled task execution of checkAndHandleTimedOutTasks: ", e);
        }
    }
}
