-- Tables of the charging back end (MariaDB). Safe to load again: existing tables are kept.

CREATE TABLE IF NOT EXISTS user
(
    id        BIGINT AUTO_INCREMENT PRIMARY KEY,
    username  VARCHAR(64)    NOT NULL,
    password  VARCHAR(128)   NOT NULL,
    role      VARCHAR(16)    NOT NULL DEFAULT 'user',
    balance   DECIMAL(10, 2) NOT NULL DEFAULT 0,
    isDeleted TINYINT        NOT NULL DEFAULT 0,
    INDEX idx_username (username)
) COMMENT '系统用户表';

CREATE TABLE IF NOT EXISTS parking_spot
(
    id                   BIGINT AUTO_INCREMENT PRIMARY KEY,
    spot_uid             VARCHAR(64)  NOT NULL UNIQUE,
    location_description VARCHAR(255) NULL,
    robot_assignable     TINYINT(1)   NOT NULL DEFAULT 1,
    status               VARCHAR(32)  NOT NULL DEFAULT 'AVAILABLE',
    current_session_id   BIGINT       NULL,
    create_time          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time          DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
) COMMENT '车位表';

CREATE TABLE IF NOT EXISTS charging_robot
(
    id                  BIGINT AUTO_INCREMENT PRIMARY KEY,
    robot_uid           VARCHAR(64)  NOT NULL UNIQUE,
    status              VARCHAR(32)  NOT NULL DEFAULT 'IDLE',
    battery_level       INT          NULL,
    current_location    VARCHAR(255) NULL,
    current_task_id     BIGINT       NULL,
    last_heartbeat_time DATETIME     NULL,
    create_time         DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time         DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
) COMMENT '充电机器人库存与状态表';

CREATE TABLE IF NOT EXISTS charging_session
(
    id                     BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id                BIGINT         NOT NULL,
    spot_id                BIGINT         NOT NULL,
    spot_uid_snapshot      VARCHAR(64)    NULL,
    robot_id               BIGINT         NULL,
    robot_uid_snapshot     VARCHAR(64)    NULL,
    related_robot_task_id  BIGINT         NULL,
    status                 VARCHAR(32)    NOT NULL,
    payment_status         VARCHAR(32)    NULL,
    request_time           DATETIME       NULL,
    robot_assigned_time    DATETIME       NULL,
    robot_arrival_time     DATETIME       NULL,
    charge_start_time      DATETIME       NULL,
    charge_end_time        DATETIME       NULL,
    energy_consumed_kwh    DECIMAL(10, 3) NULL,
    total_duration_seconds INT            NULL,
    cost                   DECIMAL(10, 2) NULL,
    error_message          VARCHAR(512)   NULL,
    create_time            DATETIME       NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time            DATETIME       NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    INDEX idx_user_id (user_id),
    INDEX idx_related_robot_task_id (related_robot_task_id)
) COMMENT '充电会话记录表';

CREATE TABLE IF NOT EXISTS robot_task
(
    id                 BIGINT AUTO_INCREMENT PRIMARY KEY,
    robot_id           VARCHAR(64)  NOT NULL COMMENT '机器人 robot_uid',
    command_type       VARCHAR(32)  NOT NULL,
    command_payload    TEXT         NULL,
    related_session_id BIGINT       NULL,
    status             VARCHAR(16)  NOT NULL,
    sent_time          DATETIME     NULL,
    ack_time           DATETIME     NULL,
    error_message      VARCHAR(512) NULL,
    create_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    INDEX idx_robot_status (robot_id, status)
) COMMENT '机器人任务表';
