/*
 * Computes 16-bit CRCs two ways: a table-driven reflected CRC with polynomial 0xA001 and initial
 * value 0, and a bit-by-bit MSB-first CRC with polynomial 0x1021, also starting at 0.
 */
package com.welvimex.mpos.tools;

public class CRC16 {
	/**
	 * Entry i is the CRC of the single byte i after eight reflected shift steps; the table is
	 * built once when the class loads.
	 */
	private static final int[] table = new int[256];
	static {
		for (int i = 0; i < table.length; ++i) {
			int crc = i;
			for (int j = 0; j < 8; ++j) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xa001 : (crc >>> 1);
			}
			table[i] = crc;
		}
	}

	public static byte[] evalCrc16(byte[] arrays) {
		// crc初始值用0x0000
		int crc = 0x0000;

		for (byte buffer : arrays) {
			// Masking with 0xff makes a negative byte index the table correctly; the result stays
			// within 16 bits.
			crc = (crc >>> 8) ^ table[(crc ^ buffer) & 0xff];
		}
		byte[] crc16 = new byte[2];
		byte byteCRC[] = intToBytes2(crc);
		// intToBytes2 is big-endian, so bytes 2 and 3 are the CRC's high and low bytes in that
		// order.
		System.arraycopy(byteCRC, 2, crc16, 0, 2);
		return crc16;
	}

	/**
	 * For 0x12345678 it returns {0x12, 0x34, 0x56, 0x78}.
	 */
	public static byte[] intToBytes2(int num) {
		byte[] byteNum = new byte[4];
		for (int ix = 0; ix < 4; ++ix) {
			int offset = 32 - (ix + 1) * 8;
			byteNum[ix] = (byte) ((num >> offset) & 0xff);
		}
		return byteNum;
	}

	public static int CRC_XModem(byte[] bytes) {
		int crc = 0x0000; // initial value
		int polynomial = 0x1021; // 0001 0000 0010 0001 (0, 5, 12)

		for (int index = 0; index < bytes.length; index++) {
			byte b = bytes[index];
			for (int i = 0; i < 8; i++) {
				boolean bit = ((b >> (7 - i) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				// Bits above 15 may build up here, but they never feed back into lower bits and
				// the final mask removes them.
				crc <<= 1;
				if (c15 ^ bit) {
					crc ^= polynomial;
				}
			}
		}
		crc &= 0xffff;
		return crc;
	}
}
