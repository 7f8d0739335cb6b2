/*
 * Turns byte values into 16-bit PCM samples for sending over audio. Each byte becomes ten bits: a
 * 0 start bit, the eight data bits least significant first, and a 1 stop bit; each bit becomes a
 * five-sample symbol. The static block precomputes the 50-sample waveform for every value 0..255
 * into four tables. encodeBits prepends a 200-sample preamble and, for each byte, takes the table
 * matching the level the previous waveform ended on. It then appends one closing symbol and
 * zero-pads to a whole number of playBufSize samples.
 */
package com.welvimex.mpos.protocol.audio.encode;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

final public class AudioDataEncode {  

	private static final int lowAmplitude = 0;
	private static final int highAmplitude = 1;
	/**
	 * Maps device model strings to an amplitude; models not listed keep lowAmplitude.
	 */
	private static Map<String, Integer> phone2Amplitude = new HashMap<String, Integer>();
	/**
	 * Chosen once in the static block from Build.MODEL; high selects the full-scale symbols, low
	 * the ±8888 ones.
	 */
	private static volatile int amplitude = lowAmplitude;
	
	/**
	 * Every symbol has five samples starting at 0: WAVE_1 and WAVE_2 swing once and end high or
	 * low respectively, while WAVE_3 and WAVE_4 hold one level, high or low.
	 */
	private static final short[] WAVE_1 = {0, -32768, -32768, 32767, 32767};
	private static final int WAVE_1_TYPE = 1;
	private static final short[] WAVE_2 = {0, 32767, 32767, -32768, -32768};
	private static final int WAVE_2_TYPE = 2;
	private static final short[] WAVE_3 = {0, 32767, 32767, 32767, 32767};
	private static final int WAVE_3_TYPE = 3;
	private static final short[] WAVE_4 = {0, -32768, -32768, -32768, -32768};
	private static final int WAVE_4_TYPE = 4;
	
	/**
	 * The same four shapes at ±8888 instead of full scale.
	 */
	private static final short[] WAVE_1_8888 = {0, -8888, -8888, 8888, 8888};
	private static final int WAVE_1_TYPE_8888 = 5;
	private static final short[] WAVE_2_8888 = {0, 8888, 8888, -8888, -8888};
	private static final int WAVE_2_TYPE_8888 = 6;
	private static final short[] WAVE_3_8888 = {0, 8888, 8888, 8888, 8888};
	private static final int WAVE_3_TYPE_8888 = 7;
	private static final short[] WAVE_4_8888 = {0, -8888, -8888, -8888, -8888};
	private static final int WAVE_4_TYPE_8888 = 8;
	
	/**
	 * Maps a type number to its samples: types 1-4 are full scale, 5-8 are the ±8888 set.
	 */
	private static Map<Integer, short[]> type_Wave = new HashMap<Integer, short[]>();

	/**
	 * The _1 tables assume the preceding waveform ended high, the _2 tables that it ended low;
	 * each maps a value 0..255 to 50 samples.
	 */
	private static Map<Short, short[]> byte2WaveMap_1;
	private static Map<Short, short[]> byte2WaveMap_2;
	
	private static Map<Short, short[]> byte2WaveMap_1_8888;
	private static Map<Short, short[]> byte2WaveMap_2_8888;

	static {
		type_Wave.put(WAVE_1_TYPE, WAVE_1);
		type_Wave.put(WAVE_2_TYPE, WAVE_2);
		type_Wave.put(WAVE_3_TYPE, WAVE_3);
		type_Wave.put(WAVE_4_TYPE, WAVE_4);
		
		type_Wave.put(WAVE_1_TYPE_8888, WAVE_1_8888);
		type_Wave.put(WAVE_2_TYPE_8888, WAVE_2_8888);
		type_Wave.put(WAVE_3_TYPE_8888, WAVE_3_8888);
		type_Wave.put(WAVE_4_TYPE_8888, WAVE_4_8888);
		
		phone2Amplitude.put("GT-I9103",lowAmplitude);
		phone2Amplitude.put("GT-I9000",lowAmplitude);
		phone2Amplitude.put("GT-S5830",lowAmplitude);
		phone2Amplitude.put("HTC A510c",lowAmplitude);
		phone2Amplitude.put("HTC Desire S", lowAmplitude);
		phone2Amplitude.put("HTC ONE X", lowAmplitude);
		phone2Amplitude.put("XT928", lowAmplitude);
		phone2Amplitude.put("MI-ONE C1", lowAmplitude);
		phone2Amplitude.put("MI 1S", lowAmplitude);
		
		phone2Amplitude.put("MI 2S", highAmplitude);
		phone2Amplitude.put("MI 3", highAmplitude);
		phone2Amplitude.put("HUAWEI C8812", highAmplitude);
		phone2Amplitude.put("U9200", highAmplitude);
		phone2Amplitude.put("HUAWEI U9508", lowAmplitude);
		
		// Models missing from the map keep the initial lowAmplitude.
		if(phone2Amplitude != null && !phone2Amplitude.isEmpty() && phone2Amplitude.containsKey(Build.MODEL)) {
			amplitude = phone2Amplitude.get(Build.MODEL) == lowAmplitude ? lowAmplitude : highAmplitude;
		}

		// Coding rule: a bit equal to the previous bit gives WAVE_1 or WAVE_2, which change level
		// twice relative to the previous end; a changed bit gives WAVE_3 or WAVE_4, which change
		// once and then hold.
		int currentWaveType = 0, preWaveType = 1;
		int preBit = 1, currentBit;
		short[] currentWave = null, wave = null;
		byte2WaveMap_1 = new HashMap<Short, short[]>();
		for(short i = 0; i < 256; i++) {
			wave = null;
			// Each byte starts as if it follows a 1 bit that ended high, so the 0 start bit always
			// counts as a change.
			preWaveType = WAVE_1_TYPE;
			preBit = 1;
			// j = 0 is the start bit, j = 1..8 are data bits 0..7 (subtraction binds before the
			// shift), and j = 9 is the stop bit.
			for(int j = 0; j < 10; j++) {
				if(j == 0) {
					currentBit = 0;
				} else if(j == 9) {
					currentBit = 1;
				} else {
					currentBit = (i >> j - 1) % 2;
				}
				// Worked example for value 0x00: the start bit 0 differs from 1 after WAVE_1,
				// giving WAVE_4; each of the eight equal 0 bits gives WAVE_2; the stop bit 1 gives
				// WAVE_3, so the byte ends on a high sample.
				if(currentBit == preBit) {
					if(preWaveType == WAVE_1_TYPE || preWaveType == WAVE_3_TYPE) {
						currentWaveType = WAVE_1_TYPE;
					} else {
						currentWaveType = WAVE_2_TYPE;
					}
				} else {
					if(preWaveType == WAVE_2_TYPE || preWaveType == WAVE_4_TYPE) {
						currentWaveType = WAVE_3_TYPE;
					} else {
						currentWaveType = WAVE_4_TYPE;
					}
				}
				preBit = currentBit;
				preWaveType = currentWaveType;
				currentWave = type_Wave.get(currentWaveType);
				wave = addBuffer(wave, currentWave);
			}
			byte2WaveMap_1.put(i, wave);
		}
		
		byte2WaveMap_2 = new HashMap<Short, short[]>();
		for(short i = 0; i < 256; i++) {
			wave = null;
			// Same build, but assuming the previous waveform ended low, so the start bit yields
			// WAVE_3 instead of WAVE_4.
			preWaveType = WAVE_2_TYPE;
			preBit = 1;
			for(int j = 0; j < 10; j++) {
				if(j == 0) {
					currentBit = 0;
				} else if(j == 9) {
					currentBit = 1;
				} else {
					currentBit = (i >> j - 1) % 2;
				}
				if(currentBit == preBit) {
					if(preWaveType == WAVE_1_TYPE || preWaveType == WAVE_3_TYPE) {
						currentWaveType = WAVE_1_TYPE;
					} else {
						currentWaveType = WAVE_2_TYPE;
					}
				} else {
					if(preWaveType == WAVE_2_TYPE || preWaveType == WAVE_4_TYPE) {
						currentWaveType = WAVE_3_TYPE;
					} else {
						currentWaveType = WAVE_4_TYPE;
					}
				}
				preBit = currentBit;
				preWaveType = currentWaveType;
				currentWave = type_Wave.get(currentWaveType);
				wave = addBuffer(wave, currentWave);
			}
			byte2WaveMap_2.put(i, wave);
		}
		
		byte2WaveMap_1_8888 = new HashMap<Short, short[]>();
		for(short i = 0; i < 256; i++) {
			wave = null;
			// The two tables are rebuilt the same way from the ±8888 symbols.
			preWaveType = WAVE_1_TYPE_8888;
			preBit = 1;
			for(int j = 0; j < 10; j++) {
				if(j == 0) {
					currentBit = 0;
				} else if(j == 9) {
					currentBit = 1;
				} else {
					currentBit = (i >> j - 1) % 2;
				}
				if(currentBit == preBit) {
					if(preWaveType == WAVE_1_TYPE_8888 || preWaveType == WAVE_3_TYPE_8888) {
						currentWaveType = WAVE_1_TYPE_8888;
					} else {
						currentWaveType = WAVE_2_TYPE_8888;
					}
				} else {
					if(preWaveType == WAVE_2_TYPE_8888 || preWaveType == WAVE_4_TYPE_8888) {
						currentWaveType = WAVE_3_TYPE_8888;
					} else {
						currentWaveType = WAVE_4_TYPE_8888;
					}
				}
				preBit = currentBit;
				preWaveType = currentWaveType;
				currentWave = type_Wave.get(currentWaveType);
				wave = addBuffer(wave, currentWave);
			}
			byte2WaveMap_1_8888.put(i, wave);
		}
		
		byte2WaveMap_2_8888 = new HashMap<Short, short[]>();
		for(short i = 0; i < 256; i++) {
			wave = null;
			preWaveType = WAVE_2_TYPE_8888;
			preBit = 1;
			for(int j = 0; j < 10; j++) {
				if(j == 0) {
					currentBit = 0;
				} else if(j == 9) {
					currentBit = 1;
				} else {
					currentBit = (i >> j - 1) % 2;
				}
				if(currentBit == preBit) {
					if(preWaveType == WAVE_1_TYPE_8888 || preWaveType == WAVE_3_TYPE_8888) {
						currentWaveType = WAVE_1_TYPE_8888;
					} else {
						currentWaveType = WAVE_2_TYPE_8888;
					}
				} else {
					if(preWaveType == WAVE_2_TYPE_8888 || preWaveType == WAVE_4_TYPE_8888) {
						currentWaveType = WAVE_3_TYPE_8888;
					} else {
						currentWaveType = WAVE_4_TYPE_8888;
					}
				}
				preBit = currentBit;
				preWaveType = currentWaveType;
				currentWave = type_Wave.get(currentWaveType);
				wave = addBuffer(wave, currentWave);
			}
			byte2WaveMap_2_8888.put(i, wave);
		}
	}

	/**
	 * Returns a new array holding pre followed by current; if pre is null it returns current
	 * itself, uncopied, and if only current is null it returns null.
	 */
	private static short[] addBuffer(short[] pre,short[] current){
		short[] temp = null;
		if(pre != null && current != null) {
			int preLen = pre.length; 
			int curLen = current.length;
			temp =new short[preLen + curLen];
			System.arraycopy(pre, 0, temp, 0, preLen);
			System.arraycopy(current, 0, temp, preLen, curLen);
		} else if(pre == null) {
			temp = current;
		}
		return temp;
	}

	/**
	 * Concatenates the arrays in order; every element must be a short[].
	 */
	private static short[] mergeArrays(Object[] arrays) {  
		short[] result = new short[getArraysLength(arrays)];
		int index = 0;
		for (Object object : arrays) {
			for (short element : (short[]) object) {  
				result[index] = element;  
				index++;  
			}  
		}  
		return result;
	}  

	/**
	 * Returns -1 for null or empty input, which makes the allocation in mergeArrays throw.
	 */
	private static int getArraysLength(Object[] arrays) {  
		int length = 0;
		if (arrays != null && arrays.length > 0) {    
			for (Object object : arrays) {
				length += ((short[])object).length;
			}  
			return length;  
		}  
		return -1; 
	}
	
	/**
	 * Each element of dataBuffer must be a byte value 0..255, because the tables have no other
	 * keys; any exception, including a zero playBufSize, is caught and yields null.
	 */
	protected static short[] encodeBits(final short[] dataBuffer, int playBufSize) {
		try {
			if(dataBuffer == null) {
				return null;
			}
			
			int preBit;
			short[] waveBuffer = new short[200+dataBuffer.length  * 50];

			int currentWaveType;
			short[] currentWave = null, wave = null;
			// The preamble is 40 five-sample symbols, 200 samples in all, and it ends on a high
			// sample.
			Object[] headObjs = new Object[40];
			if(amplitude == highAmplitude) {
				for (int i = 0; i < 40; i++) { 	
					headObjs[i] = WAVE_1; 
				} 
			} else {
				for (int i = 0; i < 40; i++) { 	
					headObjs[i] = WAVE_1_8888; 
				} 
			}	
			
			waveBuffer = mergeArrays(headObjs);
			// Starts at 1 because the preamble ends high, so the first byte comes from a _1 table.
			preBit = 1;

			for (short data : dataBuffer) {
				wave = null;
				if(amplitude == highAmplitude) {
					if (preBit > 0) {
						wave =byte2WaveMap_1.get(data);
					} else {
						wave =byte2WaveMap_2.get(data);
					}
				} else {
					if (preBit > 0) {
						wave =byte2WaveMap_1_8888.get(data);
					} else {
						wave =byte2WaveMap_2_8888.get(data);
					}
				}
				if(wave != null) {
					// Holds the byte's last sample, not a bit: a positive value means it ended
					// high (WAVE_1 or WAVE_3), which selects a _1 table for the next byte.
					preBit = wave[49];
				}
				waveBuffer = addBuffer(waveBuffer, wave);
			}
			
			// The closing symbol continues from the final level as an unchanged bit would.
			if(amplitude == highAmplitude) {
				if(preBit > 0) {
					currentWaveType = WAVE_1_TYPE;
				} else {
					currentWaveType = WAVE_2_TYPE;
				}
			} else {
				if(preBit > 0) {
					currentWaveType = WAVE_1_TYPE_8888;
				} else {
					currentWaveType = WAVE_2_TYPE_8888;
				}
			}
			
			currentWave = type_Wave.get(currentWaveType);
			waveBuffer = addBuffer(waveBuffer, currentWave);		

			// Rounds up to a multiple of playBufSize; for example, 3 bytes give 200 + 150 + 5 =
			// 355 samples, which round to 2400 with playBufSize 2400, so 2045 zeros are appended.
			int dataLen = ((waveBuffer.length + playBufSize - 1) / playBufSize) * playBufSize;
			if(dataLen > waveBuffer.length) {
				short[] zeros = new short[dataLen - waveBuffer.length];
				for(int i = 0; i < zeros.length; i++) {
					zeros[i] = 0;
				}
				waveBuffer = addBuffer(waveBuffer, zeros);		
				return waveBuffer;
			} else {
				return waveBuffer;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}  

}
