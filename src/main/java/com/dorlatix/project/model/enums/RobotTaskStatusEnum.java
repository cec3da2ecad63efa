/*
 * Enumerates the lifecycle states of a robot task, with a case-insensitive lookup from string and
 * two forms of a check for whether a state is terminal.
 */
package com.dorlatix.project.model.enums;

import java.util.Arrays;

/**
 * 机器人任务状态枚举类
 * 定义了任务可能的所有状态
 *
 */
public enum RobotTaskStatusEnum {

    /**
     * 待处理状态
     */
    PENDING("PENDING", "待处理"),

    /**
     * 已发送状态
     */
    SENT("SENT", "已发送"),

    /**
     * 处理中状态
     */
    PROCESSING("PROCESSING", "处理中"),

    /**
     * 已完成状态
     */
    COMPLETED("COMPLETED", "已完成"),

    /**
     * 已失败状态
     */
    FAILED("FAILED", "已失败"),

    /**
     * 已超时状态
     */
    TIMED_OUT("TIMED_OUT", "已超时");

    private final String value;
    private final String description;

    RobotTaskStatusEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    /**
     * 根据value获取枚举（忽略大小写）
     *
     * @param value 枚举值的value
     * @return 枚举值
     */
    public static RobotTaskStatusEnum fromValue(String value) {
        // Unlike the other status enums this lookup ignores case, so "completed" finds COMPLETED;
        // a null argument makes equalsIgnoreCase return false for every constant, giving null
        // without a separate guard.
        return Arrays.stream(values())
                .filter(enumInstance -> enumInstance.getValue().equalsIgnoreCase(value))
                .findFirst()
                .orElse(null);
    }

    /**
     * 判断状态是否为最终状态
     *
     * @param status 要检查的状态
     * @return true如果是最终状态，否则false
     */
    public static boolean isFinalStatus(RobotTaskStatusEnum status) {
        // COMPLETED, FAILED and TIMED_OUT are terminal; PENDING, SENT and PROCESSING are not, and
        // a null status counts as not final.
        if (status == null) {
            return false;
        }
        return status == COMPLETED || status == FAILED || status == TIMED_OUT;
    }

    /**
     * 判断当前状态是否为最终状态
     *
     * @return true如果是最终状态，否则false
     */
    public boolean isFinalStatus() {
        return this == COMPLETED || this == FAILED || this == TIMED_OUT;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
