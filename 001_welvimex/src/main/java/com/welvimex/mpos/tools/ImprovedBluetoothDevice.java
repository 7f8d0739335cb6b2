/*
 * Wraps a BluetoothDevice so an RFCOMM socket can be opened on a chosen channel through
 * reflection.
 */
package com.welvimex.mpos.tools;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Method;

/**
 * Reaches BluetoothDevice's createRfcommSocket(int), which a phone's SDK hides, by reflection.
 */
public class ImprovedBluetoothDevice {

	private final BluetoothDevice device;

	public ImprovedBluetoothDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothSocket createRfcommSocket(int channel) throws Exception {
		// getMethod looks on the device's runtime class; a missing method or a failing call comes
		// out as the thrown Exception.
		Method method = device.getClass().getMethod("createRfcommSocket", int.class);
		return (BluetoothSocket) method.invoke(device, channel);
	}
}
