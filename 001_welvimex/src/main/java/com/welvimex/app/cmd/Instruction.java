/*
 * Groups the byte codes of the device command protocol: one instruction code, two instruction-type
 * codes and a table of one-byte result codes. Each enum keeps its byte in a field that its
 * constructor sets, and returns that byte through value().
 */
package com.welvimex.app.cmd;

public class Instruction {
    //CMD
    public enum INS{
        /**
         * NEWPOS is the only constant, so value() on this enum always returns 0x00.
         */
        NEWPOS((byte) 0x00);
        private byte ins = 0;
        INS(byte ins){
            this.ins = ins;
        }
        public byte value(){
            return ins;
        }
    }
    // INS_TYPE
    public enum INSType{
        /**
         * There are two type bytes, SYSTEM at 0x00 and MIS at 0x20 (decimal 32), and no other
         * values are defined.
         */
        SYSTEM((byte) 0x00),
        MIS((byte) 0x20);
        private byte type = 0;
        INSType(byte type){
            this.type = type;
        }
        public byte value(){
            return type;
        }
    }
    // CODE
    public final class Code {
        /**
         * The codes run without gaps from 0x00 to 0x11 (0 to 17). Because they are compile-time
         * constants, they can serve as switch case labels even inside this inner class.
         */
        public static final byte INS_SUCCESS = 0x00;              //指令处理成功
        public static final byte PKT_INVALID = 0x01;              //数据包无效
        public static final byte INS_UNDEFINED = 0x02;            //指令无定义
        public static final byte INS_TYPE_UNDEFINED = 0x03;       //指令类型无定义
        public static final byte INS_CODE_UNDEFINED = 0x04;       //指令代码无定义
        public static final byte PERMISSION_DENIED = 0x05;        //权限不足
        public static final byte SESSION_KEY_INVALID = 0x06;      //会话密钥无效
        public static final byte INS_VERSION_UNSUPPORTED = 0x07;  //指令版本不支持
        public static final byte INS_FAILED = 0x08;               //指令处理失败
        public static final byte COMMUNICATION_FAILED = 0x09;     //通信失败，插入方式代表放弃执行指令
        public static final byte TERMINAL_NOT_REGISTRATION = 0x0A;//终端未注册
        public static final byte TERMINAL_NOT_INIT = 0x0B;        //终端未初始化
        public static final byte TERMINEL_REPEAT_INIT = 0x0C;     //终端重复初始化
        public static final byte PKT_DATA_LOSS = 0x0D;            //数据包公共参数丢失
        public static final byte PKT_DATA_INVALID = 0x0E;         //数据包数据无效
        public static final byte SALE_CANCEL = 0x0F;              //交易取消
        public static final byte REPEAT_SIGNIN = 0x10;            //重复签到，硬件方式没有这个返回码
        public static final byte PED_ACTION_ERROR = 0x11;         //密码键盘操作错误
    }
}
