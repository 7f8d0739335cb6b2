/*
 * Starts and stops the audio link by toggling the static flags that AudioBaseProtocol's send and
 * decode paths check; one shared instance is created lazily.
 */
package com.welvimex.mpos.protocol.audio;

import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.iInterface.IDevice;
import com.welvimex.mpos.tools.BaseUtility;

/**
 * AudioController:继承IDevice：用于开启和关闭音频
 */
public class AudioController implements IDevice {

    private final static String TAG = AudioController.class.getSimpleName();
    ICommunication communication;

    private AudioController() {
        BaseUtility.LOGI(TAG, "AudioController is create");
    }

    private static AudioController instance = null;

    public static synchronized AudioController getInstance() {
        if (instance == null) {
            instance = new AudioController();
        }
        return instance;
    }

    @Override
    public int open(IDevice.CommunicationMode mode) {
        // Enables decoding, recording and playback flags only; starting the decode thread is left
        // to startRecvThread.
        AudioBaseProtocol.startFlag = true;
        AudioBaseProtocol.isRecording = true;
        AudioBaseProtocol.isPlaying = true;
        return 0;
    }

    @Override
    public int close() {
        // Clearing isRecording ends the decode thread's loop, which stops and releases the
        // recorder.
        AudioBaseProtocol.startFlag = false;
        AudioBaseProtocol.isRecording = false;
        AudioBaseProtocol.isPlaying = false;
        return 0;
    }
}
