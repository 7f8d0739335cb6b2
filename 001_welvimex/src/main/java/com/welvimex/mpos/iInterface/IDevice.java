/*
 * Contract for opening a device over one of three transports and closing it again.
 */
package com.welvimex.mpos.iInterface;

public interface IDevice {
    int open(CommunicationMode mode);

    int close();

    public static enum CommunicationMode {
        AUDIO, BT_SPP, BT_RFCOMM;
    }
}
