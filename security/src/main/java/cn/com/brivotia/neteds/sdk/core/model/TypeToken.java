/*
 * Captures the result type from an anonymous subclass: new TypeToken<KeyInfo>(){} stores KeyInfo,
 * and parse reads the body as ApiResponse<KeyInfo>. A raw subclass such as new TypeToken(){} fails
 * at construction.
 */
package cn.com.brivotia.neteds.sdk.core.model;

import cn.com.brivotia.neteds.sdk.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 应答结果类型：以匿名子类 {@code new TypeToken<X>(){}} 记下 X，按 ApiResponse&lt;X&gt; 解析应答体
 */
public abstract class TypeToken<T> {

    private final Type resultType;

    protected TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("missing type parameter");
        }
        // Only the first type argument is read, which is T of this class.
        resultType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public ApiResponse<T> parse(Gson gson, String body) {
        Type type = cn.com.brivotia.neteds.sdk.gson.reflect.TypeToken
                .getParameterized(ApiResponse.class, resultType).getType();
        return gson.fromJson(body, type);
    }
}
