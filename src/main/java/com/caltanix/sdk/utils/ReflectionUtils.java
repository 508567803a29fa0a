/*
 * Calls methods by class and method name through reflection, so callers can reach classes that may
 * be absent at runtime. The lenient public-static path logs any failure and returns null; the
 * private-static and instance paths throw to the caller. The singleton overload gets the instance
 * from a no-argument public static getInstance, then hands off to the object overload.
 */
package com.caltanix.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射调用工具类，用于调用可选模块（类可能不存在）
 */
public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    /**
     * 调用public静态方法。类或方法不存在、调用抛出异常时记录日志并返回null，不向外抛出。
     *
     * @param paramTypes 参数类型，null表示无参
     */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            // getMethod finds public methods only, inherited ones included; a null paramTypes is
            // taken as no parameters.
            Method method = Class.forName(className).getMethod(methodName, paramTypes);
            // invoke returns null for a void method, so a null result alone does not mean the call
            // failed.
            return method.invoke(null, args);
        } catch (Exception e) {
            // InvocationTargetException wraps what the invoked method threw, so its cause is
            // logged rather than the wrapper.
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, String.format("invokeStaticMethod %s.%s fail: %s", className, methodName,
                    e instanceof InvocationTargetException ? e.getCause() : e));
            return null;
        }
    }

    /**
     * 调用私有静态方法，失败时异常抛给调用者
     */
    public static Object invokePrivateStaticMethod(String className, String methodName, Class<?>[] paramTypes, Object... args) throws Exception {
        Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
        // getDeclaredMethod searches only the named class itself, not its superclasses;
        // setAccessible lets invoke reach the private method.
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * 先通过该类的静态getInstance()取得单例，再调用其public实例方法；失败时异常抛给调用者
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] paramTypes, Object... args) throws Exception {
        Object instance = Class.forName(className).getMethod("getInstance").invoke(null);
        return invokeInstanceMethod(instance, methodName, paramTypes, args);
    }

    /**
     * 调用对象的public实例方法；失败时异常抛给调用者
     */
    public static Object invokeInstanceMethod(Object obj, String methodName, Class<?>[] paramTypes, Object... args) throws Exception {
        Method method = obj.getClass().getMethod(methodName, paramTypes);
        return method.invoke(obj, args);
    }
}
