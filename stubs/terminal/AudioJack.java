package terminal;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the audio jack with the stand-in terminal plugged in: it hears the phone's speaker
 * (22050 Hz, 5 samples a bit, a full cycle repeats the bit, a half cycle changes it) and talks into the
 * phone's microphone (44100 Hz, level changes as 10-sample runs, repeats as two runs of 5), 121-byte
 * chunks, the terminal's own protocol and commands.
 */
public final class AudioJack extends FrameLink implements ShadowAudioRecord.AudioRecordSource {

	private static final short HIGH = 10000;
	private static final int SILENCE = 882; // 20 ms at 44100 Hz
	private static volatile AudioJack plugged;

	private final LinkedBlockingQueue<Heard> framesFromPhone = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<short[]> toMicrophone = new LinkedBlockingQueue<>();
	private short[] playing;
	private int playingAt;
	private int lastSign = 1;

	private AudioJack(Terminal terminal) {
		super(terminal, 121);
	}

	/** Plugs the terminal into the phone's jack: the microphone hears it from now on. */
	public static void plug(Terminal terminal) {
		AudioJack jack = new AudioJack(terminal);
		plugged = jack;
		ShadowAudioRecord.setSourceProvider(record -> jack);
		Thread link = new Thread(jack, "terminal-audio");
		link.setDaemon(true);
		link.start();
	}

	public static void unplug() {
		plugged = null;
	}

	/** What the phone's speaker plays: one packet of AudioDataSend a call. */
	static void speaker(short[] samples, int offset, int size) {
		AudioJack jack = plugged;
		if (jack == null) {
			return;
		}
		List<Integer> bits = new ArrayList<>();
		int bit = 1;
		for (int at = offset; at + 5 <= offset + size; at += 5) {
			short first = samples[at + 1];
			short second = samples[at + 3];
			if (first == 0 && second == 0) {
				break;
			}
			bit = (first > 0) != (second > 0) ? bit : bit ^ 1;
			bits.add(bit);
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		for (int at = 40; at + 10 <= bits.size() && bits.get(at) == 0 && bits.get(at + 9) == 1; at += 10) {
			int value = 0;
			for (int i = 8; i >= 1; i--) {
				value = value << 1 | bits.get(at + i);
			}
			frame.write(value);
		}
		if (frame.size() > 0) {
			// the terminal has heard the packet once the speaker has played all of it (22050 samples a second)
			jack.framesFromPhone.add(new Heard(frame.toByteArray(), System.nanoTime() + size * 1000000000L / 22050));
		}
	}

	private static final class Heard {
		final byte[] frame;
		final long at;

		Heard(byte[] frame, long at) {
			this.frame = frame;
			this.at = at;
		}
	}

	@Override
	byte[] readFrame() throws java.io.IOException {
		try {
			Heard heard = null;
			while (heard == null && plugged == this) {
				heard = framesFromPhone.poll(100, TimeUnit.MILLISECONDS);
			}
			if (heard == null) {
				return null;
			}
			TimeUnit.NANOSECONDS.sleep(heard.at - System.nanoTime());
			return heard.frame;
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Override
	void writeFrame(byte[] frame) {
		List<Short> out = new ArrayList<>();
		idle(out, 450);
		int previous = -1;
		for (byte value : frame) {
			for (int i = 0; i < 10; i++) {
				int bit = i == 0 ? 0 : i == 9 ? 1 : (value >> (i - 1)) & 1;
				if (bit != previous) {
					run(out, 10);
				} else {
					run(out, 5);
					run(out, 5);
				}
				previous = bit;
			}
		}
		idle(out, 400);
		short[] samples = new short[out.size()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = out.get(i);
		}
		toMicrophone.add(samples);
	}

	/** Short runs, never 8 equal samples: no level change for the phone's decoder. */
	private void idle(List<Short> out, int samples) {
		for (int i = 0; i < samples; i += 5) {
			run(out, 5);
		}
	}

	private void run(List<Short> out, int length) {
		lastSign = -lastSign;
		for (int i = 0; i < length; i++) {
			out.add((short) (lastSign * HIGH));
		}
	}

	/** The phone's microphone: the terminal's samples, or silence in real-time pieces while it has none. */
	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		try {
			if (playing == null || playingAt == playing.length) {
				playing = toMicrophone.poll(20, TimeUnit.MILLISECONDS);
				playingAt = 0;
			}
		} catch (InterruptedException e) {
			playing = null;
		}
		if (playing == null) {
			int silence = Math.min(sizeInShorts, SILENCE);
			java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + silence, (short) 0);
			return silence;
		}
		int count = Math.min(sizeInShorts, playing.length - playingAt);
		System.arraycopy(playing, playingAt, audioData, offsetInShorts, count);
		playingAt += count;
		return count;
	}
}
