/*
 * Checks that IPPRsa.main prints exactly the java.library.path system property, by capturing
 * standard output while it runs.
 */
package cn.com.brivotia.isfj.device.ipp.rsa;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IPPRsaTest {

    /** IPPRsa.main prints java.library.path. */
    @Test
    void mainPrintsLibraryPath() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            IPPRsa.main(new String[0]);
        } finally {
            // Restored in finally so standard output is back for later tests even when main
            // throws.
            System.setOut(old);
        }
        assertEquals(System.getProperty("java.library.path"), out.toString().trim());
    }
}
