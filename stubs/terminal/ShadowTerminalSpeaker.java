package terminal;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Stand-in for the phone's speaker: what AudioTrack plays goes to the jack (Robolectric leaves it out). */
@Implements(AudioTrack.class)
public class ShadowTerminalSpeaker extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		AudioJack.speaker(audioData, offsetInShorts, sizeInShorts);
		return sizeInShorts;
	}
}
