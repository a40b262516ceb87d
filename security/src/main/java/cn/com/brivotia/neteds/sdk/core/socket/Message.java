/*
 * This is the object that SyncWrite serializes to JSON and sends as the body of each
 * length-prefixed frame.
 */
package cn.com.brivotia.neteds.sdk.core.socket;

import lombok.Data;

import java.util.Map;

/**
 * socket 通信报文：requestId 关联请求与应答，attachments 为附加信息（appId、beanName、code、msg），body 为报文体
 */
@Data
public class Message {

    private String requestId;

    private Map<String, String> attachments;

    private String body;
}
