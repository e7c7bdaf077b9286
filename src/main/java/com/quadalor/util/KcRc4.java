/*
 * Decrypts hex-encoded RC4 ciphertext with a text key and returns the UTF-8 plaintext.
 */
package com.quadalor.util;

import java.nio.charset.StandardCharsets;

public class KcRc4 {

	/**
	 * 十六进制密文用RC4解密为文本
	 */
	public static String decry_RC4(String hex, String key) {
		// Two hex characters per byte; with an odd length the last character is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		// Key scheduling: swaps each state entry with one picked by the running sum of state and
		// key bytes, repeating the key as needed.
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		// Keystream generation: each step swaps two state entries and XORs the entry at their
		// summed index into the next data byte.
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			data[n] ^= s[(s[i] + s[j]) & 0xff];
		}
		return new String(data, StandardCharsets.UTF_8);
	}
}
