package com.dorlatix.project.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * auth权限注解检查器注解
 *
 */
@Target(ElementType.METHOD) // 作用地方：方法
@Retention(RetentionPolicy.RUNTIME) // 作用维度：运行时
public @interface AuthCheck {
    /**
     * 有任何一个角色
     */
    String[] anyRole() default "";

    /**
     * 必须有某个角色
     */
    String mustRole() default "";
}
