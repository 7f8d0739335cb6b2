package terminal;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Stand-in for the radio: when the phone connects a Bluetooth socket, the stand-in terminal in range is
 * attached to the socket's far ends.
 */
@Implements(BluetoothSocket.class)
public class ShadowTerminalSocket extends ShadowBluetoothSocket {

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		Terminal terminal = Terminal.inRange();
		if (terminal == null) {
			throw new IOException("No terminal in range");
		}
		Thread link = new Thread(new BluetoothLink(terminal, getOutputStreamSink(), getInputStreamFeeder()), "terminal-bt");
		link.setDaemon(true);
		link.start();
	}
}
