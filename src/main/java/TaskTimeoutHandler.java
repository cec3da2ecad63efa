/*
 * Runs on a fixed schedule, with the rate taken from mqtt.task.timeoutCheckRateMs and defaulting
 * to 60000 ms. Each run asks the robot task service to find and mark tasks older than the
 * configured threshold, which defaults to 300 s. It logs every task returned and passes each task
 * that has a related charging session to the session service.
 */
import com.dorlatix.project.model.entity.RobotTask;
import com.dorlatix.project.service.ChargingSessionService;
import com.dorlatix.project.service.RobotTaskService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务，用于处理超时的机器人控制任务
 *
 */
@Component
public class TaskTimeoutHandler {

    private static final Logger log = LoggerFactory.getLogger(TaskTimeoutHandler.class);

    @Resource
    private RobotTaskService robotTaskService;

    @Resource
    private ChargingSessionService chargingSessionService;

    // 从配置中读取超时阈值，默认为5分钟
    @Value("${mqtt.task.timeoutSeconds:300}")
    private int taskTimeoutSeconds;

    /**
     * 定时检查并处理超时的机器人任务
     */
    @Scheduled(fixedRateString = "${mqtt.task.timeoutCheckRateMs:60000}") // 从配置读取频率，默认为1分钟
    public void checkForTimedOutTasks() {
        // The threshold is read once from configuration and passed unchanged on every run, so
        // changing it needs a new property value, not a code change.
        log.debug("开始检查超时的机器人任务 (超时阈值: {}s)", taskTimeoutSeconds);
        // 调用服务层方法，该方法会查找并标记超时任务
        List<RobotTask> timedOutTasks = robotTaskService.findAndMarkTimedOutTasks(taskTimeoutSeconds);

        // An empty result ends the run with only a debug log, so quiet periods produce no warn
        // output.
        if (timedOutTasks.isEmpty()) {
            log.debug("没有发现超时的机器人任务。");
            return;
        }

        log.warn("发现 {} 个超时的机器人任务。", timedOutTasks.size());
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
    }
}
