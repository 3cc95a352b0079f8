package com.dalritra.pg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5Checksum {
	
	/**
	 * Returns the MD5 of the file as 32 lower-case hex digits, or an empty string if it cannot be read.
	 */
	public static String getMD5Checksum(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md5.update(buffer, 0, read);
			}
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
}
