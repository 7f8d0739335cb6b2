package terminal;

import com.welvimex.mpos.tools.CRC16CCITT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in terminal's side of the frame protocol (shared/PROTOCOL.md): STX flags len ETX CRC frames,
 * C1 / B70 / reply / B71 / C2, and chunks of the link's size both ways. The transport gives and takes
 * whole frames.
 */
abstract class FrameLink implements Runnable {

	private final Terminal terminal;
	private final int chunkSize;
	private int ownSeq;

	FrameLink(Terminal terminal, int chunkSize) {
		this.terminal = terminal;
		this.chunkSize = chunkSize;
	}

	/** The next whole frame from the phone, or null when the link is gone. */
	abstract byte[] readFrame() throws IOException;

	abstract void writeFrame(byte[] frame) throws IOException;

	void stop() {
	}

	@Override
	public void run() {
		try {
			byte[] request;
			while ((request = receiveMessage()) != null) {
				byte[] reply = terminal.handle(request);
				if (reply != null) {
					sendMessage(reply);
				}
			}
		} catch (IOException e) {
			// the phone closed the link
		} finally {
			stop();
		}
	}

	private byte[] receiveMessage() throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		while (true) {
			byte[] frame = nextValidFrame();
			if (frame == null) {
				return null;
			}
			if (frame.length == 7) {
				continue; // a confirmation that answers nothing of ours
			}
			int flags = frame[1] & 0xFF;
			if ((flags & 0x80) == 0 && message.size() > 0 && terminal.missesLastChunk()) {
				writeFrame(frame(0xF0 | (flags & 0x0F), null)); // a lost-packet report
				continue;
			}
			writeFrame(frame(0x60 | (flags & 0x0F), null));
			if (awaitConfirmation() == null) {
				return null;
			}
			message.write(frame, 4, frame.length - 7);
			if ((flags & 0x80) == 0) {
				return message.toByteArray();
			}
		}
	}

	private void sendMessage(byte[] message) throws IOException {
		int offset = 0;
		int seq;
		boolean more;
		do {
			int size = Math.min(chunkSize, message.length - offset);
			more = offset + size < message.length;
			seq = ownSeq;
			ownSeq = (ownSeq + 1) & 0x0F;
			writeFrame(frame((more ? 0x80 : 0) | seq, Arrays.copyOfRange(message, offset, offset + size)));
			offset += size;
			if (awaitConfirmation() == null) {
				return;
			}
		} while (more);
		writeFrame(frame(0x20 | seq, null));
	}

	private byte[] awaitConfirmation() throws IOException {
		byte[] frame;
		do {
			frame = nextValidFrame();
		} while (frame != null && frame.length != 7);
		return frame;
	}

	private byte[] nextValidFrame() throws IOException {
		while (true) {
			byte[] frame = readFrame();
			if (frame == null) {
				return null;
			}
			int end = frame.length - 3;
			if (frame.length >= 7 && frame[0] == 0x02 && frame[end] == 0x03
					&& Arrays.equals(CRC16CCITT.calcCrc16CCITT(Arrays.copyOfRange(frame, 2, end + 1)),
					Arrays.copyOfRange(frame, end + 1, frame.length))) {
				return frame;
			}
		}
	}

	static byte[] frame(int flags, byte[] data) {
		int length = data == null ? 0 : data.length;
		byte[] frame = new byte[length + 7];
		frame[0] = 0x02;
		frame[1] = (byte) flags;
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) length;
		if (data != null) {
			System.arraycopy(data, 0, frame, 4, length);
		}
		frame[4 + length] = 0x03;
		byte[] crc = CRC16CCITT.calcCrc16CCITT(Arrays.copyOfRange(frame, 2, 5 + length));
		frame[5 + length] = crc[0];
		frame[6 + length] = crc[1];
		return frame;
	}
}
