/*
 * Creates a session key over Bluetooth SPP and checks that both ends hold the same 16 bytes. Then
 * MIS replies secured under that key must come back decrypted. A terminal signing with a freshly
 * generated key is refused with CERT_AUTH_INVALID.
 */
package com.welvimex.app.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.welvimex.app.cmd.Instruction;
import com.welvimex.app.cmd.MIS;
import com.welvimex.app.cmd.SYS;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.mpos.iInterface.IDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import terminal.Terminal;

/** Job 6: the session key, and MIS replies secured under it. */
@RunWith(RobolectricTestRunner.class)
public class SessionKeyTest extends LinkedTerminal {

	private DataResponse createSessionKey() throws Exception {
		assertEquals(0, open(IDevice.CommunicationMode.BT_SPP));
		new SysFunction(context, transfer, handler).toCreateSessionKey();
		Message message = next();
		assertEquals(SYS.CREATE_SESSION_KEY.value(), message.what);
		return (DataResponse) message.obj;
	}

	@Test
	public void bothSidesHoldTheSameKeyAndMisRepliesComeBackDecrypted() throws Exception {
		byte[] key = createSessionKey().getDataContent();
		assertEquals(16, key.length);
		assertArrayEquals(terminal.sessionKey(), key);

		// The key goes into the static field before MisFunction is built, so the MIS exchanges
		// that follow are secured under it.
		OperateMPOS.sessionKey = key;
		MisFunction mis = new MisFunction(context, transfer, handler);
		mis.initTerminal(new byte[]{1});
		// The init reply is read and dropped; only the card read is checked.
		next();
		mis.readCard(new byte[]{30});
		DataResponse card = (DataResponse) next().obj;
		assertEquals(Instruction.Code.INS_SUCCESS, card.getRspResult());
		assertEquals("6222020000001234=2812", new String(card.getDataContent(), "US-ASCII"));
	}

	@Test
	public void aCertificateTheRootKeyDidNotSignIsRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// This second Terminal is switched on after the one LinkedTerminal made. It signs with a
		// 2048-bit key generated just now, so its certificate fails the check.
		new Terminal(SN, (RSAPrivateKey) generator.generateKeyPair().getPrivate()).switchOn();

		assertEquals(OperateMPOS.CERT_AUTH_INVALID, createSessionKey().getExceptionCode());
	}
}
