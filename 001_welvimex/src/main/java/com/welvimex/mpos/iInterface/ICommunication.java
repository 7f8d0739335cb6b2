/*
 * Contract for sending and receiving raw packets with timeouts and releasing the channel; the two
 * constants are negative result codes.
 */
package com.welvimex.mpos.iInterface;

public interface ICommunication {
	public int appSendPacket(byte[] packet, boolean isConfirm, long timeout);
	public int apprecvpacket(byte[] packet, long timeout);
	public int release();
	/**
	 * 发送数据失败
	 */
	public static final int SEND_FAILURE = -1;
	/**
	 * 请求超时
	 */
	public static final int OPER_TIMEOUT = -2;
}
