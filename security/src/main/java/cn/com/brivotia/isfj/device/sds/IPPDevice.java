/*
 * Wraps the native SM2, SM3, SM4 and elliptic-curve routines exposed through InfosecIPPSM behind
 * the ISDSCrypto interface. Each working method first rejects null or badly sized Java arguments,
 * then allocates an output array or ByteArrayOutputStream, calls the native routine and either
 * returns the bytes it produced or throws CryptoException. Most native calls signal success with a
 * nonzero return. SM3 hashing instead needs a non-null result, and key exchange needs a return
 * equal to the key length. Construction runs InfosecIPPSM.initialize() first, so every later call
 * relies on the native library having been set up by the constructor. The ECC methods pass native
 * handles around as long values and release each handle through the ippFree helper on every exit
 * path, while getECCCurveType turns a key size in bits into the curve type the native constructor
 * expects.
 */
package cn.com.brivotia.isfj.device.sds;

import cn.com.brivotia.device.card.ccore.CardRSArefKeyPair;
import cn.com.brivotia.device.card.ccore.RSArefPublicKey;
import cn.com.brivotia.isfj.device.bean.ECCrefKeyPair;
import cn.com.brivotia.isfj.device.bean.ECCrefPrivateKey;
import cn.com.brivotia.isfj.device.bean.ECCrefPublicKey;
import cn.com.brivotia.isfj.device.bean.IPPECCCurveEnum;
import cn.com.brivotia.isfj.device.bean.SM2refKeyPair;
import cn.com.brivotia.isfj.device.bean.SM2refPrivateKey;
import cn.com.brivotia.isfj.device.bean.SM2refPublicKey;
import cn.com.brivotia.isfj.device.crypto.CryptoException;
import cn.com.brivotia.isfj.device.crypto.ISDSCrypto;
import cn.com.brivotia.isfj.device.ipp.InfosecIPPSM;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IPPDevice extends UtilDevcie implements ISDSCrypto {
	/**
	 * Fixed 16-byte default identifier that getZa substitutes whenever the caller supplies a null
	 * or empty id. It is shared by all instances because it is static.
	 */
	private static final byte[] id = new byte[] { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x31, 0x32, 0x33,
			0x34, 0x35, 0x36, 0x37, 0x38 };

	/**
	 * Initialises the native library once per instance. Any exception it raises is rethrown as a
	 * CryptoException that keeps only the original message, so the cause and its stack trace are
	 * not carried along.
	 */
	public IPPDevice() throws CryptoException {

		try {
			InfosecIPPSM.initialize();
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}
	
	public byte[] sm3(byte[] input) {
		return null;
	}

	/**
	 * Only a 256-bit size is accepted; any other value fails before native code runs. The native
	 * routine fills two raw byte buffers, and these are decoded into the Java key objects that are
	 * returned as a pair.
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException {
		if (keysize != 256) {
			throw new CryptoException("sm2 key size error( " + keysize + " )");
		}

		// Each buffer is sized to the encoded form of its ref structure, which is the layout the
		// decode calls below then parse.
		byte[] pk = new byte[SM2refPublicKey.sizeof()];
		byte[] sk = new byte[SM2refPrivateKey.sizeof()];

		// A nonzero return means the native routine produced a key pair; zero is reported as a
		// generation error.
		if (InfosecIPPSM.sm2.ippSm2Keypair(sk, pk) != 0) {
			SM2refPublicKey pub = new SM2refPublicKey();
			SM2refPrivateKey prv = new SM2refPrivateKey();
			pub.decode(pk);
			prv.decode(sk);
			return new SM2refKeyPair(pub, prv);
		} else {
			throw new CryptoException("generate sm2 keypair error");
		}
	}

	/**
	 * Only the public point Q of the key is handed to native code. The native routine writes the
	 * ciphertext into the stream, and the stream's contents are returned as one array. Empty
	 * plaintext is rejected before any native call.
	 */
	@Override
	public byte[] sm2Encrypt(SM2refPublicKey publicKey, byte[] data) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoException("the public key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}
		ByteArrayOutputStream encOut = new ByteArrayOutputStream();

		if (InfosecIPPSM.sm2.ippSm2Encrypt(data, data.length, publicKey.getQ(), encOut) != 0) {
			return encOut.toByteArray();
		} else {
			throw new CryptoException("SM2 encrypt error ");
		}
	}

	/**
	 * Unlike encryption, which passes just the point Q, decryption passes the private key's full
	 * encode() output to the native routine. The plaintext is collected from the output stream.
	 */
	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, byte[] cipher) throws CryptoException {
		if (privateKey == null) {
			throw new CryptoException("the private key is null");
		}
		if (cipher == null || cipher.length == 0) {
			throw new CryptoException("the input data size is 0");
		}

		ByteArrayOutputStream decOut = new ByteArrayOutputStream();

		if (InfosecIPPSM.sm2.ippSm2Decrypt(cipher, cipher.length, privateKey.encode(), decOut) != 0) {
			return decOut.toByteArray();
		} else {
			throw new CryptoException("SM2 decrypt error");
		}
	}

	/**
	 * Signs an input of exactly 32 bytes; no hashing happens here, so any other length is refused.
	 * The null and empty check runs first, so a 0-byte input reports "the input data size is 0"
	 * while a 31-byte input reports "input data length error( 31 )".
	 */
	@Override
	public byte[] sm2Sign(SM2refPrivateKey privateKey, byte[] data) throws CryptoException {
		if (privateKey == null) {
			throw new CryptoException("the private key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}
		if (data.length != 32) {
			throw new CryptoException("input data length error( " + data.length + " )");
		}
		ByteArrayOutputStream sigOut = new ByteArrayOutputStream();

		if (InfosecIPPSM.sm2.ippSm2Sign(data, privateKey.encode(), sigOut) != 0) {
			return sigOut.toByteArray();
		} else {
			throw new CryptoException("SM2 sign error: ");
		}
	}

	/**
	 * Takes the same 32-byte input rule as sm2Sign and checks it against a non-empty signature
	 * using the public point Q. A failed check is thrown as CryptoException rather than returned,
	 * so the method only ever returns true and callers must catch the exception to detect a bad
	 * signature.
	 */
	@Override
	public boolean sm2Verify(SM2refPublicKey publicKey, byte[] data, byte[] signature) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoException("the public key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}
		if (data.length != 32) {
			throw new CryptoException("input data length error( " + data.length + " )");
		}
		if (signature == null || signature.length == 0) {
			throw new CryptoException("the signature size is 0");
		}
		if (InfosecIPPSM.sm2.ippSm2Verify(data, publicKey.getQ(), signature, signature.length) != 0) {
			return true;
		} else {
			throw new CryptoException("SM2 verify error ");
		}

	}

	/**
	 * Dispatches SM4 encryption by mode name, compared case-insensitively. The shared mode and IV
	 * check runs first, then key and input must be non-empty. Any padding value other than
	 * "NoPadding" turns native padding on for ECB and CBC, while CCM calls the native routine only
	 * for "NoPadding".
	 */
	@Override
	public byte[] encrypt(String mode, String padding, byte[] key, byte[] iv, byte[] ad, int adlen, int macSize,
			byte[] input) throws CryptoException {
		try {
			checkAlgoAndIV(mode, iv);
		} catch (CryptoException e) {
			throw new CryptoException(e.getMessage());
		}
		if (key == null || key.length == 0) {
			throw new CryptoException("key size is 0");
		}
		if (input == null || input.length == 0) {
			throw new CryptoException("input data size is 0");
		}

		// The result code starts at 0, so a mode that matches no branch, or CCM with another
		// padding value, ends in the exception below without any native call.
		int ret = 0;
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		// ECB takes no IV; the iv argument is used only by the CBC and CCM branches.
		if (mode.equalsIgnoreCase("ECB")) {
			if (padding.equalsIgnoreCase("NoPadding")) {
				ret = InfosecIPPSM.sm4.ippSms4EcbEncrypt(input, input.length, key, dataOut, false);
			} else {
				ret = InfosecIPPSM.sm4.ippSms4EcbEncrypt(input, input.length, key, dataOut, true);
			}
		} else if (mode.equalsIgnoreCase("CBC")) {
			if (padding.equalsIgnoreCase("NoPadding")) {
				ret = InfosecIPPSM.sm4.ippSms4CbcEncrypt(input, input.length, key, iv, dataOut, false);
			} else {
				ret = InfosecIPPSM.sm4.ippSms4CbcEncrypt(input, input.length, key, iv, dataOut, true);
			}

		} else if (mode.equalsIgnoreCase("CCM")) {
			// CCM returns its authentication tag in a separate stream of macSize bytes. The whole
			// iv array is passed as the nonce, together with the associated data and the
			// caller-supplied adlen.
			ByteArrayOutputStream macOut = new ByteArrayOutputStream();
			if (padding.equalsIgnoreCase("NoPadding")) {
				ret = InfosecIPPSM.sm4.sslSms4CcmEncrypt(input, input.length, key, iv, iv.length, ad, adlen, dataOut,
						macOut, macSize);
			}

			// the MAC is appended after the cipher text
			try {
				// This produces the ciphertext-then-tag layout that decrypt later splits using the
				// same macSize. The IOException catch exists only because
				// OutputStream.write(byte[]) declares it.
				dataOut.write(macOut.toByteArray());
			} catch (IOException e) {
				throw new CryptoException(e.getMessage());
			}

		}
		// A nonzero code from whichever native routine ran means success, and the collected bytes
		// are returned.
		if (ret != 0) {
			return dataOut.toByteArray();
		} else {
			throw new CryptoException("SM4 CCM encrypt error: ");
		}
	}

	/**
	 * Mirrors encrypt with the native decryption routines. Here key and input are tested only for
	 * null before the mode dispatch. For CCM the input must carry the tag at its end.
	 */
	@Override
	public byte[] decrypt(String mode, String padding, byte[] key, byte[] iv, byte[] ad, int adlen, int macSize,
			byte[] input) throws CryptoException {
		try {
			checkAlgoAndIV(mode, iv);
		} catch (CryptoException e) {
			throw new CryptoException(e.getMessage());
		}
		if (key == null) {
			throw new CryptoException("key size is 0");
		}
		if (input == null) {
			throw new CryptoException("input data size is 0");
		}
		int ret = 0;
		ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
		if (mode.equalsIgnoreCase("ECB")) {
			if (padding.equalsIgnoreCase("NoPadding")) {
				ret = InfosecIPPSM.sm4.ippSms4EcbDecrypt(input, input.length, key, dataOut, false);
			} else {
				ret = InfosecIPPSM.sm4.ippSms4EcbDecrypt(input, input.length, key, dataOut, true);
			}
		} else if (mode.equalsIgnoreCase("CBC")) {
			if (padding.equalsIgnoreCase("NoPadding")) {
				ret = InfosecIPPSM.sm4.ippSms4CbcDecrypt(input, input.length, key, iv, dataOut, false);
			} else {
				ret = InfosecIPPSM.sm4.ippSms4CbcDecrypt(input, input.length, key, iv, dataOut, true);
			}

		} else if (mode.equalsIgnoreCase("CCM")) {

			// Guards the split below so the ciphertext length cannot go negative. An input exactly
			// macSize long leaves an empty ciphertext.
			if (input.length < macSize) {
				throw new CryptoException("input data size error( " + input.length + " )");
			}
			// split the input into cipher text and trailing MAC
			byte[] cipherText = new byte[input.length - macSize];
			// For a 36-byte input with macSize 16, the ciphertext is bytes 0 to 19 (20 bytes) and
			// the tag is bytes 20 to 35.
			byte[] tag = new byte[macSize];
			System.arraycopy(input, 0, cipherText, 0, cipherText.length);
			System.arraycopy(input, cipherText.length, tag, 0, macSize);

			if (padding.equalsIgnoreCase("NoPadding")) {
				ret = InfosecIPPSM.sm4.sslSms4CcmDecrypt(cipherText, cipherText.length, key, iv, iv.length, ad, adlen, dataOut,
						tag, macSize);
			}

		}
		// Success again means a nonzero code; a CCM call that did not run leaves 0 and falls
		// through to the exception.
		if (ret != 0) {
			return dataOut.toByteArray();
		} else {
			throw new CryptoException("SM4 decrypt error: ");
		}
	}

	@Override
	public byte[] calculateExtMAC(int algId, byte[] key, byte[] macParam, byte[] data) throws CryptoException {
		return null;
	}

	@Override
	public byte[] calculateIntMAC(int keyIndex, int keyType, byte[] macParam, byte[] data) throws CryptoException {
		return null;
	}

	@Override
	public byte[] keyAgreement_SM2(int phase, int agreementMode, SM2refPublicKey selfPublicKey,
			SM2refPrivateKey selfPrivateKey, SM2refPublicKey selfTmpPublicKey, SM2refPublicKey peerPublicKey,
			int keyLen, byte[] selfId, byte[] peerId) throws Exception {
		return null;
	}

	/**
	 * Computes a 32-byte Z value from an identifier and a 65-byte public key, the size of an
	 * uncompressed 256-bit point (a prefix byte plus 32-byte X and Y). Reassigning the id
	 * parameter affects only this call, so the caller's argument is left untouched.
	 */
	@Override
	public byte[] getZa(byte[] id, byte[] pubkey) throws CryptoException {
		if (pubkey == null || pubkey.length != 65) {
			throw new CryptoException("key size is 0");
		}
		if (id == null || id.length == 0) {
			id = IPPDevice.id;
		}
		byte[] za = new byte[32];
		// The default or caller id is passed with its own length, and the key length is fixed at
		// 65 to match the check above.
		if (InfosecIPPSM.sm2.ippSm2GetZ(id, id.length, pubkey,  65, za) != 0) {
			return za;
		} else {
			throw new CryptoException("Get Z error ");
		}
	}

	/**
	 * Requires a 32-byte private key, checked through the array's own length, and returns the
	 * derived public key in a new 65-byte buffer.
	 */
	@Override
	public byte[] Sm2DerivePubkey(byte[] prvkey, int prvkeylen) throws CryptoException {
		if (prvkey == null || prvkey.length != 32) {
			throw new CryptoException("key size is 0");
		}

		byte[] pubkey = new byte[65];
		if (InfosecIPPSM.sm2.ippSm2DerivePubkey(prvkey, 32, pubkey) != 0) {
			return pubkey;
		} else {
			throw new CryptoException("Derive Pubkey error ");
		}
	}

	/**
	 * Each length argument must match the fixed SM2 sizes: 32 for private keys and 65 for public
	 * keys. The ids only need a nonzero length. These checks test the length arguments, not the
	 * arrays' actual lengths. isServer is passed straight through to the native routine.
	 */
	@Override
	public byte[] sm2KeyExchange(byte[] self_id, int self_id_len, byte[] self_tmp_prvkey, int self_tmp_prvkey_len,
			byte[] self_tmp_pubkey, int self_tmp_pubkey_len, byte[] self_enc_prvkey, int self_enc_prvkey_len,
			byte[] self_enc_pubkey, int self_enc_pubkey_len, byte[] peer_id, int peer_id_len,
			byte[] peer_tmp_pubkey, int peer_tmp_pubkey_len, byte[] peer_enc_pubkey, int peer_enc_pubkey_len,
			boolean isServer) throws CryptoException {

		if (self_id == null || self_id_len == 0) {
			throw new CryptoException("self_id size is 0");
		}
		if (peer_id == null || peer_id_len == 0) {
			throw new CryptoException("peer_id size is 0");
		}
		if (self_tmp_prvkey == null || self_tmp_prvkey_len != 32) {
			throw new CryptoException("key size is 0");
		}
		if (self_tmp_pubkey == null || self_tmp_pubkey_len != 65) {
			throw new CryptoException("key size is 0");
		}
		if (self_enc_prvkey == null || self_enc_prvkey_len != 32) {
			throw new CryptoException("key size is 0");
		}
		if (self_enc_pubkey == null || self_enc_pubkey_len != 65) {
			throw new CryptoException("key size is 0");
		}
		if (peer_tmp_pubkey == null || peer_tmp_pubkey_len != 65) {
			throw new CryptoException("key size is 0");
		}
		if (peer_enc_pubkey == null || peer_enc_pubkey_len != 65) {
			throw new CryptoException("key size is 0");
		}
		// The agreed key is always 16 bytes, and the native call must report exactly that many
		// bytes. For example, a return of 16 succeeds, while 0 or any other count throws.
		byte[] key = new byte[16];

		if (InfosecIPPSM.sm2.ippSm2Exchange(self_id, self_id_len, self_tmp_prvkey, self_tmp_prvkey_len,
				self_tmp_pubkey, self_tmp_pubkey_len, self_enc_prvkey, self_enc_prvkey_len, self_enc_pubkey,
				self_enc_pubkey_len, peer_id, peer_id_len, peer_tmp_pubkey, peer_tmp_pubkey_len, peer_enc_pubkey,
				peer_enc_pubkey_len, key, key.length, isServer) != key.length) {
			throw new CryptoException("calc sm2 exchange key error");
		}

		return key;
	}

	@Override
	public int[] getKeyStatus(int keyIndex) throws CryptoException {
		return null;
	}

	@Override
	public byte[] genKCV(int keyIndex) throws CryptoException {
		return null;
	}

	@Override
	public String getCryptoName() {
		return null;
	}

	/**
	 * Hashes len bytes of input into the caller's dgst array and returns that same array, not a
	 * copy. Success means the native call returned a non-null result. The emptiness check uses
	 * input.length, while the native routine receives len as given.
	 */
	@Override
	public byte[] sm3Hash(byte[] input, int len, byte[] dgst) throws CryptoException {
		if (input == null || input.length == 0) {
			throw new CryptoException("input data size is 0");
		}

		if(InfosecIPPSM.sm3.ippSm3Hash(input, len, dgst)==null){
			throw new CryptoException("SM3 hash error ");
		}else{
			return dgst;
		}
	}
	
	
	/**
	 * Builds the native curve, point and private-key handles for the curve chosen by keysize,
	 * generates a key pair, then copies the public X and Y and the private scalar out into
	 * fixed-width byte arrays. Every failure path frees all handles allocated up to that point
	 * before throwing.
	 */
	@Override
	public ECCrefKeyPair generateECCKeyPair(int keysize) throws CryptoException {
		int curveType = getECCCurveType(keysize);

		long bnEcc = InfosecIPPSM.ecc.ippEccNew(curveType, keysize);
		long bnPoint = InfosecIPPSM.ecc.ippPointNew(keysize);
		long bnPrvKey = InfosecIPPSM.ecc.ippBnNew(keysize);

		// A nonzero result means the point and scalar handles now hold the new key. On failure
		// only the three handles created so far need releasing.
		if (InfosecIPPSM.ecc.ippEccKeypair(bnEcc, keysize, bnPoint, bnPrvKey) != 0) {
			long bnPubX = InfosecIPPSM.ecc.ippBnNew(keysize);
			long bnPubY = InfosecIPPSM.ecc.ippBnNew(keysize);

			// The public point is split into separate X and Y numbers so each can be copied into a
			// plain byte array.
			if (InfosecIPPSM.ecc.ippPointGet(bnEcc, bnPoint, bnPubX, bnPubY) <= 0) {
				System.out.printf("ippPointGet failed!\n");
				InfosecIPPSM.ecc.ippFree(bnPubX);
				InfosecIPPSM.ecc.ippFree(bnPubY);
				ippFree(bnPrvKey, bnPoint, bnEcc);
				throw new CryptoException("ippPointGet failed!");
			}

			// The byte length is the key size in bits rounded up to whole bytes. For example,
			// 256 gives 32 bytes and 521 gives 66 bytes.
			int bytes = (keysize + 7) / 8;
			// For each failed read below, one handle is freed directly and the rest through
			// ippFree, so all five handles are released exactly once before the exception.
			byte[] bytesPubX = new byte[bytes];
			byte[] bytesPubY = new byte[bytes];
			if (InfosecIPPSM.ecc.ippBnGet(bnPubX, bytesPubX, bytes) <= 0) {
				System.out.printf("get qx error!\n");
				InfosecIPPSM.ecc.ippFree(bnPubX);
				ippFree(bnPubY, bnPrvKey, bnPoint, bnEcc);
				throw new CryptoException("get qx error!");
			}
			if (InfosecIPPSM.ecc.ippBnGet(bnPubY, bytesPubY, bytes) <= 0) {
				System.out.printf("get qy error!\n");
				InfosecIPPSM.ecc.ippFree(bnPubY);
				ippFree(bnPubX, bnPrvKey, bnPoint, bnEcc);
				throw new CryptoException("get qy error!");
			}

			byte[] bytesPrvKey = new byte[bytes];
			if (InfosecIPPSM.ecc.ippBnGet(bnPrvKey, bytesPrvKey, bytes) <= 0) {
				System.out.printf("get d error!\n");
				InfosecIPPSM.ecc.ippFree(bnPrvKey);
				ippFree(bnPubX, bnPubY, bnPoint, bnEcc);
				throw new CryptoException("get d error!");
			}
			// All native handles are released before the key objects are built, since the key
			// bytes have already been copied into Java arrays.
			ippFree(bnPubX, bnPubY, bnPrvKey, bnPoint, bnEcc);

			ECCrefPublicKey publicKey = new ECCrefPublicKey(keysize, bytesPubX, bytesPubY);
			ECCrefPrivateKey privateKey = new ECCrefPrivateKey(keysize, bytesPrvKey);
			return new ECCrefKeyPair(publicKey, privateKey);
		} else {
			ippFree(bnPrvKey, bnPoint, bnEcc);
			throw new CryptoException("generate ecc keypair error");
		}
	}

	/**
	 * Loads the input bytes and the private key's encode() output into native numbers on the curve
	 * chosen by the key's bit size. It runs the native DSA signing routine and returns the
	 * signature as a two-element array holding r first, then s.
	 */
	@Override
	public byte[][] ecDsaSign(ECCrefPrivateKey privateKey, byte[] data) throws CryptoException {
		if (privateKey == null) {
			throw new CryptoException("the private key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}

		int curveType = getECCCurveType(privateKey.getBits());

		long bnEcc = InfosecIPPSM.ecc.ippEccNew(curveType,  privateKey.getBits());
		// The digest number is sized in bits from the input length; a 32-byte input gives 32 << 3
		// = 256 bits.
		long bnDigest = InfosecIPPSM.ecc.ippBnNew(data.length << 3);
		if (InfosecIPPSM.ecc.ippBnSet(bnDigest, data, data.length) <= 0) {
			ippFree(bnDigest, bnEcc);
			throw new CryptoException("set digest failed!");
		}

		long bnPrvKey = InfosecIPPSM.ecc.ippBnNew(privateKey.getBits());
		if (InfosecIPPSM.ecc.ippBnSet(bnPrvKey, privateKey.encode(), privateKey.encode().length) <= 0) {
			ippFree(bnPrvKey, bnDigest, bnEcc);
			throw new CryptoException("set private key failed!");
		}
		long bnR = InfosecIPPSM.ecc.ippBnNew(privateKey.getBits());
		long bnS = InfosecIPPSM.ecc.ippBnNew(privateKey.getBits());
		// r and s are each given a fixed width of (bits + 7) / 8 bytes, so both halves of the signature
		// have the same length.
		int bytes = (privateKey.getBits() + 7) / 8;
		byte[] r = new byte[bytes];
		byte[] s = new byte[bytes];
		// On success r and s are copied out at the fixed width, and each of the five handles is
		// freed before returning.
		if (InfosecIPPSM.ecc.ippEccDsaSign(bnEcc, privateKey.getBits(), bnDigest, bnPrvKey, bnR, bnS) != 0) {
			if (InfosecIPPSM.ecc.ippBnGet(bnR, r, bytes) <= 0) {
				System.out.printf("get r error!\n");
				InfosecIPPSM.ecc.ippFree(bnR);
				ippFree(bnS, bnPrvKey, bnDigest, bnEcc);
				throw new CryptoException("get r error!");
			}
			if (InfosecIPPSM.ecc.ippBnGet(bnS, s, bytes) <= 0) {
				System.out.printf("get s error!\n");
				InfosecIPPSM.ecc.ippFree(bnS);
				ippFree(bnR, bnPrvKey, bnDigest, bnEcc);
				throw new CryptoException("get s error!");
			}
			InfosecIPPSM.ecc.ippFree(bnDigest);
			InfosecIPPSM.ecc.ippFree(bnEcc);
			InfosecIPPSM.ecc.ippFree(bnR);
			InfosecIPPSM.ecc.ippFree(bnS);
			InfosecIPPSM.ecc.ippFree(bnPrvKey);
			return new byte[][] { r, s };
		} else {
			ippFree(bnR, bnS, bnPrvKey, bnDigest, bnEcc);
			throw new CryptoException("ECC Dsa sign error: ");
		}
	}

	/**
	 * Rebuilds the public key as a native point from its X and Y coordinates, loads the input, r
	 * and s into native numbers, and runs native verification on the curve chosen by the key's bit
	 * size. Every exit, successful or not, frees all seven handles allocated so far.
	 */
	@Override
	public boolean eccDsaVerify(ECCrefPublicKey publicKey, byte[] data, byte[] r, byte[] s) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoException("the public key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}

		int bits = publicKey.getBits();
		int curveType = getECCCurveType(bits);

		long bnEcc = InfosecIPPSM.ecc.ippEccNew(curveType, bits);
		long bnDigest = InfosecIPPSM.ecc.ippBnNew(data.length << 3);// byte to bit
		if (InfosecIPPSM.ecc.ippBnSet(bnDigest, data, data.length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnDigest);
			InfosecIPPSM.ecc.ippFree(bnEcc);
			throw new CryptoException("set digest failed!");
		}

		long bnPoint = InfosecIPPSM.ecc.ippPointNew(bits);
		long bnPubX = InfosecIPPSM.ecc.ippBnNew(bits);
		long bnPubY = InfosecIPPSM.ecc.ippBnNew(bits);
		if (InfosecIPPSM.ecc.ippBnSet(bnPubX, publicKey.getX(), publicKey.getX().length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnPubX);
			ippFree(bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set qx failed!");
		}
		if (InfosecIPPSM.ecc.ippBnSet(bnPubY, publicKey.getY(), publicKey.getY().length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnPubY);
			ippFree(bnPubX, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set qy failed!");
		}
		// The point must be assembled from X and Y before verification can use it. X and Y stay
		// allocated until the end so every exit can free them along with the rest.
		if (InfosecIPPSM.ecc.ippPointSet(bnEcc, bnPoint, bnPubX, bnPubY) <= 0) {
			ippFree(bnPubX, bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set public key point failed!");
		}

		long bnR = InfosecIPPSM.ecc.ippBnNew(bits);
		long bnS = InfosecIPPSM.ecc.ippBnNew(bits);
		if (InfosecIPPSM.ecc.ippBnSet(bnR, r, r.length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnR);
			ippFree(bnS, bnPubX, bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set r failed!");
		}
		if (InfosecIPPSM.ecc.ippBnSet(bnS, s, s.length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnS);
			ippFree(bnR, bnPubX, bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set s failed!");
		}

		// A nonzero result means the signature matched and true is returned; otherwise the handles
		// are freed and CryptoException is thrown, so false is never returned.
		if (InfosecIPPSM.ecc.ippEccDsaVerify(bnEcc, bits, bnDigest, bnPoint, bnR, bnS) != 0) {
			InfosecIPPSM.ecc.ippFree(bnDigest);
			InfosecIPPSM.ecc.ippFree(bnPoint);
			InfosecIPPSM.ecc.ippFree(bnEcc);
			InfosecIPPSM.ecc.ippFree(bnPubX);
			InfosecIPPSM.ecc.ippFree(bnPubY);
			InfosecIPPSM.ecc.ippFree(bnR);
			InfosecIPPSM.ecc.ippFree(bnS);
			return true;
		} else {
			ippFree(bnDigest, bnPoint, bnEcc, bnPubX, bnPubY, bnR, bnS);
			throw new CryptoException("EC DSA verify error ");
		}
	}

	/**
	 * Follows ecDsaSign step for step, with the same handle allocation, fixed-width r and s and
	 * cleanup order, but calls the native NR signing routine instead of the DSA one.
	 */
	@Override
	public byte[][] ecNrSign(ECCrefPrivateKey privateKey, byte[] data) throws CryptoException {
		if (privateKey == null) {
			throw new CryptoException("the private key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}

		int curveType = getECCCurveType(privateKey.getBits());

		long bnEcc = InfosecIPPSM.ecc.ippEccNew(curveType, privateKey.getBits());
		long bnDigest = InfosecIPPSM.ecc.ippBnNew(data.length << 3);
		if (InfosecIPPSM.ecc.ippBnSet(bnDigest, data, data.length) <= 0) {
			ippFree(bnDigest, bnEcc);
			throw new CryptoException("set digest failed!");
		}

		long bnPrvKey = InfosecIPPSM.ecc.ippBnNew(privateKey.getBits());
		if (InfosecIPPSM.ecc.ippBnSet(bnPrvKey, privateKey.encode(), privateKey.encode().length) <= 0) {
			ippFree(bnPrvKey, bnDigest, bnEcc);
			throw new CryptoException("set private key failed!");
		}
		long bnR = InfosecIPPSM.ecc.ippBnNew(privateKey.getBits());
		long bnS = InfosecIPPSM.ecc.ippBnNew(privateKey.getBits());
		int bytes = (privateKey.getBits() + 7) / 8;
		byte[] r = new byte[bytes];
		byte[] s = new byte[bytes];
		if (InfosecIPPSM.ecc.ippEccNrSign(bnEcc, privateKey.getBits(), bnDigest, bnPrvKey, bnR, bnS) != 0) {
			if (InfosecIPPSM.ecc.ippBnGet(bnR, r, bytes) <= 0) {
				System.out.printf("get r error!\n");
				InfosecIPPSM.ecc.ippFree(bnR);
				ippFree(bnS, bnPrvKey, bnDigest, bnEcc);
				throw new CryptoException("get r error!");
			}
			if (InfosecIPPSM.ecc.ippBnGet(bnS, s, bytes) <= 0) {
				System.out.printf("get s error!\n");
				InfosecIPPSM.ecc.ippFree(bnS);
				ippFree(bnR, bnPrvKey, bnDigest, bnEcc);
				throw new CryptoException("get s error!");
			}
			InfosecIPPSM.ecc.ippFree(bnDigest);
			InfosecIPPSM.ecc.ippFree(bnEcc);
			InfosecIPPSM.ecc.ippFree(bnR);
			InfosecIPPSM.ecc.ippFree(bnS);
			InfosecIPPSM.ecc.ippFree(bnPrvKey);
			return new byte[][] { r, s };
		} else {
			ippFree(bnR, bnS, bnPrvKey, bnDigest, bnEcc);
			throw new CryptoException("ECC Dsa sign error: ");
		}
	}

	/**
	 * Follows eccDsaVerify step for step, building the same point and number handles and freeing
	 * them on every exit, but calls the native NR verification routine.
	 */
	@Override
	public boolean eccNrVerify(ECCrefPublicKey publicKey, byte[] data, byte[] r, byte[] s) throws CryptoException {
		if (publicKey == null) {
			throw new CryptoException("the public key is null");
		}
		if (data == null || data.length == 0) {
			throw new CryptoException("the input data size is 0");
		}

		int bits = publicKey.getBits();
		int curveType = getECCCurveType(bits);

		long bnEcc = InfosecIPPSM.ecc.ippEccNew(curveType, bits);
		long bnDigest = InfosecIPPSM.ecc.ippBnNew(data.length << 3);// byte to bit
		if (InfosecIPPSM.ecc.ippBnSet(bnDigest, data, data.length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnDigest);
			InfosecIPPSM.ecc.ippFree(bnEcc);
			throw new CryptoException("set digest failed!");
		}

		long bnPoint = InfosecIPPSM.ecc.ippPointNew(bits);
		long bnPubX = InfosecIPPSM.ecc.ippBnNew(bits);
		long bnPubY = InfosecIPPSM.ecc.ippBnNew(bits);
		if (InfosecIPPSM.ecc.ippBnSet(bnPubX, publicKey.getX(), publicKey.getX().length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnPubX);
			ippFree(bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set qx failed!");
		}
		if (InfosecIPPSM.ecc.ippBnSet(bnPubY, publicKey.getY(), publicKey.getY().length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnPubY);
			ippFree(bnPubX, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set qy failed!");
		}
		if (InfosecIPPSM.ecc.ippPointSet(bnEcc, bnPoint, bnPubX, bnPubY) <= 0) {
			ippFree(bnPubX, bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set public key point failed!");
		}

		long bnR = InfosecIPPSM.ecc.ippBnNew(bits);
		long bnS = InfosecIPPSM.ecc.ippBnNew(bits);
		if (InfosecIPPSM.ecc.ippBnSet(bnR, r, r.length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnR);
			ippFree(bnS, bnPubX, bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set r failed!");
		}
		if (InfosecIPPSM.ecc.ippBnSet(bnS, s, s.length) <= 0) {
			InfosecIPPSM.ecc.ippFree(bnS);
			ippFree(bnR, bnPubX, bnPubY, bnPoint, bnDigest, bnEcc);
			throw new CryptoException("set s failed!");
		}

		if (InfosecIPPSM.ecc.ippEccNrVerify(bnEcc, bits, bnDigest, bnPoint, bnR, bnS) != 0) {
			InfosecIPPSM.ecc.ippFree(bnDigest);
			InfosecIPPSM.ecc.ippFree(bnPoint);
			InfosecIPPSM.ecc.ippFree(bnEcc);
			InfosecIPPSM.ecc.ippFree(bnPubX);
			InfosecIPPSM.ecc.ippFree(bnPubY);
			InfosecIPPSM.ecc.ippFree(bnR);
			InfosecIPPSM.ecc.ippFree(bnS);
			return true;
		} else {
			ippFree(bnDigest, bnPoint, bnEcc, bnPubX, bnPubY, bnR, bnS);
			throw new CryptoException("EC DSA verify error ");
		}
	}

	/** Frees each of the given native handles once. */
	private static void ippFree(long... handles) {
		// Varargs lets each failure branch release, in a single call, whatever set of handles it
		// still holds; an empty argument list frees nothing.
		for (long handle : handles) {
			InfosecIPPSM.ecc.ippFree(handle);
		}
	}

	/**
	 * Maps a key size in bits to the native curve type, for example 384 to the type of
	 * ippECPstd384r1. Any size not listed leaves the type at 0, and that value is passed on
	 * unchanged to the native curve constructor.
	 */
	private int getECCCurveType(int keysize) {
		int curveType = 0;
		switch (keysize) {
		case 192:
			curveType = IPPECCCurveEnum.ippECPstd192r1.getType();
			break;
		case 224:
			curveType = IPPECCCurveEnum.ippECPstd224r1.getType();
			break;
		case 239:
			curveType = IPPECCCurveEnum.IppECCBStd239k1.getType();
			break;
		case 256:
			curveType = IPPECCCurveEnum.ippECPstd256r1.getType();
			break;
		case 384:
			curveType = IPPECCCurveEnum.ippECPstd384r1.getType();
			break;
		case 521:
			curveType = IPPECCCurveEnum.ippECPstd521r1.getType();
			break;

		}
		return curveType;
	}

	@Override
	public CardRSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException {
		return null;
	}

	@Override
	public byte[] rsaEncrypt(byte[] plain, int plainlen, CardRSArefKeyPair keyPair) throws CryptoException {
		return null;
	}

	@Override
	public byte[] rsaDecrypt(byte[] cipher, int cipherlen, CardRSArefKeyPair keyPair) throws CryptoException {
		return null;
	}

	@Override
	public SM2refPublicKey sm2GenIntenalKeyPair(int keyIndex, int keyType) throws CryptoException {
		return null;
	}

	@Override
	public byte[] sm2InternalSign(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		return null;
	}

	@Override
	public boolean sm2InternalVerify(int keyIndex, int keyType, byte[] hash, byte[] signature) throws CryptoException {
		return false;
	}

	@Override
	public byte[] sm2InternalEncrypt(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		return null;
	}

	@Override
	public byte[] sm2InternalDecrypt(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		return null;
	}

	@Override
	public RSArefPublicKey rsaGenIntenalKeyPair(int keyIndex, int keyType, int keyBits) throws CryptoException {
		return null;
	}

	@Override
	public byte[] rsaInternalPublicKeyOperation(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		return null;
	}

	@Override
	public byte[] rsaInternalPrivateKeyOperation(int keyIndex, int keyType, byte[] dataInput) throws CryptoException {
		return null;
	}

	@Override
	public byte[] generateRandom(int numBytes) throws CryptoException {
		return null;
	}

	@Override
	public byte[] externalEncrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
		return null;
	}

	@Override
	public byte[] internalEncrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		return null;
	}

	@Override
	public byte[] externalDecrypt(int algId, byte[] key, byte[] iv, byte[] input) throws CryptoException {
		return null;
	}

	@Override
	public byte[] internalDecrypt(int algId, int keyIndex, byte[] iv, byte[] input) throws CryptoException {
		return null;
	}

	@Override
	public int genInternalKey(int keyIndex, int defaultKeySize) throws CryptoException {
		return 0;
	}

	@Override
	public byte[] hash(int hashAlg, byte[] dataInput, int dataLen, byte[] dgst) {
		return null;
	}

}
