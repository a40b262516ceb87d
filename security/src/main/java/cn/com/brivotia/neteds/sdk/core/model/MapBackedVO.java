/*
 * Gathers request parameters into one map. toMap copies the subclass fields into that map by
 * reflection, and set adds extra entries beside them. Both return the same live map from any, so
 * later set calls change a map already handed out.
 */
package cn.com.brivotia.neteds.sdk.core.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * 以map承载请求参数的值对象：toMap 把字段值放入map，any 取出该map
 */
public class MapBackedVO {

    /**
     * Transient so that toMap, which skips transient fields, never copies this map into itself.
     */
    private transient HashMap<String, Object> values = new HashMap<>();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public HashMap<String, Object> any() {
        return values;
    }

    /**
     * 把子类的非静态字段逐一放入map
     */
    public HashMap<String, Object> toMap() {
        // Walks from the runtime class up through the superclasses, stopping at MapBackedVO so its
        // own map field is never read.
        for (Class<?> c = getClass(); c != MapBackedVO.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Static, transient and synthetic fields are skipped; null field values are still
                // put, and a field named like an earlier set entry replaces it.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    set(field.getName(), field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return any();
    }
}
