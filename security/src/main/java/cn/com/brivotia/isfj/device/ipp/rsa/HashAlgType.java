/*
 * Gives each hash algorithm a distinct integer code from 0x01 to 0x09, returned by getValue;
 * InfosecIPPRsa's native sign, verify and OAEP methods take this type.
 */
package cn.com.brivotia.isfj.device.ipp.rsa;

/**
 * 杂凑算法类型 
 */
public enum HashAlgType {
	
	SHA1(0x01), SHA224(0x02), SHA256(0x03), SHA384(0x04), SHA512(0x05), 
	MD5(0x06), SM3(0x07), SHA512_224(0x08), SHA512_256(0x09);
	
	private final int value;
	
	private HashAlgType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
