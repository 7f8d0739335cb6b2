/*
 * Reads one asset file into a byte array sized by the stream's available() count. The stream is
 * closed in every case, and any exception is printed instead of thrown.
 */
package com.welvimex.mpos.tools;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取assets资源的工具类
 */

public final class IOUtils {

    /**
     * 解析assets 获取字节数组数据
     * @return 输出字节数组数据，读取失败时可能为null
     */
    public static byte[] getFromAssets(Context cxt, String fileName){

        // Stays null if the asset cannot be opened, including when cxt is null, because the
        // resulting NullPointerException is caught below.
        byte[] result = null;
        InputStream in = null;
        try {
            in = cxt.getResources().getAssets().open(fileName);
            result = new byte[in.available()];
            in.read(result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // in is still null when open threw, so close is skipped.
            if(null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
