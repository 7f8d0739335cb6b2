/*
 * Checks BaseProtocol's frame layout: STX, a flags byte, a 2-byte big-endian length, the data, ETX
 * and a 2-byte XModem CRC.
 */
package com.welvimex.mpos.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvimex.mpos.tools.CRC16CCITT;

import org.junit.Test;

import java.util.Arrays;

public class BaseProtocolTest {

	@Test
	public void wrapPacketFramesDataWithLengthEtxAndCrc() {
		// BaseProtocol is instantiated through an empty anonymous subclass.
		BaseProtocol protocol = new BaseProtocol() { };
		protocol.resetFlags();
		protocol.setFlagsBit7(true);
		protocol.setPacketSEQ((byte) 5);
		byte[] data = {0x00, 0x20, 0x11, 0x7F};

		byte[] frame = protocol.wrapPacket(data);

		// 11 bytes: STX 1, flags 1, length 2, data 4, ETX 1, CRC 2.
		assertEquals(11, frame.length);
		assertEquals(0x02, frame[0]);
		// 0x45 combines the bit that setFlagsBit7 sets (0x40) with sequence 5.
		assertEquals(0x45, frame[1]);
		assertEquals(0x00, frame[2]);
		assertEquals(0x04, frame[3]);
		assertArrayEquals(data, Arrays.copyOfRange(frame, 4, 8));
		assertEquals(0x03, frame[8]);
		// The CRC covers the length, the data and ETX, not STX or the flags.
		assertArrayEquals(CRC16CCITT.CRC_XModem(Arrays.copyOfRange(frame, 2, 9)), Arrays.copyOfRange(frame, 9, 11));
		// A confirmation frame carries no data.
		byte[] confirmation = protocol.wrapPacket(null);
		assertArrayEquals(new byte[]{0x02, 0x45, 0x00, 0x00, 0x03}, Arrays.copyOf(confirmation, 5));
		// With no data the length is 0, so STX, flags, length and ETX make 5 bytes, and the CRC
		// brings it to 7.
		assertEquals(7, confirmation.length);
	}
}
