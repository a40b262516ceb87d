package cn.com.brivotia.neteds.sdk.core.model;

import lombok.Data;

/**
 * 服务端统一应答：code 为 0 表示成功，message 为说明，result 为结果
 */
@Data
public class ApiResponse<T> {

    /**
     * Boxed, so null when the reply has no code; compare it with equals.
     */
    private Integer code;

    private String message;

    private T result;
}
