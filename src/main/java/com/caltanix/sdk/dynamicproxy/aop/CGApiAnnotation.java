package com.caltanix.sdk.dynamicproxy.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要由 AopInvocationHandler 打印调用参数的接口方法；运行时读取
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CGApiAnnotation {

    /**
     * The tag and module under which the call's arguments are logged.
     */
    String logTag();

    String moduleName();

    /**
     * When true the call is also logged as a rum log.
     */
    boolean needRumReport() default false;
}
