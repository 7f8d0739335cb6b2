/*
 * Sends MIS commands to a card terminal. Each public method picks a command, a payload, a receive
 * buffer size and a timeout, then hands them to sendInsData. On a new thread, sendInsData builds
 * the request with OperateMPOS, sends it over the ICommunication link, reads the reply, parses it
 * into a DataResponse and posts a Message to the Handler. The methods return at once, and the
 * Handler is the only route back to the caller. Calls are not serialized, so commands issued back
 * to back run on separate threads over the same link and the same OperateMPOS.
 */
package com.welvimex.app.function;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welvimex.app.cmd.MIS;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.mpos.iInterface.ICommunication;

public class MisFunction {
    private ICommunication communication;
    private Handler mHandler;
    private OperateMPOS operateMPOS;
    private Context cxt;

    /**
     * The base timeout passed to the link calls; commands use it as is, doubled (20000) or
     * multiplied by six (60000).
     */
    private long timeout = 10000; //通讯超时时间

    public MisFunction(Context cxt, ICommunication communication, Handler handler){
        // A single OperateMPOS serves every command this object sends, including commands running
        // at the same time on different threads.
        operateMPOS = new OperateMPOS();
        this.cxt = cxt;
        this.communication = communication;
        this.mHandler = handler;
    }

    /**
     * 终端初始化
     * @param data 初始化数据
     */
    public void initTerminal(byte[] data){
        // Initialization gets a 2000-byte receive buffer, the only size other than 1024, and twice
        // the base timeout.
        sendInsData(MIS.MIS_TERMINAL_INIT, data, 2000, 2 * timeout);
    }

    /**
     * 签到
     * @param data
     */
    public void signIn(byte[] data){
        sendInsData(MIS.MIS_SIGN_IN, data, 1024,2 * timeout);
    }

    /**
     * 签退
     */
    public void signOut(){
        sendInsData(MIS.MIS_SIGN_OUT, null, 1024,timeout);
    }

    /**
     * 结算
     */
    public void settle(){
        sendInsData(MIS.MIS_SETTLEMENT, null, 1024,timeout);
    }

    /**
     * 上传参数
     */
    public void uploadPosArgs(){
        sendInsData(MIS.MIS_POS_UPLOAD_ARGS, null, 1024,timeout);
    }

    /**
     * 下载参数
     */
    public void downloadPosArgs(){
        sendInsData(MIS.MIS_POS_DOWNLOAD_ARGS, null, 1024,timeout);
    }

    /**
     * 添加IC卡公钥
     * @param data
     */
    public void downloadICCardPUK(byte[] data){
        sendInsData(MIS.MIS_ICCARD_PUK_DOWNLOAD, data, 1024, timeout);
    }

    /**
     * 添加IC卡AID参数
     * @param data
     */
    public void downloadICCardAID(byte[] data){
        sendInsData(MIS.MIS_ICCARD_AID_DOWNLOAD, data, 1024, timeout);
    }

    /**
     * 应答测试
     */
    public void respondTesting(){
        sendInsData(MIS.MIS_RESPONDING_TESTING, null, 1024, timeout);
    }

//交易管理

    /**
     * 查询余额
     */
    public void queryBalance(){
        sendInsData(MIS.MIS_BALANCE_QUERY, null, 1024, timeout);
    }

    /**
     * 消费
     */
    public void consume(byte[] data){
        // Consume, repeal, read-card, main-key and clear-data commands wait 3 * 2 * timeout, which
        // is 60000 with the default.
        sendInsData(MIS.MIS_CONSUME, data, 1024, 3 * 2 * timeout );
    }

    /**
     * 消费撤销
     * @param data
     */
    public void repeal(byte[] data) {
        sendInsData(MIS.MIS_REPEAL, data, 1024, 3 * 2 * timeout);
    }

    /**
     * 工作密钥灌装
     * @param data
     */
    public void injecWKkey(byte[] data){
        sendInsData(MIS.MIS_INJECT_WK_KEY, data, 1024, timeout);
    }

    /**
     * 获取pinblock
     * @param data
     */
    public void getPinblock(byte[] data){
        sendInsData(MIS.MIS_GET_PIN_BLOCK, data, 1024, timeout);
    }

    /**
     * 数据上送
     * @param data
     */
    public void onlineData(byte[] data){
        sendInsData(MIS.MIS_ONLINE_DATA, data, 1024, timeout);
    }

    /**
     * 读卡数据
     * @param data
     */
    public void readCard(byte[] data){
        sendInsData(MIS.MIS_READCARD, data, 1024, 3 * 2 * timeout );
    }

    /**
     * 主密钥灌装
     * @param data
     * @param isEncrypt
     */
    public void injecMainkey(byte[] data, byte isEncrypt, byte decryptionIndex){
        // The payload is two header bytes followed by the key data: isEncrypt at index 0,
        // decryptionIndex at index 1 and data from index 2, so a 16-byte key gives an 18-byte
        // payload. A null data throws NullPointerException here, on the caller's thread.
        byte[] maininfo = new byte[data.length + 1 + 1];
        byte[] index = new byte[1];
        byte[] deIndex = new byte[1];
        index[0] = isEncrypt;
        deIndex[0] = decryptionIndex;
        System.arraycopy(index, 0, maininfo, 0, 1);
        System.arraycopy(deIndex, 0, maininfo, 1, 1);
        System.arraycopy(data, 0, maininfo, 2, data.length);
        sendInsData(MIS.MIS_MAIN_KEY, maininfo, 1024, 3 * 2 * timeout );
    }

    /**
     * 清除数据
     * @param index
     */
    public void clearData(byte index){
        byte[] myindex = new byte[1];
        myindex[0] = index;
        // The payload is just the one index byte.
        sendInsData(MIS.MIS_CLEAR_DATA, myindex, 1024, 3 * 2 * timeout );
    }

    /**
     * 发送指定命令
     * @param misCmd  指令代号
     * @param bufSize 接收缓冲区大小
     * @param timeout 超时时间
     *  上述两个参数是为了效率考虑, 针对不同指令产生的不同数据大小进行适应
     *  也可以取最大值写死
     */
    private void sendInsData(MIS misCmd, byte[] data, int bufSize,long timeout){
        // Each call runs on its own thread and, on a normal exit, sends one message to mHandler.
        // If sending or receiving fails, arg1 or arg2 holds the negative length and obj stays null.
        // Receivers must check those signs before reading obj.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // The handler tells commands apart by what; for MIS_TRANSPARENT_TRANSFER this is
                // -1, not 255.
                msg.what = misCmd.value();
                int sendLen,recvLen;
                byte[] reqData = operateMPOS.reqMPOS(misCmd, data, false, false);

                    sendLen = communication.appSendPacket(reqData, true, timeout);
                    // arg1 is set before the check, so the handler receives the send result even
                    // on failure; arg2 then stays at its default of 0.
                    msg.arg1 = sendLen;
                    if (sendLen < 0) {
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // The buffer is sized per command, and the receive call's return value is
                    // taken as the number of valid bytes in it.
                    byte[] buffer = new byte[bufSize];
                    recvLen = communication.apprecvpacket(buffer, timeout);
                    msg.arg2 = recvLen;
                    if (recvLen < 0) {
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // Copies only the received bytes, e.g. 37 out of a 1024-byte buffer, so
                    // parseData sees no trailing zeros.
                    byte[] backData = new byte[recvLen];
                    System.arraycopy(buffer, 0, backData, 0, recvLen);

                // These setters run on every call, on the worker thread, into the single shared
                // operateMPOS, and they run before parseData is called.
                operateMPOS.setContext(cxt);
                operateMPOS.setCommunication(communication);
                // The trimmed reply, the command and bufSize go to parseData. The resulting
                // DataResponse becomes obj, which is set only on this path where both send and
                // receive succeeded.
                DataResponse dataRsp = operateMPOS.parseData(backData, misCmd, bufSize);
                msg.obj = dataRsp;
                mHandler.sendMessage(msg);
            }
        }).start();
    }
}
