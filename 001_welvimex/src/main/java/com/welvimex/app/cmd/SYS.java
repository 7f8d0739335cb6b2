/*
 * Lists the system command codes 0x00 to 0x0B as byte-valued enum constants; value() yields the
 * byte and getInstance turns an int code back into its constant.
 */
package com.welvimex.app.cmd;

public enum SYS {
    GET_SN((byte) 0x00),                   //获取POS SN
    CREATE_SESSION_KEY((byte) 0x01),       //创建会话密钥
    SYS_TIME_READ((byte) 0x02),            //读取终端系统时间
    SYS_TIME_SET((byte) 0x03),             //设置终端系统时间
    SYS_REBOOT((byte) 0x04),               //重启
    SYS_SHUTDOWN((byte) 0x05),             //关闭
    SYS_BEEP((byte) 0x06),                 //鸣响终端蜂鸣器
    SYS_LED((byte) 0x07),                  //控制指示灯状态
    SYS_BATTERY_READ((byte) 0x08),         //读取电池信息
    SYS_HARDWAREINFO_READ((byte) 0x09),    //读取硬件信息
    SYS_OPER_RESET((byte) 0x0A),           //终端数据重置
    SYS_SOFTWAREINFO_READ((byte) 0x0B);    //读取软件信息

    private byte value = 0;
    /**
     * Cases 0 to 11 match the constants one to one, and any other int, including a negative one,
     * returns null. Every code is below 0x80, so a byte from value() maps back without masking;
     * for example, 11 gives SYS_SOFTWAREINFO_READ.
     */
    public static SYS getInstance(int value){
        switch (value){
            case 0:
                return GET_SN;
            case 1:
                return CREATE_SESSION_KEY;
            case 2:
                return SYS_TIME_READ;
            case 3:
                return SYS_TIME_SET;
            case 4:
                return SYS_REBOOT;
            case 5:
                return SYS_SHUTDOWN;
            case 6:
                return SYS_BEEP;
            case 7:
                return SYS_LED;
            case 8:
                return SYS_BATTERY_READ;
            case 9:
                return SYS_HARDWAREINFO_READ;
            case 10:
                return SYS_OPER_RESET;
            case 11:
                return SYS_SOFTWAREINFO_READ;
            default:
                break;
        }
        return null;
    }
    /**
     * Stores the byte given in the constant list, replacing the field's initial 0 for every
     * constant.
     */
    SYS(byte value){
        this.value = value;
    }
    public byte value(){
        return value;
    }
}
