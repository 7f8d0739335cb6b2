/*
 * Byte helpers for the crypto and link code: random bytes, XOR, padding to 8-byte blocks, hex text
 * and a connectivity check.
 */
package com.welvimex.mpos.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.SecureRandom;

public class BaseUtils {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] generateRandByteArray(int length) {
		byte[] rand = new byte[length];
		random.nextBytes(rand);
		return rand;
	}

	/**
	 * The result is as long as the shorter input, and bytes past it in the longer one are dropped:
	 * a 16-byte and an 8-byte array give 8 bytes.
	 */
	public static byte[] bytesXor(byte[] a, byte[] b) {
		byte[] result = new byte[Math.min(a.length, b.length)];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (a[i] ^ b[i]);
		}
		return result;
	}

	/**
	 * Pads data with pad up to a multiple of 8 bytes, the 3DES block; a multiple of 8 stays as it is.
	 */
	public static byte[] arrayPadding(byte[] data, byte pad) {
		// Rounds up to the next multiple of 8: 13 bytes give 16, 16 stay 16, and an empty array
		// gives an empty one.
		int padded = (data.length + 7) / 8 * 8;
		byte[] result = new byte[padded];
		System.arraycopy(data, 0, result, 0, data.length);
		for (int i = data.length; i < padded; i++) {
			result[i] = pad;
		}
		return result;
	}

	/**
	 * Each byte is masked to 0..255 and printed as two uppercase digits, so negative bytes print
	 * as 80..FF; null gives an empty string.
	 */
	public static String byteArr2HexStr(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				hex.append(String.format("%02X", b & 0xFF));
			}
		}
		return hex.toString();
	}

	/**
	 * False when there is no ConnectivityManager or no active network, as well as when the active
	 * network isn't connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
