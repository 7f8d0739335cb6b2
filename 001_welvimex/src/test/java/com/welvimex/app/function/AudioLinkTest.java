/*
 * Runs SYS and MIS commands over the audio-jack link rather than Bluetooth, using the link,
 * handler and message queue from LinkedTerminal. Each test first opens the audio link, then reads
 * every reply as the next Handler message.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 3: the same exchanges over the audio jack, 121-byte chunks. */
@RunWith(RobolectricTestRunner.class)
public class AudioLinkTest extends LinkedTerminal {

	@Before
	public void connect() {
		assertEquals(0, open(IDevice.CommunicationMode.AUDIO));
	}

	@Test
	public void sysAndMisCommandsCrossTheAudioLink() throws Exception {
		// The command returns at once; its reply arrives on the handler thread, and next waits up
		// to 60 seconds for it.
		new SysFunction(context, transfer, handler).toGetSN();
		Message sn = next();
		assertEquals(SYS.GET_SN.value(), sn.what);
		assertArrayEquals(SN.getBytes("US-ASCII"), ((DataResponse) sn.obj).getDataContent());

		new MisFunction(context, transfer, handler).respondTesting();
		Message test = next();
		assertEquals(MIS.MIS_RESPONDING_TESTING.value(), test.what);
		assertEquals(Instruction.Code.INS_SUCCESS, ((DataResponse) test.obj).getRspResult());
	}

	@Test
	public void messagesOver121BytesAreSplitAndJoinedBothWays() throws Exception {
		MisFunction mis = new MisFunction(context, transfer, handler);
		// 150 data bytes plus the 3-byte command header make 153, more than one 121-byte chunk, so
		// the request goes out split. The terminal misses its last chunk, and the init must still
		// succeed.
		byte[] init = new byte[150];
		Arrays.fill(init, (byte) 0x5A);
		terminal.missNextLastChunk();
		mis.initTerminal(init);
		assertEquals(Instruction.Code.INS_SUCCESS, ((DataResponse) next().obj).getRspResult());

		mis.uploadPosArgs();
		byte[] parameters = ((DataResponse) next().obj).getDataContent();
		// The uploaded parameters run three bytes longer than the 150 init bytes and end with one
		// of them, so the reply also came back whole across chunks.
		assertEquals(3 + 150, parameters.length);
		assertEquals(0x5A, parameters[parameters.length - 1]);

		// 239 data bytes plus the 3-byte header fill exactly two chunks, the boundary case. The
		// terminal is already initialised, so it answers TERMINEL_REPEAT_INIT.
		mis.initTerminal(new byte[239]); // 242 bytes: two full chunks
		assertEquals(Instruction.Code.TERMINEL_REPEAT_INIT, ((DataResponse) next().obj).getRspResult());
	}
}
