/*
 * Checks MisFunction over Bluetooth: RFCOMM and SPP connections, repeated init, messages split
 * into 505-byte chunks, the receiver thread's end when the terminal hangs up, and injecting and
 * clearing a main key. Each test opens its own link and builds a MisFunction on it. reply checks
 * each message's code and that arg1 and arg2 are positive before returning its DataResponse.
 */
package com.welvimex.app.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.welvimex.app.cmd.Instruction;
import com.welvimex.app.cmd.MIS;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.mpos.iInterface.IDevice;
import com.welvimex.mpos.protocol.bluetooth.BTController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs 1, 2, 7 and 9: the Bluetooth link and the terminal's management and key commands. */
@RunWith(RobolectricTestRunner.class)
public class MisFunctionTest extends LinkedTerminal {

	private MisFunction mis;

	private void connect(IDevice.CommunicationMode mode) {
		assertEquals(0, open(mode));
		mis = new MisFunction(context, transfer, handler);
	}

	private DataResponse reply(MIS code) throws InterruptedException {
		Message message = next();
		assertEquals(code.value(), message.what);
		assertTrue(message.arg1 > 0 && message.arg2 > 0);
		return (DataResponse) message.obj;
	}

	/**
	 * Sends a 15-byte init and returns its reply. The first call on a terminal succeeds; a second
	 * one gives TERMINEL_REPEAT_INIT.
	 */
	private DataResponse initialised() throws Exception {
		mis.initTerminal("MERCHANT=000001".getBytes("US-ASCII"));
		return reply(MIS.MIS_TERMINAL_INIT);
	}

	@Test
	public void rfcommChannelCarriesAManagementCommand() throws Exception {
		connect(IDevice.CommunicationMode.BT_RFCOMM);
		assertEquals(Instruction.Code.INS_SUCCESS, initialised().getRspResult());
		assertEquals(Instruction.Code.TERMINEL_REPEAT_INIT, initialised().getRspResult());
	}

	@Test
	public void rfcommFailsWhileTheAdapterIsOff() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.disable();
		// Opening on a disabled adapter returns -1 rather than throwing.
		assertEquals(-1, BTController.getInstance(adapter.getRemoteDevice(ADDRESS)).open(IDevice.CommunicationMode.BT_RFCOMM));
	}

	@Test
	public void messagesOver505BytesAreSplitAndJoinedBothWays() throws Exception {
		connect(IDevice.CommunicationMode.BT_SPP);
		initialised();
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		// Each key goes in as a 0 byte, a length byte and 250 key bytes, 252 in all. Three keys
		// make 756 data bytes, more than one 505-byte chunk.
		for (int key = 1; key <= 3; key++) {
			byte[] puk = new byte[250];
			Arrays.fill(puk, (byte) key);
			keys.write(0);
			keys.write(puk.length);
			keys.write(puk);
		}
		// The terminal misses the last chunk of this request, yet the reply must still count all
		// three keys.
		terminal.missNextLastChunk();
		mis.downloadICCardPUK(keys.toByteArray());
		assertArrayEquals(new byte[]{3}, reply(MIS.MIS_ICCARD_PUK_DOWNLOAD).getDataContent());

		mis.uploadPosArgs();
		byte[] parameters = reply(MIS.MIS_POS_UPLOAD_ARGS).getDataContent();
		// 3 + 15 + 3 × 253 = 777 bytes: the 15-byte init data, plus each 250-byte key with three
		// bytes of its own. That is more than one chunk, so the reply crosses chunks as well.
		assertEquals(3 + 15 + 3 * (3 + 250), parameters.length);
		// The last byte comes from the third key, whose bytes are all 3.
		assertEquals(3, parameters[parameters.length - 1]);

		// 1007 data bytes plus the 3-byte header fill exactly two 505-byte chunks.
		mis.initTerminal(new byte[1007]); // 1010 bytes: two full chunks
		assertEquals(Instruction.Code.TERMINEL_REPEAT_INIT, reply(MIS.MIS_TERMINAL_INIT).getRspResult());
	}

	@Test
	public void theReceiverEndsWhenTheTerminalHangsUp() throws Exception {
		// Receiver threads are found by class name. Taking the set before and after connecting
		// isolates the one this link started.
		Set<Thread> receivers = receivers();
		connect(IDevice.CommunicationMode.BT_SPP);
		Set<Thread> started = receivers();
		started.removeAll(receivers);
		assertEquals(1, started.size());
		// Closing the feeder ends the input of the phone's socket, as a hang-up would. The
		// receiver must then stop within 5 seconds.
		radio().getInputStreamFeeder().close();
		Thread receiver = started.iterator().next();
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	private static Set<Thread> receivers() {
		Set<Thread> receivers = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getClass().getName().endsWith("BtBaseProtocol$RXThread")) {
				receivers.add(thread);
			}
		}
		return receivers;
	}

	@Test
	public void mainKeyIsHeldUntilCleared() throws Exception {
		connect(IDevice.CommunicationMode.BT_SPP);
		initialised();
		byte[] key = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 1, 2, 3, 4, 5, 6, 7, 8};
		// The key is injected at index 2 and read back from the terminal there. clearData for that
		// index removes it, so mainKey(2) becomes null.
		mis.injecMainkey(key, (byte) 0, (byte) 2);
		assertEquals(Instruction.Code.INS_SUCCESS, reply(MIS.MIS_MAIN_KEY).getRspResult());
		assertArrayEquals(key, terminal.mainKey(2));

		mis.clearData((byte) 2);
		assertEquals(Instruction.Code.INS_SUCCESS, reply(MIS.MIS_CLEAR_DATA).getRspResult());
		assertNull(terminal.mainKey(2));
	}
}
