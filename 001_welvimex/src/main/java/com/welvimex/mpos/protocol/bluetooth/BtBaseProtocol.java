/*
 * Frames outgoing requests over the socket that BTController opened, and decodes replies on a
 * background thread. sendPacket wraps a request and writes it. RXThread reads the stream,
 * resynchronizes on the start byte, and checks STX, ETX, optional sequence numbers and a
 * CRC-16/CCITT. It then passes the payload to recvPacket, which either stores it directly or
 * assembles long replies in a cache. Results go into state inherited from BaseProtocol, and the
 * thread wakes a waiter on Mutex.btLock after each accepted packet and each error sent through
 * recvPktError. The streams are taken once, in the constructor.
 */
package com.welvimex.mpos.protocol.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.welvimex.mpos.protocol.BaseProtocol;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.CRC16CCITT;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * 
 * <p>
 * the protocol class of bt connect, achieving the unpacking as well as packing for the data received or sent, that is, the pack of request data or the unpack of response data.
 * </p>
 * 
 */
public class BtBaseProtocol extends BaseProtocol{
	
	private static final String TAG = BtBaseProtocol.class.getSimpleName();
	
	private InputStream ins;
	
	private OutputStream os;
	
	private BluetoothSocket bluetoothSocket;
	
	private RXThread rxThread;
	
	private boolean isRetryMode;

	/**
	 * Assembles multi-packet replies. A reply whose total length would exceed this size is
	 * dropped.
	 */
	private byte[] cacheBuffer = new byte[40960];

	private int receiveTimes = 0;
	
	protected void setRetryMode(boolean retryMode){
		isRetryMode = retryMode;
	}
	
	protected BtBaseProtocol() {
		super();		
		// Takes whatever socket the singleton holds now. If open has not succeeded, this is null
		// and both streams stay null.
		bluetoothSocket = BTController.getInstance(null).getMySocket();
		try {
			BaseUtility.LOGI(TAG, "BtBaseProtocol is create;bluetoothSocket="+bluetoothSocket);		
			if(bluetoothSocket != null){
				os = bluetoothSocket.getOutputStream();
				ins = bluetoothSocket.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	};

	protected void startRecvThread(){
		rxThreadOnBT = true;
		rxThread = new RXThread();
		rxThread.start();
	};
	
	protected OutputStream getOutputStream(){ return os;}

	protected InputStream getInputStream(){ return ins;}

	@Override
	protected int sendPacket(byte[] buffer) {
		if (bluetoothSocket == null) {
			throw new NullPointerException("BluetoothDevice is null, Please invoke method 'getInstance(BluetoothDevice device)' to create class BTController");
		}
		
		byte[] data = wrapPacket(buffer);
		
		if(os != null){
			try {
				os.write(data);
				os.flush();
				BaseUtility.printSend(TAG, data);
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		return buffer!=null ? buffer.length : 0;
	}
	

	private class RXThread extends Thread implements ICallBack {
		private Vector<Byte> vSeq = new Vector<Byte>();// the vector stores the sequence of every packet

		public void run() {
			InputStream is = null;
			byte[] buffer = null;

			try {
				is=ins;
				
				while(rxThreadOnBT){
					int readLen = 0; 
					
					// Every frame is at least 7 bytes: STX, a flags byte with the sequence number
					// in its low nibble, a big-endian length, and then either ETX and two CRC
					// bytes (empty frame) or the first three data bytes.
					int head_size = 7;
					byte[] pktHead = new byte[head_size];
					
					int offset = 0;
					//receive the header of the packet
					while(offset < head_size && offset >= 0){
						readLen = is.read(pktHead, offset, head_size-offset);
						if(readLen > head_size || readLen < 0){
							BaseUtility.LOGE(TAG, "<<<<<Read error!");
							throw new IOException("End of stream");
						}
						offset += readLen;						
					}

					// findPktSTX gives the index of the first 0x02, or 7 when there is none, in
					// which case the whole header is discarded. Otherwise the header is shifted
					// and topped up. For example, stxOffset 2 reads two more bytes, moves bytes
					// 2..6 to 0..4 and puts the new bytes at 5..6.
					int stxOffset = findPktSTX(pktHead);
					if(stxOffset > 0){
						if(stxOffset == head_size){
							continue;
						}

						buffer = new byte[stxOffset];
						offset = 0;
						while(offset < stxOffset){
							readLen = is.read(buffer, offset, stxOffset-offset);
							if(readLen < 0){
								throw new IOException("End of stream");
							}
							offset += readLen;
						}
						System.arraycopy(pktHead, stxOffset, pktHead, 0, head_size-stxOffset);
						System.arraycopy(buffer, 0, pktHead, head_size-stxOffset, stxOffset);
					}

					byte stx = pktHead[0];
					byte etx;
					byte[] packetCRC = new byte[2];
					buffer = null;//request handle command doesn't have real data
					
					int realDataLen = ((pktHead[2]&0x000000FF)<<8) | (pktHead[3]&0x000000FF);

					byte[] crcData = new byte[2+realDataLen+1];
					if(realDataLen != 0){//response handle command has real data
						// realDataLen more bytes follow the header. With length 5, the data is
						// header bytes 4..6 plus tar[0..1], ETX is tar[2] and the CRC is
						// tar[3..4].
						byte[] tar = new byte[realDataLen];
						
						offset = 0;
						while(offset < realDataLen){
							readLen = is.read(tar, offset, realDataLen-offset);
							if(readLen < 0){
								BaseUtility.LOGE(TAG, "<<<<<Read error!!");
								throw new IOException("End of stream");
							}
							offset += readLen;
						}	

						// Checked only after reading, so the bytes are consumed and the stream
						// stays aligned.
						if(realDataLen < 3){
							BaseUtility.LOGE(TAG, "<<<<<Error length of packet from MPOS!!");
							recvPktError();
							continue;
						}
						
						byte[] tmp = new byte[realDataLen];
						System.arraycopy(pktHead, 4, tmp, 0, 3);
						System.arraycopy(tar, 0, tmp, 3, realDataLen-3);
						buffer = tmp;

						etx = tar[realDataLen-3];
						packetCRC[0] = tar[realDataLen-2];
						packetCRC[1] = tar[realDataLen-1];
						
						byte[] receivedPacket = new byte[7+realDataLen];
						System.arraycopy(pktHead, 0, receivedPacket, 0, pktHead.length);
						System.arraycopy(tar, 0, receivedPacket, 7, realDataLen);
						//print packet
						BaseUtility.printReceive(TAG, receivedPacket);
						
						// Bit 0x80 marks that more packets of the same reply follow. residuePktNum
						// counts up here and down in recvPktError.
						byte flagBit8 = (byte) ((pktHead[1] & 0x80) >>> 7);
						setFlagsBit8(flagBit8 == 1 ? true : false);
						if(flagBit8 == 1){
							beContinuedPack = true;
							residuePktNum += 1;
						}else{
							beContinuedPack = false;
						}

						// The CRC covers the two length bytes, the data and ETX, but not STX or
						// the flags byte.
						crcData[0] = pktHead[2];
						crcData[1] = pktHead[3];
						System.arraycopy(tmp, 0, crcData, 2, realDataLen);
						crcData[crcData.length-1] = etx;

						isConfirmedPkt = false;
						
					}else{//response handle command doesn't have real data
						// A zero-length frame is a confirmation with no payload, so its CRC input
						// is just the length bytes and ETX.
						BaseUtility.printReceive(TAG, pktHead);
						
						etx = pktHead[4];
						packetCRC[0] = pktHead[5];
						packetCRC[1] = pktHead[6];
						System.arraycopy(pktHead, 2, crcData, 0, 3);
						isConfirmedPkt = true;
					}

					if(stx != 0x02){
						BaseUtility.LOGE(TAG, "<<<<<Error STX of packet from MPOS!!");
						recvPktError();
						continue;
					}

					if(etx != 0x03){
						BaseUtility.LOGE(TAG, "<<<<<Error ETX of packet from MPOS!!");
						recvPktError();

						continue;
					}

					byte flagBit7 = (byte) ((pktHead[1] & 0x40) >>> 6);	
					setFlagsBit7(flagBit7 == 1 ? true : false);
					byte flagBit6 = (byte) ((pktHead[1] & 0x20) >>> 5);
					setFlagsBit6(flagBit6 == 1 ? true : false);
					byte flagBit5 = (byte) ((pktHead[1] & 0x10) >>> 4);
					setFlagsBit5(flagBit5 == 1 ? true : false);	

					if(isRetryMode){
						byte recvSEQ = (byte) (pktHead[1] & 0x0F);	
						byte SEQ = getPacketSEQ();
						if(isConfirmedPkt){
							// A confirmation with all four upper bits set marks a lost packet.
							// Both this case and a sequence mismatch are skipped without waking
							// the waiter.
							isPktLost = ((pktHead[1] & 0xF0) >>> 4) == 15 ? true : false;
							if(isPktLost){//judge whether or not to the lost packet
								BaseUtility.LOGE(TAG, "<<<<<Packet lost!!!!!!!!");								
								continue;
							}else if(flagBit5 == 0){
								if(recvSEQ != SEQ){
									BaseUtility.LOGE(TAG, "<<<<<Packet sequence is wrong");
									continue;
								}
							}
						}else{
							setPacketSEQ(recvSEQ);
							if(beContinuedPack){//sequence judgement of the server side control at the client
								vSeq.add(recvSEQ);
								int vSeq_Size = vSeq.size();
								if(vSeq.size() >=2){
									int curSeq = vSeq.get(vSeq_Size-1);
									int preSeq = vSeq.get(vSeq_Size-2);
									
									// Within a multi-packet reply, the sequence may repeat, step
									// by one, or wrap from 15 to 0 (difference -15). Any other
									// step stops the reply as an error.
									int seq = curSeq-preSeq;
									if(seq==0 || seq == 1 || seq == -15){
										multiPktSeqStop = false;
									}else{
										multiPktSeqStop = true;
										recvPktError();
										continue;
									}
								}
							}else{
								vSeq.clear();
							}							
						}
					}
					
					byte[] crc = CRC16CCITT.calcCrc16CCITT(crcData);

					if(!Arrays.equals(packetCRC, crc)){
						BaseUtility.LOGE(TAG, "<<<<<Error CRC of packet !");
						recvPktError();						
						continue;
					}
					
					if(!isConfirmedPkt){
						setRecvOffset(realDataLen);
						if(recvPacket(buffer,0) < 0){
							BaseUtility.LOGE(TAG, "<<<<<Error length of packet from MPOS!!");
							recvPktError();
							continue;
						}
					}
					
					synchronized (Mutex.btLock) {
						isReplied = true;						
						Mutex.btLock.notify();
					}
				}
				
			} catch (IOException e) {
				BaseUtility.LOGE(TAG, "Socket disconnect！！！！！！");
				e.printStackTrace();
			}
		}
		
		private int findPktSTX(byte[] buffer){
			int offset = 0;
			for(byte b : buffer){
				if(b == 0x02){
					break;
				}else{
					offset++;
				}
			}
			return offset;
		}
		
		/**
		 * Marks the reply as received but failed, decrements the outstanding continuation count,
		 * and wakes the waiter.
		 */
		private void recvPktError(){
			synchronized (Mutex.btLock) {
				isReplied = true;
				pktError = true;
				
				residuePktNum -= 1;
				Mutex.btLock.notify();
			}
		}

		/**
		 * Replies shorter than 505 bytes go straight to tmpBuffer. Longer ones are copied into
		 * cacheBuffer: each continuation at recvSize minus its length, and the last packet at 505
		 * times receiveTimes. After the last packet, the first recvSize bytes become tmpBuffer. If
		 * a copy would overflow the cache, what was assembled is dropped and -1 returned.
		 */
		public int recvPacket(byte[] buffer, int len) {
			int recvSize = getRecvOffset();
			if(recvSize < 505){
				tmpBuffer = buffer;
				resetRecvOffset();
			}else{
				if(beContinuedPack){
					int pos = recvSize-buffer.length;
					if(!fitsCache(pos, buffer.length)){
						dropCache();
						return -1;
					}
					System.arraycopy(buffer, 0, cacheBuffer, pos, buffer.length);
					receiveTimes++;
				}else{
					int pos = 505*receiveTimes;
					if(!fitsCache(pos, buffer.length) || recvSize > cacheBuffer.length){
						dropCache();
						return -1;
					}
					System.arraycopy(buffer, 0, cacheBuffer, pos, buffer.length);

					byte[] total_buffer = new byte[recvSize];
					System.arraycopy(cacheBuffer, 0, total_buffer, 0, recvSize);
					
					tmpBuffer = total_buffer;
					receiveTimes = 0;
					resetRecvOffset();
				}
			}
			return buffer!=null ? buffer.length : -1;
		}

		private boolean fitsCache(int pos, int len){
			// Written as a subtraction so that pos + len cannot overflow int.
			return pos >= 0 && len >= 0 && pos <= cacheBuffer.length - len;
		}

		private void dropCache(){
			receiveTimes = 0;
			resetRecvOffset();
		}

	}
}
