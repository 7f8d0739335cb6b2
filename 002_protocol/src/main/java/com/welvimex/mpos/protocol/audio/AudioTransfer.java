/*
 * Sends and receives application packets over an audio link through a single shared ICommunication
 * instance. appSendPacket puts a packet on a static queue and polls until the TX thread stores a
 * result in sendRet. The TX thread splits each packet into 121-byte frames and hands each frame to
 * sendPkt while it holds Mutex.audioLock. sendPkt writes the frame through AudioBaseProtocol,
 * waits on that lock for replies and answers them with ACKs, NAKs or resends, guided by inherited
 * flags and fields. apprecvpacket polls tmpBuffer instead, and release stops the TX loop and drops
 * the singleton.
 */
package com.welvimex.mpos.protocol.audio;

import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.protocol.BaseProtocol;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.GlobalConfig;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance owns one AudioBaseProtocol and one TX thread. getInstance creates them lazily, and
 * after release the next getInstance builds new ones.
 */
@SuppressWarnings("ALL")
public class AudioTransfer extends BaseProtocol implements ICommunication {
    private static final String TAG = AudioTransfer.class.getSimpleName();
    private AudioBaseProtocol audioBaseProtocol;
    /**
     * Copied from each appSendPacket call. sendPkt uses it to set frame bit 7 and to choose
     * between three timed retries and no retries.
     */
    private boolean isRetryMode = true;
    /**
     * The queue is static, so packets still queued when release runs stay here and can be taken by
     * the TX thread of the next instance.
     */
    private static ConcurrentLinkedQueue<byte[]> txCacheQueue = new ConcurrentLinkedQueue<>();
    private TXThread txThread;
    /**
     * True while the frame being sent ends its application packet. In that case sendPkt waits for
     * a reply even in non-retry mode, and it keeps waiting after an ACK.
     */
    private boolean isLastPkt = false;
    /**
     * Index of the current full 121-byte chunk, shared by the TX loop and sendPkt. When sendPkt
     * lowers it to resend a lost chunk, the for loop carries on from the lowered value, so the
     * chunk that was in flight is sent again afterwards.
     */
    private int txSeq;

    private AudioTransfer() {
        audioBaseProtocol = new AudioBaseProtocol();
        audioBaseProtocol.startRecvThread();
        // txThreadOnAudio must be true before the TX thread starts, or its run loop would exit at
        // once.
        txThreadOnAudio = true;
        txThread = new TXThread();
        txThread.start();
    }

    private static AudioTransfer instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance and so start only one
     * pair of threads.
     */
    public static synchronized AudioTransfer getInstance() {
        if (instance == null)
            instance = new AudioTransfer();

        return instance;
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public int appSendPacket(byte[] packet, boolean isRetry, long timeout) {
        // The timeout argument only becomes ackTimeout, the wait used after NAKs, ACKs and
        // incoming commands. The first waits in sendPkt use the inherited timeout field instead.
        ackTimeout = timeout;
        isRetryMode = isRetry;//重发模式
        audioBaseProtocol.setRetryMode(isRetry);//重发模式
        // Reset before queuing so the loop below cannot return the previous packet's result. The
        // loop has no deadline of its own and ends only when the TX thread or sendPkt writes a
        // different sendRet.
        sendRet = GlobalConfig.SEND_DEFAULT_RET;
        txCacheQueue.offer(packet);     // 应用层发送
        int ret = 0;
        while (true) {
            if (sendRet == GlobalConfig.SEND_DEFAULT_RET) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                continue;
            } else {
                // The result is the number of bytes sent, or a negative code such as -1 from a
                // failed write or -2 from a reply timeout.
                ret = sendRet;
                break;
            }
        }

        return ret;
    }

    /**
     * Drains txCacheQueue one packet at a time, polls every 10 ms while the queue is empty, and
     * reports each packet's outcome through sendRet.
     */
    private class TXThread extends Thread {
        @Override
        public void run() {
            //noinspection ConstantConditions
            while (txThreadOnAudio) {
                try {
                    byte[] packet = txCacheQueue.poll();    // 向底层发送
                    if (packet != null) {
                        // Example: 300 bytes gives packetCount 2 and residue 58. That is two
                        // 121-byte chunks with Bit8 set, then a 58-byte chunk with Bit8 cleared.
                        // 242 bytes gives one full chunk and a last chunk of 121. A packet of at
                        // most 121 bytes, even an empty one, goes out as one frame.
                        byte[] mtuAPP = new byte[121];
                        int packetLen = packet.length;
                        // (len - 1) / 121 counts the full chunks that come before a final chunk of
                        // 1 to 121 bytes. For an empty packet, Java's truncation toward zero gives
                        // -1 / 121 = 0.
                        int packetCount = (packetLen - 1) / 121;
                        int packetResidueLen = packetLen - packetCount * 121;
                        int sendNum = 0, ret = 0;
                        try {
                            // The lock is held for the whole packet because sendPkt calls
                            // Mutex.audioLock.wait without a synchronized block of its own. wait
                            // releases the monitor so other threads can take it and notify.
                            synchronized (Mutex.audioLock) {   //在请求数据完整返回前不可再次获取锁向底层循环写入
                                if (packetLen > 121) {
                                    for (txSeq = 0; txSeq < packetCount; txSeq++) {
                                        isLastPkt = false;
                                        System.arraycopy(packet, txSeq * 121, mtuAPP, 0, 121);
                                        // Bit 8 set marks a chunk that more chunks follow, and it
                                        // is cleared on the final or only frame. The whole packet
                                        // is passed so that sendPkt can rebuild a lost chunk.
                                        setFlagsBit8(true);
                                        setFlagsBit6(false);
                                        ret = sendPkt(mtuAPP, packet);
                                        if (ret < 0) {
                                            sendNum = ret;
                                            // The first failing chunk's code replaces the byte
                                            // count, and no further chunks are sent.
                                            break;
                                        } else {
                                            sendNum += 121;
                                        }
                                    }
                                    if (ret >= 0) {
                                        if (packetResidueLen != 0) {
                                            isLastPkt = true;
                                            byte[] residue = new byte[packetResidueLen];
                                            System.arraycopy(packet, packetCount * 121, residue, 0, packetResidueLen);
                                            setFlagsBit8(false);
                                            setFlagsBit6(false);
                                            ret = sendPkt(residue, null);
                                            if (ret < 0) {
                                                sendNum = ret;
                                            } else {
                                                sendNum += packetResidueLen;
                                            }
                                        }
                                    }
                                } else {
                                    isLastPkt = true;
                                    setFlagsBit8(false);
                                    setFlagsBit6(false);
                                    ret = sendPkt(packet, null);
                                    if (ret < 0) {
                                        sendNum = ret;
                                    } else {
                                        sendNum = packetLen;
                                    }
                                }
                                // Publishing the outcome ends the polling loop in appSendPacket.
                                sendRet = sendNum;
                            }
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    } else {    // 等待请求命令到来
                        Thread.sleep(10);
                    }
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one frame and runs the reply handshake. The caller must hold Mutex.audioLock, because
     * the retry loop calls wait on it directly. appPacket is the whole packet for a full chunk and
     * null otherwise, and it is used only to rebuild a lost chunk.
     */
    private int sendPkt(byte[] mtuAPP, byte[] appPacket) throws IOException, InterruptedException {
        int ret = 0;

        setRetry(false);//数据不重发
        setPacketSEQ();//非连包,使用包序列
        // Frame bit 7 carries the caller's retry mode.
        setFlagsBit7(isRetryMode);
        ret = audioBaseProtocol.sendPacket(mtuAPP);
        if (ret == -1) {
            // Setting sendRet here already ends the wait in appSendPacket, before the TX thread
            // writes the same -1.
            sendRet = ret;
            return ret;
        }

        // Retry mode allows three timed waits. Non-retry mode skips the retry loop, so a full
        // chunk returns right after sending and only the last frame waits once for a reply.
        if (isRetryMode) {
            retryTimes = 3;
        } else {
            retryTimes = 0;
            if (isLastPkt) {
                synchronized (Mutex.audioLock) {
                    long startTimeStr = System.currentTimeMillis();
                    // The monitor is reentrant, so this works although the TX thread already holds
                    // it. Waking before timeout has elapsed counts as a reply, while a wait that
                    // runs the whole timeout returns -2.
                    Mutex.audioLock.wait(timeout);
                    if (System.currentTimeMillis() - startTimeStr < timeout) {   // 解锁加锁过程中入栈成功
                    } else {                                                                    // 解锁加锁过程中未入栈
                        BaseUtility.LOGE(TAG, "send timeout...");
                        ret = -2;
                        return ret;
                    }
                }
            }
        }

        retryLoop:
        while (retryTimes-- > 0 && AudioBaseProtocol.isPlaying) {
            long startTimeStr = System.currentTimeMillis();
            Mutex.audioLock.wait(timeout);
            // isReplied is never set true in this class, so a reply is seen only if other code
            // sets it before the wait ends. The inner loop is left only by a return or by continue
            // retryLoop.
            if (isReplied) {
                // 每次等到新的应答后重新处理,直到返回或需要重发
                while (true) {
                    isReplied = false;
                    // A corrupt reply is answered with a NAK. A new message within ackTimeout is
                    // examined by the next pass of the inner loop, and no message gives -2.
                    if (pktError) {
                        BaseUtility.LOGE(TAG, "===========  SEND NAK =============");
                        pktError = false;
                        ret = sendNAK();
                        if (ret == -1) {
                            return ret;
                        }

                        startTimeStr = System.currentTimeMillis();
                        Mutex.audioLock.wait(ackTimeout);
                        if (System.currentTimeMillis() - startTimeStr < ackTimeout) {       // 解锁加锁过程中入栈成功
                            continue;
                        } else {                                                                                // 解锁加锁过程中未入栈
                            BaseUtility.LOGE(TAG, "##### SEND NAK TIMEOUT #####");
                            ret = -2;
                            return ret;
                        }
                    }
                    if (isConfirmedPkt) {  //B6f ACK from recvThread
                        // With bit 7 set, each confirmed frame is answered with a B70 ACK; with it
                        // clear, no ACK is sent back. In both cases bit 5 clear means a NAK, and
                        // the same frame is resent at once, which uses up one retry.
                        if (isFlagsBit7()) {
                            if (isFlagsBit5()) {  //连包ACK成功
                                ret = sendB70ACK();
                                if (ret == -1) {
                                    return ret;
                                }

                                // After the last frame's ACK, one more message is awaited within
                                // ackTimeout. If it arrives the inner loop handles it, otherwise
                                // the result is -2.
                                if (isLastPkt) {
                                    isLastPkt = true;
                                    startTimeStr = System.currentTimeMillis();
                                    Mutex.audioLock.wait(ackTimeout);
                                    if (System.currentTimeMillis() - startTimeStr < ackTimeout) {  //在超时之前收到返回
                                    } else {
                                        BaseUtility.LOGE(TAG, "ACK of ACK timeout...");
                                        ret = -2;
                                        return ret;
                                    }
                                } else {  //连包中间的包,发送完毕,返回
                                    return ret;
                                }
                            } else {   //需要重发
                                BaseUtility.LOGE(TAG, "***** RECEIVE NAK *****");
                                ret = resendCmdNow(mtuAPP);
                                if (ret == -1) {
                                    return ret;
                                }
                                continue retryLoop;
                            }
                        } else {
                            if (isFlagsBit5()) {  //超长分包模式ACK成功
                                // residuePktNum drops by one for each incoming command answered
                                // below. A negative value is reset to 0 and ends the send at once.
                                if (residuePktNum < 0) {
                                    residuePktNum = 0;
                                    return ret;
                                }
                                if (isLastPkt) {
                                    startTimeStr = System.currentTimeMillis();
                                    Mutex.audioLock.wait(ackTimeout);
                                    if (System.currentTimeMillis() - startTimeStr < ackTimeout) {
                                    } else {
                                        BaseUtility.LOGE(TAG, "#######-------timeout-------#######");
                                        ret = -2;
                                        return ret;
                                    }
                                } else {
                                    return ret;
                                }
                            } else {
                                BaseUtility.LOGE(TAG, "------------RECEIVE NAK--------------");
                                ret = resendCmdNow(mtuAPP);
                                if (ret == -1) {
                                    return ret;
                                }
                                continue retryLoop;
                            }
                        }
                    } else {  //B700 or B71f from other
                        BaseUtility.LOGI(TAG, "***** RECEIVE CMD *****");
                        // An incoming command is acknowledged with a B70 ACK when beContinuedPack
                        // is set and with a B71 ACK otherwise. The next message must then arrive
                        // within ackTimeout.
                        if (beContinuedPack) {
                            ret = sendB70ACK();
                        } else {
                            ret = sendB71ACK(); //同步包命令，连包ACK
                        }
                        if (ret == -1) {
                            return ret;
                        }

                        startTimeStr = System.currentTimeMillis();
                        Mutex.audioLock.wait(ackTimeout);
                        if (System.currentTimeMillis() - startTimeStr < ackTimeout) {
                            --residuePktNum;
                            continue;
                        } else {
                            BaseUtility.LOGE(TAG, "ACK of CMD timeout...");
                            ret = -2;
                            return ret;
                        }
                    }
                }
            }
            // Reached only when no reply came within timeout. For a lost full chunk of a split packet,
            // the previous chunk is rebuilt and the retries are renewed. For example txSeq 3
            // becomes 2, and bytes 242 to 362 are copied again; txSeq 0 stays 0. In every other
            // case the same frame is resent, flagged as a retry.
            if (isPktLost && appPacket != null) {
                // Retries restart at 3 for the rebuilt chunk.
                retryTimes = 3;
                subPacketSEQ();
                txSeq = (txSeq < 1) ? 0 : --txSeq;
                System.arraycopy(appPacket, txSeq * 121, mtuAPP, 0, 121);//重发丢失数据包
            } else {
                // The frame keeps its bytes, and setPacketSEQ is not called again; only the retry
                // flag is set.
                setRetry(true);
            }
            ret = audioBaseProtocol.sendPacket(mtuAPP);
            if (ret == -1) {
                return ret;
            }

            BaseUtility.LOGI(TAG, "###### resend, " + (3 - retryTimes) + " times #####");
            if (retryTimes == 0) {    //末次重发,超时控制
                ret = -2;
            }
        }

        return ret;
    }

    /**
     * Resends the frame unchanged with bit 7 set and bits 6 and 5 cleared, without calling
     * setRetry or setPacketSEQ.
     */
    private int resendCmdNow(byte[] mtuAPP) {
        int ret;
        setFlagsBit7(true);
        setFlagsBit6(false);
        setFlagsBit5(false);
        ret = audioBaseProtocol.sendPacket(mtuAPP);
        return ret;
    }

    /**
     * Sends an empty B71 ACK with the retry flag and bits 7 and 6 set and bit 8 cleared, while bit
     * 5 keeps its current value. sendB70ACK differs by clearing bits 7 and 5.
     */
    private int sendB71ACK() {
        int ret;
        setRetry(true);
        setFlagsBit8(false);
        setFlagsBit7(true);
        setFlagsBit6(true);
        ret = audioBaseProtocol.sendPacket(null);

        return ret;
    }

    private int sendB70ACK() {
        int ret;
        setRetry(true);
        setFlagsBit8(false);
        setFlagsBit7(false);
        setFlagsBit6(true);
        setFlagsBit5(false);

        ret = audioBaseProtocol.sendPacket(null);
        return ret;
    }

    /**
     * Sends an empty NAK with bits 6 and 5 set. Bits 8 and 7 are set only when multiPktSeqStop is
     * true and are cleared otherwise.
     */
    private int sendNAK() {
        int ret;
        setFlagsBit8(false);
        setFlagsBit7(false);
        if (multiPktSeqStop) {
            setFlagsBit8(true);
            setFlagsBit7(true);
        }
        setFlagsBit6(true);
        setFlagsBit5(true);

        ret = audioBaseProtocol.sendPacket(null);
        return ret;
    }

    @Override
    public int apprecvpacket(byte[] buffer, long timeout) {
        if (buffer == null) {
            throw new IllegalArgumentException("Argument \"buffer\" is null!");
        }

        int readLen;
        long startTimeStr = System.currentTimeMillis();

        byte[] temp = null;
        do {
            if (tmpBuffer != null) {
                temp = tmpBuffer;
                tmpBuffer = null;
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        } while (System.currentTimeMillis() - startTimeStr < timeout);

        if (temp != null) {
            readLen = (temp != null) ? temp.length : -1;
            if (readLen > 0) {
                System.arraycopy(temp, 0, buffer, 0, readLen);
            }
        } else {
            readLen = -2;
        }

        return readLen;
    }

    @Override
    public int release() {
        // Clearing the flag ends the TX loop after its current pass, so a send already in progress
        // still runs to its end.
        txThreadOnAudio = false;
        resetFlags();

        // Dropping the singleton makes the next getInstance build a new instance with its own
        // threads. A second release returns -1.
        if (instance != null) {
            instance = null;
            BaseUtility.LOGI(TAG, "Release AD IO resource...");
            return 0;
        }
        return -1;
    }
}
