/*
 * Three static calls, with no checks or wrapping of their own.
 */
package bralabex.core.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the framework module bralabex.core: reflection helpers, handing on to Spring.
 */
public abstract class ZReflectionUtils {

    public static PropertyDescriptor[] getPropertyDescriptors(Class<?> clazz) {
        return BeanUtils.getPropertyDescriptors(clazz);
    }

    public static Object invokeMethod(Method method, Object target, Object[] args) {
        return ReflectionUtils.invokeMethod(method, target, args);
    }

    public static <T> T newInstance(Class<T> clazz) {
        return BeanUtils.instantiateClass(clazz);
    }
}
