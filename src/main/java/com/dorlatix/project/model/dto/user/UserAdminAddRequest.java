/*
 * Body an admin sends to create a user with a chosen role and starting balance; fields left out of
 * the JSON stay null.
 */
package com.dorlatix.project.model.dto.user;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 管理员新增用户请求
 */
@Data
public class UserAdminAddRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;

    private String password;

    private String role;

    private BigDecimal balance;
}
