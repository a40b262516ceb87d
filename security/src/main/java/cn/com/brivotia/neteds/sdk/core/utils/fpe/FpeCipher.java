/*
 * Pulls the alphabet characters out of a slice of the text, maps them to numerals, and runs them
 * through the shared SM4FPE engine in FF1 mode. The results are written back at the same
 * positions. crypt clamps the range, records the positions, fills an FPEDescriptor and calls the
 * engine while holding a lock on that one shared engine.
 */
package cn.com.brivotia.neteds.sdk.core.utils.fpe;

import cn.com.brivotia.neteds.sdk.core.utils.fpe.config.Alphabet;
import cn.com.brivotia.neteds.sdk.core.utils.fpe.config.alphabet.CharArrayAlphabet;
import cn.com.brivotia.neteds.sdk.core.utils.fpe.transformer.AlphabetTransformer;
import cn.com.brivotia.utils.sdk.FPEDescriptor;
import cn.com.brivotia.utils.sdk.SM4FPE;

/**
 * Gateway format-preserving crypt (FF1 over SM4 through SM4FPE) of part of a text.
 * fpeModel picks the alphabet: 2 letters, 3 digits and letters, anything else (1, 0, null) digits.
 * Only the characters of that alphabet inside [startEncIndex, startEncIndex + encLength) change;
 * other characters and everything outside the range stay as they are.
 */
public class FpeCipher {

    /** FF1, the construction FPEDescriptor.fpe_alg names. */
    public static final int FPE_FF1 = 1;

    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final SM4FPE SM4_FPE = new SM4FPE();

    private FpeCipher() {
    }

    public static Alphabet alphabet(Integer fpeModel) {
        int model = fpeModel == null ? 1 : fpeModel;
        String chars = model == 2 ? LETTERS : model == 3 ? DIGITS + LETTERS : DIGITS;
        return new CharArrayAlphabet(chars.toCharArray());
    }

    public static String crypt(byte[] sm4Key, String text, Integer fpeModel, Integer startEncIndex, Integer encLength,
                               boolean encrypt) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        Alphabet alphabet = alphabet(fpeModel);
        AlphabetTransformer transformer = new AlphabetTransformer(alphabet);
        // The start is clamped into [0, length], and null or negative means 0; for example, start
        // 10 on a 6-character text becomes 6.
        int start = startEncIndex == null || startEncIndex < 0 ? 0 : Math.min(startEncIndex, text.length());
        // A null or non-positive length means up to the end; otherwise the end is capped at the
        // text length, so a text of length 11 with start 3 and length 4 gives end 7.
        int end = encLength == null || encLength <= 0 ? text.length() : Math.min(text.length(), start + encLength);

        // positions inside the range holding an alphabet character
        int[] pos = new int[end - start];
        StringBuilder numerals = new StringBuilder();
        // With the digit alphabet over "138-0013", pos becomes 0,1,2,4,5,6,7 and numerals becomes
        // "1380013", so the dash is skipped.
        for (int i = start; i < end; i++) {
            if (transformer.indexOf(text.charAt(i)) >= 0) {
                pos[numerals.length()] = i;
                numerals.append(text.charAt(i));
            }
        }
        FPEDescriptor descriptor = new FPEDescriptor();
        descriptor.encdec = encrypt ? FPEDescriptor.FPE_ENC : FPEDescriptor.FPE_DEC;
        descriptor.enc_alg = FPEDescriptor.FPE_BC_SM4;
        descriptor.fpe_alg = FPE_FF1;
        descriptor.radix = alphabet.radix();
        descriptor.p_in = transformer.transform(numerals.toString());
        descriptor.p_t = new byte[0];
        descriptor.p_key = sm4Key;
        int[] out;
        // The engine is one static instance and errCode is read from it after the call, so the
        // call and the read stay inside the same lock.
        synchronized (SM4_FPE) {
            out = SM4_FPE.fpe(descriptor);
            if (out == null) {
                throw new IllegalStateException("fpe failed, errCode " + SM4_FPE.errCode
                        + ", characters to encrypt: " + numerals.length());
            }
        }
        char[] result = text.toCharArray();
        String changed = transformer.transform(out);
        // Each output numeral goes back to the position its input came from, which leaves
        // separators and out-of-range characters untouched.
        for (int i = 0; i < changed.length(); i++) {
            result[pos[i]] = changed.charAt(i);
        }
        return new String(result);
    }
}
