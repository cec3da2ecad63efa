/*
 * Row of the user table holding login name, hashed password, role and balance. MyBatis-Plus
 * logical deletion flags deleted rows so its queries skip them, rather than removing them.
 */
package com.dorlatix.project.model.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/**
 * 系统用户表
 */
@TableName("user")
@Data
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Long id;

    private String username;

    /**
     * 密码（加密后）
     */
    private String password;

    /**
     * 角色：user / admin
     */
    private String role;

    /**
     * 余额
     */
    private BigDecimal balance;

    /**
     * 是否删除（逻辑删除）
     */
    @TableLogic
    @TableField("isDeleted")
    private Integer isDeleted;
}
