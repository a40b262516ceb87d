package cn.com.brivotia.isfj.device.ipp.rsa;

/**
 * 
 * InfosecIPPRsa.
 */
public class InfosecIPPRsa {
	
	/** The provider. */
	private static String provider = null;

	/**
	 * Gets the provider.
	 *
	 * @return the string
	 */
	public static String getProvider() {
		return provider;
	}

	
	/**
	 * Rsa key pair.
	 *
	 * @param modelen the modelen
	 * @param rseed the rseed
	 * @return the ipp rsa key pair
	 */
	public native IPPRsaKeyPair rsaKeyPair(int modelen, int rseed);
	
	/**
	 * Rsa encrypt.
	 *
	 * @param input            the input
	 * @param inlen            the inlen
	 * @param ippRsaPublicKey  the ipp rsa public key
	 * @return the byte[]
	 */
	public native byte[] rsaEncrypt(byte[] input, int inlen,
			IPPRsaKeyPair ippRsaPublicKey);
	
	/**
	 * Rsa decrypt.
	 *
	 * @param input            the input
	 * @param inlen            the inlen
	 * @param ippRsaPrivateKey the ipp rsa private key
	 * @return the byte[]
	 */
	public native byte[] rsaDecrypt(byte[] input, int inlen, IPPRsaKeyPair ippRsaPrivateKey);
	
	/**
	 * Rsa encrypt PKCS v 15.
	 *
	 * @param input the input
	 * @param inlen the inlen
	 * @param ippRsaPublicKey the ipp rsa public key
	 * @return the byte[]
	 */
	public native byte[] rsaEncryptPKCSv15(byte[] input, int inlen,
			IPPRsaKeyPair ippRsaPublicKey);
	
	/**
	 * Rsa decrypt PKCS v 15.
	 *
	 * @param input the input
	 * @param inlen the inlen
	 * @param ippRsaPrivateKey the ipp rsa private key
	 * @return the byte[]
	 */
	public native byte[] rsaDecryptPKCSv15(byte[] input, int inlen, IPPRsaKeyPair ippRsaPrivateKey);
	
	/**
	 * Rsa sign PKCS v 15.
	 *
	 * @param hash the hash
	 * @param hashlen the hashlen
	 * @param hashAlgType the hash alg type
	 * @param ippRsaPrivateKey the ipp rsa private key
	 * @return the byte[]
	 */
	public native byte[] rsaSignPKCSv15(byte[] hash, int hashlen, HashAlgType hashAlgType, IPPRsaKeyPair ippRsaPrivateKey);
	
	/**
	 * Rsa verify PKCS v 15.
	 *
	 * @param hash the hash
	 * @param hashlen the hashlen
	 * @param signature the signature
	 * @param sigLen the sig len
	 * @param hashAlgType the hash alg type
	 * @param ippRsaPublicKey the ipp rsa public key
	 * @return true, if successful
	 */
	public native boolean rsaVerifyPKCSv15(byte[] hash, int hashlen, byte[] signature, int sigLen, HashAlgType hashAlgType, IPPRsaKeyPair ippRsaPublicKey);
	
	/**
	 * Rsa encrypt OAEP.
	 *
	 * @param input the input
	 * @param inlen the inlen
	 * @param label the label
	 * @param labelLen the label len
	 * @param hashAlgType the hash alg type
	 * @param ippRsaPublicKey the ipp rsa public key
	 * @return the byte[]
	 */
	public native byte[] rsaEncryptOAEP(byte[] input, int inlen, byte[] label, int labelLen,
			HashAlgType hashAlgType, IPPRsaKeyPair ippRsaPublicKey);
	
	/**
	 * Rsa decrypt OAEP.
	 *
	 * @param input the input
	 * @param inlen the inlen
	 * @param label the label
	 * @param labelLen the label len
	 * @param hashAlgType the hash alg type
	 * @param ippRsaPrivateKey the ipp rsa private key
	 * @return the byte[]
	 */
	public native byte[] rsaDecryptOAEP(byte[] input, int inlen, byte[] label, int labelLen,
			HashAlgType hashAlgType, IPPRsaKeyPair ippRsaPrivateKey);
	
	/**
	 * Rsa sign PSS.
	 *
	 * @param hash the hash
	 * @param hashlen the hashlen
	 * @param salt the salt
	 * @param saltLen the salt len
	 * @param hashAlgType the hash alg type
	 * @param ippRsaPrivateKey the ipp rsa private key
	 * @return the byte[]
	 */
	public native byte[] rsaSignPSS(byte[] hash, int hashlen, byte[] salt, int saltLen, HashAlgType hashAlgType, IPPRsaKeyPair ippRsaPrivateKey);
	
	/**
	 * Rsa verify PSS.
	 *
	 * @param hash the hash
	 * @param hashlen the hashlen
	 * @param signature the signature
	 * @param sigLen the sig len
	 * @param hashAlgType the hash alg type
	 * @param ippRsaPublicKey the ipp rsa public key
	 * @return true, if successful
	 */
	public native boolean rsaVerifyPSS(byte[] hash, int hashlen, byte[] signature, int sigLen, HashAlgType hashAlgType, IPPRsaKeyPair ippRsaPublicKey);


}
