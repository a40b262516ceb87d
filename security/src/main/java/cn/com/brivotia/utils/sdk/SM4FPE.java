/*
 * Wraps a native format-preserving-encryption library reached through JNI. A static initializer,
 * run once when the class is first initialized, picks a bundled library name from the OS name, bit
 * width and architecture. It copies that classpath resource into a temp file under
 * java.io.tmpdir/fpe and loads it with System.load. After that, fpe forwards a filled
 * FPEDescriptor to encryptNative and returns its int array.
 */
package cn.com.brivotia.utils.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SM4FPE {

    static {
        String libraryName = "libsm4fpe_x86_64.so";
        Properties pro = System.getProperties();
        String osName = pro.getProperty("os.name");
        String osArchName = pro.getProperty("os.arch");
        String osBits = pro.getProperty("sun.arch.data.model");
        String fileSuffixName = ".so";

        // Missing properties default to linux and 64 bits, so a 64-bit Linux library is the
        // fallback.
        if (osName == null || osName.length() == 0) {
            osName = "linux";
        }
        if (osBits == null || osBits.length() == 0) {
            osBits = String.valueOf(64);
        }

        // Matching is a case-insensitive substring test, e.g. "Windows 10" with model 64 selects
        // sm4fpe_x64.dll.
        if (osName.toLowerCase().contains("linux")) {
            if (osBits.equals("32")) {
                libraryName = "libsm4fpe_x86.so";
            } else if (osArchName.equals("aarch64")) {
                libraryName = "libsm4fpe_aarch64.so";
            } else {
                libraryName = "libsm4fpe_x86_64.so";
            }
            fileSuffixName = ".so";
        } else if (osName.toLowerCase().contains("windows")) {
            if (osBits.equals("32")) {
                libraryName = "sm4fpe_x86.dll";
            } else {
                libraryName = "sm4fpe_x64.dll";
            }
            fileSuffixName = ".dll";
        } else {
            // Other systems only print a notice and keep the initial x86_64 name and .so suffix,
            // so extraction and loading still run.
            System.out.println("unsupported system");
            System.out.println("os.name:" + osName + ", os.arch:" + osArchName + ", sun.arch.data.model:" + osBits);

        }
        String tmpdir = System.getProperty("java.io.tmpdir") + "/fpe";
        File tempDir = new File(tmpdir);
        if (!tempDir.exists()) {
            boolean mkdir = tempDir.mkdirs();
            System.out.println("create temp dir:"+mkdir);
        }
        // System.load requires an absolute path, which this directory gives the temp file.
        File file = tempDir.getAbsoluteFile();

        try {
            // Extract a file
            File temp = File.createTempFile("Info", "SM4FPE" + fileSuffixName, file);
            InputStream in = SM4FPE.class.getClassLoader().getResourceAsStream(libraryName);
            FileOutputStream out = new FileOutputStream(temp);
            byte[] b = new byte[63];
            int num = 0;
            while ((num = in.read(b)) > 0) {
                out.write(b, 0, num);
            }
            out.flush();
            out.close();
            in.close();

            // Load jni library
            System.load(temp.getPath());

            temp.deleteOnExit();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    private native int[] encryptNative(FPEDescriptor descriptor);

    public int[] fpe(FPEDescriptor descriptor) {
        return encryptNative(descriptor);
    }

    public int errCode;
}
