package cn.com.brivotia.isfj.device.sds.local;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for native libraries unpacked from a jar.
 */
public class JARLibUtil {

    /** Makes the file executable by everyone (as chmod a+x). */
    public static void addExec(String fileName) throws IOException {
        File file = new File(fileName);
        // With false as the second argument, execute permission goes to all users and not only the
        // owner. A false return means the permission was not changed.
        if (!file.setExecutable(true, false)) {
            throw new IOException("cannot set execute permission on " + fileName);
        }
    }
}
