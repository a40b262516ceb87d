/*
 * Carries one crypto request: format (FPE or SM4), operation (encrypt, decrypt or trapdoor), key,
 * text and FPE settings. Three constructors fill it from raw integer flags, from an AoeConfig plus
 * an operation code, or as an SM4 trapdoor request; AoeCryptVO then copies it into map-ready
 * values.
 */
package cn.com.brivotia.neteds.sdk.core.vo;

import cn.com.brivotia.neteds.sdk.core.model.response.AoeConfig;
import cn.com.brivotia.neteds.sdk.core.model.KeyInfo;
import cn.com.brivotia.neteds.sdk.core.enums.AoeFormatEnum;
import cn.com.brivotia.neteds.sdk.core.enums.AoeOperationEnum;
import lombok.Data;

import java.io.Serializable;

@Data
public class AoeCryptDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private AoeFormatEnum format;

    private AoeOperationEnum operation;

    private Boolean searchableEncryption;

    private String keyId;

    private KeyInfo keyInfo;

    private String text;

    private Integer fpeModel;

    private Integer startEncIndex;

    private Integer encLength;

    public AoeCryptDTO(String keyId,String text,Integer cypherType,Integer isFpe,Integer fpeType,Integer startEncIndex,Integer length,Boolean searchableEncryption){
        // isFpe is unboxed here, so a null value throws NullPointerException; any value other than
        // 1, such as 0 or 2, selects SM4.
        if(isFpe == 1){
            this.format = AoeFormatEnum.FPE;
        }else {
            this.format = AoeFormatEnum.SM4;
        }
        // cypherType 0, 1 and 2 map to encrypt, decrypt and trapdoor; any other value leaves
        // operation null, and a null cypherType throws on unboxing.
        if(cypherType == 0){
            this.operation = AoeOperationEnum.ENCRYPT;
        }else if(cypherType == 1){
            this.operation = AoeOperationEnum.DECRYPT;
        }else if(cypherType == 2){
            this.operation = AoeOperationEnum.TRAP_DOOR;
        }
        this.searchableEncryption = searchableEncryption;
        this.keyId = keyId;
        this.text = text;
        this.fpeModel = fpeType;
        this.startEncIndex = startEncIndex;
        this.encLength = length;
    }

    public AoeCryptDTO(AoeConfig aoeConfig,Boolean searchableEncryption,Integer operation, String text){
        // FPE when the config's FPE flag is set
        if(aoeConfig.getIsFpe() == 1){
            this.format = AoeFormatEnum.FPE;
        } else {
            this.format = AoeFormatEnum.SM4;
        }

        this.operation = AoeOperationEnum.valueOf(operation);
        this.searchableEncryption = searchableEncryption;
        this.keyId = aoeConfig.getKeyId();
        this.text = text;
        this.fpeModel = aoeConfig.getFpeModel();
        this.startEncIndex = aoeConfig.getStartEncIndex();
        this.encLength = aoeConfig.getEncLength();
    }

    /**
     * Only format, operation, key and text are set; searchableEncryption and the FPE range fields
     * stay null.
     */
    public AoeCryptDTO(String keyId, String text){
        this.format = AoeFormatEnum.SM4;
        this.operation = AoeOperationEnum.TRAP_DOOR;
        this.keyId = keyId;
        this.text = text;
    }
    public AoeCryptDTO() {
    }
}
