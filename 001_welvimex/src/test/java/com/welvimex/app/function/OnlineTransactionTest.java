/*
 * Checks MIS commands that the library relays to an AcquirerHost over the network: an approved and
 * a declined consume, sign-in before init, and the exception codes for a refused connection, a
 * silent host, a name that can't be resolved and no network. Before each test a host opens with an
 * account of 100000, its address goes into the preferences AppContext reads, and the Bluetooth
 * link opens. The host closes after each test.
 */
package com.welvimex.app.function;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Message;

import com.welvimex.app.AppContext;
import com.welvimex.app.cmd.Instruction;
import com.welvimex.app.cmd.MIS;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.mpos.iInterface.IDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.ServerSocket;

import host.AcquirerHost;

/** Job 8: online transactions relayed between the terminal and the host. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTransactionTest extends LinkedTerminal {

	private static final String PAN = "6222020000001234";
	private AcquirerHost host;
	private MisFunction mis;

	@Before
	public void connect() throws Exception {
		host = new AcquirerHost().openAccount(PAN, 100000);
		pointAtHost(host.ip(), host.port());
		assertEquals(0, open(IDevice.CommunicationMode.BT_SPP));
		mis = new MisFunction(context, transfer, handler);
	}

	@After
	public void stopHost() throws Exception {
		host.close();
	}

	private void pointAtHost(String ip, int port) {
		// Mode 0 is MODE_PRIVATE, the same file AppContext reads. commit writes synchronously, so
		// the next request already sees the new address.
		AppContext.getAppContext().getSharedPreferences(AppContext.PREFS, 0).edit()
				.putString(AppContext.KEY_IP, ip).putString(AppContext.KEY_PORT, String.valueOf(port)).commit();
	}

	private DataResponse reply(MIS code) throws InterruptedException {
		Message message = next();
		assertEquals(code.value(), message.what);
		return (DataResponse) message.obj;
	}

	private void initialised() throws Exception {
		mis.initTerminal(new byte[]{1});
		assertEquals(Instruction.Code.INS_SUCCESS, reply(MIS.MIS_TERMINAL_INIT).getRspResult());
	}

	@Test
	public void consumeIsApprovedByTheHostOrDeclinedWhenNotCovered() throws Exception {
		initialised();
		// Taking 30000 from 100000 leaves 70000. The reply carries a trace number, a bar and the
		// 12-digit balance, and the host's own balance matches.
		mis.consume("000000030000".getBytes("US-ASCII"));
		DataResponse approved = reply(MIS.MIS_CONSUME);
		assertEquals(Instruction.Code.INS_SUCCESS, approved.getRspResult());
		assertEquals("000001|000000070000", new String(approved.getDataContent(), "US-ASCII"));
		assertEquals(70000, host.balance(PAN));

		// 70001 is one more than the balance, so the host declines and the balance stays 70000.
		mis.consume("000000070001".getBytes("US-ASCII"));
		assertEquals(Instruction.Code.INS_FAILED, reply(MIS.MIS_CONSUME).getRspResult());
		assertEquals(70000, host.balance(PAN));
	}

	@Test
	public void signInBeforeInitIsRefused() throws Exception {
		// No initTerminal has run in this test, so the terminal answers TERMINAL_NOT_INIT.
		mis.signIn(null);
		assertEquals(Instruction.Code.TERMINAL_NOT_INIT, reply(MIS.MIS_SIGN_IN).getRspResult());
	}

	@Test
	public void noHostOrNoNetworkGivesTheExceptionCodes() throws Exception {
		initialised();
		// Binding port 0 and closing the socket gives a free port with nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		pointAtHost(host.ip(), closed.getLocalPort());
		mis.queryBalance();
		assertEquals(OperateMPOS.CONNECT_EXCP, reply(MIS.MIS_BALANCE_QUERY).getExceptionCode());

		// A listener that accepts but never writes also ends in CONNECT_EXCP, within the 60
		// seconds next waits.
		try (ServerSocket silent = new ServerSocket(0)) { // takes the connection, never answers
			pointAtHost(host.ip(), silent.getLocalPort());
			mis.queryBalance();
			assertEquals(OperateMPOS.CONNECT_EXCP, reply(MIS.MIS_BALANCE_QUERY).getExceptionCode());
		}

		// Names under the .invalid top-level domain never resolve, which gives UNKNOW_HOST_EXCP.
		pointAtHost("no-such-host.invalid", host.port());
		mis.queryBalance();
		assertEquals(OperateMPOS.UNKNOW_HOST_EXCP, reply(MIS.MIS_BALANCE_QUERY).getExceptionCode());

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network makes the relay report INTERNET_EXCP.
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
		mis.queryBalance();
		assertEquals(OperateMPOS.INTERNET_EXCP, reply(MIS.MIS_BALANCE_QUERY).getExceptionCode());
	}
}
