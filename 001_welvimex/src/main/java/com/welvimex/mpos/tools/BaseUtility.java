/*
 * Static helpers: the logging and hex-print methods do nothing or return an empty string, and
 * changeToShort turns bytes into unsigned values.
 */
package com.welvimex.mpos.tools;

public class BaseUtility {

	// Logging is disabled; these methods do nothing.
	public static void LOGV(String TAG, String msg) {
	}

	public static void LOGI(String TAG, String msg) {
	}

	public static void LOGE(String TAG, String msg) {
	}

	// Hex dump output is disabled; always returns an empty string.
	public static String printHex(String tag, byte[] datas) {

		StringBuffer strBuffer = new StringBuffer();

		return strBuffer.toString();
	}

	public static void printHex1(String tag, byte[] datas) {

		new StringBuffer();
	}

	public static String printSend(String tag, byte[] datas) {

		StringBuffer strBuffer = new StringBuffer();

		return strBuffer.toString();
	}

	public static String printReceive(String tag, byte[] datas) {

		StringBuffer strBuffer = new StringBuffer();

		return strBuffer.toString();
	}

	/**
	 * Masking with 0xff stops sign extension, so (byte) 0xFF gives 255 and not -1. A null array
	 * throws NullPointerException.
	 */
	public static short[] changeToShort(byte[] data) {
		short datas[] = new short[data.length];
		for (int i = 0; i < data.length; i++) {
			datas[i] = (short) (data[i] & 0xff);
		}
		return datas;
	}
}
