/*
 * Holds package-wide compile-time constants: two sample rates, mono channel and 16-bit PCM
 * settings taken from Android's AudioFormat, four debug switches all set to false, and a default
 * send return value.
 */
package com.welvimex.mpos.tools;

import android.media.AudioFormat;

/**
 * 全局配置文件，
 * 各种标志都可以根据情况更改
 */
public final class GlobalConfig {

    /** 采样率 */
    public static final int	R_FREQUENCY = 44100;
    /**
     * 22050 is exactly half of R_FREQUENCY.
     */
    public static final int	S_FREQUENCY = 22050;
    /** 单声道 */
    public static final int	CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /** 编码格式 */
    public static final int	AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/** 调试模式开关 */
	public static final boolean DEBUG_ON = false;
	/** 调试LOG.i开关 */
	public static final boolean DEBUG_LOGI_ON = false;
	/** 调试LOG.v开关 */
	public static final boolean DEBUG_LOGV_ON = false;
	/** 调试LOG.e开关 */
	public static final boolean DEBUG_LOGE_ON = false;
	/**过程中发送数据默认回调值**/
	public static final int SEND_DEFAULT_RET = -255;

}
