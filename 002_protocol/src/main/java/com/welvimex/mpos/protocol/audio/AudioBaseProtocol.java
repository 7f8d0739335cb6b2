/*
 * Turns microphone audio from the card reader into response packets, and sends outgoing packets as
 * audio. A DecodeThread reads 16-bit PCM and maps each sample to a 0 or 1 level. It measures how
 * long each level lasts to rebuild a bit stream, and when a burst ends parseData slices that
 * stream into start/data/stop bytes and finds the packet that begins with 0x02. handleResponseData
 * checks STX, ETX, flags, sequence and CRC, and passes the data to recvPacket, which assembles
 * single packets or 121-byte multi-packet chunks. It then sets isReplied and notifies
 * Mutex.audioLock so a waiting sender can continue.
 */
package com.welvimex.mpos.protocol.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.welvimex.mpos.protocol.BaseProtocol;
import com.welvimex.mpos.protocol.audio.encode.AudioDataSend;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.CRC16CCITT;
import com.welvimex.mpos.tools.GlobalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

/**
 * AudioBaseProtocol:音频协议基类；实现了音频接收数据包（解码）发送数据包（编码）的功能
 */
public class AudioBaseProtocol extends BaseProtocol {
	private static final String TAG = AudioBaseProtocol.class.getSimpleName();
	//开始解码标志：解码的时候才对数据进行处理
	protected static volatile boolean startFlag = false;
	/**
	 * Static and volatile so that AudioController and the decode thread see the same value;
	 * clearing it ends the record loop in run and the parse loop in decodeAudioData.
	 */
	protected static volatile boolean isRecording = false;
	/**
	 * Only while this is set does sendPacket actually play audio.
	 */
	protected static volatile boolean isPlaying = false;

	//存储数字电平
	Queue<Integer> queue = new LinkedList<Integer>();
	/**
	 * Rebuilt bit stream for the frame in progress, one entry per bit period; decodeAudioData
	 * clears it above 51200 entries.
	 */
	private List<Integer> listData = new ArrayList<Integer>();

	private DecodeThread decodeThread;
	private AudioDataSend audioDataSend;

	/**
	 * False while waiting for a frame preamble, true while bits of a frame are being collected.
	 */
	private boolean isHead = false;
	/**
	 * Current line level written into listData; flipped at each detected pulse and reset to 1 when
	 * a frame ends.
	 */
	int level = 1;
	/**
	 * Samples counted since the last detected pulse; this count decides both the bit count and the
	 * frame start and end.
	 */
	private static int pointCount = 0;
	/**
	 * Run counters for the "MI 2" pulse detector; they are capped by wrapping to 0 once they
	 * exceed 15.
	 */
	private int continuousEqualsZero_MI2 = 0;
	private int continuousEqualsOne_MI2 = 0;
	private int continuousEqualsZero    = 0;
	private int continuousEqualsOne     = 0;

	// 是否采用超时重发机制
	private boolean isRetryMode;
	protected AudioBaseProtocol() {
		audioDataSend = new AudioDataSend();
		BaseUtility.LOGI(TAG, " AudioBaseProtocol is create");
	}

	/**
	 * When enabled, handleResponseData also checks confirm-packet sequence numbers and
	 * multi-packet sequence continuity.
	 */
	public void setRetryMode(boolean RetryMode) {
		isRetryMode = RetryMode;
	}

	/**
	 * The flags are set so the thread's record loop keeps running and the buffers it reads are
	 * decoded.
	 */
	protected void startRecvThread() {
		decodeThread = new DecodeThread();
		decodeThread.start();
        isRecording = true;
        startFlag = true;
	}

	@Override
	protected int sendPacket(byte[] packet) {

		// When playback is off the packet is silently not sent, but the length is still returned.
		if (isPlaying) {
			byte[] txData = wrapPacket(packet);
			BaseUtility.printSend(TAG, txData);
			short[] sendtxData = BaseUtility.changeToShort(txData);
			audioDataSend.sendPacketData(sendtxData);
			// Kept so parseData can recognise its own outgoing packet picked up by the microphone
			// and skip it.
			audioTmpSendData = sendtxData;
		}

		return packet != null ? packet.length : 0;
	}

	/**
	 * Holds the chunks of a multi-packet response until the last chunk arrives; recvPacket
	 * bounds-checks every copy against its 8192 bytes.
	 */
	private byte[] cacheBuffer = new byte[8192];
	/**
	 * Number of chunks cached so far; the final chunk is placed at receiveTimes * 121.
	 */
	private int receiveTimes = 0;

	protected boolean getRecordState() {
		return isRecording;
	}

	/**
	 * Clearing isRecording makes the decode thread leave its loop and stop and release the
	 * AudioRecord.
	 */
	protected void stopDecode() {
		isRecording = false;
		listData.clear();
	}

	/**
	 * Sequence numbers of consecutive continued packets, used to detect gaps; cleared when a
	 * non-continued data packet arrives.
	 */
	private Vector<Byte> vSeq = new Vector<Byte>();

	/** 下行数据的音频解码线程*/
	class DecodeThread extends Thread implements ICallBack {
	    /**
	     * Records at GlobalConfig.R_FREQUENCY until isRecording is cleared, feeding each buffer to
	     * decodeAudioData only while startFlag is set.
	     */
	    @Override
	    public void run() {
            //MAIN,URGENT_AUDIO,DISPLAY,AUDIO.
	       android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	       
           try {     
               // The buffer is sized to the platform's minimum for mono 16-bit PCM, and the same
               // value is used as the short-array length read each time.
               int miniBufferSize = AudioRecord.getMinBufferSize(GlobalConfig.R_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

               AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, GlobalConfig.R_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize);
	           // If the recorder failed to initialise, it is released and the thread ends without
	           // decoding anything.
	           if (AudioRecord.STATE_INITIALIZED == audioRecord.getState()) {
                   audioRecord.startRecording();
                   int bufferReadResult=0;

	               short[] buffer = new short[miniBufferSize];
	               while (isRecording) {
	                   bufferReadResult = audioRecord.read(buffer, 0, miniBufferSize);
	                   if(startFlag){
	                       decodeAudioData(buffer, bufferReadResult);
	                   }
	               }

	               // Reached only after isRecording turns false; the recorder is stopped and then
	               // released.
	               audioRecord.stop();
	               audioRecord.release();
	               audioRecord = null;
	           } else {
	               audioRecord.release();
	           }

           } catch (Exception e) {
           	e.printStackTrace();
           }	        
	    }

        /** 将读取的数据转换成0或1（存储电平的高低） ，进行脉宽检测*/
	    public void decodeAudioData(short[] buffer, int bufferReadResult) {
            // Samples below 100 become level 0 and all others level 1, and are queued. The queue
            // is then drained one level at a time, so a frame may span several read buffers.
            try {

	    		for (int i = 0; i < bufferReadResult; i++) {
                    int point = 1;
	    		    if (buffer[i] < 100) {
                        point = 0;
	    		    }
                    queue.offer(point);
	    		}
                
	    		while (isRecording) {
                    // Guards against unbounded growth when no frame end is ever seen; all frame
                    // state is reset.
                    if (listData.size() > 51200) {
                        listData.clear();
                        isHead = false;
                        pointCount = 0;
                        Log.i(TAG, "listData will out of bounds,clear it!");
                    }
                    
                    if (queue != null && queue.size() != 0) {
                        int point = queue.poll();
                        if (isHead) {
                            pointCount++;
                            boolean head = false;
                            if ("MI 2".equalsIgnoreCase(Build.MODEL)) {
                                head = findWidthPulse_MI2(point);
                            } else {
                                head = findWidthPulse(point);
                            }
                            if (head) {
                                // Turns the run length into bit periods at about 10 samples per
                                // bit. For example, 31 samples round to 3, so 2 more copies of the
                                // current level are added, and with the one added at the previous
                                // pulse that makes 3 bits of it.
                                int sliderSize = (int) Math.round(pointCount / 10.0) - 1;
                                for (int i = sliderSize; i > 0; i--) {
                                    listData.add(level);
                                }
                                pointCount = 0;
                                level ^= 1;
                                listData.add(level);
                            }
                            // With 300 samples and no pulse, the burst is treated as finished. Ten
                            // more bits of the current level are appended so the final byte's stop
                            // bit is present, then the frame is parsed and all detection state is
                            // reset.
                            if (pointCount >= 300) {
								for (int i = 0; i < 10; i++) {
									listData.add(level);
								}
                                pointCount = 0;
                                level = 1;
                                isHead = false;
                                parseData(listData);
                                listData.clear();
								widePlusLevel = 0;
                            }
                        } else {
                            pointCount++;
                            if ("MI 2".equalsIgnoreCase(Build.MODEL)) {
                                isHead = findWidthPulse_MI2(point);
                            } else {
                                isHead = findWidthPulse(point);
                            }
                            if (isHead) {
                                // A frame may start only after at least 400 samples of quiet;
                                // earlier pulses are ignored. The first bit recorded is the 0
                                // start bit.
                                if (pointCount < 400) {
                                    isHead = false;
                                } else {
                                    listData.add(0);
                                    level = 0;
                                }
                                pointCount = 0;
                            }
                        }
                    } else {
                        break;
                    }
	    		}
            } catch (Exception e) {   
    			e.printStackTrace();
    		}    
	    }

		long start = 0;
		/**
		 * Direction of the last reported "MI 2" edge: 1 or 0, with 2 meaning neither yet. It is
		 * set to 0 after each frame.
		 */
		int widePlusLevel = 2;
		private static final String mi2 = "MI 2";
		private static final String sonyC6802 = "C6802";

		/**
		 * Reports an edge when a run of at least 7 equal samples changes level, but only if the
		 * last reported edge was in the other direction. Otherwise part of the old run length is
		 * carried into the new run's counter. The carried value, for example 8 - 10 = -2, can be
		 * negative and delays the next count.
		 */
		private boolean findWidthPulse_MI2(int point) {
			boolean isHead = false;

			if (continuousEqualsOne_MI2 >= 7 && point == 0) {
				if (widePlusLevel == 1) {
					continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 6;
					continuousEqualsOne_MI2 = 0;
				} else {
					if (continuousEqualsOne_MI2 <= 10) {
						continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
					} else {
						continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
					}
					continuousEqualsOne_MI2 = 0;
					widePlusLevel = 1;
					isHead = true;
				}
			}

			if (continuousEqualsZero_MI2 >= 7 && point == 1) {
				if (widePlusLevel == 0) {
					continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 6;
					continuousEqualsZero_MI2 = 0;
				} else {
					if (continuousEqualsZero_MI2 <= 10) {
						continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
					} else {
						continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
					}
					continuousEqualsZero_MI2 = 0;
					widePlusLevel = 0;
					isHead = true;
				}
			}

			// Each sample extends its own run and restarts the other; a run longer than 15 wraps
			// back to 0.
			switch (point) {
				case 0:
					continuousEqualsZero_MI2 = continuousEqualsZero_MI2 + 1;
					if (continuousEqualsZero_MI2 > 15) {
						continuousEqualsZero_MI2 = 0;
					}
					continuousEqualsOne_MI2 = 0;
					break;
				case 1:
					continuousEqualsZero_MI2 = 0;
					continuousEqualsOne_MI2 = continuousEqualsOne_MI2 + 1;
					if (continuousEqualsOne_MI2 > 15) {
						continuousEqualsOne_MI2 = 0;
					}
					break;
			}
			return isHead;

		}

		// 脉宽检测，这里是通过连续的0和1，超过一个阈值则为一个波特。
		private boolean findWidthPulse(int point) {
			// Returns true once 8 equal samples have been seen in a row, then restarts both
			// counters. A run of 20 equal samples therefore reports at its 8th and 16th sample.
			boolean isHead = false;

			switch (point) {
				case 0:
					continuousEqualsZero++;
					continuousEqualsOne = 0;
					break;
				case 1:
					continuousEqualsZero = 0;
					continuousEqualsOne++;
					break;
			}
			if (continuousEqualsOne >= 8 || continuousEqualsZero >= 8) {
				continuousEqualsOne  = 0;
				continuousEqualsZero = 0;
				isHead               = true;
			}
			return isHead;
		}

		// 解码，判断起始位0和结束位1
		private void parseData(List<Integer> frameList) {

			// Scans for a 0 at i with a 1 at i + 9 and treats the 8 bits between as one byte sent
			// least significant bit first. After a match it skips 10 bits; otherwise it slides by
			// one bit.
			try {
				List<Short> dataList = new ArrayList<Short>();
				int site = 0;
				for (int i = 0; i < frameList.size() - 9; ) {
					String bit = String.valueOf(frameList.get(i));
					String end = String.valueOf(frameList.get(i + 9));
					if (bit.equals("0") && end.equals("1")) {
						site = i;
						i += 10;
						if (site + 9 < frameList.size()) {
							int v = 0;
							int k = site + 1;
							// j runs from 7 down, so frame bit k + 7 becomes the most significant
							// bit; bits 1,0,0,0,0,0,0,0 after the start bit give 0x01.
							for (int j = 7; j >= 0; j--) {
								v = (v << 1 | frameList.get(k + j));
							}
							dataList.add((short) v);
						}
					} else {
						i++;
					}
				}

				System.out.println("========decode datas==========>" + dataList.toString());

				int dataSize = dataList.size();
				byte[] recv = new byte[dataSize];
				for (int index = 0; index < dataSize; index++) {
					recv[index] = (byte) (dataList.get(index) & 0xff);
				}

				// Fewer than 7 bytes cannot hold even an empty packet of STX, flags, two length
				// bytes, ETX and two CRC bytes.
				if (dataList != null && dataSize >= 7) {
					short[] responseData = new short[dataSize];
					for (int index = 0; index < dataSize; index++) {
						responseData[index] = dataList.get(index);
					}
					// Moves the first 0x02 to index 0 and discards any noise bytes before it.
					for (int index = 0; index < dataSize; index++) {/*从偏移到包头开始*/
						if (responseData[index] == 0x02) {/*判断包头*/
							System.arraycopy(responseData, index, responseData, 0, (dataList.size() - index));
							dataSize -= index;
							break;
						}
					}

					/*拿到响应包中数据域的长度*/
					int realDataLen = ((responseData[2] & 0xFF) << 8) | (responseData[3] & 0xFF);
					/*响应包总长度 = 数据域长度 + 7个字节*/
					int pktSize = realDataLen + 7;
					short[] responseRealData = new short[pktSize];
					/*解码数据长度不小于该响应包总长度*/
					if (dataSize >= pktSize) {
						// Bytes beyond the declared length are dropped, and a frame shorter than
						// the declared length is ignored.
						for (int index = 0; index < pktSize; index++) {
							responseRealData[index] = responseData[index];
						}

						// A frame equal to the last packet sent is the local echo and is not
						// handled.
						if ((audioTmpSendData != null)
								&& (audioTmpSendData.length == pktSize)) {
							if (!Arrays.equals(audioTmpSendData, responseRealData)) {
								if ((responseRealData[0] == 0x02)
										&& (responseRealData[pktSize - 3] == 0x03)) {
									handleResponseData(responseRealData);
								}
							}
						} else {
							if ((responseRealData[0] == 0x02)
									&& (responseRealData[pktSize - 3] == 0x03)) {
								handleResponseData(responseRealData);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// 处理响应数据包
		private void handleResponseData(short[] data) {
			// The packet layout is STX, a flags byte, a two-byte big-endian length, the data, ETX,
			// and a two-byte CRC.
			byte[] total = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				total[i] = (byte) (data[i] & 0xFF);
			}
			BaseUtility.printReceive(TAG, total);

			byte[] head = new byte[7];
			for (int i = 0; i < 7; i++) {
				head[i] = total[i];
			}

			/*STX = 0x02*/
			byte stx = head[0];
			/*ETX = 0x03*/
			byte etx = 0;
			byte[] recvCRC = new byte[2];

			/*拿到响应包中数据域的长度*/
			int realDataLen = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
			byte[] recvData = null;
			/*校验计算域  数据域长度+数据域+结束符*/
			byte[] calcCRCSrc = new byte[2 + realDataLen + 1];
			/*如果该响应包的数据域长度不为0*/
			if (realDataLen != 0) {
				/*重新分配数据域*/
				byte[] realData = new byte[realDataLen];
				for (int k = 0; k < realDataLen; k++) {
					realData[k] = total[k + 4];
				}
				/*获取结束符*/
				etx = total[total.length - 3];

				recvCRC[0] = total[total.length - 2];
				recvCRC[1] = total[total.length - 1];

				/*获取包头里面的 分包标志  第八位是否为1*/
				byte isResidue = (byte) ((head[1] & 0x80) >>> 7);
				// Bit 0x80 of the flags byte marks that more packets of the same response follow.
				setFlagsBit8(isResidue == 1);

				if (isResidue == 1) {
					/*多包传输的时候直接赋值为true isResidue == 1*/
					beContinuedPack = true;
					/*所有多包发送包数量*/
					residuePktNum ++;
				} else {
					/*多包传输的时候直接赋值为false isResidue == 0*/
					beContinuedPack = false;

				}

				/*数据域长度+数据域*/
				calcCRCSrc[0] = head[2];
				// The CRC covers the two length bytes, the data and ETX, but not STX, the flags or
				// the CRC.
				calcCRCSrc[1] = head[3];

				System.arraycopy(realData, 0, calcCRCSrc, 2, realDataLen);
				calcCRCSrc[calcCRCSrc.length - 1] = etx;
				recvData = realData;
				isConfirmedPkt = false;

			} else {    /*如果数据域长度为0*/
				/*判断长度等于7代表确认包*/
				etx = head[4];

				recvCRC[0] = head[5];
				recvCRC[1] = head[6];

				// With no data, the CRC source is just the two length bytes and ETX, taken from
				// head[2..4].
				System.arraycopy(head, 2, calcCRCSrc, 0, 3);
				isConfirmedPkt = true;
			}


			// Any framing, sequence or CRC failure goes through recvPktError, which still wakes
			// the waiting sender but marks pktError.
			if (stx != 0x02) {
				BaseUtility.LOGE(TAG, "<<<<<Error STX of packet from MPOS!!");
				recvPktError();
				return;
			}

			if (etx != 0x03) {
				BaseUtility.LOGE(TAG, "<<<<<Error ETX of packet from MPOS!!");
				recvPktError();
				return;
			}

			/*获取包头里面的 确认包标志  第七位是否为1*/
			byte isConfirm = (byte) ((head[1] & 0x40) >>> 6);
			setFlagsBit7(isConfirm == 1);

			/*获取包头里面的 命令包/命令响应包  第六位是否为1*/
			byte isCMDorConfirm = (byte) ((head[1] & 0x20) >>> 5);
			setFlagsBit6(isCMDorConfirm==1);

			/*获取包头里面的 ACK/NAK  第五位是否为1*/
			byte ackOrNak = (byte) ((head[1] & 0x10) >>> 4);
			setFlagsBit5(ackOrNak == 1);

			// The low nibble of the flags byte is a 4-bit sequence number.
			if(isRetryMode){
				byte recvSEQ = (byte) (head[1] & 0x0F);
				byte pktSeq  = getPacketSEQ();
				if (isConfirmedPkt) {
					// A confirm packet whose flag nibble is 0xF signals loss; it returns without
					// notifying the waiting sender.
					isPktLost = ((head[1] & 0xF0) >>> 4) == 0x0F;
					if (isPktLost) {
						BaseUtility.LOGE(TAG, "<<<<<Packet lost!!!!!!!!");
						return;
					}

					// A confirm packet with the ACK/NAK bit clear must echo the sequence number of
					// the packet we sent.
					if (ackOrNak == 0 && recvSEQ != pktSeq) {
						BaseUtility.LOGE(TAG, "<<<<<Packet sequence is wrong");
						return;
					}

				} else {
					// Successive continued packets may repeat a number (difference 0), advance by
					// one (1) or wrap from 15 to 0 (-15); any other step aborts.
					setPacketSEQ(recvSEQ);
					/*存储数据包的 包序列号*/
					if(beContinuedPack){
						vSeq.add(recvSEQ);
						int vSeqSize = vSeq.size();
						if (vSeq.size() >= 2) {
							int lastSeq    = vSeq.get(vSeqSize - 1);
							int preLastSeq = vSeq.get(vSeqSize - 2);
							int seqSub     = lastSeq - preLastSeq;
							BaseUtility.LOGV(TAG, "preLastSeq=" + preLastSeq + ",lastSeq=" + lastSeq +  ";seqSub=" + seqSub);
							/*判断是否为后一包数据
							 * seqSub = 0
							 * seqSub = 1
							 * seqSub = -15
							 */
							if ((seqSub == 0)||(seqSub == 1)||(seqSub == -15)) {
								multiPktSeqStop = false;
							} else {
								multiPktSeqStop = true;
								BaseUtility.LOGE(TAG, "包序号不连续");
								recvPktError();
								return;
							}
						}
						byte[] br = new byte[vSeqSize];
						for (int i = 0; i < vSeqSize; i++) {
							br[i] = vSeq.get(i);
						}
						BaseUtility.printHex(TAG, br);
					} else {
						vSeq.clear();
					}
				}
			}

			byte[] calcCRC = CRC16CCITT.calcCrc16CCITT(calcCRCSrc);
			if (!Arrays.equals(recvCRC, calcCRC)) {
				BaseUtility.LOGE(TAG, "<<<<<Error CRC of packet !");
                recvPktError();
				return;
			}

			/*不是确认包*/
			if (!isConfirmedPkt) {
				// Only data packets reach recvPacket; confirm packets just signal the reply below.
				setRecvOffset(realDataLen);
				recvPacket(recvData, 0);
			}

			// Wakes the thread waiting on Mutex.audioLock for a reply.
			synchronized (Mutex.audioLock) {
				//变量改变，唤醒等待线程
				isReplied = true;
                Mutex.audioLock.notify();
			}
		}

		@Override
		public int recvPacket(byte[] buffer, int timeout) {

            // Offsets below 121 mean a single packet whose data becomes tmpBuffer at once. Larger
            // offsets are assembled in cacheBuffer, and tmpBuffer is published only when the
            // packet without the continue flag arrives.
            int recvSize = getRecvOffset();
            if (recvSize < 121) {
                tmpBuffer = buffer;
                resetRecvOffset();
            } else {
                /*多包传输中，缓存当前包数据*/
                if (beContinuedPack) {
                    int offset = recvSize - buffer.length;
                    // The chunk must fit completely inside cacheBuffer; otherwise the whole
                    // assembly is discarded and -1 returned.
                    if (offset < 0 || offset > cacheBuffer.length - buffer.length) {
                        discardCachedPackets();
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cacheBuffer, offset, buffer.length);
                    receiveTimes++;
                } else {
                    // The last chunk goes after receiveTimes full 121-byte chunks, and then
                    // recvSize bytes are copied out as the complete response.
                    int lastOffset = receiveTimes * 121;
                    if (recvSize > cacheBuffer.length
                            || lastOffset > cacheBuffer.length - buffer.length) {
                        discardCachedPackets();
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cacheBuffer, lastOffset, buffer.length);
                    byte[] totalPacket = new byte[recvSize];
                    System.arraycopy(cacheBuffer, 0, totalPacket, 0, recvSize);
                    tmpBuffer = totalPacket;
                    receiveTimes = 0;
                    resetRecvOffset();
                }
            }
			return (buffer != null) ? buffer.length : -1;
		}

		/**
		 * Drops the partly assembled response and reports it as a receive error so the sender is
		 * not left waiting.
		 */
		private void discardCachedPackets() {
			BaseUtility.LOGE(TAG, "<<<<<Packet data exceeds receive cache");
			receiveTimes = 0;
			resetRecvOffset();
			recvPktError();
		}
	}

	/**
	 * 处理等待接受响应包数据流程
	 */
	private void recvPktError() {

		// Marks the wait as answered but failed, and takes one off the expected multi-packet
		// count.
		synchronized (Mutex.audioLock) {
			//变量改变，唤醒等待线程
			isReplied = true;
			pktError = true;
			residuePktNum--;
			Mutex.audioLock.notify();
		}
	}
}
