package cn.com.brivotia.neteds.sdk.core.bean;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one shared instance per class, made on first request with the class's no-argument
 * constructor. Safe to call from several threads: every caller gets the same instance.
 */
public final class BeanFactory {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    private BeanFactory() {
    }

    public static <T> T getBean(Class<T> clazz) {
        // Once a bean is in the map, callers read it here without taking the class lock.
        Object bean = BEANS.get(clazz);
        if (bean == null) {
            // made outside the map's own locking, so a bean's constructor may ask for other beans
            synchronized (BeanFactory.class) {
                // Checked again under the lock so two threads that both passed the first check
                // still build only one instance.
                bean = BEANS.get(clazz);
                if (bean == null) {
                    bean = newInstance(clazz);
                    BEANS.put(clazz, bean);
                }
            }
        }
        return clazz.cast(bean);
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("can not create bean " + clazz.getName(), e);
        }
    }
}
