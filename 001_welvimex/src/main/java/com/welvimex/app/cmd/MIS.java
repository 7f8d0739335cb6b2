/*
 * Lists the MIS command codes as byte-valued enum constants in two groups: system management from
 * 0x00 to 0x0A and transaction management from 0x10 to 0x21, plus a pass-through command at 0xFF.
 * value() gives the byte to send. getInstance maps an int code back to its constant and returns
 * null for any code not listed.
 */
package com.welvimex.app.cmd;

public enum MIS {
    //系統管理
    MIS_TERMINAL_INIT((byte) 0x00),         //终端初始化
    MIS_SIGN_IN((byte) 0x01),               //签到
    MIS_CASHIER_SIGN_IN((byte) 0x02),       //暂不接受外部INS请求(收银员签到)
    MIS_SIGN_OUT((byte) 0x03),              //签退
    MIS_SETTLEMENT((byte) 0x04),            //结算
    MIS_POS_UPLOAD_ARGS((byte) 0x05),       //上传POS参数
    MIS_POS_DOWNLOAD_ARGS((byte) 0x06),     //下载POS参数
    MIS_ICCARD_PUK_DOWNLOAD((byte) 0x07),   //IC卡公匙下载
    MIS_ICCARD_AID_DOWNLOAD((byte) 0x08),   //IC卡AID下载
    MIS_BLACKLIST_DOWNLOAD((byte) 0x09),    //黑名单下载
    MIS_RESPONDING_TESTING((byte) 0x0A),    //应答测试

    //交易管理
    MIS_BALANCE_QUERY((byte) 0x10),         //余额查询
    MIS_CONSUME((byte) 0x11),               //消费
    MIS_REPEAL((byte) 0x12),                //消费撤销
    MIS_REFUND((byte) 0x13),                //退货
    MIS_PREAUTH((byte) 0x14),               //预授权
    MIS_PREAUTH_UNDO((byte) 0x15),          //预授权撤销
    MIS_PREAUTH_DONE_REQ((byte) 0x16),      //预授权完成请求
    MIS_PREAUTH_DONE_UNDO((byte) 0x17),     //预授权完成撤销
    MIS_PREAUTH_DONE_NOTIFY((byte) 0x18),   //预授权完成通知
    MIS_READCARD((byte) 0x19),              //读卡
    MIS_GETPIN((byte) 0x1A),                //取PIN
    MIS_SHOWMESSAGE((byte) 0x1B),           //显示屏文本信息
    MIS_INJECT_PINKEY((byte) 0x1C),         //PIN密钥灌装
    MIS_INJECT_WK_KEY((byte) 0x1D),         //工作密钥灌装
    MIS_GET_PIN_BLOCK((byte) 0x1E),         //取PIN密文
    MIS_ONLINE_DATA((byte) 0x1F),           //联机数据
    MIS_MAIN_KEY((byte) 0x20),              //主密钥灌装
    MIS_CLEAR_DATA((byte) 0x21),            //清除数据
    MIS_TRANSPARENT_TRANSFER((byte) 0xFF);  //透传

    /**
     * Holds the command byte; the constructor sets it for every constant, so the default 0 is
     * always overwritten.
     */
    private byte value = 0;
    /**
     * The cases are written in decimal while the constants are hex: 16 is 0x10 (MIS_BALANCE_QUERY)
     * and 33 is 0x21 (MIS_CLEAR_DATA). The gaps 11 to 15 and 34 to 254, and every negative int,
     * fall to default and return null, so callers must check for null.
     */
    public static MIS getInstance(int value){
        switch (value){
            case 0:
                return MIS_TERMINAL_INIT;
            case 1:
                return MIS_SIGN_IN;
            case 2:
                return MIS_CASHIER_SIGN_IN;
            case 3:
                return MIS_SIGN_OUT;
            case 4:
                return MIS_SETTLEMENT;
            case 5:
                return MIS_POS_UPLOAD_ARGS;
            case 6:
                return MIS_POS_DOWNLOAD_ARGS;
            case 7:
                return MIS_ICCARD_PUK_DOWNLOAD;
            case 8:
                return MIS_ICCARD_AID_DOWNLOAD;
            case 9:
                return MIS_BLACKLIST_DOWNLOAD;
            case 10:
                return MIS_RESPONDING_TESTING;
            case 16:
                return MIS_BALANCE_QUERY;
            case 17:
                return MIS_CONSUME;
            case 18:
                return MIS_REPEAL;
            case 19:
                return MIS_REFUND;
            case 20:
                return MIS_PREAUTH;
            case 21:
                return MIS_PREAUTH_UNDO;
            case 22:
                return MIS_PREAUTH_DONE_REQ;
            case 23:
                return MIS_PREAUTH_DONE_UNDO;
            case 24:
                return MIS_PREAUTH_DONE_NOTIFY;
            case 25:
                return MIS_READCARD;
            case 26:
                return MIS_GETPIN;
            case 27:
                return MIS_SHOWMESSAGE;
            case 28:
                return MIS_INJECT_PINKEY;
            case 29:
                return MIS_INJECT_WK_KEY;
            case 30:
                return MIS_GET_PIN_BLOCK;
            case 31:
                return MIS_ONLINE_DATA;
            case 32:
                return MIS_MAIN_KEY;
            case 33:
                return MIS_CLEAR_DATA;
            // Here 0xFF is the int 255, but MIS_TRANSPARENT_TRANSFER.value() returns the byte -1,
            // so passing that byte straight back gives null. The byte must be widened as b & 0xFF
            // to reach this case.
            case 0xFF:
                return MIS_TRANSPARENT_TRANSFER;
            default:
                break;
        }
        return null;
    }
    /**
     * The cast (byte) 0xFF in the constant list stores -1. Every other code is below 0x80 and
     * keeps its positive value.
     */
    MIS(byte value){
        this.value = value;
    }
    /**
     * Returns the signed byte, e.g. 0x11 for MIS_CONSUME and -1 for MIS_TRANSPARENT_TRANSFER.
     */
    public byte value(){
        return value;
    }
}
