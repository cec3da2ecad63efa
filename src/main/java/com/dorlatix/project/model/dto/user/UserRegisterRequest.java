/*
 * Registration body, in which checkPassword is a second copy of the password the client entered.
 */
package com.dorlatix.project.model.dto.user;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户注册请求
 */
@Data
public class UserRegisterRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String username;

    private String password;

    private String checkPassword;
}
