/*
 * Unchecked exception carrying an ErrorCode's integer code. The message defaults to that code's
 * own text but can be overridden, and GlobalExceptionHandler copies both into the reply.
 */
package com.dorlatix.project.exception;

import com.dorlatix.project.common.ErrorCode;

/**
 * 自定义业务异常，携带错误码
 */
public class BusinessException extends RuntimeException {

    private final int code;

    public BusinessException(ErrorCode errorCode) {
        this(errorCode, errorCode.getMessage());
    }

    public BusinessException(ErrorCode errorCode, String message) {
        super(message);
        this.code = errorCode.getCode();
    }

    public int getCode() {
        return code;
    }
}
