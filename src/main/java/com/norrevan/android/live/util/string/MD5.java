/*
 * Computes MD5 digests of a text, a byte array or a file's contents and returns them as strings
 * built by HexDump.toHex. Text is encoded as UTF-8 before hashing. The text and byte-array methods
 * rethrow failures unchecked, while the file method reads in 4096-byte chunks and returns null on
 * any failure.
 */
package com.norrevan.android.live.util.string;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * MD5util字符串相关的Util方法们
 * 
 */
public class MD5 {  
	
	/**
	 * Returns null for null, empty or whitespace-only text such as "  "; any other text is hashed
	 * as it stands, untrimmed.
	 */
	public static String getStringMD5(String plainText) {
		if (plainText == null || plainText.trim().length() < 1) {
			return null;
		}
		try {
			return getMD5(plainText.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * 计算字节数组的MD5.
	 * @param input 要计算的字节数组
	 * @return 十六进制形式的MD5字符串
	 */
	public static String getMD5(final byte input[]) {
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        return HexDump.toHex(md.digest(input));
	    } catch (Exception e) {
	    	throw new RuntimeException(e.getMessage(), e);
	    }
	}

	public static String getStreamMD5(String fullFileName) {
		String value = null;
		byte buffer[] = new byte[4096];
		int length;
		MessageDigest md;
		BufferedInputStream in = null;
		try {
			md = MessageDigest.getInstance("MD5");
			in = new BufferedInputStream(new FileInputStream(fullFileName));
			while ((length = in.read(buffer)) > 0)
				md.update(buffer, 0, length);
			in.close();
			in = null;
			value = HexDump.toHex(md.digest());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return value;
	}
}
