/*
 * Guard helper: when the condition is true it throws a BusinessException with the given code and
 * either the code's default message or a custom one; otherwise it returns without effect.
 */
package com.dorlatix.project.exception;

import com.dorlatix.project.common.ErrorCode;

/**
 * 抛异常工具类
 */
public class ThrowUtils {

    public static void throwIf(boolean condition, ErrorCode errorCode) {
        throwIf(condition, errorCode, errorCode.getMessage());
    }

    public static void throwIf(boolean condition, ErrorCode errorCode, String message) {
        if (condition) {
            throw new BusinessException(errorCode, message);
        }
    }
}
