/*
 * Body an admin sends to change the user picked by id. The tests send only id and balance, for
 * example setting the balance to 10 so a user can pay.
 */
package com.dorlatix.project.model.dto.user;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 管理员更新用户请求
 */
@Data
public class UserAdminUpdateRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String username;

    private String password;

    private String role;

    private BigDecimal balance;
}
