/*
 * Sends application packets over a Bluetooth link through one shared instance that owns a
 * BtBaseProtocol, starts its receive thread and runs its own send thread. appSendPacket queues a
 * packet and polls until the send thread stores a result in the inherited sendRet. The send thread
 * cuts the packet into 505-byte frames and hands each to sendPkt while holding Mutex.btLock.
 * sendPkt sets flag bits, sends, waits on that lock and reads inherited reply flags to send ACK or
 * NAK frames, resend, or give up. Results are byte counts, -1 when a frame send fails, or -2 on
 * timeout.
 */
package com.welvimex.mpos.protocol.bluetooth;

import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.protocol.BaseProtocol;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.GlobalConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BtTransfer extends BaseProtocol implements ICommunication {
	private static final String TAG = BtTransfer.class.getSimpleName();

	private BtBaseProtocol btBaseProtocol;

	private boolean isRetryMode = false;

	/**
	 * Static, so every instance shares one queue; appSendPacket adds to it and TXThread takes from
	 * it.
	 */
	private static ConcurrentLinkedQueue<byte[]> txCacheQueue = new ConcurrentLinkedQueue<byte[]>();

	private TXThread txThread;

	/**
	 * Marks the frame being sent as the final one of a packet; in non-retry mode sendPkt waits for
	 * a reply only when this is true.
	 */
	private boolean isLastPkt = false;

	/**
	 * Index of the 505-byte chunk being sent; sendPkt may step it back one to resend the previous
	 * chunk.
	 */
	private int txSeq;

	private class TXThread extends Thread {

		@Override
		public void run() {
			while (txThreadOnBT) {
				try {
					byte[] appTXCmd = txCacheQueue.poll();
					if (null != appTXCmd) {
						byte[] mtuAPP = new byte[505];
						int packetLen = appTXCmd.length;
						// packetCount is the number of full 505-byte chunks sent before the tail,
						// and the tail is always 1 to 505 bytes for a positive length. For 1200
						// bytes: count = 1199 / 505 = 2, tail = 1200 - 1010 = 190. For 1010 bytes:
						// count = 1, tail = 505.
						int packetCount = (packetLen - 1) / 505;
						int packetResidueLen = packetLen - packetCount * 505;

						int ret = 0; // 发送返回值

						int sendNum = 0; // 应用层发送成功的字节数

						try {
							// sendPkt calls Mutex.btLock.wait, which throws
							// IllegalMonitorStateException unless this thread holds that monitor.
							synchronized (Mutex.btLock) {
								if (packetLen > 505) {
									txSeq = 0;
									while (txSeq < packetCount) {
										isLastPkt = false;
										System.arraycopy(appTXCmd, txSeq
														* 505, mtuAPP, 0,
												505);
										// Flag bit 8 is set on every chunk except the last; the
										// tail and unsplit packets clear it.
										setFlagsBit8(true);
										setFlagsBit6(false);
										// The whole packet is passed so sendPkt can copy an
										// earlier chunk back into mtuAPP when it has to resend.
										ret = sendPkt(mtuAPP, appTXCmd);
										if (ret < 0) {
											sendNum = ret;
											break;
										}

										sendNum += 505;
										txSeq++;
									}

									// ret >= 0 说明上一次发送已经成功
									if (ret >= 0) {
										if (packetResidueLen != 0) {
											isLastPkt = true;
											byte[] residueCmd = new byte[packetResidueLen];
											System
													.arraycopy(
															appTXCmd, packetCount
																	* 505,
															residueCmd, 0,
															packetResidueLen);
											setFlagsBit8(false);
											setFlagsBit6(false);
											ret = sendPkt(residueCmd, null);
											if (ret < 0)
												sendNum = ret;
											else
												sendNum += packetResidueLen;
										}
									}

								} else { // 发送不需要分包的数据
									isLastPkt = true;
									setFlagsBit8(false);
									setFlagsBit6(false);
									ret = sendPkt(appTXCmd, null);
									if (ret < 0)
										sendNum = ret;
									else
										sendNum = packetLen;
								}

								// Any value other than SEND_DEFAULT_RET ends the polling loop in
								// appSendPacket.
								sendRet = sendNum;
							}
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}

					} else
						Thread.sleep(10);
				} catch (InterruptedException e) {
					// The exception is only printed; the loop continues while txThreadOnBT stays
					// true.
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Constructing the instance starts both the receive and the send threads, so they run from the
	 * first getInstance call.
	 */
	private BtTransfer() {
		btBaseProtocol = new BtBaseProtocol();

		btBaseProtocol.startRecvThread();

		txThreadOnBT = true;
		txThread = new TXThread();
		txThread.start();
	}

	private static BtTransfer instance = null;

	/**
	 * Synchronized so concurrent first calls cannot build two instances, each with its own
	 * threads.
	 */
	public synchronized static BtTransfer getInstance() {
		if (null == instance)
			instance = new BtTransfer();

		return instance;
	}

	/**
	 * APP包成帧发送
	 * 
	 * @param mtuAPP
	 *            应用层数据包
	 * @return >=0 发送成功，后面的逻辑执行需要互斥；=-2 应用层数据发送超时
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private int sendPkt(byte[] mtuAPP, byte[] appPacket) throws IOException,
			InterruptedException {
		int ret = 0;
		// 根据模式设置标志位
		setRetry(false);
		setPacketSEQ();
		setFlagsBit7(isRetryMode);

		// 发送a.1
		ret = btBaseProtocol.sendPacket(mtuAPP);
		// -1 from sendPacket is stored in sendRet and returned at once, with no waiting or retry.
		if (-1 == ret) {
			sendRet = ret;
			return ret;
		} else { // A.1 new send success
			if (isRetryMode)
				retryTimes = 3;
			else {
				retryTimes = 0;
				if (isLastPkt) {
					// Nested on the monitor the caller already holds; Java monitors are reentrant.
					synchronized (Mutex.btLock) {
						long startTime = System.currentTimeMillis();
						Mutex.btLock.wait(timeout);
						// wait returns on a notify or on expiry, so elapsed time of at least
						// timeout is read as no reply.
						if (System.currentTimeMillis() - startTime >= timeout) {
							BaseUtility.LOGE(TAG, "send timeout...");
							return -2;
						}
					}
				}
			}
		}

		// In retry mode the loop runs three times; in non-retry mode retryTimes is 0, the loop is
		// skipped and the sendPacket result is returned.
		retryLoop: while (retryTimes-- > 0) {
			long startTime = System.currentTimeMillis();
			Mutex.btLock.wait(timeout);
			if (isReplied) {
				// 持续处理应答，直到返回或需要重发
				while (true) {
					isReplied = false;

					// 处理收到的应答
					if (pktError) { // B.1 receive none [* **]
						BaseUtility.LOGE(TAG, "===========  SEND NAK =============");
						pktError = false;
						ret = sendNAK();
						if (-1 == ret)
							return ret;
						else {
							startTime = System.currentTimeMillis();
							Mutex.btLock.wait(ackTimeout);
							if (System.currentTimeMillis() - startTime >= ackTimeout) {
								BaseUtility
										.LOGE(TAG, "##### SEND NAK TIMEOUT #####");
								ret = -2;
								return ret;
							}
						}
					} else {
						if (isConfirmedPkt) {
							if (isFlagsBit7()) { // A.2 receive NS=0 [01 **] or A.3
													// receive NS=1 [11 **]
								if (isFlagsBit5()) { // [* 01] 接收正确，如果还有数据待接收，需要发送ACK证实
									ret = sendB70ACK();
									if (-1 == ret)
										return ret;
									else {
										if (isLastPkt) { // 发送B.2，最后一包要等待A.3的报文
											isLastPkt = true;
											startTime = System
													.currentTimeMillis();
											Mutex.btLock.wait(ackTimeout);
											if (System.currentTimeMillis()
													- startTime >= ackTimeout) {
												BaseUtility.LOGE(TAG,
														"ACK of ACK timeout...");
												ret = -2;
												return ret;
											}
										} else { // 发送完非最后一包就退出，不去等待下一个报文
											return ret;
										}
									}
								} else { // [* 00] NAK, 收到NAK必定说明数据上次已经接收正确
											// flagsBit6 肯定=1
									BaseUtility.LOGE(TAG, "***** RECEIVE NAK *****");
									// 重发命令
									ret = resendCmdNow(mtuAPP);
									if (-1 == ret)
										return ret;
									else
										continue retryLoop;
								}
							} else { // 11 80 10收到这样对方错了|| NS=0 [00 **]
								if (isFlagsBit5()) { // [* 01]
									// Clamps residuePktNum at zero and ends the send.
									if (residuePktNum < 0) { // 保护，防止数据段长度为0时residuePktNum出现-1
										residuePktNum = 0;
										return ret;
									}
									if (isLastPkt) {
										startTime = System.currentTimeMillis();
										Mutex.btLock.wait(ackTimeout);
										if (System.currentTimeMillis() - startTime >= ackTimeout) {
											BaseUtility.LOGE(TAG,
													"#######-------timeout-------#######");
											ret = -2;
											return ret;
										}
									} else
										return ret;
								} else { // [* 00]
									BaseUtility
											.LOGE(TAG,
													"------------RECEIVE NAK--------------");
									// 重发命令
									ret = resendCmdNow(mtuAPP);
									if (-1 == ret)
										return ret;
									else
										continue retryLoop;

								}
							}
						} else { // B.1 [* **] (重复，因为前面已经处理过)
							if (beContinuedPack)
								ret = sendB70ACK();
							else
								ret = sendB71ACK();
							if (-1 == ret)
								return ret;
							else {
								startTime = System.currentTimeMillis(); // 确认帧长度为0，不占波特率
								Mutex.btLock.wait(ackTimeout);
								if (System.currentTimeMillis() - startTime >= ackTimeout) {
									BaseUtility.LOGE(TAG, "ACK of CMD timeout...");
									ret = -2;
									return ret;
								}
								// Counts down one continuation packet for each acknowledgement
								// answered without a timeout.
								residuePktNum--;
							}
						}
					}
				}
			} else { // 不管是说丢包了还是ACK回复超时，都做重发
				// Rewinds one chunk and resends it with three fresh retries. With txSeq 2 it
				// becomes 1 and bytes 505 to 1009 are copied. The tail frame passes a null
				// appPacket, so it never takes this branch.
				if (isPktLost && (null != appPacket)) { // ACK超时
					retryTimes = 3;
					subPacketSEQ();
					if (txSeq >= 1)
						txSeq--;
					else
						txSeq = 0;

					System.arraycopy(appPacket, txSeq * 505, mtuAPP, 0,
							505);
				} else {
					setRetry(true);
				}
				ret = btBaseProtocol.sendPacket(mtuAPP);
				if (-1 == ret)
					return ret;
				BaseUtility.LOGI(TAG, "###### resend, " + (3 - retryTimes)
						+ " times #####");
				// After the third resend retryTimes reaches 0 and the loop ends, so -2 is
				// returned.
				if (retryTimes == 0)
					ret = -2; // 上抛错误 接收超时
			}
		}

		return ret;
	}

	/**
	 * Sends the same frame again with bit 7 set and bits 6 and 5 cleared.
	 */
	private int resendCmdNow(byte[] mtuAPP) {
		setFlagsBit7(true);
		setFlagsBit6(false);
		setFlagsBit5(false);
		int ret = btBaseProtocol.sendPacket(mtuAPP);
		return ret;
	}

	private int sendB71ACK() {
		setRetry(true);
		setFlagsBit8(false);// 01，说明已接收到PC端的有效消息包B.1(重复)
		setFlagsBit7(true);
		setFlagsBit6(true);
		// 发送
		int ret = btBaseProtocol.sendPacket(null);
		return ret;
	}

	private int sendB70ACK() {
		setRetry(true);
		setFlagsBit8(false);// 01，说明已接收到PC端的有效消息包B.1
		setFlagsBit7(false);// 已收到一个A包
		setFlagsBit6(true); // 证实帧
		setFlagsBit5(false);// 接收到正确帧
		// 发送 null
		int ret = btBaseProtocol.sendPacket(null);
		return ret;
	}

	private int sendNAK() {
		setFlagsBit8(false);// 00，接收出错的命令包
		setFlagsBit7(false);// 已收到的一个A包
		// When multiPktSeqStop is set, bits 8 and 7 are overridden to 1 after being cleared.
		if (multiPktSeqStop) {
			setFlagsBit8(true);
			setFlagsBit7(true);
		}
		setFlagsBit6(true);// 证实帧
		setFlagsBit5(true);// 未收到正确帧
		// send null
		int ret = btBaseProtocol.sendPacket(null);
		return ret;
	}

	@Override
	public int appSendPacket(byte[] packet, boolean isRetry, long timeout) {
		// ackTimeout bounds the waits for replies after the first frame; that first wait uses the
		// inherited timeout.
		ackTimeout = timeout;
		isRetryMode = isRetry;
		btBaseProtocol.setRetryMode(isRetry);

		int ret = 0;

		// Reset before queueing so the polling loop below cannot pick up the previous call's
		// result.
		sendRet = GlobalConfig.SEND_DEFAULT_RET;
		txCacheQueue.offer(packet);
		while (GlobalConfig.SEND_DEFAULT_RET == sendRet) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		ret = sendRet;

		return ret;
	}

	@Override
	public int release() {
		// Clearing these flags ends the send loop, and the receive loop if it checks rxThreadOnBT,
		// after their current pass.
		txThreadOnBT = false;
		rxThreadOnBT = false;

		resetFlags();

		if (null != btBaseProtocol) {
			OutputStream os = btBaseProtocol.getOutputStream();
			InputStream ins = btBaseProtocol.getInputStream();

			try {
				if (null != os)
					os.close();

				if (null != ins) {
					ins.close();
				}

				// Dropping the instance makes the next getInstance build a new one with new
				// threads and streams; this is skipped if closing a stream throws.
				if (null != instance)
					instance = null;

				BaseUtility.LOGI(TAG, "Release IO resource...");
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			return -1;
		}

		return 0;
	}

	@Override
	public int apprecvpacket(byte[] buffer, long timeout) {
		if (buffer == null)
			throw new IllegalArgumentException("Argument \"buffer\" is null!");

		long startTime = System.currentTimeMillis();
		byte[] tmpRecvBuffer = null;
		do {
			if (null != tmpBuffer) {
				tmpRecvBuffer = tmpBuffer;
				tmpBuffer = null;
				break;
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (System.currentTimeMillis() - startTime < timeout);

		// -2 means nothing arrived before the timeout, the same code the send path uses for
		// timeouts.
		if (null == tmpRecvBuffer)
			return -2;
		int recvLen = tmpRecvBuffer.length;
		if (recvLen > 0)
			System.arraycopy(tmpRecvBuffer, 0, buffer, 0, recvLen);
		return recvLen;
	}

}
