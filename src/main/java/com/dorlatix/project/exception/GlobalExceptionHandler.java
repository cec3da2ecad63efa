/*
 * Turns exceptions that escape controllers into BaseResponse bodies. The HTTP status stays 200,
 * and clients read the outcome from the code field, as the tests assert.
 */
package com.dorlatix.project.exception;

import com.dorlatix.project.common.BaseResponse;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.common.ResultUtils;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理器：业务异常与其他运行时异常都以 BaseResponse 返回
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Spring picks the most specific handler, so a BusinessException lands here rather than in the
     * RuntimeException handler. Its code and message go to the client, and it is logged only as a
     * warning.
     */
    @ExceptionHandler(BusinessException.class)
    public BaseResponse<?> businessExceptionHandler(BusinessException e) {
        log.warn("BusinessException: {}", e.getMessage());
        return ResultUtils.error(e.getCode(), e.getMessage());
    }

    /**
     * Any other runtime failure is logged with its stack trace but answered only with the generic
     * SYSTEM_ERROR text, so exception details do not reach the reply.
     */
    @ExceptionHandler(RuntimeException.class)
    public BaseResponse<?> runtimeExceptionHandler(RuntimeException e) {
        log.error("RuntimeException", e);
        return ResultUtils.error(ErrorCode.SYSTEM_ERROR.getCode(), ErrorCode.SYSTEM_ERROR.getMessage());
    }
}
