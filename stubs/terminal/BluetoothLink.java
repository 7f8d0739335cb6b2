package terminal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The stand-in terminal on the far ends of a connected Bluetooth socket: 505-byte chunks. */
class BluetoothLink extends FrameLink {

	private final DataInputStream fromPhone;
	private final OutputStream toPhone;

	BluetoothLink(Terminal terminal, InputStream fromPhone, OutputStream toPhone) {
		super(terminal, 505);
		this.fromPhone = new DataInputStream(fromPhone);
		this.toPhone = toPhone;
	}

	@Override
	byte[] readFrame() throws IOException {
		int stx;
		do {
			stx = fromPhone.read();
			if (stx < 0) {
				return null;
			}
		} while (stx != 0x02);
		byte[] head = new byte[3];
		fromPhone.readFully(head);
		int length = ((head[1] & 0xFF) << 8) | (head[2] & 0xFF);
		byte[] frame = new byte[length + 7];
		frame[0] = 0x02;
		System.arraycopy(head, 0, frame, 1, 3);
		fromPhone.readFully(frame, 4, length + 3);
		return frame;
	}

	@Override
	void writeFrame(byte[] frame) throws IOException {
		toPhone.write(frame);
		toPhone.flush();
	}

	@Override
	void stop() {
		try {
			toPhone.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
