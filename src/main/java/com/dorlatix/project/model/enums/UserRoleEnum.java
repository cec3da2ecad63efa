/*
 * Roles a user can hold. The value is the role string stored on User and compared by @AuthCheck,
 * while the description is a display label.
 */
package com.dorlatix.project.model.enums;

import com.dorlatix.project.constant.UserConstant;

/**
 * 用户角色枚举类
 *
 */
public enum UserRoleEnum {

    USER(UserConstant.DEFAULT_ROLE, "用户"),
    ADMIN(UserConstant.ADMIN_ROLE, "管理员");

    private final String value;
    private final String description;

    UserRoleEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }
}
