/*
 * Base for the link tests. Each test instance switches on its own Terminal, opens the audio or
 * Bluetooth link through the matching controller, and collects every Handler message on a queue
 * that next drains. open must run before next or radio, since it sets controller, transfer and
 * handler. closeLink tears all of it down and clears the static session key after every test.
 */
package com.welvimex.app.function;

import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.iInterface.IDevice;
import com.welvimex.mpos.protocol.audio.AudioController;
import com.welvimex.mpos.protocol.audio.AudioTransfer;
import com.welvimex.mpos.protocol.bluetooth.BTController;
import com.welvimex.mpos.protocol.bluetooth.BtTransfer;

import org.junit.After;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import terminal.AudioJack;
import terminal.Terminal;

/** Test helper: a stand-in terminal reached over Bluetooth or the audio jack, and the Handler messages a caller gets. */
abstract class LinkedTerminal {

	static final String ADDRESS = "00:11:22:AA:BB:CC";
	static final String SN = "WX20260001234567";

	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Built for each test instance, so every test starts with a freshly switched-on terminal.
	 */
	final Terminal terminal = new Terminal(SN).switchOn();
	private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();
	private HandlerThread thread;
	IDevice controller;
	ICommunication transfer;
	Handler handler;

	/** Opens the link the way a caller does and returns the controller's result. */
	int open(IDevice.CommunicationMode mode) {
		if (mode == IDevice.CommunicationMode.AUDIO) {
			// The terminal is plugged into the jack before the controller opens, so open finds it
			// there.
			AudioJack.plug(terminal);
			controller = AudioController.getInstance();
		} else {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// The adapter is enabled before opening; with it off, the controller's open gives -1,
			// as MisFunctionTest checks.
			adapter.enable();
			controller = BTController.getInstance(adapter.getRemoteDevice(ADDRESS));
		}
		int opened = controller.open(mode);
		// transfer stays null when opening failed, and closeLink then skips release.
		if (opened == 0) {
			transfer = mode == IDevice.CommunicationMode.AUDIO ? AudioTransfer.getInstance() : BtTransfer.getInstance();
		}
		// The handler thread starts even when opening failed, so closeLink always has a thread to
		// quit.
		thread = new HandlerThread("caller");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The looper recycles msg after handleMessage returns, so a copy is queued rather
				// than the original.
				messages.add(Message.obtain(msg));
			}
		};
		return opened;
	}

	/** The far ends of the phone's connected Bluetooth socket, where the stand-in terminal sits. */
	ShadowBluetoothSocket radio() throws Exception {
		// getMySocket isn't public, so it is reached by reflection. The shadow gives the socket's
		// far-end streams, which tests close to cut the link.
		Method socket = BTController.class.getDeclaredMethod("getMySocket");
		socket.setAccessible(true);
		return Shadows.shadowOf((BluetoothSocket) socket.invoke(controller));
	}

	Message next() throws InterruptedException {
		// poll gives null after 60 seconds without a message, which fails the test with "no reply
		// came".
		Message message = messages.poll(60, TimeUnit.SECONDS);
		assertNotNull("no reply came", message);
		return message;
	}

	@After
	public void closeLink() {
		if (transfer != null) {
			transfer.release();
		}
		if (controller != null) {
			controller.close();
		}
		if (thread != null) {
			thread.quit();
		}
		AudioJack.unplug();
		// sessionKey is static and would outlive the test, so it is cleared here.
		OperateMPOS.sessionKey = null;
	}
}
