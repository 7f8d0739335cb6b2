/*
 * Checks the CRC and LRC helpers against fixed values over the ASCII digits 1 to 9. Also checks
 * the table-driven CRC against the bitwise XModem one, byte by byte and over random data.
 */
package com.welvimex.mpos.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Random;

public class ChecksumTest {

	private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void crc16CcittTableAgreesWithBitwiseXModemOverEveryByte() {
		// 0x31C3 is the CRC-16/XMODEM check value for these nine bytes, returned high byte first.
		assertArrayEquals(new byte[]{0x31, (byte) 0xC3}, CRC16CCITT.calcCrc16CCITT(CHECK));
		// Each single byte reaches one table entry; longer random data mixes them.
		for (int b = 0; b < 256; b++) {
			byte[] one = {(byte) b};
			assertArrayEquals("byte " + b, CRC16CCITT.CRC_XModem(one), CRC16CCITT.calcCrc16CCITT(one));
		}
		byte[] random = new byte[1000];
		new Random(7).nextBytes(random);
		assertArrayEquals(CRC16CCITT.CRC_XModem(random), CRC16CCITT.calcCrc16CCITT(random));
		// Empty input leaves the initial value 0, returned as two zero bytes.
		assertArrayEquals(new byte[2], CRC16CCITT.calcCrc16CCITT(new byte[0]));
	}

	@Test
	public void crc16AndLrcGiveKnownValues() {
		assertArrayEquals(new byte[]{(byte) 0xBB, 0x3D}, CRC16.evalCrc16(CHECK));
		assertEquals(0x31C3, CRC16.CRC_XModem(CHECK));
		// Both values match an XOR of all the bytes; for the second case, 0xF0 ^ 0x0F = 0xFF.
		assertEquals(0x31, LRC.calcLRC(CHECK));
		assertEquals((byte) 0xFF, LRC.calcLRC(new byte[]{(byte) 0xF0, 0x0F}));
	}
}
