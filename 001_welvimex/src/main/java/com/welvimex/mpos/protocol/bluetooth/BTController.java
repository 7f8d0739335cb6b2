/*
 * Holds one shared Bluetooth connection to a single device. getInstance stores the target device
 * in a static field and returns a singleton it creates on first use. open builds an RFCOMM socket,
 * either from a service UUID or from a fixed channel, and connects it. Other classes in the
 * package read the socket through getMySocket, so open must succeed before they fetch it. A failed
 * open closes the socket and drops the singleton, while the static device is kept for the next
 * getInstance.
 */
package com.welvimex.mpos.protocol.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.welvimex.mpos.iInterface.IDevice;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.ImprovedBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 *<p>
 * Bluetooth connection management class，used to obtain socket.
 *</p>
 */
public class BTController implements IDevice {

	private static final String TAG = BTController.class.getSimpleName();
	
	/**
	 * Static, so it outlives resetInstance: a later getInstance(null) still reuses the last device
	 * passed in.
	 */
	private static BluetoothDevice mDevice;
	
	private BluetoothSocket mBTSocket;
	
	private UUID uuid;
	
	private int channel = 13;

	{
		uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}

	private BTController() {
		BaseUtility.LOGI(TAG, "BTController is create");
	};
	
	private static BTController instance = null;

	/**
	 * get instance
	 * @param device BluetoothDevice
	 * @return BTController
	 */
	public synchronized static BTController getInstance(BluetoothDevice device) {
		if(device != null){
			mDevice = device;
		}
		if (instance == null) {
			instance = new BTController();
		}
		return instance;
	}

	/**
	 * create socket by uuid
	 * @return BluetoothSocket
	 * @throws IOException
	 */
	private BluetoothSocket getSocketByUUID() throws IOException{
		if (mDevice == null) {
			throw new IllegalArgumentException("BluetoothDevice is null");
		}
			mBTSocket = mDevice.createRfcommSocketToServiceRecord(uuid);
		return mBTSocket;
	}

	/**
	 * create socket by channel
	 * @return BluetoothSocket
	 * @throws Exception
	 */
	private BluetoothSocket getSocketByChannel() throws Exception{
		if (mDevice == null) {
			throw new IllegalArgumentException("BluetoothDevice is null");
		}
			ImprovedBluetoothDevice improvedBluetoothDevice = new ImprovedBluetoothDevice(mDevice);
			mBTSocket = improvedBluetoothDevice.createRfcommSocket(channel);
		return mBTSocket;
	}

	/**
	 * to connect bluetooth device
	 *
	 * @param mode communication mode
     * @return 0 : connect success	-1 : connect failure
	 */
	@Override
	public int open(CommunicationMode mode) {
		// Returns 0 only when connect() returns without throwing. Any exception, or an unknown
		// mode, clears the socket and the singleton and returns -1.
		if(CommunicationMode.BT_SPP == mode){
			try {
				BaseUtility.LOGI(TAG, "Create SPP Socket!!!");
				mBTSocket = getSocketByUUID();
				mBTSocket.connect();
			} catch (IOException e) {
				e.printStackTrace();
				close();
				mBTSocket = null;
				resetInstance();
				return -1;
			}
		} else if (CommunicationMode.BT_RFCOMM == mode){
			try {
				BaseUtility.LOGI(TAG, "Create RFCOMM Socket!!!");
				mBTSocket = getSocketByChannel();
				mBTSocket.connect();
			} catch (Exception e) {
				e.printStackTrace();
				close();
				mBTSocket = null;
				resetInstance();
				return -1;
			}
		} else {
			mBTSocket = null;
			resetInstance();
			return -1;
		}
		return 0;
	}

	/**
	 * to disconnect bluetooth device
	 *
	 * @return 0 : close success	-1 : close failure
	 */
	@Override
	public int close() {
		// A second call is harmless because the socket is nulled after a successful close. If
		// close throws, the reference is kept and -1 is returned.
		if(mBTSocket != null) {
			try {
				mBTSocket.close();
				mBTSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	private static void resetInstance(){
		instance = null;
	}

	protected BluetoothSocket getMySocket(){
		return mBTSocket;
	}

}
