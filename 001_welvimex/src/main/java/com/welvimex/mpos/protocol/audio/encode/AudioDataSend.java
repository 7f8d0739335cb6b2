/*
 * Plays a packet as the audio signal produced by AudioDataEncode. All instances share one static
 * AudioTrack in streaming mode, set up for mono 16-bit PCM at GlobalConfig.S_FREQUENCY.
 * sendPacketData encodes the data padded to a multiple of selfSize, then writes it to the track in
 * a loop.
 */
package com.welvimex.mpos.protocol.audio.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.welvimex.mpos.tools.GlobalConfig;

public class AudioDataSend {	
	/**
	 * The minimum buffer size AudioTrack reports for this format, raised by 100 when below 2400;
	 * it sizes the track and is the padding unit passed to encodeBits.
	 */
	static int 	selfSize = AudioTrack.getMinBufferSize(GlobalConfig.S_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

	private static final AudioTrack audioTrack ;
	static{
		if(selfSize < 2400){
			selfSize = selfSize+100;
		}
		audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, GlobalConfig.S_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, selfSize, AudioTrack.MODE_STREAM);
	}
	
	 int playBufSize;
	public void  sendPacketData(short[] dataBuffer) {
		try {
			short[] buffer = AudioDataEncode.encodeBits(dataBuffer, selfSize);
			if(buffer == null){
				return;
			}
			// Set to the encoded length, so each write requests all samples still left after
			// offset.
			playBufSize = buffer.length;
			int offset = 0;
			if(audioTrack==null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED){
				return;
			}
			int writelen = 0;

			while(offset < buffer.length){					
				// play() is called after every write that returns a positive count; a negative
				// return, an error code, ends the loop.
				writelen = audioTrack.write(buffer, offset,playBufSize-offset );
				if(writelen >0){
					audioTrack.play();
				}
				offset = offset + writelen;
				if(writelen < 0){
					break;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
}
