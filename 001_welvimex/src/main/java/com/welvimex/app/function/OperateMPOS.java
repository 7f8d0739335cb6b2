/*
 * Builds request frames for the device and parses the device's response frames. reqMPOS writes
 * flag bits into data0 and the instruction class into data1. It can length-prefix and 3DES-CBC
 * encrypt the payload with the shared static sessionKey, then prepends a three-byte header [data0,
 * data1, command] and can append a 4-byte MAC. The two parseData overloads check the result byte
 * and the MAC, strip and decrypt the payload, and return a DataResponse; a SESSION_KEY_INVALID
 * result clears sessionKey for every instance. The MIS overload also relays transparent-transfer
 * payloads to a TCP server, returns the server reply to the device and parses the device's next
 * frame by calling itself.
 */
package com.welvimex.app.function;

import android.content.Context;

import com.welvimex.app.AppContext;
import com.welvimex.app.cmd.Instruction;
import com.welvimex.app.cmd.MIS;
import com.welvimex.app.cmd.SYS;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.BaseUtils;
import com.welvimex.mpos.tools.TDesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * 通用设备数据受理模块
 */
public class OperateMPOS {


    private final static String TAG = "OperateMPOS";

    public final static String CHARSET = "GBK";
    /**
     * These codes go into DataResponse.setExceptionCode, not the result byte; in this class only
     * INTERNET_EXCP, UNKNOW_HOST_EXCP and CONNECT_EXCP are set, all during the MIS relay.
     */
    public final static byte INTERNET_EXCP = (byte) 0xFF;
    public final static byte UNKNOW_HOST_EXCP = (byte) 0xFE;
    public final static byte CONNECT_EXCP = (byte) 0xFD;
    public final static byte CERT_AUTH_INVALID = (byte) 0xFC;
    public final static byte CREATE_SESSION_KEY_FAILED = (byte) 0xFB;
    public final static byte NO_TERMINAL_SN = (byte) 0xFA;


    /**
     * Used only by the MIS relay to send the server's reply back to the device, so it must be set
     * through setCommunication before a transparent-transfer response is parsed.
     */
    private ICommunication communication;
    /**
     * Read only by the network check in the MIS relay.
     */
    private Context context;
    /**
     * Header byte 0: bit 7 marks encryption, bit 6 marks a MAC, and the instruction code is ORed
     * into the low bits. data1 holds the instruction type. Both are per-instance state that every
     * reqMPOS call on the same object writes.
     */
    private byte data0 = 0;
    private byte data1 = 0;
    /**
     * Static, so one key is shared by every OperateMPOS. When it is null, reqMPOS leaves the
     * payload unencrypted and refuses to build a MAC frame. Both parsers set it to null when the
     * device reports SESSION_KEY_INVALID.
     */
    public static volatile byte[] sessionKey;

    /**
     * Static result holder that each parseData call resets and then assigns. The MIS relay depends
     * on the recursive call writing this field, so the outer call returns the inner call's result.
     */
    private static DataResponse dataResponse;

    /**
     * 设置通信类
     *
     * @param communication
     */
    public void setCommunication(ICommunication communication) {
        this.communication = communication;
    }

    /**
     * 设置上下文
     *
     * @param context 上下文
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 设置数据加密标号
     *
     * @param state
     */
    private void setEncrypted(boolean state) {
        // Changes only bit 7 and leaves the MAC flag and instruction code bits as they are.
        if (state)
            data0 |= (byte) 0x80;
        else
            data0 &= (byte) 0x7F;
    }

    /**
     * 数据是否加密
     *
     * @param data0
     * @return
     */
    private boolean isEncrypted(byte data0) {
        // Shifts bit 7 down so flag is 0 or 1; for example 0xC5 & 0x80 = 0x80, which becomes 1.
        int flag = (data0 & 0x80) >>> 7;
        if (flag == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置MAC标志
     *
     * @param state
     */
    private void setWithMAC(boolean state) {
        // 0xBF has every bit set except bit 6, so clearing touches only the MAC flag.
        if (state)
            data0 |= (byte) 0x40;
        else
            data0 &= (byte) 0xBF;
    }

    /**
     * 是否有MAC校验
     *
     * @param data0
     * @return
     */
    private boolean isWithMAC(byte data0) {
        // For example 0x80 & 0x40 = 0, so a frame with only the encryption bit reports no MAC.
        int flag = (data0 & 0x40) >>> 6;
        if (flag == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置指令编号
     *
     * @param ins
     */
    private void setINSCode(Instruction.INS ins) {
        // ORed in so the code shares the byte with the flag bits set just before.
        this.data0 |= ins.value();
    }

    /**
     * 设置指令类型
     *
     * @param type
     */
    private void setINSType(Instruction.INSType type) {
        // Replaces data1 outright, because the type depends on whether the command is SYS or MIS.
        this.data1 = type.value();
    }

    /**
     * 指令请求
     *
     * @param obj       功能指令
     * @param reqData   指令对应的数据
     * @param isEncrypt 是否加密
     * @param isWithMac 是否校验
     * @return
     */
    public byte[] reqMPOS(Object obj, byte[] reqData, boolean isEncrypt, boolean isWithMac) {

        // Stays null unless obj is a SYS or MIS command.
        byte[] data = null;
        // The flags and code must be set before the header is copied below, because data0 is read
        // when the frame is built.
        setEncrypted(isEncrypt);
        setWithMAC(isWithMac);
        setINSCode(Instruction.INS.NEWPOS);

        if (isEncrypt) {
            // The plaintext gets a 2-byte big-endian length ahead of the payload so the receiver
            // can drop the zero padding after decryption. For example, a 300-byte payload gives
            // content[0]=0x01 and content[1]=0x2C. A null payload gives just 00 00.
            int dataSize = 0;
            if (reqData != null) {
                dataSize = reqData.length;
            }
            byte[] content = new byte[dataSize + 2];
            content[0] = (byte) (dataSize >>> 8 & 0xFF);
            content[1] = (byte) (dataSize & 0xFF);
            if (reqData != null) {
                System.arraycopy(reqData, 0, content, 2, dataSize);
            }

            // reqData is replaced by the CBC ciphertext of the zero-padded content only when a
            // session key exists; otherwise the original reqData is framed below.
            if (sessionKey != null) {
                byte[] cipherData = TDesUtil.encryptCBC(sessionKey, BaseUtils.arrayPadding(content, (byte) 0x00));
                reqData = cipherData;
            }
        }

        // Frame layout is data0, data1, then the command byte, then the payload. SYS commands
        // carry INSType.SYSTEM in data1.
        if (obj instanceof SYS) {
            setINSType(Instruction.INSType.SYSTEM);
            if (reqData != null) {
                int len = reqData.length;
                data = new byte[3 + len];
                data[0] = data0;
                data[1] = data1;
                data[2] = ((SYS) obj).value();
                if (len > 0) {
                    System.arraycopy(reqData, 0, data, 3, len);
                }
            } else {
                data = new byte[3];
                data[0] = data0;
                data[1] = data1;
                data[2] = ((SYS) obj).value();
            }
        } else if (obj instanceof MIS) {
            setINSType(Instruction.INSType.MIS);
            if (reqData != null) {
                int len = reqData.length;
                data = new byte[3 + len];
                data[0] = data0;
                data[1] = data1;
                data[2] = ((MIS) obj).value();
                if (len > 0) {
                    System.arraycopy(reqData, 0, data, 3, len);
                }
            } else {
                data = new byte[3];
                data[0] = data0;
                data[1] = data1;
                data[2] = ((MIS) obj).value();
            }
        }

        // MAC运算
        if (isWithMac) {
            int dataLen = data.length;
            byte[] tmp = new byte[dataLen + 4];
            if (sessionKey == null) {
                BaseUtility.LOGE(TAG, "Session key is not exist!");
                return null;
            }
            byte[] calcMac = TDesUtil.mCalcMAC(sessionKey, data);
            System.arraycopy(data, 0, tmp, 0, dataLen);
            System.arraycopy(calcMac, 0, tmp, dataLen, 4);
            data = tmp;
        }

        return data;

    }


    /**
     * 解析系统应答数据
     *
     * @param data
     * @return
     */
    public DataResponse parseData(byte[] data, SYS sysCmd) {

        // Reset first so an early return cannot leave an earlier call's response in the shared
        // field.
        dataResponse = null;
        byte[] realData, content = null;

        if (data != null) {

            int dataLen = data.length;
            // Every response has at least 4 header bytes: flags, type, the echoed command and the
            // result code.
            if (dataLen < 4) {
                BaseUtility.LOGE(TAG, "data length error!");
                return null;
            }

            // A failure result returns a DataResponse holding only the result code, before any MAC
            // or command check is made.
            if (data[3] != Instruction.Code.INS_SUCCESS) {
                if (data[3] == Instruction.Code.SESSION_KEY_INVALID) {
                    sessionKey = null;
                }

                dataResponse = new DataResponse();
                dataResponse.setRspResult(data[3]);
                return dataResponse;
            }

            boolean encrytped = isEncrypted(data[0]);
            boolean withMAC = isWithMAC(data[0]);
            // The echoed command byte must match the command that was sent; otherwise null is
            // returned.
            if (data[2] != sysCmd.value()) {
                BaseUtility.LOGE(TAG, "CMD error!");
                return null;
            }

            // For example, a 20-byte frame with a MAC leaves 16 bytes here, and 12 bytes of
            // payload after the MAC is removed below.
            int len = dataLen - 4; // CMD每次返回时前4个字节都是操作码，包含INS和result
            if (withMAC) {
                // 解出MAC
                byte[] recvMac = new byte[4];
                // The last 4 bytes are the device's MAC, which covers every byte in front of them,
                // header included.
                System.arraycopy(data, dataLen - 4, recvMac, 0, 4);
                byte[] toMACData = new byte[dataLen - 4];
                System.arraycopy(data, 0, toMACData, 0, toMACData.length);
                if (sessionKey != null) {
                    byte[] calcMac = TDesUtil.mCalcMAC(sessionKey, toMACData);
                    BaseUtility.LOGI("REC MAC", BaseUtils.byteArr2HexStr(recvMac));
                    BaseUtility.LOGI("CAL MAC", BaseUtils.byteArr2HexStr(calcMac));
                    if (!Arrays.equals(recvMac, calcMac)) {
                        BaseUtility.LOGE(TAG, "***** error mac *****");
                        return null;
                    }
                } else {
                    BaseUtility.LOGE(TAG, "Session key is not exist!");
                    return null;
                }
                len = len - 4;
            }
            // A bare 4-byte success frame leaves content null.
            if (len > 0) { // 数据区有有效的数据
                content = new byte[len];
                System.arraycopy(data, 4, content, 0, len);
            }

            // 对实际的数据进行解密
            if (encrytped && sessionKey != null) {
                // The decrypted bytes are kept as they are; unlike the MIS overload, no 2-byte
                // length prefix is removed here.
                realData = TDesUtil.descryptCBC(sessionKey, content);
                content = realData;
            }


            // content may be null when the frame had no payload.
            dataResponse = new DataResponse(data[3], content);

        }

        return dataResponse;

    }


    /**
     * 解析业务应答数据
     *
     * @param data
     * @param misCmd 业务功能指令
     * @return
     */
    public DataResponse parseData(byte[] data, MIS misCmd, int bufSize) {

        // Reset for the same reason as in the SYS overload.
        dataResponse = null;
        byte[] realData, content = null;

        if (data != null) {

            int dataLen = data.length;
            if (dataLen < 4) {
                BaseUtility.LOGE(TAG, "data length error!");
                return null;
            }


            // Same early return as the SYS overload. Here the echoed command is checked only after
            // decryption, because it decides between completion and relay.
            if (data[3] != Instruction.Code.INS_SUCCESS) {
                if (data[3] == Instruction.Code.SESSION_KEY_INVALID) {
                    sessionKey = null;
                }

                dataResponse = new DataResponse();
                dataResponse.setRspResult(data[3]);
                return dataResponse;
            }

            boolean encrytped = isEncrypted(data[0]);
            boolean withMAC = isWithMAC(data[0]);

            // For example, a 20-byte frame with a MAC leaves 16 bytes here, and 12 bytes of
            // payload after the MAC is removed below.
            int len = dataLen - 4; // CMD每次返回时前4个字节都是操作码，包含INS和result
            if (withMAC) {
                // 解出MAC
                byte[] recvMac = new byte[4];
                // The last 4 bytes are the device's MAC, which covers every byte in front of them,
                // header included.
                System.arraycopy(data, dataLen - 4, recvMac, 0, 4);
                byte[] toMACData = new byte[dataLen - 4];
                System.arraycopy(data, 0, toMACData, 0, toMACData.length);
                if (sessionKey != null) {
                    byte[] calcMac = TDesUtil.mCalcMAC(sessionKey, toMACData);
                    BaseUtility.LOGI("REC MAC", BaseUtils.byteArr2HexStr(recvMac));
                    BaseUtility.LOGI("CAL MAC", BaseUtils.byteArr2HexStr(calcMac));
                    if (!Arrays.equals(recvMac, calcMac)) {
                        BaseUtility.LOGE(TAG, "------ error mac --------");
                        return null;
                    }
                } else {
                    BaseUtility.LOGE(TAG, "Session key is not exist!");
                    return null;
                }

                len -= 4;
            }

            // A bare 4-byte success frame leaves content null.
            if (len > 0) { // 数据区有有效的数据
                content = new byte[len];
                System.arraycopy(data, 4, content, 0, len);
            }


            // 对实际的数据进行解密，并去掉前2字节长度
            if (encrytped) {
                // In this overload an encrypted payload without a key is rejected with null.
                if (sessionKey == null) {
                    BaseUtility.LOGE(TAG, "#######** Session Key is null **##########");
                    return null;
                }

                realData = TDesUtil.descryptCBC(sessionKey, content);

                // The plaintext starts with the big-endian length written by the sender, and only
                // that many bytes after it are kept, which drops the zero padding. For example, 00
                // 0A followed by 14 bytes keeps 10 bytes starting at index 2.
                byte[] realData2 = new byte[((realData[0] & 0xFF) << 8) | (realData[1] & 0xFF)];
                System.arraycopy(realData, 2, realData2, 0, realData2.length);


                content = realData2;

                BaseUtility.LOGI("MIS解密", BaseUtils.byteArr2HexStr(content));
            }

            // 这里是指令ID对应的功能指令
            if (data[2] == misCmd.value()) {
                BaseUtility.LOGI(TAG, "CMD completed!");
                dataResponse = new DataResponse();

                dataResponse.setRspResult(data[3]);
                if (content != null) {
                    dataResponse.setDataContent(content); // 解密后的数据内容
                }

            } else if((data[2]&0xFF) == (MIS.MIS_TRANSPARENT_TRANSFER.value()&0xFF)){ // 透传数据处理
                BaseUtility.LOGI(TAG, "Transmission pkt transparently...");
                // Without a network connection nothing is relayed, and the response carries only
                // INTERNET_EXCP.
                if (!BaseUtils.isNetworkConnected(context)) {
                    dataResponse = new DataResponse();
                    dataResponse.setExceptionCode(INTERNET_EXCP);
                    return dataResponse;
                }

                Socket socket = null;
                InputStream ins = null;
                OutputStream outs = null;

                try {
                    // With no payload nothing is sent, and the method returns null.
                    if (content != null) {


                        String ip = AppContext.getAppContext().getIp();
                        int port = Integer.parseInt(AppContext.getAppContext().getPort());

                        BaseUtility.LOGI(TAG, "IP:" + ip + ";Port:" + port);

                        socket = new Socket(ip, port);
                        // A 30-second read timeout makes a silent server raise a timeout, which is
                        // an IOException and so ends up as CONNECT_EXCP.
                        socket.setSoTimeout(30000);
                        ins = socket.getInputStream();
                        outs = socket.getOutputStream();

                        BaseUtility.LOGI("MIS解密", BaseUtils.byteArr2HexStr(content));
                        // The device payload is written to the server unchanged.
                        outs.write(content);
                        outs.flush();

                        // 读取后台应答数据
                        byte[] buffer, byte0 = new byte[2];
                        int offsetNum = 0, bt = 0;
                        // read can return fewer bytes than asked for, so the loop repeats until
                        // both length bytes arrive; -1 means the server closed the connection.
                        while (offsetNum < 2) {
                            bt = ins.read(byte0, offsetNum, 2 - offsetNum);
                            if (bt < 0) {
                                throw new IOException("Connection closed");
                            }
                            offsetNum = offsetNum + bt;
                        }
                        // 获取接下来的数据长度
                        int lent = ((byte0[0] & 0xFF) << 8) + (byte0[1] &
                                0xFF);
                        // A zero length forwards nothing, and dataResponse stays null.
                        if (lent != 0) {
                            // 读取根据长度读取后续信息
                            buffer = new byte[lent]; // 读取后续信息，接收缓冲区
                            offsetNum = 0;
                            bt = 0;
                            while (offsetNum < lent) {
                                bt = ins.read(buffer, offsetNum, lent
                                        - offsetNum);
                                if (bt < 0) {
                                    throw new IOException("Connection closed");
                                }
                                offsetNum = offsetNum + bt;
                            }
                            // 组合成完整的应答报文
                            byte[] totalPkt = new byte[lent + 2];
                            System.arraycopy(byte0, 0, totalPkt, 0, 2);
                            System.arraycopy(buffer, 0, totalPkt, 2, lent);

                            BaseUtility.LOGI("totalPkt===", BaseUtils.byteArr2HexStr(totalPkt));
                            // The reply goes back as a plain MIS_TRANSPARENT_TRANSFER request,
                            // with no encryption and no MAC.
                            byte[] reqData = reqMPOS(MIS.MIS_TRANSPARENT_TRANSFER, totalPkt, false, false);
                            BaseUtility.LOGI("totalPkt===", BaseUtils.byteArr2HexStr(reqData));
                            // Sending waits up to 30 s and the device's next frame up to 60 s; if
                            // either fails, dataResponse stays null.
                            int ret = communication.appSendPacket(reqData, true, 30000);
                            if (ret > 0) {
                                byte[] buf = new byte[bufSize];
                                int recvLen = communication.apprecvpacket(buf, 60000);
                                if( recvLen > 0) {
                                    byte[] rspData = new byte[recvLen];
                                    System.arraycopy(buf, 0, rspData, 0, recvLen);
                                    // Recursion handles a chain of relays until the device answers
                                    // with misCmd. The return value is dropped, but the inner call
                                    // has already written the static dataResponse, which this call
                                    // returns.
                                    parseData(rspData, misCmd, bufSize);
                                }

                            }

                        }

                    }

                } catch (UnknownHostException e) {
                    BaseUtility.LOGE(TAG, "UnknownHostException!!!");
                    dataResponse = new DataResponse();
                    dataResponse.setExceptionCode(UNKNOW_HOST_EXCP);
                    e.printStackTrace();

                } catch (IOException e) {
                    dataResponse = new DataResponse();
                    dataResponse.setExceptionCode(CONNECT_EXCP);
                    BaseUtility.LOGE(TAG, "IOException!!!");
                    e.printStackTrace();

                } finally {
                    // Each close has its own try, so a failure closing one stream does not stop
                    // the others from closing.
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (outs != null) {
                        try {
                            outs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Any other command byte logs an error and returns null.
                BaseUtility.LOGE(TAG, "Error...");
            }
        }

        return dataResponse;
    }

}
