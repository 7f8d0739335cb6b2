/*
 * Builds framed packets and keeps the packet sequence state that the transport protocols share.
 * wrapPacket emits STX, the flags byte, a big-endian 16-bit length, the payload, ETX and two CRC
 * bytes from CRC16CCITT.calcCrc16CCITT computed over the length, payload and ETX. The flags byte
 * is static, so every instance shares it: its upper four bits are set and read one at a time by
 * the bit helpers, and its lower four bits hold a 0..15 sequence number. Set the sequence and flag
 * bits before calling wrapPacket, because the frame copies the flags byte as it stands at that
 * moment.
 */
package com.welvimex.mpos.protocol;

import com.welvimex.mpos.tools.CRC16CCITT;
import com.welvimex.mpos.tools.GlobalConfig;

public abstract class BaseProtocol {
	protected enum Mutex {
		btLock, audioLock;
	}
	protected static volatile short[] audioTmpSendData = null;
	protected static volatile byte[] tmpBuffer = null;
	protected static volatile boolean beContinuedPack = false;
	protected static volatile boolean multiPktSeqStop = false;
	protected static volatile boolean isPktLost = false;
	protected boolean txThreadOnBT = false;
	protected boolean rxThreadOnBT = false;

	protected boolean txThreadOnAudio = false;

	protected static boolean isConfirmedPkt = false;
	protected static volatile boolean isReplied = false;
	protected static volatile boolean pktError = false;
	protected static volatile int sendRet = GlobalConfig.SEND_DEFAULT_RET;
	protected static volatile int residuePktNum = 0;
	
	protected interface ICallBack {
		int recvPacket(byte[] packet, int len);
	}
	
	protected static final short BT_MTU = 512;
	/**
	 * The frame adds 7 bytes (STX, flags, two length bytes, ETX, two CRC bytes), so 512 - 7 = 505
	 * payload bytes fit in one Bluetooth frame.
	 */
	protected static final short BT_MTU_APP = BT_MTU - 7;
	
	protected static final short AD_MTU = 128;
	/**
	 * The same 7-byte overhead applies here: 128 - 7 = 121 payload bytes per audio frame.
	 */
	protected static final short AD_MTU_APP = AD_MTU - 7;
	
	protected static final byte STX = 0x02;
	protected static final byte ETX = 0x03;
	
	/**
	 * Holds the last frame built by wrapPacket; each call replaces it with a new array, which is
	 * also the value returned.
	 */
	private byte[] target = null;
	/**
	 * Static, so all instances share it: bits 0x80, 0x40, 0x20 and 0x10 are the flag bits handled
	 * below, and the low nibble is the sequence number.
	 */
	private static volatile byte flags = 0x00;
	protected volatile boolean retry = false;
	protected volatile int retryTimes = 3;
	protected long timeout = 3*1000;
	protected long ackTimeout = 3*1000;
	
	private int recvOffset = 0;
	
	protected int getRecvOffset() {
		return this.recvOffset;
	}
	
	/**
	 * Adds offset to the running total rather than replacing it; only resetRecvOffset brings it
	 * back to zero.
	 */
	protected void setRecvOffset(int offset) {
		this.recvOffset += offset;
	}

	protected void resetRecvOffset() {
		this.recvOffset = 0;
	}
	
	protected void setRetry(boolean isRetry) {
		this.retry = isRetry;
	}
	
	protected void setFlagsBit8(boolean value) {
		if (value) {
			flags |= 0x80;
		} else {
			flags &= 0x7f;
		}
	}
	
	protected boolean isFlagsBit8() {
		// The mask leaves 0 or 128 in an int, and the shift turns that into 0 or 1.
		byte bit8 = (byte) ((flags & 0x80) >>> 7);
		if(bit8 == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void setFlagsBit7(boolean value) {
		if (value) {
			flags |= 0x40;
		} else {
			flags &= 0xbf;
		}
	}
	
	protected boolean isFlagsBit7() {
		byte bit7 = (byte) ((flags & 0x40) >>> 6);
		if(bit7 == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void setFlagsBit6(boolean value) {
		if (value) {
			flags |= 0x20;
		} else {
			flags &= 0xdf;
		}
	}
	
	protected boolean isFlagsBit6() {
		byte bit6 = (byte) ((flags & 0x20) >>> 5);
		if(bit6 == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	protected void setFlagsBit5(boolean value) {
		if (value) {
			flags |= 0x10;
		} else {
			flags &= 0xef;
		}
	}
	
	/**
	 * Unlike the other bit getters, this returns true when bit 0x10 is clear and false when it is
	 * set.
	 */
	protected boolean isFlagsBit5() {
		byte bit5 = (byte) ((flags & 0x10) >>> 4);
		if(bit5 == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Advances the sequence by one unless retry is set, so a resent packet keeps its number; 15 +
	 * 1 = 16 exceeds 0x0f and wraps to 0, and the upper flag nibble is preserved.
	 */
	protected synchronized void setPacketSEQ() {
		byte seq = (byte) (flags & 0x0f);
		
		if (!retry) { 
			seq++;
		}
		
		if (seq > 0x0f) {
			seq = 0;
		}
		
		flags = (byte) ((flags & 0xf0) | seq);
	}
	
	/**
	 * seq is ORed in without masking, so it must be 0..15, or it would also set flag bits.
	 */
	protected synchronized void setPacketSEQ(byte seq) {
		flags = (byte) ((flags & 0xf0) | seq);
	}
	
	/**
	 * Steps the sequence back by one, wrapping 0 to 15, and keeps the flag bits.
	 */
	protected synchronized void subPacketSEQ() {
		byte seq = (byte) (flags & 0x0f);

		if (seq != 0) {
			seq--;
		} else {
			seq = 0x0f;
		}
		
		flags = (byte) ((flags & 0xf0) | seq);
	}
	
	protected synchronized byte getPacketSEQ() {
		return (byte) (flags & 0x0f);
	}

	/**
	 * Clears the flag bits and the sequence together, for every instance, since flags is static.
	 */
	protected void resetFlags() {
		flags = 0x00;
	}
	
	/**
	 * <pre>
	 * 1字节 STX
	 * 1字节 通讯标记
	 * 2字节 数据长度
	 * N字节 待封装数据
	 * 1字节 ETX
	 * 2字节 CRC16校验码
	 * </pre>
	 * @param data 待封装数据
	 * @return byte[] 封装好的数据包
	 */
	public final byte[] wrapPacket(byte[] data) {
		short seq = 0;
		short dataLen = 0;
		
		if (data != null) {
			dataLen = (short)data.length;
		}
		
		// For example, 3 data bytes give 10: STX at 0, flags at 1, length at 2-3, data at 4-6, ETX
		// at 7 and CRC at 8-9.
		int targetLen = 1 + 1 + 2 + dataLen + 1 + 2;
		
		// Only the Bluetooth limit applies when txThreadOnBT is set; with neither transport flag
		// set, no size limit is enforced.
		if (txThreadOnBT) {
			if (targetLen > BT_MTU) {
				throw new ArrayIndexOutOfBoundsException("The MAX length of data is " + BT_MTU_APP);
			}
		} else if (txThreadOnAudio && targetLen > AD_MTU) {
			throw new ArrayIndexOutOfBoundsException("The MAX length of data is " + AD_MTU_APP);
		}
		
		target = new byte[targetLen];
		
		target[seq++] = STX;
		// Copies the shared flags byte as it is now, including the current sequence number.
		target[seq++] = flags;
		// The length is written big-endian, high byte first.
		target[seq++] = (byte)((dataLen & 0xffff) >> 8);
		target[seq++] = (byte)(dataLen & 0xff);
		
		if (data != null) {// 防止数据过短异常
			System.arraycopy(data, 0, target, seq, dataLen);
		}
		
		seq += dataLen;

		target[seq++] = ETX;
		
		byte[] crcSrc = new byte[2 + dataLen + 1];//CRC校验范围：2字节数据长度、数据、ETX
		// Copies from index 2 through ETX; for 3 data bytes that is the 6 bytes target[2..7].
		System.arraycopy(target, 2, crcSrc, 0, crcSrc.length);
		
		byte[] crcRet = CRC16CCITT.calcCrc16CCITT(crcSrc);
		
		target[seq++] = crcRet[0];
		target[seq++] = crcRet[1];
		
		return target;
	}
	
	protected int sendPacket(byte[] data) throws Exception {
		return 0;
	}
}
