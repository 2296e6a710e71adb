/*
 * Declares the PIN pad: after open, master keys are set by ID and user keys are loaded encrypted
 * under one, then text is shown and a PIN is taken as an encrypted block before close. The PIN
 * comes either by blocking in waitForPinBlock or through a listener given to listenForPinBlock.
 */
package com.meltatia.pinpad;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

/**
 * The PIN pad: its display, its keys, and PIN entry. Timeouts are in milliseconds; -1 waits
 * forever.
 */
public interface PINPadDevice {

	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	void showText(int nLineIndex, String message) throws DeviceException;

	void showText(int nLineIndex, String message, boolean voicePrompt) throws DeviceException;

	void clearText() throws DeviceException;

	void setPINLength(int minLen, int maxLen) throws DeviceException;

	String getSN() throws DeviceException;

	byte[] getRandom(int length) throws DeviceException;

	void updateMasterKey(int masterKeyID, byte[] oldKey, byte[] newKey) throws DeviceException;

	/**
	 * The new user key comes encrypted under master key nMasterKeyID; the longer form also passes
	 * a check value of type checkType.
	 */
	void updateUserKey(int nMasterKeyID, int nUserKeyType, byte[] bufCipherNewUserKey) throws DeviceException;

	void updateUserKey(int nMasterKeyID, int nUserKeyType, byte[] bufCipherNewUserKey, int checkType, byte[] checkValue) throws DeviceException;

	byte[] encryptData(KeyInfo keyInfo, byte[] bufPlain) throws DeviceException;

	byte[] calculateMac(KeyInfo keyInfo, int nMACFlag, byte[] arrayData) throws DeviceException;

	void listenForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt, OperationListener listener, int timeout) throws DeviceException;

	PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt, int timeout) throws DeviceException;

	/**
	 * Offline PIN entry takes no key or PAN; like the PIN block calls, it has a listening form and
	 * a waiting form.
	 */
	void listenForOfflinePin(boolean voicePrompt, OperationListener listener, int timeout) throws DeviceException;

	PINPadOperationResult waitForOfflinePin(boolean voicePrompt, int timeout) throws DeviceException;
}
