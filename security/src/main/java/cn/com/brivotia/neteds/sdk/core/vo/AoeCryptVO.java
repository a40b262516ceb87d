/*
 * Turns an AoeCryptDTO into plain values, storing the operation and format enums as their
 * getValue() results, and toMap passes every field by name to the inherited set before returning
 * any().
 */
package cn.com.brivotia.neteds.sdk.core.vo;

import cn.com.brivotia.neteds.sdk.core.model.MapBackedVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.HashMap;

@Data
@EqualsAndHashCode(callSuper = true)
public class AoeCryptVO extends MapBackedVO implements Serializable {
    private static final long serialVersionUID = -466406573094297363L;

    private String keyId;
    private String text;
    // 加密类型：0:加密，1:解密，2：陷门
    private Integer operation;

    private String format;//加密格式,fpe或sm4

    private Boolean searchableEncryption;//是否开启检索加密。false:不开启，true:开启

    private Integer fpeModel;

    private Integer startEncIndex;//开始加密位置

    private Integer encLength;

    /**
     * The DTO must have a non-null operation and format, since getValue() is called on both; the
     * other fields are copied as they are, nulls included.
     */
    public AoeCryptVO(AoeCryptDTO aoeCryptDTO){
        keyId = aoeCryptDTO.getKeyId();
        text = aoeCryptDTO.getText();
        operation = aoeCryptDTO.getOperation().getValue();
        format = aoeCryptDTO.getFormat().getValue();
        searchableEncryption = aoeCryptDTO.getSearchableEncryption();
        fpeModel = aoeCryptDTO.getFpeModel();
        startEncIndex = aoeCryptDTO.getStartEncIndex();
        encLength = aoeCryptDTO.getEncLength();
    }

    /**
     * Every call sets all eight keys again, so changes made through setters after construction
     * show up in the result.
     */
    @Override
    public HashMap<String, Object> toMap() {
        set("keyId",keyId);
        set("text",text);
        set("operation",operation);
        set("format",format);
        set("searchableEncryption",searchableEncryption);
        set("fpeModel",fpeModel);
        set("startEncIndex",startEncIndex);
        set("encLength",encLength);
        return any();
    }

    public AoeCryptVO() {
    }
}
