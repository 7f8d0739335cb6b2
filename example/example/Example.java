/*
 * Walks a caller through the library end to end, against a Terminal and an AcquirerHost. It points
 * the app at the host, opens Bluetooth SPP, reads the serial number and time, creates a session
 * key, initialises, and makes a 25.00 consume. It then reopens over the audio jack and reads the
 * serial number again. Each command returns at once and its reply is queued on the handler thread,
 * so every command needs its own next call, in order.
 */
package example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.welvimex.app.AppContext;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.app.function.MisFunction;
import com.welvimex.app.function.OperateMPOS;
import com.welvimex.app.function.SysFunction;
import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.iInterface.IDevice;
import com.welvimex.mpos.protocol.audio.AudioController;
import com.welvimex.mpos.protocol.audio.AudioTransfer;
import com.welvimex.mpos.protocol.bluetooth.BTController;
import com.welvimex.mpos.protocol.bluetooth.BtTransfer;
import com.welvimex.mpos.tools.BaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.AcquirerHost;
import terminal.AudioJack;
import terminal.Terminal;

/**
 * The caller's part, against the stand-in terminal and host: run with mvn -B test -Dtest=Example.
 * Not in the default test set.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private final LinkedBlockingQueue<DataResponse> replies = new LinkedBlockingQueue<>();

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Terminal terminal = new Terminal("WX20260001234567").switchOn();
		AcquirerHost host = new AcquirerHost().openAccount("6222020000001234", 100000);
		// The host address must be in the preferences before the consume reaches the host.
		AppContext.getAppContext().getSharedPreferences(AppContext.PREFS, 0).edit()
				.putString(AppContext.KEY_IP, host.ip()).putString(AppContext.KEY_PORT, String.valueOf(host.port())).commit();

		HandlerThread thread = new HandlerThread("caller");
		thread.start();
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				DataResponse response = (DataResponse) msg.obj;
				// A message without a response is queued as an empty DataResponse, because
				// LinkedBlockingQueue refuses null.
				if (response == null) {
					System.out.println("reply " + msg.what + ": no answer (" + msg.arg1 + ")");
					response = new DataResponse();
				}
				replies.add(response);
			}
		};

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		BTController bluetooth = BTController.getInstance(adapter.getRemoteDevice("00:11:22:AA:BB:CC"));
		// 0 means the link opened; the result is only printed here, not checked.
		System.out.println("Bluetooth SPP open: " + bluetooth.open(IDevice.CommunicationMode.BT_SPP));
		ICommunication link = BtTransfer.getInstance();
		SysFunction sys = new SysFunction(app, link, handler);
		MisFunction mis = new MisFunction(app, link, handler);

		sys.toGetSN();
		System.out.println("SN: " + text(next()));
		sys.toGetPOSTime();
		System.out.println("terminal time: " + text(next()));
		sys.toCreateSessionKey();
		// The key goes into the static field before the MIS commands, so they run secured under
		// it.
		OperateMPOS.sessionKey = next().getDataContent();
		System.out.println("session key: " + BaseUtils.byteArr2HexStr(OperateMPOS.sessionKey));
		mis.initTerminal("MERCHANT=000001".getBytes(StandardCharsets.US_ASCII));
		System.out.println("init result: " + next().getRspResult());
		// Twelve digits in the smallest unit: 2500 is 25.00.
		mis.consume("000000002500".getBytes(StandardCharsets.US_ASCII));
		DataResponse consume = next();
		// The reply content is the trace number and the remaining balance, separated by a bar.
		System.out.println("consume 25.00: result " + consume.getRspResult() + ", trace|balance " + text(consume)
				+ ", host balance " + host.balance("6222020000001234"));
		// The Bluetooth link is released and its controller closed before the audio link opens.
		link.release();
		bluetooth.close();
		// Cleared before the audio link opens, so nothing from the Bluetooth session carries over.
		OperateMPOS.sessionKey = null;

		// The terminal goes into the jack before AudioController opens.
		AudioJack.plug(terminal);
		AudioController audio = AudioController.getInstance();
		System.out.println("audio jack open: " + audio.open(IDevice.CommunicationMode.AUDIO));
		ICommunication audioLink = AudioTransfer.getInstance();
		new SysFunction(app, audioLink, handler).toGetSN();
		System.out.println("SN over audio: " + text(next()));
		audioLink.release();
		audio.close();
		AudioJack.unplug();

		thread.quit();
		host.close();
	}

	private DataResponse next() throws InterruptedException {
		// Waits up to 60 seconds, then throws rather than return null, so a missing reply stops
		// the run.
		DataResponse response = replies.poll(60, TimeUnit.SECONDS);
		if (response == null) {
			throw new IllegalStateException("the terminal did not answer");
		}
		return response;
	}

	private static String text(DataResponse response) {
		byte[] content = response.getDataContent();
		// Missing content prints as (none).
		return content == null ? "(none)" : new String(content, StandardCharsets.US_ASCII);
	}
}
