package cn.com.brivotia.isfj.device.ipp.rsa;

import cn.com.brivotia.isfj.common.logging.Logger;
import cn.com.brivotia.isfj.common.logging.LoggerFactory;
import cn.com.brivotia.isfj.device.sds.local.JARLibUtil;
import cn.com.brivotia.isfj.device.util.JarUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * The Class IPPRsa.
 */
public class IPPRsa {

	/** The log. */
	private final static Logger log = LoggerFactory.getLogger(IPPRsa.class);

	/** The ipp jni lib. */
	public static InfosecIPPRsa ippRsa = new InfosecIPPRsa();

	/** Whether the native library is loaded; each load copies it to a new path, so it is loaded once. */
	private static boolean loaded = false;

	/**
	 * The main method.
	 *
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		System.out.println(System.getProperty("java.library.path"));
	}

	/**
	 * Load lib.
	 *
	 * @param zipFile
	 *            the zip file
	 * @param filename
	 *            the filename
	 */
	static void loadLib(ZipFile zipFile, String filename) {
		try {
			// Copy the native library from the jar to a new temporary directory only this user can
			// open, made afresh for each load
			String tmpPath = Files.createTempDirectory("ipprsa").toString() + "/" + filename.substring(filename.lastIndexOf("/") + 1);

			File tmpFile = new File(tmpPath);
			// The directory is new, so the file never exists yet and is always copied from the
			// jar entry.
			if (!tmpFile.exists()) {
				// Copying stops on a read of 0 or -1; both streams are closed whether or not the
				// copy fails.
				try (InputStream zipInputStream = zipFile.getInputStream(zipFile.getEntry(filename));
						FileOutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
					byte[] buffer = new byte[1024];
					int length = -1;
					while ((length = zipInputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, length);
					}
				}

				// Mode is set after the streams are closed, so chmod sees the complete file.
				JARLibUtil.addExec(tmpFile.getAbsolutePath());
			}
			// Load the library
			System.load(tmpFile.getAbsolutePath());
			// The file is deleted only after System.load has returned; a failed load throws first
			// and leaves the file in place.
			tmpFile.delete();
			tmpFile.getParentFile().delete();
		} catch (Exception e) {
			// Only the message is rethrown, so the original exception type and stack trace are
			// lost here.
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * Initialize.
	 */
	public static void initialize() {
		if (loaded) {
			return;
		}
		try {
			JarUtil jarUtil = new JarUtil(IPPRsa.class);
			// The jar is opened by path from JarUtil, so this works only when the class runs from
			// a jar; the ZipFile is closed once the library is loaded.
			try (ZipFile zipFile = new ZipFile(jarUtil.getJarPath() + "/" + jarUtil.getJarName())) {
				loadLib(zipFile, getJniLibName());
			}
			loaded = true;
		} catch (Exception ex) {
			log.info("load ZipFile Exception ex= " + ex.getMessage());
			ex.printStackTrace();
			// Any failure is reported as UnsatisfiedLinkError, the same error type a missing
			// native library raises.
			throw new UnsatisfiedLinkError(ex.getMessage());
		}

	}

	/**
	 * Gets the jni lib name.
	 *
	 * @return the jni lib name
	 */
	public static String getJniLibName() {
		// parseInt throws NumberFormatException if sun.arch.data.model is absent or not numeric,
		// before the OS check.
		int osBits = Integer.parseInt(System.getProperty("sun.arch.data.model"));
		String osArch = System.getProperty("os.arch");
		if (isWindowsOS()) {
			switch (osBits) {
			case 32:
				return "lib/win32/device.dll_32";
			case 64:
				return "lib/win64/device.dll_64";
			default:
				throw new RuntimeException("不支持的虚拟机架构(System.getProperty(\"sun.arch.data.model\") = " + osBits + ")");
			}
		} else if (isLinuxOS()) {
			switch (osBits) {
			case 32:
				// os.arch is compared to "arm" only on 32-bit Linux; 64-bit Linux always gets the
				// same library whatever the architecture.
				if (osArch.equalsIgnoreCase("arm")) {
					return "lib/arm32/libdevice.so_32";
				}
				return "lib/linux32/libdevice.so_32";
			case 64:
				return "lib/linux64/libipprsajni.so";
			default:
				throw new RuntimeException("不支持的虚拟机架构(System.getProperty(\"sun.arch.data.model\") = " + osBits + ")");
			}
		} else {
			throw new RuntimeException("不支持的操作系统(System.getProperty(\"os.name\") = " + System.getProperty("os.name") + ")");
		}
	}

	/**
	 * Adds the exec.
	 *
	 * @param fileName
	 *            the file name
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void addExec(String fileName) throws IOException {
		if (isLinuxOS()) {
			String chmod = "chmod a+x " + fileName;
			// The chmod process is started but not waited for, so it can still be running when the
			// caller continues.
			Runtime.getRuntime().exec(chmod);
		}
		return;
	}

	/**
	 * Checks if is windows os.
	 *
	 * @return true, if is windows os
	 */
	private static boolean isWindowsOS() {
		boolean isWindowsOS = false;
		// os.name is matched by lower-case prefix; any other OS makes getJniLibName throw.
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			isWindowsOS = true;
		}
		return isWindowsOS;
	}

	/**
	 * Checks if is linux os.
	 *
	 * @return true, if is linux os
	 */
	private static boolean isLinuxOS() {
		boolean isLinuxOS = false;
		if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
			isLinuxOS = true;
		}
		return isLinuxOS;
	}

}
