/*
 * Encrypts a string with AES in CBC mode under fixed key and IV strings, and renders bytes as
 * lowercase hex; the ranking server stub decrypts with these same two constants.
 */
package com.daldavel.ovensource;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES/CBC of the score payload, the text padded with zero bytes to a multiple of 16.
public class MCrypt {
	static final String iv = "r4nk1ngH0bIvSpec";
	static final String SecretKey = "h0bR4nk1ngKey#16";

	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		// Rounds up to a multiple of 16, with copyOf filling zeros: 20 bytes give 32, 16 stay 16,
		// and an empty text stays empty.
		byte[] padded = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SecretKey.getBytes("UTF-8"), "AES"),
				new IvParameterSpec(iv.getBytes("UTF-8")));
		return cipher.doFinal(padded);
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder str = new StringBuilder();
		for (byte b : data) {
			// The mask gives 0 to 255, so each byte prints as exactly two hex digits; for example,
			// -1 prints as ff.
			str.append(String.format("%02x", b & 0xff));
		}
		return str.toString();
	}
}
