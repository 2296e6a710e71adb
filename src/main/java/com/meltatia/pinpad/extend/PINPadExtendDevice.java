/*
 * Adds to PINPadDevice: key loading checked by check values, key status queries, encryption with a
 * mode and IV, MAC checks on responses and the PIN entry screen's settings.
 */
package com.meltatia.pinpad.extend;

import com.meltatia.DeviceException;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadDevice;

/**
 * The PIN pad's further calls: keys loaded with check values, key status, chained encryption,
 * response MACs and the PIN entry screen's configuration.
 */
public interface PINPadExtendDevice extends PINPadDevice {

	/**
	 * The new master key comes encrypted, together with a check value made by the algorithm
	 * algoCheckValue; getMasterKeyCheckValue returns such a value for a loaded key.
	 */
	void updateMasterKeyWithCheck(int masterKeyID, byte[] cipherNewMasterKey, byte[] checkValue, int algoCheckValue) throws DeviceException;

	void updateUserKeyWithCheck(int masterKeyID, int userKeyID, byte[] cipherNewUserKey, int userKeyType, byte[] checkValue, int algoCheckValue) throws DeviceException;

	void updateUserKey(int masterKeyID, int userKeyID, byte[] cipherNewUserKey, int checkType, byte[] checkValue, KeyInfo keyInfo) throws DeviceException;

	/**
	 * IV and IVLen go with the chained encryption mode; the inherited encryptData has neither.
	 */
	byte[] encryptData(KeyInfo keyInfo, byte[] plain, int mode, byte[] IV, int IVLen) throws DeviceException;

	byte[] getMasterKeyCheckValue(int masterKeyID, int algoCheckValue) throws DeviceException;

	byte[] getSessionKeyCheckValue(int masterKeyID, int userKeyID, int algoCheckValue) throws DeviceException;

	boolean verifyResponseMac(KeyInfo keyInfo, byte[] plainData, int macFlag, byte[] macData, int nDirection) throws DeviceException;

	boolean setGUIConfiguration(int nFlag, byte[] configData) throws DeviceException;

	boolean setGUIConfiguration(String key, String value) throws DeviceException;

	/**
	 * Status of a master key, of a session key under a master key, and of a DUKPT key, with KSNBuf
	 * for its KSN.
	 */
	int getMkStatus(int mkId) throws DeviceException;

	int getSkStatus(int mkId, int skID) throws DeviceException;

	int getDukptStatus(int dukptID, byte[] KSNBuf) throws DeviceException;
}
