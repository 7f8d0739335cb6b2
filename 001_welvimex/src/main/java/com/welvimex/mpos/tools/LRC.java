/*
 * Computes a one-byte check value as the XOR of every byte in the array.
 */
package com.welvimex.mpos.tools;

public class LRC {
    /**LRC算法计算函数<br>
     * 参数: 字符流 structStr: 字符流
     0   Byte0^Byte1^Byte2^……^ByteN
     返回：所有数据总异或值
     */
    public static byte calcLRC(byte[] structStr){
        byte LRCXOR = 0;
        byte currentByte = 0;
        int structStrLenth = structStr.length;
        for(int i =0; i<structStrLenth; i++) {
            currentByte = structStr[i];
            // The 0xFF mask widens the byte to int and the compound ^= narrows it back to byte, so
            // the result equals a plain XOR of all bytes. For {0x01, 0x02, 0x03} it is 0x00, an
            // empty array gives 0, and a null array throws NullPointerException.
            LRCXOR ^= (currentByte & 0x000000FF);  // LRCXOR 为异或累加值
        }
        return LRCXOR;
    }
}
