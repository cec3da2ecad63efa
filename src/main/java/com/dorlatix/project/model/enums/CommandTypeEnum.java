/*
 * Names the command types sent to robots over MQTT, each carrying a command string and a second
 * string that fromAck uses to map an acknowledgement back to its command.
 */
package com.dorlatix.project.model.enums;

/**
 * 指令类型枚举类
 * 用于标准化MQTT消息中的指令类型和对应的确认类型
 *
 */
public enum CommandTypeEnum {

    /**
     * 移动到指定点指令
     */
    MOVE_TO_SPOT("MOVE_TO_SPOT", "移动到指定点"),

    /**
     * 开始充电指令
     */
    START_CHARGE("START_CHARGE", "开始充电"),

    /**
     * 停止充电指令
     */
    STOP_CHARGE("STOP_CHARGE", "停止充电"),

    /**
     * 查询状态指令
     */
    QUERY_STATUS("QUERY_STATUS", "查询状态");

    private final String value;
    private final String ackValue;

    CommandTypeEnum(String value, String ackValue) {
        this.value = value;
        this.ackValue = ackValue;
    }

    /**
     * 获取指令类型值
     *
     * @return 指令类型字符串
     */
    public String getValue() {
        return value;
    }

    /**
     * 获取确认指令类型值
     *
     * @return 确认指令类型字符串
     */
    public String getAckValue() {
        return ackValue;
    }

    /**
     * 根据确认指令类型值获取对应的指令类型枚举
     *
     * @param ackValue 确认指令类型字符串
     * @return 对应的指令类型枚举，如果不存在则返回null
     */
    public static CommandTypeEnum fromAck(String ackValue) {
        // A null input returns null at once; otherwise the lookup compares against the second
        // constructor argument rather than value, ignoring case, so passing "开始充电" returns
        // START_CHARGE and an unmatched string returns null.
        if (ackValue == null) {
            return null;
        }
        for (CommandTypeEnum type : values()) {
            if (ackValue.equalsIgnoreCase(type.getAckValue())) {
                return type;
            }
        }
        return null;
    }
}
