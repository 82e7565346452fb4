/*
 * Computes a file's MD5 digest as lowercase hex and compares it with an expected hex string or
 * with another file's digest. createMd5 reads the file in 1024-byte blocks and returns null if the
 * file is missing or reading fails.
 */
package cn.dradaria.redmagickyi.network.okhttp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	public static boolean checkMd5(String needCheckMd5, File file) {
		String createMd5 = createMd5(file);
		// Passing the expected value through BigInteger drops leading zeros and lowercases it,
		// matching createMd5's output: "0A1F" becomes "a1f". A string that is not hex throws
		// NumberFormatException.
		BigInteger bigInt = new BigInteger(needCheckMd5, 16);
		String md5 = bigInt.toString(16);
		return md5.equalsIgnoreCase(createMd5);
	}

	public static boolean checkMd5(String needCheckMd5, String path) {
		return checkMd5(needCheckMd5, new File(path));
	}

	/*
	 * 比较两个文件的MD5是否一致
	 */
	public static boolean checkMd5Files(File source, File target) {
		String createMd5Source = createMd5(source);
		String createMd5Target = createMd5(target);
		// A missing source file gives false; a null target digest also gives false through
		// equalsIgnoreCase.
		if (createMd5Source == null) {
			return false;
		}
		return createMd5Source.equalsIgnoreCase(createMd5Target);
	}

	public static String createMd5(File file) {

		MessageDigest digest;
		byte[] buf = new byte[1024];
		int size;
		if (!file.exists()) {
			return null;
		}

		FileInputStream in = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);

			while ((size = in.read(buf, 0, 1024)) != -1) {
				digest.update(buf, 0, size);
			}
			in.close();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		// Signum 1 keeps the value positive; leading zero bytes are lost, so the result can be
		// shorter than 32 characters.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}
}
