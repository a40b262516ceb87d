package cn.com.brivotia.neteds.sdk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.brivotia.isfj.asn1.ASN1Integer;
import cn.com.brivotia.isfj.asn1.ASN1OctetString;
import cn.com.brivotia.isfj.asn1.ASN1Sequence;
import cn.com.brivotia.isfj.jcajce.provider.asymmetric.util.SM2Util;
import cn.com.brivotia.isfj.util.BigIntegers;
import cn.com.brivotia.isfj.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class Sm2DecryptDemoTest {

    /** The demo decrypts a raw C1x || C1y || C3 || C2 ciphertext made for its private key and prints the text. */
    @Test
    void demoPrintsThePlaintext() throws Exception {
        String text = "plaintext of the SM2 decrypt demo";
        BigInteger d = new BigInteger(Sm2DecryptDemo.privateKeyHex, 16); // also registers the provider
        Cipher c = Cipher.getInstance("SM2", "ISFJ");
        c.init(Cipher.ENCRYPT_MODE, SM2Util.pack2PublicKey(SM2Util.SM2_SPEC.getG().multiply(d)));
        // The provider's output holds C1x and C1y as integers, then C3 and C2 as octet strings, in
        // that order.
        ASN1Sequence der = ASN1Sequence.getInstance(c.doFinal(text.getBytes()));
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each coordinate is written as exactly 32 unsigned bytes, so a short value or a sign byte
        // cannot shift C3 and C2.
        for (int i = 0; i < 2; i++)
            raw.write(BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(der.getObjectAt(i)).getPositiveValue()));
        raw.write(ASN1OctetString.getInstance(der.getObjectAt(2)).getOctets());
        raw.write(ASN1OctetString.getInstance(der.getObjectAt(3)).getOctets());
        // This static field is the ciphertext the demo's main reads.
        Sm2DecryptDemo.cipherHex = Hex.toHexString(raw.toByteArray());

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        try {
            // Restoring stdout in finally keeps a failing demo from swallowing later test output.
            System.setOut(new PrintStream(captured, true));
            Sm2DecryptDemo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops the line separator the demo prints after the text.
        assertEquals(text, captured.toString().trim());
    }
}
