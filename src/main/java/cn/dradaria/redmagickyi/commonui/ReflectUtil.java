/*
 * Reads a field or calls a method on an object by name through reflection, searching its class and
 * then each superclass in turn, so private and inherited members are both found. Access checks are
 * switched off around the read or call, and the earlier accessible flag is put back after it.
 * Failures are printed and turned into a null result rather than thrown.
 */
package cn.dradaria.redmagickyi.commonui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Returns null when the object is null, when no class in its hierarchy declares the field, or
     * when the read fails.
     */
    public static Object getFieldValue(Object object, String field) {
        if (object == null)
            return null;
        Field filed = findField(object.getClass(), field);
        if (filed == null)
            return null;
        boolean accessible = filed.isAccessible();
        if (!accessible)
            filed.setAccessible(true);

        Object value = null;
        try {
            value = filed.get(object);
            filed.setAccessible(accessible);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * For methods with no arguments: null parameter types match the no-argument overload, and null
     * values call it with none.
     */
    public static Object invokeMethod(Object object, String method, boolean result, boolean isClass) {
        return invokeMethod(object, method, result, isClass, (Object[]) null, (Class<?>[]) null);
    }

    /**
     * When isClass is set, object is taken as a class name and a static method is called.
     * The method's return value is given back only when result is set.
     */
    public static Object invokeMethod(Object object, String method, boolean result, boolean isClass, Object[] paramValue, Class<?>... paramType) {

        if (object == null)
            return null;
        Object returnValue = null;
        Method targetMethod;
        try {
            Class clazz;
            // For a static call, the string form of object is loaded as a class and the target is
            // set to null, which Method.invoke takes as having no receiver.
            if (!isClass) {
                clazz = object.getClass();
            } else {
                clazz = Class.forName(String.valueOf(object));
                object = null;
            }
            targetMethod = findMethod(clazz, method, paramType);
            if (targetMethod != null) {
                boolean accessible = targetMethod.isAccessible();
                if (!accessible)
                    targetMethod.setAccessible(true);
                if (result) {
                    returnValue = targetMethod.invoke(object, paramValue);
                } else {
                    targetMethod.invoke(object, paramValue);
                }
                targetMethod.setAccessible(accessible);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Walks up from clazz until some class declares the name; the superclass of Object is null,
     * which ends the search with null.
     */
    private static Field findField(Class<?> clazz, String field) {
        if (clazz == null) {
            return null;
        } else {
            try {
                return clazz.getDeclaredField(field);
            } catch (NoSuchFieldException e) {
                return findField(clazz.getSuperclass(), field);
            }
        }
    }

    /**
     * Same upward walk as findField, matching the exact parameter types at each level.
     */
    private static Method findMethod(Class<?> clazz, String method, Class<?>... type) {
        if (clazz == null) {
            return null;
        } else {
            try {
                return clazz.getDeclaredMethod(method, type);
            } catch (NoSuchMethodException e) {
                return findMethod(clazz.getSuperclass(), method, type);
            }
        }
    }

}
