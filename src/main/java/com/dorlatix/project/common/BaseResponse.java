/*
 * Generic JSON envelope for every API reply: code 0 with data on success, or an ErrorCode value
 * with a message and null data.
 */
package com.dorlatix.project.common;

import java.io.Serializable;

import lombok.Data;

/**
 * 通用返回类
 */
@Data
public class BaseResponse<T> implements Serializable {

    private int code;

    private T data;

    private String message;

    public BaseResponse(int code, T data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }
}
