package cn.com.brivotia.isfj.jcajce.provider.symmetric.util;

import cn.com.brivotia.isfj.crypto.RuntimeCryptoException;
import cn.com.brivotia.isfj.device.CbSms4Factory;
import cn.com.brivotia.isfj.device.sds.CbSms4Device;
import cn.com.brivotia.isfj.util.Arrays;
import cn.com.brivotia.isfj.util.Strings;
import cn.com.brivotia.isfj.util.encoders.Hex;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public class CbSms4BlockCipher extends CipherSpi {
	private byte[] key = null;
	private int blockSize;
	private int ivBlockSize;
	private String padd = "NoPadding";
	private String mode = "ECB";
	private int opmode;
	private byte[] iv = null;
	private byte[] ivRemain = null;
	private AlgorithmParameters ivParameters = null;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();

	public CbSms4BlockCipher(String fullName, int blockSize) {
		this.blockSize = blockSize;
		this.ivBlockSize = blockSize;
		this.iv = new byte[blockSize];
	}

	public CbSms4BlockCipher(String fullName, int blockSize, String padd,
			String mode) {
		this(fullName, blockSize);
		this.padd = padd;
		this.mode = mode;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] output = new byte[engineGetOutputSize(inputLen)];
		try {
			int outLen = engineDoFinal(input, inputOffset, inputLen, output, 0);
			byte[] outs = new byte[outLen];
			System.arraycopy(output, 0, outs, 0, outLen);
			return outs;
		} catch (ShortBufferException e) {
		}
		return null;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		if (input != null) {
			buf.write(input, inputOffset, inputLen);
		}
		if (buf.size() == 0)
			throw new BadPaddingException("the input data size is 0");
		byte[] ret = process();

		System.arraycopy(ret, 0, output, outputOffset, ret.length);
		if (iv.length > 0)
			System.arraycopy(ivRemain, 0, iv, 0, iv.length);
		return ret.length;
	}

	protected int engineGetBlockSize() {
		return blockSize;
	}

	protected byte[] engineGetIV() {
		return iv;
	}

	protected int engineGetOutputSize(int inputLen) {
		if (opmode == Cipher.ENCRYPT_MODE) {
			if (padd.equalsIgnoreCase("NoPadding"))
				return buf.size() + inputLen;
			else {
				return (((buf.size() + inputLen) / blockSize) + 1) * blockSize;
			}
		} else if (opmode == Cipher.DECRYPT_MODE) {
			if (padd.equalsIgnoreCase("NoPadding"))
				return buf.size() + inputLen;
			else {
				return buf.size() + inputLen;
			}
		} else
			return buf.size() + inputLen + blockSize;
	}

	protected AlgorithmParameters engineGetParameters() {
		return ivParameters;
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return key.getEncoded().length * 8;
	}

 @Override
 protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
  if (params != null && params instanceof IvParameterSpec) {
   iv = ((IvParameterSpec) params).getIV();
  } else {
   Arrays.fill(iv,(byte)0);
  }
  if (iv.length != ivBlockSize) {
   throw new InvalidAlgorithmParameterException("IV size is not blockSize");
  }

  if (iv.length > 0) {
   ivRemain = new byte[iv.length];
   System.arraycopy(iv, 0, ivRemain, 0, iv.length);
  }

  buf.reset();

   if (key.getEncoded().length % 16 == 0) {
    this.key = key.getEncoded();
   } else {
    throw new InvalidKeyException("key size invalid; key length: " + key.getEncoded().length);
   }
   if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.DECRYPT_MODE) {
    this.opmode = opmode;
   } else {
    throw new InvalidParameterException("unknown opmode " + opmode + " passed");
   }
 }
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameters) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		IvParameterSpec spec = null;
		if (params != null) {
			try {
				spec = (IvParameterSpec) params
						.getParameterSpec(IvParameterSpec.class);
				this.ivParameters = params;
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(
						"AlgorithmParameters get IvParameterSpec error:"
								+ e.getMessage());
			}
		}
		engineInit(opmode, key, spec, random);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		String amode = Strings.toUpperCase(mode);
		if (amode.equalsIgnoreCase("ECB")) {
			this.mode = "ECB";
		} else if (amode.equalsIgnoreCase("CBC")) {
			this.mode = "CBC";
		} else {
			throw new NoSuchAlgorithmException("can't support mode " + mode);
		}

	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		String apadd = Strings.toUpperCase(padding);
		if (apadd.equalsIgnoreCase("NOPADDING")) {
			this.padd = "NoPadding";
		} else if (apadd.equalsIgnoreCase("PKCS5PADDING")) {
			this.padd = "PKCS5Padding";
		} else if (apadd.equalsIgnoreCase("PKCS7PADDING")) {
			this.padd = "PKCS7Padding";
		} else
			throw new NoSuchPaddingException("Padding " + padding
					+ " unknown.");
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buf.write(input, inputOffset, inputLen);
		return buf.toByteArray();
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		buf.write(input, inputOffset, inputLen);
		System.arraycopy(buf.toByteArray(), 0, output, outputOffset, buf.size());
		return buf.size();
	}

	private byte[] process() throws BadPaddingException,
			IllegalBlockSizeException {
		byte[] src = buf.toByteArray();
		buf.reset();
		CbSms4Device device = null;
		try {
			device = CbSms4Factory.getInstance();
		} catch (Exception e) {
			throw new RuntimeCryptoException(e.getMessage());
		}
		// padding, when requested, is applied by the device
		if (padd.equalsIgnoreCase("NoPadding")) {
			if (src.length % 16 != 0)
				throw new IllegalBlockSizeException("input size Illegal; input: "
						+ new String(Hex.encode(src)));
		}
		byte[] result = null;
		if (opmode == Cipher.ENCRYPT_MODE) {
			try {
				result = device.encrypt(mode, padd, key, iv, src);

			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}

		} else if (opmode == Cipher.DECRYPT_MODE) {
			try {
				result = device.decrypt(mode, padd, key, iv, src);
			} catch (Exception e) {
				throw new RuntimeCryptoException(e.getMessage());
			}

		}
		return result;
	}

	public int getIvBlockSize() {
		return ivBlockSize;
	}

	public void setIvBlockSize(int ivBlockSize) {
		this.ivBlockSize = ivBlockSize;
	}
}
