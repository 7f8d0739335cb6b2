/*
 * Exercises SysFunction over Bluetooth SPP: reading the serial number, setting and reading back
 * the terminal's time, refusing a malformed time, and reporting a command that can't be sent.
 * connect gives each test a fresh link and SysFunction. reply checks each message's code before
 * returning its DataResponse.
 */
package com.welvimex.app.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** Jobs 4 and 5: terminal queries, settings and controls through SysFunction. */
@RunWith(RobolectricTestRunner.class)
public class SysFunctionTest extends LinkedTerminal {

	private SysFunction sys;

	@Before
	public void connect() {
		assertEquals(0, open(IDevice.CommunicationMode.BT_SPP));
		sys = new SysFunction(context, transfer, handler);
	}

	private DataResponse reply(SYS code) throws InterruptedException {
		Message message = next();
		assertEquals(code.value(), message.what);
		return (DataResponse) message.obj;
	}

	@Test
	public void getSnReturnsTheTerminalsSerialNumber() throws Exception {
		sys.toGetSN();
		DataResponse response = reply(SYS.GET_SN);
		assertEquals(Instruction.Code.INS_SUCCESS, response.getRspResult());
		assertArrayEquals(SN.getBytes("US-ASCII"), response.getDataContent());
	}

	@Test
	public void aTimeThatWasSetIsReadBackAndAMalformedOneIsRefused() throws Exception {
		sys.toSetPOSTime("20300102030405".getBytes("US-ASCII"));
		assertEquals(Instruction.Code.INS_SUCCESS, reply(SYS.SYS_TIME_SET).getRspResult());
		sys.toGetPOSTime();
		String time = new String(reply(SYS.SYS_TIME_READ).getDataContent(), "US-ASCII");
		// Only the first 13 characters are compared, so the last one may have moved on between
		// setting and reading.
		assertEquals("2030010203040", time.substring(0, 13));

		// A value that isn't in the 14-digit form is refused with PKT_DATA_INVALID.
		sys.toSetPOSTime("2030-01-02".getBytes("US-ASCII"));
		assertEquals(Instruction.Code.PKT_DATA_INVALID, reply(SYS.SYS_TIME_SET).getRspResult());
	}

	@Test
	public void aCommandThatCannotBeSentIsReportedUnderItsCode() throws Exception {
		// Closing the sink ends the output of the phone's socket, so the next write fails.
		radio().getOutputStreamSink().close();
		sys.toGetPOSTime();
		Message time = next();
		assertEquals(SYS.SYS_TIME_READ.value(), time.what);
		// A send failure still arrives under the command's code, with a negative arg1.
		assertTrue(time.arg1 < 0);

		// An MIS command after that failure is likewise reported under its own code.
		new MisFunction(context, transfer, handler).signOut();
		assertEquals(MIS.MIS_SIGN_OUT.value(), next().what);
	}
}
