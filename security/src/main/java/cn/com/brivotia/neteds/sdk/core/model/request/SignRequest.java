/*
 * Holds the key id, the plaintext to sign and the signature algorithm name of a signing request.
 */
package cn.com.brivotia.neteds.sdk.core.model.request;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 签名请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SignRequest extends MapBackedVO {

    private String keyId;

    private String plaintext;

    private String algorithm;
}
