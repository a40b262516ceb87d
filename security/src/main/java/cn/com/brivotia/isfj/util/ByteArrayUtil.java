package cn.com.brivotia.isfj.util;

/**
 * Conversions between int arrays and byte arrays (4 big-endian bytes per int).
 */
public class ByteArrayUtil {

    /** Packs len ints of src starting at off into 4 * len bytes. */
    public static byte[] intArrayToByteArray(int[] src, int off, int len) {
        // The output is always 4 * len bytes. off + len must not exceed src.length. Example:
        // {0x01020304} gives 01 02 03 04.
        byte[] out = new byte[len * 4];
        for (int i = 0; i < len; i++) {
            int v = src[off + i];
            out[i * 4] = (byte) (v >>> 24);
            out[i * 4 + 1] = (byte) (v >>> 16);
            out[i * 4 + 2] = (byte) (v >>> 8);
            out[i * 4 + 3] = (byte) v;
        }
        return out;
    }

    /** Unpacks bytes (a multiple of 4 long) into ints, the inverse of intArrayToByteArray. */
    public static int[] byteArrayToIntArray(byte[] src) {
        // Up to 3 trailing bytes past a multiple of 4 are dropped. For example, 6 bytes give 1
        // int.
        int[] out = new int[src.length / 4];
        for (int i = 0; i < out.length; i++) {
            // The & 0xff mask stops sign extension, so byte 0x80 adds 0x80, not 0xffffff80.
            out[i] = ((src[i * 4] & 0xff) << 24) | ((src[i * 4 + 1] & 0xff) << 16)
                    | ((src[i * 4 + 2] & 0xff) << 8) | (src[i * 4 + 3] & 0xff);
        }
        return out;
    }
}
