/*
 * Wraps Java reflection for calling methods and reading fields that are not public API. callMethod
 * and callStaticMethod share findMethod's lookup and pass reflection exceptions on, while
 * getFieldValue swallows them and returns the supplied default.
 */
package com.unicom.xiaowo.verify.sms;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射调用隐藏接口；types、args为null时表示无参数
 */
public final class ReflectHelper {

    public static Object callStaticMethod(Class cls, String name, Class[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = findMethod(cls, name, types);
        // Exceptions thrown by the invoked method itself arrive wrapped in
        // InvocationTargetException.
        return method.invoke(null, args == null ? new Object[0] : args);
    }

    public static Object callMethod(Object target, String name, Class[] types, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (target == null) {
            // A null target throws NoSuchMethodException, so callers handle it with the same catch
            // as a missing method.
            throw new NoSuchMethodException(name + " on null target");
        }
        Method method = findMethod(target.getClass(), name, types);
        return method.invoke(target, args == null ? new Object[0] : args);
    }

    /**
     * 读取字段值（含父类字段），失败时返回defaultValue
     */
    public static Object getFieldValue(Object target, String name, Object defaultValue) {
        if (target == null) {
            return defaultValue;
        }
        // Walks from the runtime class up through its superclasses, so private fields declared in
        // a parent are found.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                // A field that exists but holds null returns null, not defaultValue.
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            } catch (Throwable e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    // 先在类及父类的声明方法中查找，再查公开方法（含接口方法）
    private static Method findMethod(Class cls, String name, Class[] types) throws NoSuchMethodException {
        Class[] paramTypes = types == null ? new Class[0] : types;
        Method method = null;
        for (Class c = cls; c != null && method == null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod matches parameter types exactly, so int.class and
                // Integer.class are not interchangeable in types.
                method = c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException e) {
                // 继续查找父类
            }
        }
        if (method == null) {
            // Throws NoSuchMethodException when neither lookup finds the method.
            method = cls.getMethod(name, paramTypes);
        }
        try {
            method.setAccessible(true);
        } catch (RuntimeException e) {
            // 无法放开访问限制时按原样调用
        }
        return method;
    }
}
