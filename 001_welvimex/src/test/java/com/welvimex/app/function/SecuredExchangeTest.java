/*
 * Builds secured requests and parses secured replies with OperateMPOS, and checks them against
 * javax.crypto results computed here. The payload is prefixed with its length and encrypted in CBC
 * under the session key, and a 4-byte MAC covers the header and the cipher text. These are plain
 * JUnit tests with no link: each one sets the static session key, and dropKey clears it
 * afterwards.
 */
package com.welvimex.app.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvimex.app.cmd.Instruction;
import com.welvimex.app.cmd.MIS;
import com.welvimex.app.cmd.SYS;
import com.welvimex.app.entity.DataResponse;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Job 10: requests and replies under the session key, checked against javax.crypto directly. */
public class SecuredExchangeTest {

	private static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

	@After
	public void dropKey() {
		OperateMPOS.sessionKey = null;
	}

	private static byte[] cbc(int mode, byte[] data) throws Exception {
		// Widens the 16-byte key to K1 K2 K1 as TDesUtil does, so both sides compute the same
		// cipher.
		byte[] key24 = Arrays.copyOf(KEY, 24);
		System.arraycopy(KEY, 0, key24, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(data);
	}

	private static byte[] mac(byte[] data) throws Exception {
		// Arrays.copyOf zero-pads the data to a multiple of 8; the MAC is the first 4 bytes of the
		// last cipher block.
		byte[] blocks = cbc(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
		return Arrays.copyOfRange(blocks, blocks.length - 8, blocks.length - 4);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void requestIsEncryptedUnderTheSessionKeyAndMacd() throws Exception {
		OperateMPOS.sessionKey = KEY;
		byte[] payload = "000000001000".getBytes("US-ASCII");

		OperateMPOS operateMPOS = new OperateMPOS();
		byte[] request = operateMPOS.reqMPOS(MIS.MIS_CONSUME, payload, true, true);

		// The header is 0xC0 with encryption and MAC both on, then 0x20 for an MIS command, then
		// the command code.
		assertArrayEquals(new byte[]{(byte) 0xC0, 0x20, 0x11}, Arrays.copyOf(request, 3));
		// The MAC covers everything before the last 4 bytes: the header and the cipher text.
		byte[] body = Arrays.copyOfRange(request, 0, request.length - 4);
		assertArrayEquals(mac(body), Arrays.copyOfRange(request, request.length - 4, request.length));
		byte[] plain = cbc(Cipher.DECRYPT_MODE, Arrays.copyOfRange(body, 3, body.length));
		// 2 length bytes plus the 12-byte payload make 14, padded to 16.
		assertEquals(16, plain.length);
		// The first two plain bytes hold the payload length, high byte first.
		assertEquals(payload.length, ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF));
		assertArrayEquals(payload, Arrays.copyOfRange(plain, 2, 2 + payload.length));

		// the same instance then types a system request as a system one
		assertArrayEquals(new byte[]{0, 0, SYS.GET_SN.value()}, operateMPOS.reqMPOS(SYS.GET_SN, null, false, false));
	}

	@Test
	public void encryptedReplyIsDecryptedAndAWrongMacGivesNull() throws Exception {
		OperateMPOS.sessionKey = KEY;
		byte[] content = "6222020000000001".getBytes("US-ASCII");
		// A reply body has the same shape: 2 length bytes, then the content, 18 bytes zero-padded
		// to 24 before encryption.
		byte[] lengthAndContent = concat(new byte[]{0, (byte) content.length}, content);
		byte[] cipherText = cbc(Cipher.ENCRYPT_MODE, Arrays.copyOf(lengthAndContent, 24));
		// A result byte follows the header, then the cipher text; the MAC covers all of it.
		byte[] reply = concat(new byte[]{(byte) 0xC0, 0x20, MIS.MIS_READCARD.value(), Instruction.Code.INS_SUCCESS}, cipherText);
		byte[] signed = concat(reply, mac(reply));

		DataResponse response = new OperateMPOS().parseData(signed, MIS.MIS_READCARD, 1024);

		assertEquals(Instruction.Code.INS_SUCCESS, response.getRspResult());
		assertArrayEquals(content, response.getDataContent());

		// Flipping one MAC bit makes parseData return null instead of a response.
		signed[signed.length - 1] ^= 0x01;
		assertNull(new OperateMPOS().parseData(signed, MIS.MIS_READCARD, 1024));
	}

	@Test
	public void anInvalidSessionKeyReplyDropsTheKeyAndAReplyToAnotherCommandOrNoneIsRefused() {
		OperateMPOS.sessionKey = KEY;
		// The first byte is 0, so this reply carries no cipher text or MAC. SESSION_KEY_INVALID
		// still comes back as the result, and the stored key is cleared.
		DataResponse refused = new OperateMPOS().parseData(new byte[]{0, 0x20, 0x11, Instruction.Code.SESSION_KEY_INVALID}, MIS.MIS_CONSUME, 1024);
		assertEquals(Instruction.Code.SESSION_KEY_INVALID, refused.getRspResult());
		assertNull(OperateMPOS.sessionKey);

		// The reply names SYS_TIME_READ while GET_SN was expected, so it is refused with null.
		assertNull(new OperateMPOS().parseData(new byte[]{0, 0, SYS.SYS_TIME_READ.value(), 0, 0x31}, SYS.GET_SN));

		OperateMPOS operateMPOS = new OperateMPOS();
		assertEquals(Instruction.Code.INS_SUCCESS, operateMPOS.parseData(new byte[]{0, 0, SYS.GET_SN.value(), 0, 0x31}, SYS.GET_SN).getRspResult());
		// No data at all gives null as well.
		assertNull(operateMPOS.parseData(null, SYS.GET_SN));
	}
}
