/*
 * Runs device system commands on background threads and reports each result to a Handler. Each
 * public method maps to one SYS command and a receive buffer size. sendInsData frames the command
 * through OperateMPOS without encryption or MAC, sends it, waits for one reply and posts a
 * Message: what is the command value, arg1 the last send or receive length, and obj the parsed
 * DataResponse. buildSessionKey runs a four-step exchange. It reads the serial number, fetches and
 * verifies the device certificate, sends an RSA-encrypted random value and derives a key from the
 * device's reply. The key is returned as the content of the message's DataResponse.
 */
package com.welvimex.app.function;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welvimex.app.cmd.SYS;
import com.welvimex.app.entity.DataResponse;
import com.welvimex.mpos.iInterface.ICommunication;
import com.welvimex.mpos.tools.BaseUtility;
import com.welvimex.mpos.tools.BaseUtils;
import com.welvimex.mpos.tools.RSAUtils;
import com.welvimex.mpos.tools.TDesUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class SysFunction {


	private static final String TAG = "SysFunction";
	/**
	 * Created per instance and used only to build and parse frames.
	 */
	private OperateMPOS operateMPOS;
	private ICommunication communication;
	/**
	 * Receives every result Message posted from the worker threads.
	 */
	private Handler mHandler;

	private Context cxt;

	private String mposSN;

	public SysFunction(Context cxt, ICommunication communication, Handler handler) {
		operateMPOS = new OperateMPOS();
		this.cxt = cxt;
		this.communication = communication;
		this.mHandler = handler;
	}


	public void setMposSN(String mposSN) {
		this.mposSN = mposSN;
	}

	/**
	 * The base wait in milliseconds; receives wait 3× (30 s) or 6× (60 s) this value.
	 */
	private long timeout = 10000; // 10 sec


	/**
	 * 读取主TMS所在通信模块的SN
	 */
	public void toGetSN() {
		// The last argument is the receive buffer size; replies longer than 64 bytes cannot be
		// held.
		sendInsData(SYS.GET_SN, null, 64);
	}

	/**
	 * 创建会话密钥
	 */
	public void toCreateSessionKey() {
		buildSessionKey();
	}

	/**
	 * 获取通信模块的时间
	 */
	public void toGetPOSTime() {
		sendInsData(SYS.SYS_TIME_READ, null, 64);
	}

	/**
	 * 设置主TMS所在通信模块的时间
	 */
	public void toSetPOSTime(byte[] datetime) {
		sendInsData(SYS.SYS_TIME_SET, datetime, 16);
	}

	/**
	 * 重启POS机
	 */
	public void toRebootPOS() {
		sendInsData(SYS.SYS_REBOOT, null, 16);
	}

	/**
	 * 关闭POS电源
	 */
	public void toShutdownPOS() {
		sendInsData(SYS.SYS_SHUTDOWN, null, 16);
	}

	/**
	 * 设置通信模块的蜂鸣器状态
	 */
	public void toSetBeep(byte[] beep) {
		sendInsData(SYS.SYS_BEEP, beep, 16);
	}

	/**
	 * 设置主TMS所在通信模块的LED状态
	 */
	public void toSetLED(byte[] led) {
		sendInsData(SYS.SYS_LED, led, 16);
	}

	/**
	 * 获取当前MPOS的电池状态
	 */
	public void toGetBattery() {
		sendInsData(SYS.SYS_BATTERY_READ, null, 64);
	}

	/**
	 * 获取通信模块的软件信息
	 */
	public void toGetSoftVersion() {
		sendInsData(SYS.SYS_SOFTWAREINFO_READ, null, 64);
	}

	/**
	 * 取消当前操作
	 */
	public void cancelAction() {
		sendInsData(SYS.SYS_OPER_RESET, null, 64);
	}


	/**
	 * 向设备发送指令并解析应答
	 *
	 * @param sysCmd
	 * @param data
	 * @param bufSize
	 */
	private void sendInsData(final SYS sysCmd, final byte[] data, final int bufSize) {

		// Every call starts a new thread, so the caller never blocks. Results can arrive in any
		// order and are told apart by msg.what.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = sysCmd.value();
				DataResponse dataRsp;

				byte[] backData, buffer;
				byte[] reqData = operateMPOS.reqMPOS(sysCmd, data, false, false);
				int sendLen = communication.appSendPacket(reqData, true, timeout);
				msg.arg1 = sendLen;
				// A negative length means failure. The message then goes out with obj null, so
				// receivers should check arg1 before reading obj.
				if (sendLen < 0) {
					mHandler.sendMessage(msg);
					return;
				}

				buffer = new byte[bufSize];
				int recvLen = communication.apprecvpacket(buffer, 3 * timeout);
				msg.arg1 = recvLen;
				if (recvLen < 0) {
					mHandler.sendMessage(msg);
					return;
				}
				// Only the received bytes are copied, because parseData uses the array length to
				// locate the MAC and payload.
				backData = new byte[recvLen];
				System.arraycopy(buffer, 0, backData, 0, recvLen);

				// 解析应答数据
				dataRsp = operateMPOS.parseData(backData, sysCmd);
				// obj can be null when parseData rejected the frame.
				msg.obj = dataRsp;
				mHandler.sendMessage(msg);
			}
		}).start();


	}


	/**
	 * 构建会话密钥
	 */
	private void buildSessionKey() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Message msg = new Message();
				msg.what = SYS.CREATE_SESSION_KEY.value();

				DataResponse dataRsp;
				// 获取TMS透传模块SN
				byte[] backData, buffer;
				// Step 1 reads the serial number, which verifyCert later looks for in the
				// certificate.
				byte[] reqData = operateMPOS.reqMPOS(SYS.GET_SN, null, false, false);
				int sendLen = communication.appSendPacket(reqData, true, timeout);
				if (sendLen < 0) {
					msg.arg1 = sendLen;
					mHandler.sendMessage(msg);
					return;
				}

				buffer = new byte[64];
				int recvLen = communication.apprecvpacket(buffer, 3 * timeout);
				if (recvLen < 0) {
					msg.arg1 = recvLen;
					mHandler.sendMessage(msg);
					return;
				}
				backData = new byte[recvLen];
				System.arraycopy(buffer, 0, backData, 0, recvLen);
				dataRsp = operateMPOS.parseData(backData, SYS.GET_SN);

				String terminalSN = "";
				byte[] cipherREQData;
				// 拿到SN
				if (dataRsp == null) {
					dataRsp = new DataResponse();
					dataRsp.setRspResult((byte) 0);
					dataRsp.setExceptionCode(OperateMPOS.CERT_AUTH_INVALID);
				} else {
					String strResult = new String(dataRsp.getDataContent());
					terminalSN = strResult;

					// 获取证书
					reqData = operateMPOS.reqMPOS(SYS.CREATE_SESSION_KEY, null, false, false);
					sendLen = communication.appSendPacket(reqData, true, 20000);
					msg.arg1 = sendLen;
					if (sendLen < 0) {
						mHandler.sendMessage(msg);
						return;
					}

					buffer = new byte[1024];
					recvLen = communication.apprecvpacket(buffer, 6 * timeout);
					msg.arg1 = recvLen;
					if (recvLen < 0) {
						mHandler.sendMessage(msg);
						return;
					}
					backData = new byte[recvLen];
					System.arraycopy(buffer, 0, backData, 0, recvLen);
					dataRsp = operateMPOS.parseData(backData, SYS.CREATE_SESSION_KEY);
					// 身份认证
					if (dataRsp != null) {
						byte[] pukCert = dataRsp.getDataContent();
						if (verifyCert(pukCert, terminalSN)) {
							byte[] modulus = new byte[257];
							byte[] publicExponent = new byte[4];
							// Bytes 4–7 of the certificate hold the exponent and bytes 8–263 the
							// modulus. The modulus is copied from index 1, which leaves a leading
							// zero byte.
							System.arraycopy(pukCert, 4, publicExponent, 0, 4);
							System.arraycopy(pukCert, 8, modulus, 1, 256);
							RSAPublicKey terminalPuk = RSAUtils.generateRSAPublicKey(modulus, publicExponent);
							// 构建REQDATA
							byte[] rand1 = BaseUtils.generateRandByteArray(16);
							byte bAry[] = new byte[256];
							byte temp[] = new byte[254 - rand1.length];
							bAry[0] = (byte) (rand1.length >>> 8 & 0xFF);
							bAry[1] = (byte) (rand1.length & 0xFF);
							System.arraycopy(rand1, 0, bAry, 2, rand1.length);
							System.arraycopy(temp, 0, bAry, 2 + rand1.length, temp.length);
							cipherREQData = RSAUtils.encrypt(terminalPuk, bAry);
							// 发送
							reqData = operateMPOS.reqMPOS(SYS.CREATE_SESSION_KEY, cipherREQData, false, false);
							sendLen = communication.appSendPacket(reqData, true, 10000);
							msg.arg1 = sendLen;
							if (sendLen < 0) {
								mHandler.sendMessage(msg);
								return;
							}

							recvLen = communication.apprecvpacket(buffer, 6 * timeout);
							msg.arg1 = recvLen;
							if (recvLen < 0) {
								mHandler.sendMessage(msg);
								return;
							}
							byte[] srcCipherData = new byte[recvLen];
							System.arraycopy(buffer, 0, srcCipherData, 0, recvLen);
							// 获取返回的随机数密文
							dataRsp = operateMPOS.parseData(srcCipherData, SYS.CREATE_SESSION_KEY);
							byte[] rand2Cipher = dataRsp != null ? dataRsp.getDataContent() : null;


							// 生成会话密钥
							if (rand2Cipher != null) {
								// Step 4 decrypts the device's reply with 3DES-ECB, using rand1 as
								// the key. The session key is rand1 XOR rand2, and it is passed on
								// only inside dataRsp.
								byte[] rand2 = TDesUtil.descryptECB(rand1, rand2Cipher);
								byte[] sessionKey = BaseUtils.bytesXor(rand1, rand2);
								dataRsp.setDataContent(sessionKey);
								BaseUtility.LOGI(TAG, "Create Session Key OK!!!");
							} else {
								dataRsp = new DataResponse();
								dataRsp.setRspResult((byte) 0);
								dataRsp.setExceptionCode(OperateMPOS.CREATE_SESSION_KEY_FAILED);
								BaseUtility.LOGI(TAG, "Create Session Key FAILED!!!");
							}
						} else {
							// A certificate that fails verification is reported as
							// CERT_AUTH_INVALID.
							BaseUtility.LOGE(TAG, "PUK VERIFY ERROR!");
							dataRsp = new DataResponse();
							dataRsp.setRspResult((byte) 0);
							dataRsp.setExceptionCode(OperateMPOS.CERT_AUTH_INVALID);
						}
					}
				}

				msg.obj = dataRsp;
				mHandler.sendMessage(msg);
			}
		}).start();
	}


	/**
	 * 校验证书
	 *
	 * @param cert
	 * @return
	 */
	private boolean verifyCert(byte[] cert, String terminalSN) {
		// The certificate must be exactly 720 bytes. Bytes 0–263 are the key block, 264–519 the
		// RSA block and 520–719 a 200-byte trailer; the SHA-256 of the key block plus the trailer
		// is what gets checked.
		if (cert != null && cert.length == 720) {

			// 拆分证书
			byte[] m_puk = new byte[264]; // 终端临时公钥
			System.arraycopy(cert, 0, m_puk, 0, 264);

			byte[] signature = new byte[200]; // 签名信息
			System.arraycopy(cert, 520, signature, 0, 200);

			byte[] encrypted_sign = new byte[256]; // 加密信息
			System.arraycopy(cert, 264, encrypted_sign, 0, 256);

			byte[] calSign = new byte[464];
			System.arraycopy(m_puk, 0, calSign, 0, m_puk.length);
			System.arraycopy(signature, 0, calSign, m_puk.length, signature.length);

			// The public key is loaded through the Context under the name "m_puk" and decrypts the
			// 256-byte RSA block.
			RSAPublicKey puk = RSAUtils.getRSAPublicKey(cxt, "m_puk");

			byte[] decryptSign = RSAUtils.decrypt(puk, encrypted_sign);

			// 完整性校验
			if ((decryptSign[0] & 0xFF) == 0x6A && (decryptSign[255] & 0xFF) == 0xBC) {

				byte[] m_hash = getHash(calSign);

				byte[] m2_hash = new byte[32];
				System.arraycopy(decryptSign, 14, m2_hash, 0, 32);

				if (Arrays.equals(m_hash, m2_hash)) {
					byte[] termSN = new byte[16];
					System.arraycopy(decryptSign, 46, termSN, 0, 16);
					String SN = new String(termSN);
					// contains is used, so the 16-byte field may hold bytes around the serial
					// number.
					if (SN.contains(terminalSN)) {
						return true;
					}
				}


			}

		}

		return false;

	}

	/**
	 * SHA256摘要运算
	 *
	 * @param srcData
	 * @return
	 */
	private static byte[] getHash(byte[] srcData) {
		// Stays null if SHA-256 is unavailable; Arrays.equals then returns false, so verification
		// fails.
		byte[] digestData = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(srcData);
			digestData = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return digestData;
	}

}
