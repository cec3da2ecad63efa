/*
 * Username and password a client posts to log in, bound from JSON by Jackson.
 */
package com.dorlatix.project.model.dto.user;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户登录请求
 */
@Data
public class UserLoginRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;

    private String password;
}
