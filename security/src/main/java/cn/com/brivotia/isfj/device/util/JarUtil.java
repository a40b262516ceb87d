package cn.com.brivotia.isfj.device.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Finds the jar (or classes folder) a class was loaded from: its folder and its file name.
 */
public class JarUtil {
    private String jarName;
    private String jarPath;

    public JarUtil(Class<?> clazz) {
        // For a class with no code source, such as a bootstrap class, getCodeSource() is null and
        // this line throws NullPointerException.
        String path = clazz.getProtectionDomain().getCodeSource().getLocation().getFile();
        try {
            // The URL path is percent-encoded, so decoding turns, for example, %20 back into a
            // space.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        File file = new File(path);
        this.jarName = file.getName();
        this.jarPath = file.getParentFile().getAbsolutePath();
    }

    public String getJarName() {
        return jarName;
    }

    public String getJarPath() {
        return jarPath;
    }
}
