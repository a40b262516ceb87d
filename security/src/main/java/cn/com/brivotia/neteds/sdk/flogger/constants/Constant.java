package cn.com.brivotia.neteds.sdk.flogger.constants;

import java.nio.charset.Charset;

/**
 * Constants shared by the SDK.
 */
public final class Constant {

    /**
     * UTF-8, the charset of signed request strings and default text encoding
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    private Constant() {
    }
}
