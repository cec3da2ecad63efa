/*
 * Regularly sweeps robot tasks that stayed SENT too long, leaving the querying and marking to
 * RobotTaskService.findAndMarkTimedOutTasks. The timeout defaults to 300 seconds and the check
 * interval to 60000 ms, unless mqtt.task.timeoutSeconds or mqtt.task.timeoutCheckRateMs are set.
 */
package com.dorlatix.project.service.impl;

import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.service.RobotTaskService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TaskTimeoutHandler {

    private final RobotTaskService robotTaskService;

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
            List<RobotTask> timedOutTasks = robotTaskService.findAndMarkTimedOutTasks(taskTimeoutSeconds);
            if (timedOutTasks != null && !timedOutTasks.isEmpty()) {
                log.warn("Marked {} tasks as TIMED_OUT: {}",
                        timedOutTasks.size(),
                        timedOutTasks.stream().map(RobotTask::getId).collect(Collectors.toList()));
            } else {
                log.info("No tasks found to be timed out during this check.");
            }
        } catch (Exception e) {
            log.error("Error during scheduled task execution of checkAndHandleTimedOutTasks: ", e);
        }
    }
}
