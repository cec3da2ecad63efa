/*
 * Guards every method annotated with @AuthCheck. Before the method runs, it looks up the logged-in
 * user of the current HTTP request. When the annotation names a role, it compares that role with
 * the user's role and throws a BusinessException, which GlobalExceptionHandler turns into an error
 * reply.
 */
package com.dorlatix.project.aop;

import com.dorlatix.project.annotation.AuthCheck;
import com.dorlatix.project.common.ErrorCode;
import com.dorlatix.project.exception.BusinessException;
import com.dorlatix.project.model.entity.User;
import com.dorlatix.project.service.UserService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 权限校验 AOP：@AuthCheck 的方法要求已登录，mustRole 非空时还要求该角色
 */
@Aspect
@Component
public class AuthInterceptor {

    @Resource
    private UserService userService;

    @Around("@annotation(authCheck)")
    public Object doInterceptor(ProceedingJoinPoint joinPoint, AuthCheck authCheck) throws Throwable {
        // RequestContextHolder only holds attributes on a request thread, so calling an annotated
        // method outside a web request makes this line throw IllegalStateException.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // 未登录时抛出 NOT_LOGIN_ERROR
        User loginUser = userService.getCurrentUser(request);
        String mustRole = authCheck.mustRole();
        // The match is exact and case-sensitive. A blank mustRole means being logged in is enough;
        // for example, mustRole "admin" rejects a user whose role is "user".
        if (StringUtils.isNotBlank(mustRole) && !mustRole.equals(loginUser.getRole())) {
            throw new BusinessException(ErrorCode.NO_AUTH_ERROR);
        }
        return joinPoint.proceed();
    }
}
