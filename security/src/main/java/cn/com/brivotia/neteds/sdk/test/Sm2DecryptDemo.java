/*
 * Decrypts a fixed SM2 ciphertext with the ISFJ provider and prints the plaintext. main turns the
 * hex constants into bytes, builds public and private key objects, cuts the concatenated
 * ciphertext into 32-byte C1 coordinates, a 32-byte C3 and a variable-length C2, then wraps them
 * in a DER SEQUENCE of two INTEGERs and two OCTET STRINGs. The provider's Cipher decrypts that
 * encoding. toUnsignedBigInteger reads the key scalar and coordinates as non-negative numbers.
 */
package cn.com.brivotia.neteds.sdk.test;

import cn.com.brivotia.isfj.asn1.ASN1Encodable;
import cn.com.brivotia.isfj.asn1.ASN1Integer;
import cn.com.brivotia.isfj.asn1.ASN1Sequence;
import cn.com.brivotia.isfj.asn1.DEROctetString;
import cn.com.brivotia.isfj.asn1.DERSequence;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.util.SM2Util;
import cn.com.brivotia.isfj.jce.provider.ISFJProvider;
import cn.com.brivotia.isfj.util.FormatBytesUtil;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Security;

import javax.crypto.Cipher;

public class Sm2DecryptDemo {
	static {
		// Runs when the class loads, before main, so the "ISFJ" provider name resolves in
		// Cipher.getInstance.
		Security.addProvider(new ISFJProvider());
	}
	private static final String hexDigits = "0123456789abcdef";

	/**
	 * 64 byte Hex (x || y)
	 */
	static String publicKeyHex = "75BC5A314F646474BBE584AB21BB46CF26D0FB7C8242F6269ECE1BD7EC903AD139AD9440D7E58AB71A7F5A6AA2ACF2F7044DAB970AACB20411CF77DEABCEDE90";

	static String certificateHex = "4f9cb5189214abc89c47f769c05b47504759ee5d8b07761bfff204b285aa45ca5dadbc183c726a241e38b44594eb0c8017a7b08e234b3a5377b19b2bcbd10f680001ee308201ea3082018da0030201020205312d9bc2ed300c06082a811ccf550183750500302f310b300906035504061302636e310f300d060355040a0c06534657332e36310f300d06035504030c06434136313432301e170d3136313230393036343931375a170d3139313232353036343931375a30143112301006035504030c097368656e796c6164763059301306072a8648ce3d020106082a811ccf5501822d03420004192022c8cae74e9ca502604bb516f329adb5ab0d62850b7a0e9ae0870afbafd0818b4114f8d496d598ac30b167a087e84e8ab571d605492f035a54f43d550dbba381ae3081ab301f0603551d23041830168014f0b6ddf7d0d698f8bddc21b68718922940ce663630090603551d130402300030510603551d1f044a30483046a044a042a440303e3110300e06035504030c0763726c31363633310c300a060355040b0c0363726c310f300d060355040a0c06534657332e36310b300906035504061302636e300b0603551d0f040403020430301d0603551d0e041604149ed47e1434ca863874cb3a04d72e0068b4a0b417300c06082a811ccf55018375050003490030460221008ef08411b672f0d792af413424a4651ac96466a73591ac6ab71bcd7a2bb93664022100b49b96fdc71fdbc6f2cdfb28582e263b02eea064aeda5ef2f91ca13823a689f2";

	/**
	 * 64 byte Hex
	 */
	static String signatureHex = "dd7e4a4e35c7625bc9f832778f616db5ffe3384159e43e05c9e119e00979e8cf2af23e80bbe9853915bf81bc54a4e926451fefbdc914a553ddc60cfac3b6e2e8";

	/**
	 * 32 byte Hex
	 */
	static String privateKeyHex = "FD6D0BFDC1B7C1DDF185FBB9B76072CAEBC766D297168449D09D2213FE5603E2";

	/**
	 * Hex: C1x || C1y || C3 || C2
	 */
	static String cipherHex = "2D5A6093EE683FFF8CF2F0085B2A24A3402E9052CBC3257E98984F414475A9BD403FED0264B19C3CEC40C0B4E75999B86F07B710EE320275DB94E312E41262822CE0AFC1433C39ABF3F5C5EE963F3C2845864326CE44FA55406C8050E49E7700418F6E6D01CED6948F87E01F84F310B7B6C57BE490B24F4211DB202172BF45E8\n";

	public static void main(String[] args) throws Exception {
		byte[] publicKey = FormatBytesUtil.hexStringToBytes(publicKeyHex);
		byte[] certificate = FormatBytesUtil.hexStringToBytes(certificateHex);
		byte[] signature = FormatBytesUtil.hexStringToBytes(signatureHex);
		byte[] privateKey = FormatBytesUtil.hexStringToBytes(privateKeyHex);
		byte[] cipher = FormatBytesUtil.hexStringToBytes(cipherHex);

		java.security.PublicKey publicKey1 = SM2Util.pack2PublicKey(SM2Util.pack2Point(publicKey));
		// Reading the key bytes as unsigned keeps a leading byte of 0x80 or above from producing a
		// negative scalar.
		java.security.PrivateKey privateKey1 = SM2Util.pack2PrivateKey(toUnsignedBigInteger(privateKey));

		// 取出r和s
		byte[] rbyt = new byte[32];
		byte[] sbyt = new byte[32];
		System.arraycopy(signature, 0, rbyt, 0, 32);
		System.arraycopy(signature, 32, sbyt, 0, 32);

		BigInteger r = toUnsignedBigInteger(rbyt);
		BigInteger s = toUnsignedBigInteger(sbyt);

		byte[] m = FormatBytesUtil.hexStringToBytes(cipherHex);
		byte[] c1x = new byte[32];
		byte[] c1y = new byte[32];
		byte[] c3 = new byte[32];
		// C2 takes whatever follows the first 96 bytes; for example a 112-byte input leaves a
		// 16-byte C2, and an input shorter than 96 bytes throws NegativeArraySizeException.
		byte[] c2 = new byte[m.length - 96];
		System.arraycopy(m, 0, c1x, 0, 32);
		System.arraycopy(m, 32, c1y, 0, 32);
		System.arraycopy(m, 64, c3, 0, 32);
		System.arraycopy(m, 96, c2, 0, c2.length);

		BigInteger inner_x1 = toUnsignedBigInteger(c1x);
		BigInteger inner_y1 = toUnsignedBigInteger(c1y);
		// The coordinates are wrapped as ASN.1 INTEGERs, and DER encoding adds a leading zero byte
		// when the top bit is set.
		ASN1Integer x1 = new ASN1Integer(inner_x1);
		ASN1Integer y1 = new ASN1Integer(inner_y1);
		DEROctetString octetHash = new DEROctetString(c3);
		DEROctetString octetEne = new DEROctetString(c2);
		ASN1Encodable encodables[] = { x1, y1, octetHash, octetEne };
		ASN1Sequence sequence = new DERSequence(encodables);

		Cipher c = Cipher.getInstance("SM2", "ISFJ");
		c.init(Cipher.DECRYPT_MODE, privateKey1);
		// The provider receives the DER encoding of the sequence, not the raw concatenated bytes.
		byte[] text_byt = c.doFinal(sequence.getEncoded());
		// Uses the platform default charset, so non-ASCII plaintext may print differently on
		// different systems.
		String text = new String(text_byt);
		System.out.println(text);
	}

	public static BigInteger toUnsignedBigInteger(byte[] bin) {
		// Null and empty input both give zero; otherwise signum 1 reads the bytes as a big-endian
		// magnitude, so {0xFF} gives 255 rather than -1.
		if (bin == null)
			return BigInteger.ZERO;
		if (bin.length == 0)
			return BigInteger.ZERO;
		return new BigInteger(1, bin);
	}

}
