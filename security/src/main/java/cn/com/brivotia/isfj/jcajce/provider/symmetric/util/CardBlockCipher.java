/*
 * Implements a JCE cipher engine that sends symmetric encryption and decryption to a card device
 * obtained from CardFactory. ECB and CBC can be chosen through engineSetMode, and CTR, CFB and OFB
 * only through the constructor. Input collects in buf: engineUpdate hands on whole blocks and
 * keeps the remainder, and engineDoFinal processes whatever is left, adding or stripping PKCS
 * padding. Each process call drains buf, maps the algorithm name and mode to a device id through
 * getAlgId, and uses either raw key bytes or a device key index. engineInit must run before any
 * update, since it sets the IV, clears buf, and fixes the key and operation mode.
 */
package cn.com.brivotia.isfj.jcajce.provider.symmetric.util;

import cn.com.brivotia.device.card.ccore.SymmAlgType;
import cn.com.brivotia.isfj.crypto.InvalidCipherTextException;
import cn.com.brivotia.isfj.crypto.RuntimeCryptoException;
import cn.com.brivotia.isfj.device.CardFactory;
import cn.com.brivotia.isfj.device.crypto.ISDSCrypto;
import cn.com.brivotia.isfj.jcajce.spec.CardSecretKeySpec;
import cn.com.brivotia.isfj.util.Strings;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class CardBlockCipher extends CipherSpi
{
	private byte[] key = null;
	/**
	 * Nonzero means the key is held on the device at this index and no key bytes are sent; zero
	 * means the raw bytes in key are used.
	 */
	private int keyIndex = 0;
	private int blockSize;
	/**
	 * Length the IV must have at init time; equals blockSize unless changed through
	 * setIvBlockSize.
	 */
	private int ivBlockSize;
	private String padd = "NoPadding";
	private String mode = "ECB";
	private int opmode;
	/**
	 * Chaining value handed to the device; in CBC, engineUpdate replaces it with the last
	 * ciphertext block.
	 */
	private byte[] iv = null;
	/**
	 * Copy of the IV set at init, written back into iv by engineDoFinal so the next message starts
	 * from the same IV.
	 */
	private byte[] ivRemain = null;
	/**
	 * Set only when engineInit receives AlgorithmParameters; engineGetParameters returns it as is.
	 */
	private AlgorithmParameters ivParameters = null;
	private String algName;
	/**
	 * Holds input not yet sent to the device; engineUpdate leaves the partial tail here and
	 * engineDoFinal drains it.
	 */
	ByteArrayOutputStream buf = new ByteArrayOutputStream();

	public CardBlockCipher(String fullName, int blockSize)
	{
		this.algName = fullName;
		this.blockSize = blockSize;
		this.ivBlockSize = blockSize;
		// Zero-filled one-block IV, so the ECB branch of engineInit has an array to clear.
		this.iv = new byte[blockSize];
	}

	public CardBlockCipher(String fullName, int blockSize, String padd, String mode)
	{
		this(fullName, blockSize);
		this.padd = padd;
		this.mode = mode;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
	{
		// Sized by engineGetOutputSize so the length check in the overload below passes.
		byte[] output = new byte[engineGetOutputSize(inputLen)];
		try
		{
			int outLen = engineDoFinal(input, inputOffset, inputLen, output, 0);
			byte[] outs = new byte[outLen];
			System.arraycopy(output, 0, outs, 0, outLen);
			return outs;
		}
		catch (ShortBufferException e)
		{
		}
		return null;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// Checked before any input is buffered, so a short output buffer leaves the pending data
		// unchanged.
		if (output.length - outputOffset < engineGetOutputSize(inputLen))
			throw new ShortBufferException("output buffer too short");
		if (input != null)
		{
			buf.write(input, inputOffset, inputLen);
		}
		// Padded decryption needs at least one block to strip padding from, so empty input is
		// rejected here.
		if (buf.size() == 0 && opmode == Cipher.DECRYPT_MODE && !padd.equalsIgnoreCase("NoPadding"))
			throw new BadPaddingException("the input data size is 0");
		// Empty unpadded input skips the device call and yields no bytes; empty padded encryption
		// still produces one full padding block.
		byte[] ret = buf.size() == 0 && padd.equalsIgnoreCase("NoPadding") ? new byte[0] : process(true);

		System.arraycopy(ret, 0, output, outputOffset, ret.length);
		// Restore the init IV so the chain advanced by engineUpdate does not carry into the next
		// message.
		if (iv.length > 0)
			System.arraycopy(ivRemain, 0, iv, 0, iv.length);
		return ret.length;
	}

	protected int engineGetBlockSize()
	{
		return blockSize;
	}

	protected byte[] engineGetIV()
	{
		return iv;
	}

	protected int engineGetOutputSize(int inputLen)
	{
		// Padded encryption always adds 1 to blockSize bytes: with blockSize 16, 20 pending bytes
		// give (20/16+1)*16 = 32, and 32 bytes give 48. Decryption returns the input size, since
		// stripping padding only shrinks it. Before init, opmode matches neither case, so one
		// extra block is allowed.
		if (opmode == Cipher.ENCRYPT_MODE)
		{
			if (padd.equalsIgnoreCase("NoPadding"))
				return buf.size() + inputLen;
			else
			{
				return (((buf.size() + inputLen) / blockSize) + 1) * blockSize;
			}
		}
		else if (opmode == Cipher.DECRYPT_MODE)
		{
			if (padd.equalsIgnoreCase("NoPadding"))
				return buf.size() + inputLen;
			else
			{
				return buf.size() + inputLen;
			}
		}
		else
			return buf.size() + inputLen + blockSize;
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return ivParameters;
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// Key size in bits from the encoded length; for example, 16 bytes give 128.
		return key.getEncoded().length * 8;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try
		{
			// The cast selects the AlgorithmParameters overload, which passes a null
			// IvParameterSpec on. IV errors surface as InvalidKeyException because this overload
			// cannot throw the parameter exception.
			engineInit(opmode, key, (AlgorithmParameters) null, random);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// IV sources in priority order: an explicit IvParameterSpec, zeros for ECB, a fresh random
		// IV for encryption; decryption without an IV fails.
		if (params != null && params instanceof IvParameterSpec)
		{
			iv = ((IvParameterSpec) params).getIV();
		}
		else if (mode.equalsIgnoreCase("ECB"))
		{
			Arrays.fill(iv, (byte) 0);
		}
		else if (opmode == Cipher.ENCRYPT_MODE)
		{
			// The random IV is ivBlockSize long, so it passes the length check below, and
			// engineGetIV returns it.
			iv = new byte[ivBlockSize];
			(random != null ? random : new SecureRandom()).nextBytes(iv);
		}
		else
		{
			throw new InvalidAlgorithmParameterException("no IV set when one expected");
		}
		// A caller-supplied IV must be exactly ivBlockSize bytes, for example 16 when the block is
		// 16 bytes.
		if (iv.length != ivBlockSize)
		{
			throw new InvalidAlgorithmParameterException("IV size is not blockSize");
		}

		if (iv.length > 0)
		{
			ivRemain = new byte[iv.length];
			System.arraycopy(iv, 0, ivRemain, 0, iv.length);
		}

		// Discard any input left from an earlier message.
		buf.reset();

		// Cleared first so a device key index from a previous init is not used along with a raw
		// key.
		this.keyIndex = 0;
		if (key instanceof CardSecretKeySpec)
		{
			CardSecretKeySpec spec = (CardSecretKeySpec) key;
			// Index 0 means the spec carries raw key bytes. Any other index selects a key stored
			// on the device and leaves the key field as it was.
			if (spec.getKeyIndex() == 0)
			{
				this.key = key.getEncoded();
			}
			else
			{
				this.keyIndex = spec.getKeyIndex();
			}
		}
		else
		{
			// Ordinary keys must be a whole number of 8-byte units: 16 or 24 bytes pass, while 20
			// bytes is rejected.
			if (key.getEncoded().length % 8 != 0)
			{
				throw new InvalidKeyException("key size invalid; key length: " + key.getEncoded().length);
			}
			this.key = key.getEncoded();
		}

		// Only encrypt and decrypt are accepted; any other opmode raises
		// InvalidParameterException.
		if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE)
		{
			this.opmode = opmode;
		}
		else
			throw new InvalidParameterException("unknown opmode " + opmode + " passed");
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		IvParameterSpec spec = null;
		if (params != null)
		{
			try
			{
				// The parameters must yield an IvParameterSpec, and they are kept only when that
				// succeeds.
				spec = params.getParameterSpec(IvParameterSpec.class);
				this.ivParameters = params;
			}
			catch (InvalidParameterSpecException e)
			{
				throw new InvalidAlgorithmParameterException("AlgorithmParameters get IvParameterSpec error:" + e.getMessage());
			}
		}
		engineInit(opmode, key, spec, random);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		// Only ECB and CBC can be selected here; CTR, CFB and OFB reach getAlgId only through the
		// four-argument constructor.
		String amode = Strings.toUpperCase(mode);
		if (amode.equalsIgnoreCase("ECB"))
		{
			this.mode = "ECB";
		}
		else if (amode.equalsIgnoreCase("CBC"))
		{
			this.mode = "CBC";
		}
		else
		{
			throw new NoSuchAlgorithmException("can't support mode " + mode);
		}
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		// The PKCS5 and PKCS7 names are both accepted, and process handles them alike.
		String apadd = Strings.toUpperCase(padding);
		if (apadd.equalsIgnoreCase("NOPADDING"))
		{
			this.padd = "NoPadding";
		}
		else if (apadd.equalsIgnoreCase("PKCS5PADDING"))
		{
			this.padd = "PKCS5Padding";
		}
		else if (apadd.equalsIgnoreCase("PKCS7PADDING"))
		{
			this.padd = "PKCS7Padding";
		}
		else
			throw new NoSuchPaddingException("Padding " + padding + " unknown.");
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		// Sized for all buffered plus new bytes, the most engineUpdate can emit; the result is
		// trimmed to the count actually produced.
		byte[] output = new byte[buf.size() + inputLen];
		try
		{
			return Arrays.copyOf(output, engineUpdate(input, inputOffset, inputLen, output, 0));
		}
		catch (ShortBufferException e)
		{
			throw new RuntimeCryptoException(e.getMessage());
		}
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
	{
		// ECB and CBC hand on the whole blocks (the last one waits for doFinal when decrypting with padding); other modes wait for doFinal
		int len = !mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("CBC") ? 0
				: (buf.size() + inputLen - (opmode == Cipher.DECRYPT_MODE && !padd.equalsIgnoreCase("NoPadding") ? 1 : 0)) / blockSize * blockSize;
		// With blockSize 16, 5 buffered and 30 new bytes, encryption hands on 35/16*16 = 32 bytes.
		// Padded decryption of exactly 32 bytes hands on (32-1)/16*16 = 16 and keeps the last
		// block for padding removal.
		if (output.length - outputOffset < len)
			throw new ShortBufferException("output buffer too short");
		buf.write(input, inputOffset, inputLen);
		if (len <= 0)
			return 0;
		// Send only the first len bytes to the device, then put the tail back into buf for the
		// next call.
		byte[] src = buf.toByteArray();
		buf.reset();
		buf.write(src, 0, len);
		try
		{
			// process(false) neither adds nor strips padding; len bytes of its result are copied
			// out.
			System.arraycopy(process(false), 0, output, outputOffset, len);
		}
		catch (IllegalBlockSizeException | BadPaddingException e)
		{
			throw new RuntimeCryptoException(e.getMessage());
		}
		buf.write(src, len, src.length - len);
		// Carry the CBC chain into the next call. The last ciphertext block is the last output
		// block when encrypting and the last input block when decrypting.
		if (mode.equalsIgnoreCase("CBC"))
			iv = opmode == Cipher.ENCRYPT_MODE ? Arrays.copyOfRange(output, outputOffset + len - blockSize, outputOffset + len) : Arrays.copyOfRange(src, len - blockSize, len);
		return len;
	}

	private int getAlgId()
	{
		// Stays 0 when the name and mode pair has no entry, for example 3DES with CTR.
		int algId = 0;
		if ("ECB".equalsIgnoreCase(mode))
		{
			if ("3DES".equalsIgnoreCase(algName))
			{
				// device id for 3DES in ECB mode
				algId = 2049;
			}
			else if ("AES".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_AES_ECB.getValue();
			}
			else if ("SM1".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SM1_ECB.getValue();
			}
			else if ("SM4".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SMS4_ECB.getValue();
			}
			else if ("SSF33".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SSF33_ECB.getValue();
			}
		}
		else if ("CBC".equalsIgnoreCase(mode))
		{
			if ("3DES".equalsIgnoreCase(algName))
			{
				// device id for 3DES in CBC mode
				algId = 2050;
			}
			else if ("AES".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_AES_CBC.getValue();
			}
			else if ("SM1".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SM1_CBC.getValue();
			}
			else if ("SM4".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SMS4_CBC.getValue();
			}
			else if ("SSF33".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SSF33_CBC.getValue();
			}
		}
		else if ("CTR".equalsIgnoreCase(mode))
		{
			if ("AES".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_AES_CTR.getValue();
			}
			else if ("SM1".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SM1_CTR.getValue();
			}
			else if ("SM4".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SMS4_CTR.getValue();
			}
			else if ("SSF33".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SSF33_CTR.getValue();
			}
		}
		else if ("CFB".equalsIgnoreCase(mode))
		{
			if ("AES".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_AES_CFB.getValue();
			}
			else if ("SM1".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SM1_CFB.getValue();
			}
			else if ("SM4".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SMS4_CFB.getValue();
			}
			else if ("SSF33".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SSF33_CFB.getValue();
			}
		}
		else if ("OFB".equalsIgnoreCase(mode))
		{
			if ("AES".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_AES_OFB.getValue();
			}
			else if ("SM1".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SM1_OFB.getValue();
			}
			else if ("SM4".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SMS4_OFB.getValue();
			}
			else if ("SSF33".equalsIgnoreCase(algName))
			{
				algId = SymmAlgType.SGD_SSF33_OFB.getValue();
			}
		}
		return algId;
	}

	private byte[] process(boolean last) throws BadPaddingException, IllegalBlockSizeException
	{
		// Takes all pending bytes and empties buf; the device is fetched afresh on each call.
		byte[] src = buf.toByteArray();
		buf.reset();
		ISDSCrypto device = null;
		try
		{
			device = CardFactory.getInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeCryptoException(e.getMessage());
		}
		if (padd.equalsIgnoreCase("NoPadding"))
		{
			// Unpadded data must fill whole blocks, except in CTR, OFB and CFB, which pass at any
			// length.
			if (src.length % blockSize != 0)
			{
				if (!mode.equalsIgnoreCase("CTR") && !mode.equalsIgnoreCase("OFB") && !mode.equalsIgnoreCase("CFB"))
				{
					throw new IllegalBlockSizeException("数据长度[" + src.length + "]分组长度[" + blockSize + "]");
				}
			}
		}
		else
		{
			if (padd.equalsIgnoreCase("PKCS5PADDING") || padd.equalsIgnoreCase("PKCS7PADDING"))
			{
				// Padding is added only on the final encryption call; engineUpdate calls pass
				// whole blocks unpadded.
				if (opmode == Cipher.ENCRYPT_MODE && last)
				{
					// Always adds 1 to blockSize bytes, each holding the pad count. With blockSize
					// 16, 20 bytes become 32 ending in twelve bytes of 12, and 32 bytes become 48
					// ending in sixteen bytes of 16.
					int newlen = src.length / blockSize + 1;
					byte[] tmpSrc = new byte[newlen * blockSize];
					byte filledValue = (byte) (newlen * blockSize - src.length);
					for (int i = src.length; i < tmpSrc.length; i++)
					{
						tmpSrc[i] = filledValue;
					}
					System.arraycopy(src, 0, tmpSrc, 0, src.length);
					src = tmpSrc;
				}

			}
		}

		byte[] result = null;
		int algId = getAlgId();
		if (opmode == Cipher.ENCRYPT_MODE)
		{
			try
			{
				// Raw key bytes go to the external call; a device key index goes to the internal
				// one.
				if (keyIndex == 0)
				{
					result = device.externalEncrypt(algId, key, iv, src);
				}
				else
				{
					result = device.internalEncrypt(algId, keyIndex, iv, src);
				}

			}
			catch (Exception e)
			{
				throw new RuntimeCryptoException(e.getMessage());
			}

		}
		else if (opmode == Cipher.DECRYPT_MODE)
		{
			try
			{
				if (keyIndex == 0)
				{
					result = device.externalDecrypt(algId, key, iv, src);
				}
				else
				{
					result = device.internalDecrypt(algId, keyIndex, iv, src);
					
				}
				// Only the final decryption strips padding. A bad pad found by padCount is
				// rethrown below as RuntimeCryptoException, not BadPaddingException.
				if(last && (padd.equalsIgnoreCase("PKCS5PADDING") || padd.equalsIgnoreCase("PKCS7PADDING"))){
					int len =result.length- this.padCount(result);
					byte[] tmp = new byte[len];
					System.arraycopy(result, 0, tmp, 0, len);
					result = tmp;
				}
			}
			catch (Exception e)
			{
				throw new RuntimeCryptoException(e.getMessage());
			}

		}
		return result;
	}

	public int getIvBlockSize()
	{
		return ivBlockSize;
	}

	/**
	 * Takes effect at the next engineInit, which checks and generates IVs against this length.
	 */
	public void setIvBlockSize(int ivBlockSize)
	{
		this.ivBlockSize = ivBlockSize;
	}
	/**
     * return the value of the last block in the passed array.
     * 
     * @param in a padded block.
     * @return the value of the padding.
     * @throws InvalidCipherTextException if the padding is badly formed or
     *             invalid.
     */
    private int padCount(byte[] in) throws InvalidCipherTextException
    {
        // The last byte gives the pad length; a block ending 03 03 03 yields 3.
        int count = in[in.length - 1] & 0xFF;
        byte countAsbyte = (byte) count;

        // A count of 0, or one larger than the array, is invalid.
        int failed = (count > in.length | count == 0) ? 1 : 0;

        // Every byte is visited without early exit, and each of the last count bytes must equal
        // the count.
        for (int i = 0; i < in.length; i++)
        {
            failed |= (((in.length - i) <= count) & (in[i] != countAsbyte)) ? 1 : 0;
        }

        if (failed != 0)
        {
            throw new InvalidCipherTextException("pad block corrupted");
        }

        return count;
    }
}
