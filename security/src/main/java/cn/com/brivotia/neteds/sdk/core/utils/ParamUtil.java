/*
 * Copies a parameter map into a new string map, dropping null values and converting the rest with
 * String.valueOf.
 */
package cn.com.brivotia.neteds.sdk.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 不签名的请求参数构建：非空参数值转为字符串
 */
public class ParamUtil {

    private ParamUtil() {
    }

    public static Map<String, String> buildParams(Map<String, Object> requestParameters) {
        Map<String, String> params = new HashMap<>(16);
        // A null input yields an empty map, not null.
        if (requestParameters != null) {
            for (Map.Entry<String, Object> e : requestParameters.entrySet()) {
                // A key mapped to null is left out of the result entirely, rather than stored as
                // the text "null".
                if (e.getValue() != null) {
                    params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return params;
    }
}
