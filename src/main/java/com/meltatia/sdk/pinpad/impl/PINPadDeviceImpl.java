/*
 * Wraps the native PIN pad interface behind the SDK's PIN pad device contract. Most public
 * operations first check device state (opened, nothing pending), then validate their arguments,
 * then call one PINPadInterface function and turn a negative return into a DeviceException through
 * throwsExceptionByErrorResult. Operations that use a working key call selectUserKey first,
 * because the native encrypt, MAC and PIN calls take no key argument and use the key last
 * selected. PIN entry runs through calculatePINBlockBody, either on the caller's thread
 * (waitForPinBlock) or on a ListenForPINBlockThread (listenForPinBlock). Both paths share the
 * operationResult field and the isRun, isWaiting and isCancel flags.
 */
package com.meltatia.sdk.pinpad.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.jniinterface.PINPadInterface;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadDevice;
import com.meltatia.pinpad.PINPadOperationResult;
import com.meltatia.pinpad.extend.PINPadExtendDevice;
import com.meltatia.sdk.common.SystemProperties;
import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.ErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PINPadDeviceImpl extends AbstractDevice implements PINPadDevice, PINPadExtendDevice {

	/**
	 * Lazily created shared instance handed out by getInstance.
	 */
	private static PINPadDevice instance = null;

	public static PINPadDevice getInstance() {
		// The first call builds the object, and every later call returns that same object.
		if (null == instance) {
			instance = new PINPadDeviceImpl();
		}
		return instance;
	}

	/**
	 * The display has two lines, indexed 0 and 1, and showText rejects any other index with code
	 * -7.
	 */
	private final static int LINE_NUMBER_0 = 0;
	private final static int LINE_NUMBER_1 = 1;

	/**
	 * PIN length bounds used by checkPINLength. The minimum is 4 on every device type. The maximum
	 * is 14 for device types 1 and 4, and 13 for type 2 and any other type.
	 */
	private final static int MIN_LENGTH = 4;
	private final static int MAX_LENGTH_Q1 = 14;
	private final static int MAX_LENGTH_W1 = 13;

	/**
	 * Flag passed to the native setPinLength to say whether the length is the minimum (0) or the
	 * maximum (1).
	 */
	private final static int MIN_FLAG = 0;
	private final static int MAX_FLAG = 1;
	/**
	 * Display codes for device type 2. Entries are separated by "#", and each holds a hex code, a
	 * "/", and the single character drawn for it. getCharSetInW1 parses this string.
	 */
	private final static String PINPAD_SHOW_CHARSETS_W1 = "0x80/请#0x81/输#0x82/入#0x83/密#0x84/码#"
			+ "0x85/余#0x86/额#0x87/元#0x88/您#0x89/的#0x8A/再#0x8B/金#0x8C/银#"
			+ "0x8D/联#0x8E/广#0x8F/东#0x90/深#0x91/圳#0x92/欢#0x93/迎#0x94/光#"
			+ "0x95/临#0x96/天#0x97/虹#0x98/商#0x99/场#0x9A/阳#0x9B/江#0x9C/农#"
			+ "0x9D/信#0x9E/主#0x9F/钥#0xA0/号#0xA1/错#0xA2/手#0xA3/机#0xA4/确#"
			+ "0xA5/认#0xA6/账#0xA7/单#0xA8/小#0xA9/灵#0xAA/通#0xAB/固#0xAC/话#"
			+ "0xAD/电#0xAE/可#0xAF/用#0xB0/户#0xB1/总#0xB2/积#0xB3/分#0xB4/续#0xB5/费";
	private final static String CHARSET_SPLIT = "#";
	private final static String CHAR_AND_STRING_SPLIT = "/";

	/**
	 * Raised by cancelRequest and read only after a PIN entry returns. calculatePINBlockBody
	 * reports it as result code 2 and clears it, and open also clears it.
	 */
	private boolean isCancel = false;

	/**
	 * Each PIN entry assigns a fresh result object here. Both waitForPinBlock and the listener
	 * thread read it back from this field after calculatePINBlockBody returns.
	 */
	PINPadOperationResultImpl operationResult = null;

	protected PINPadDeviceImpl() {
		Debug.debug("<<<<< PINPadDeviceImpl  PINPadDeviceImpl");
		// Inherited table filled with descriptions of the hardware status codes 0x11 to 0x15 and
		// 0x20 to 0x2e. Codes between those ranges have no entry.
		ERROR_HARD_INFOS = new SparseArray<String>() {
			{
				put(0x11, "access denied");
				put(0x12, "wrong command id");
				put(0x13, "wrong package length");
				put(0x14, "user cancel");
				put(0x15, "wrong length of field");

				put(0x20, "no key in this sector");
				put(0x21, "out of range of pin length");
				put(0x22, "failed in authentication");
				put(0x23, "wrong length of key");
				put(0x24, "wrong check value of session key");
				put(0x25, "failed in writing flash");
				put(0x26, "failed in reading flash");
				put(0x27, "no key in this field");
				put(0x28, "input is out legal range");
				put(0x29, "failed in checking integrity");
				put(0x2a, "failed in encrypting using aes key text");
				put(0x2b, "failed in decrypting using aes key");
				put(0x2c, "break rules about data sensitivity");
				put(0x2d, "failed in the process of calculating mac");
				put(0x2e, "data length is not aligned");
			}
		};
		Debug.debug(" PINPadDeviceImpl  PINPadDeviceImpl>>>>>");
	}

	@Override
	public void open() throws DeviceException {
		// The no-argument form always uses logical ID 0, which open(int) then passes through
		// checkDefaultID.
		open(0);
	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<pinpad close");
		checkNotOpened();
		// cancelRequest runs its own state checks, so it is called while isRun and isWaiting are
		// still set and before they are cleared below.
		if (isWaiting) {
			cancelRequest();
		}
		// The flags are cleared before the native close, so the object counts as closed even if
		// the native call then fails and throws.
		isOpened = false;
		isRun = false;
		isWaiting = false;
		int result;
		result = PINPadInterface.close();
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad close>>>>>");
	}

	@Override
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<pinpad cancelRequest");
		checkNotOpened();
		checkNotRun();
		checkNotWaiting();
		// Only a flag is set here, and the native side is not called. A blocking calculatePINBlock
		// keeps running, and the cancel takes effect when calculatePINBlockBody checks the flag
		// after entry returns.
		isCancel = true;
		Debug.debug("pinpad cancelRequest>>>>>");
	}

	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<pinpad open:" + logicalID);
		checkOpened();
		checkDefaultID(logicalID);
		int result;
		result = PINPadInterface.open();
		if (result < 0)
			throwsExceptionByErrorResult(result);
		else {
			// State changes only on a non-negative native result. Clearing isCancel keeps a cancel
			// from an earlier session from discarding the next entry.
			isOpened = true;
			isCancel = false;
			currentID = logicalID;
		}
		Debug.debug("pinpad open>>>>>");
	}

	@Override
	public void showText(int nLineIndex, String message) throws DeviceException {
		showText(nLineIndex, message, false);
	}

	@Override
	public void showText(int nLineIndex, String message, boolean voicePrompt) throws DeviceException {
		Debug.debug("<<<<<pinpad showText");
		int nTextLength;
		checkNotOpened();
		checkPending();
		if (nLineIndex != LINE_NUMBER_0 && nLineIndex != LINE_NUMBER_1)
			throw new DeviceException(-7);
		// A null message yields a null array, which is how clearText blanks a line. The length
		// then comes from getArryLength.
		byte[] text = convert2ByteArray(message);
		nTextLength = getArryLength(text);
		int result;
		// The voice prompt choice reaches the native layer as 1 or 0.
		int voiceFlag = voicePrompt ? 1 : 0;
		result = PINPadInterface.showText(nLineIndex, text, nTextLength, voiceFlag);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad showText>>>>>");
	}

	@Override
	public void clearText() throws DeviceException {
		Debug.debug("<<<<<pinpad clearText");
		// Clearing works by showing null on each line in turn, and each call repeats the full
		// state checks.
		showText(LINE_NUMBER_0, null);
		showText(LINE_NUMBER_1, null);
		Debug.debug("pinpad clearText>>>>>");
	}

	@Override
	public void setPINLength(int minLen, int maxLen) throws DeviceException {
		Debug.debug("<<<<<pinpad setPINLength");

		checkNotOpened();
		checkPending();
		// Both bounds are validated before either native call. The minimum is set before the
		// maximum, so if the second call fails the minimum has already changed.
		checkPINLength(minLen, maxLen);
		setPinLength(minLen, MIN_FLAG);
		setPinLength(maxLen, MAX_FLAG);
		Debug.debug("pinpad setPINLength>>>>>");
	}

	@Override
	public String getSN() throws DeviceException {
		Debug.debug("<<<<<pinpad getSN");
		checkNotOpened();
		checkPending();
		int result;
		String sn = null;
		// The native call returns the number of bytes it wrote. The 128-byte buffer is cut to that
		// count before building the String, so unused trailing zero bytes do not end up in the
		// serial number.
		byte[] arrySerialNo = new byte[128];
		result = PINPadInterface.getSerialNo(arrySerialNo);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		arrySerialNo = ByteConvert.subByteArray(arrySerialNo, result);
		sn = new String(arrySerialNo); // must be converted after sub array
		Debug.debug("pinpad getSN>>>>>:" + sn);
		return sn;
	}

	@Override
	public byte[] getRandom(int length) throws DeviceException {
		// Random generation is not offered by this device, and every call throws code -2.
		throw new DeviceException(-2);
	}

	@Override
	public void updateUserKey(int nMasterKeyID, int nUserKeyType, byte[] bufCipherNewUserKey, int checkType, byte[] checkValue) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(nMasterKeyID);
		checkIntLess0(nUserKeyType);
		checkNull(bufCipherNewUserKey);
		checkCheckType(checkType);
		// checkType 0 delegates to the three-argument overload, which repeats the state checks.
		// checkType 1 requires a check value and sends it to the native call with the key.
		if (checkType == 0) {
			updateUserKey(nMasterKeyID, nUserKeyType, bufCipherNewUserKey);
		} else {
			checkNull(checkValue);
			int result = PINPadInterface.updateUserKeyWithCheck(nMasterKeyID, nUserKeyType, bufCipherNewUserKey, bufCipherNewUserKey.length, nUserKeyType, checkValue, checkValue.length);
			if (result < 0)
				throwsExceptionByErrorResult(result);
		}
	}

	@Override
	public void updateUserKey(int nMasterKeyID, int nUserKeyType, byte[] bufCipherNewUserKey) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(nMasterKeyID);
		checkIntLess0(nUserKeyType);
		checkNull(bufCipherNewUserKey);
		int result = PINPadInterface.updateUserKey(nMasterKeyID, nUserKeyType, bufCipherNewUserKey, bufCipherNewUserKey.length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] bufPlain) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkEncrptData(bufPlain);
		// Validation finishes before the key is selected, so bad input never changes the selected
		// key.
		selectUserKey(keyInfo);
		// The native encrypt returns the ciphertext length, which trims this 255-byte buffer.
		byte[] arryCipherTextBuffer = new byte[255];
		int result = PINPadInterface.encrypt(bufPlain, bufPlain.length, arryCipherTextBuffer);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		return ByteConvert.subByteArray(arryCipherTextBuffer, result);
	}

	@Override
	public byte[] calculateMac(KeyInfo keyInfo, int nMACFlag, byte[] arrayData) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		Log.e("DEBUG", "calculateMac nMACFlag = " + nMACFlag);
		// The MAC flag is translated before the key is selected, so an unsupported flag fails with
		// -7 without reaching the device.
		int algorithm = checkAndConvertMacFlag(nMACFlag);

		Log.e("DEBUG", "calculateMac algorithm = " + algorithm);

		checkNull(arrayData);
		selectUserKey(keyInfo);
		// The MAC is written into a 32-byte buffer and trimmed to the length the native call
		// returns.
		byte[] arryMACOutBuffer = new byte[32];
		int result = PINPadInterface.calculateMac(arrayData, arrayData.length, algorithm, arryMACOutBuffer);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		return ByteConvert.subByteArray(arryMACOutBuffer, result);
	}

	@Override
	public synchronized void listenForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt, OperationListener listener, int timeout) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkNull(pan);
		checkNull(listener);
		timeout = checkAndTransferTimeout(timeout);
		// The flags are set under the lock before the thread starts, so they are already in place
		// for checkPending and cancelRequest when this method returns.
		isRun = true;
		isWaiting = true;
		// This call returns at once, and the outcome reaches the listener from the worker thread.
		new ListenForPINBlockThread(keyInfo, pan, voicePrompt, listener, timeout).start();
	}

	@Override
	public PINPadOperationResult waitForPinBlock(KeyInfo keyInfo, String pan, boolean voicePrompt, int timeout) throws DeviceException {
		// Only the checks and flag setting hold the monitor. The blocking entry below runs outside
		// it, so synchronized calls such as close can still run during entry.
		synchronized (this) {
			checkNotOpened();
			checkPending();
			checkKeyInfo(keyInfo);
			checkNull(pan);
			timeout = checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true;
		}
		// Failures after validation do not throw here, because calculatePINBlockBody catches
		// DeviceException and records the outcome as a result code.
		calculatePINBlockBody(keyInfo, pan, voicePrompt, timeout);
		isWaiting = false;
		isRun = false;
		return operationResult;
	}

	/**
	 * Worker for listenForPinBlock that carries the arguments captured at request time.
	 */
	private class ListenForPINBlockThread extends Thread {
		KeyInfo keyInfo;
		String pan;
		boolean voicePrompt;
		OperationListener listener;
		int timeout;

		public ListenForPINBlockThread(KeyInfo keyInfo, String pan, boolean voicePrompt, OperationListener listener, int timeout) {
			this.keyInfo = keyInfo;
			this.pan = pan;
			this.voicePrompt = voicePrompt;
			this.listener = listener;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			calculatePINBlockBody(keyInfo, pan, voicePrompt, timeout);
			// The listener gets every outcome through handleResult, including the cancel and
			// timeout result codes.
			handleResult(listener, operationResult);
		}
	}

	protected void selectUserKey(KeyInfo keyInfo) throws DeviceException {
		int result;
		// An unsupported algorithm throws -7 here, before any native call.
		int algorithm = checkAndConvertSelectKeyAlgorithm(keyInfo.algorithm);
		// key types 5 and 1 are addressed by key ID alone
		if (keyInfo.keyType == 5 || keyInfo.keyType == 1) {
			// For these key types the key ID goes in the master-key position and 0 fills the
			// second ID. Other types pass masterKeyID and keyID in that order.
			result = PINPadInterface.selectKey(keyInfo.keyType, keyInfo.keyID, 0, algorithm);
		} else {
			result = PINPadInterface.selectKey(keyInfo.keyType, keyInfo.masterKeyID, keyInfo.keyID, algorithm);
		}
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	/**
	 * Accepted values are keyType 1 to 5, a non-negative masterKeyID, keyID 0 to 2 (0 to 1 on an
	 * external pad) and algorithm 4, 5 or 8. For example, algorithm 6 fails with -7.
	 */
	public void checkKeyInfo(KeyInfo keyInfo) throws DeviceException {
		checkNull(keyInfo);

		if (keyInfo.keyType != 4
				&& keyInfo.keyType != 2
				&& keyInfo.keyType != 3
				&& keyInfo.keyType != 1
				&& keyInfo.keyType != 5) {
			throw new DeviceException(-7);
		}

		checkIntLess0(keyInfo.masterKeyID);
		checkUserKeyID(keyInfo.keyID);
		checkIntLess0(keyInfo.algorithm);
		if (keyInfo.algorithm != 4 && keyInfo.algorithm != 5 && keyInfo.algorithm != 8) {
			throw new DeviceException(-7);
		}
	}

	public void checkEncrptData(byte[] bufPlain) throws DeviceException {
		checkNull(bufPlain);
		// Only device type 2 restricts plaintext, and there it must be exactly 8 bytes long. Other
		// types accept any non-null array.
		if (getDeviceType() == 2) {
			if (bufPlain.length != 8)
				throw new DeviceException(-7);
		}
	}

	private void calculatePINBlockBody(KeyInfo keyInfo, String pan, boolean voicePrompt, int timeout) {
		// Each entry starts from a new result object, so codes from a previous entry never carry
		// over.
		operationResult = new PINPadOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			selectUserKey(keyInfo);
			int voiceFlag = voicePrompt ? 1 : 0;
			checkNotWaiting();
			byte[] pinblock = inputPIN(pan, timeout, voiceFlag);
			// Result code 1 marks success with a PIN block. Failures get 2, -4, -2 or -3 through
			// dealWithDeviceException.
			operationResult.setResultCode(1);
			operationResult.setPINBlock(pinblock);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e);
		}
		// A cancel ends only the entry it was made during, so it is cleared once reported.
		if (isCancel) {
			// A pending cancel overrides any outcome, even a completed PIN block, which is
			// discarded.
			isCancel = false;
			operationResult.setResultCode(2);
			operationResult.setPINBlock(null);
		}
	}

	private byte[] inputPIN(String pan, int timeout, int voiceFlag) throws DeviceException {
		// The PAN is sent as the bytes of the string, and the block is written into a 32-byte
		// buffer.
		byte[] pinblock = new byte[32];
		byte[] cardNumber = pan.getBytes();
		int result = PINPadInterface.calculatePINBlock(cardNumber, cardNumber.length, pinblock, timeout, voiceFlag);
		if (result < 0) {
			// This helper always throws, so trimming below runs only for a non-negative length.
			dealWithFailedResultBothSoftAndHardERROR(result);
		}
		return ByteConvert.subByteArray(pinblock, result);
	}

	private void setPinLength(int length, int flag) throws DeviceException {
		// flag 0 sets the minimum and flag 1 sets the maximum, as MIN_FLAG and MAX_FLAG.
		int result = PINPadInterface.setPinLength(length, flag);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	private void checkPINLength(int minLen, int maxLen) throws DeviceException {
		int min_valid_length = MIN_LENGTH;
		int max_valid_length = MAX_LENGTH_W1;
		// For example, device type 2 accepts (4, 13) and rejects (4, 14), while type 1 accepts (4,
		// 14). Any type rejects (6, 5) because the minimum exceeds the maximum.
		if ((getDeviceType() == 1) || (getDeviceType() == 4)) {
			min_valid_length = MIN_LENGTH;
			max_valid_length = MAX_LENGTH_Q1;
		} else if (getDeviceType() == 2) {
			min_valid_length = MIN_LENGTH;
			max_valid_length = MAX_LENGTH_W1;
		}
		if (minLen >= min_valid_length && minLen <= maxLen && maxLen <= max_valid_length) {
		} else {
			throw new DeviceException(-7);
		}
	}

	// maps the MAC flag to the native algorithm code
	private int checkAndConvertMacFlag(int nMACFlag) throws DeviceException {
		// The mapping is flag 2 to code 0, 3 to 3, 1 to 1 and 919 to 2. Any other flag throws -7,
		// and the initial assignment is always replaced.
		int algorithm = nMACFlag;
		if (nMACFlag == 2) {
			algorithm = 0;
		} else if (nMACFlag == 3) {
			algorithm = 3;
		} else if (nMACFlag == 1) {
			algorithm = 1;
		} else if (nMACFlag == 919) {
			algorithm = 2;
		} else {
			throw new DeviceException(-7);
		}
		return algorithm;
	}

	// maps the KeyInfo algorithm to the native algorithm code
	private int checkAndConvertSelectKeyAlgorithm(int keyinfoAlgorithm) throws DeviceException {
		// The mapping is algorithm 4 to native 0, 5 to 1 and 8 to 2. Anything else throws -7.
		int algorithm = keyinfoAlgorithm;
		if (keyinfoAlgorithm == 4) {
			algorithm = 0;
		} else if (keyinfoAlgorithm == 5) {
			algorithm = 1;
		} else if (keyinfoAlgorithm == 8) {
			algorithm = 2;
		} else {
			throw new DeviceException(-7);
		}
		return algorithm;
	}

	/**
	 * Exception codes become result codes as follows: -9 becomes 2 (the same as a cancel), -8
	 * becomes -4, -5 becomes -2, and everything else becomes -3.
	 */
	private void dealWithDeviceException(DeviceException e) {
		switch (e.getCode()) {
		case -9:
			operationResult.setResultCode(2);
			break;
		case -8:
			operationResult.setResultCode(-4);
			break;
		case -5:
			operationResult.setResultCode(-2);
			break;
		default:
			operationResult.setResultCode(-3);
		}
	}

	private void dealWithFailedResultBothSoftAndHardERROR(int result) throws DeviceException {
		// Software codes are tested before hardware ones. For example, a native result whose
		// software code is -110 throws -8, which dealWithDeviceException turns into result code
		// -4.
		int errorCode = ErrorCode.transfer2SoftWareErrorCode(result);
		if (errorCode == -13) {
			throw new DeviceException(-5);
		} else if (errorCode == -110 || errorCode == -202) {
			throw new DeviceException(-8);
		}
		int hardErrorCode = ErrorCode.transfer2HardWareErrorCode(result);
		// A hardware code of -1 throws -9, which is reported as result code 2, the same as a user
		// cancel.
		if (hardErrorCode == -1) {
			throw new DeviceException(-9);
		}
		throw new DeviceException("Operation error! Error code = " + result);
	}

	private Map<String, Byte> getCharSetInW1() {
		// The map is rebuilt from the constant on every call, once per displayed message on device
		// type 2.
		Map<String, Byte> charSet = new HashMap<String, Byte>();
		String[] showCharset = PINPAD_SHOW_CHARSETS_W1.split(CHARSET_SPLIT);
		for (String string : showCharset) {
			String[] charAndString = string.split(CHAR_AND_STRING_SPLIT);
			// Integer.decode accepts the "0x" prefix. byteValue then keeps the low 8 bits, so
			// codes of 0x80 and above become negative Java bytes with the same bit pattern.
			charSet.put(charAndString[1], Integer.decode(charAndString[0]).byteValue());
		}
		return charSet;
	}

	private boolean isChineseChar(String charString) {
		boolean isChinese = false;
		// The pattern matches one character in the CJK unified ideograph range U+4E00 to U+9FA5
		// and is compiled anew on each call.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(charString);
		if (m.find()) {
			isChinese = true;
		}
		return isChinese;
	}

	private byte[] convert2ByteArray(String message) {
		byte[] messageResult = null;
		if (message != null) {
			// One output byte is produced per char, so the byte length equals the message length.
			messageResult = new byte[message.length()];
			if (getDeviceType() == 2) {
				Map<String, Byte> charSet = getCharSetInW1();
				for (int i = 0; i < message.length(); i++) {
					String perMessage = String.valueOf(message.charAt(i));
					if (isChineseChar(perMessage)) {
						// Chinese characters are sent as their table code instead of their Unicode
						// value.
						messageResult[i] = charSet.get(perMessage);
					} else {
						// Other characters are cast to byte, which keeps the low 8 bits, so ASCII
						// text passes through unchanged.
						messageResult[i] = (byte) message.charAt(i);
					}
				}
			} else {
				// Device types other than 2 use the inherited string2ByteArray conversion.
				messageResult = string2ByteArray(message);
			}
		}
		return messageResult;

	}

	@Override
	public void updateMasterKey(int masterKeyID, byte[] oldKey, byte[] newKey) throws DeviceException {
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkNull(oldKey);
		checkNull(newKey);
		// Both keys must pass checkMasterKeyLength before the native update runs.
		checkMasterKeyLength(oldKey);
		checkMasterKeyLength(newKey);
		int result = PINPadInterface.updateMasterKey(masterKeyID, oldKey, oldKey.length, newKey, newKey.length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	private void checkUserKeyID(int userKeyID) throws DeviceException {
		// For example, ID 3 fails with -7 everywhere, while ID 2 passes on a built-in pad but
		// fails with -2 on an external one.
		if (userKeyID != 0 && userKeyID != 1 && userKeyID != 2) {
			throw new DeviceException(-7);
		}
		if (isExternal() && (userKeyID != 0 && userKeyID != 1)) {
			throw new DeviceException(-2);
		}
	}

	private boolean isExternal() {
		boolean isExternal = false;
		// Terminal types 0 and 3 count as an external PIN pad.
		if (TerminalHelper.getTerminalType() == 3 || TerminalHelper.getTerminalType() == 0) {
			isExternal = true;
		}
		return isExternal;
	}

	protected void checkCheckType(int checkType) throws DeviceException {
		// Across its callers, 0 means update without a check value and 1 means update with one.
		if (checkType != 0 && checkType != 1) {
			throw new DeviceException(-7);
		}
	}

	@Override
	public void listenForOfflinePin(boolean voicePrompt, OperationListener listener, int timeout) throws DeviceException {
	}

	@Override
	public PINPadOperationResult waitForOfflinePin(boolean voicePrompt, int timeout) throws DeviceException {
		return null;
	}

	@Override
	public void updateMasterKeyWithCheck(int masterKeyID, byte[] cipherNewMasterKey, byte[] checkValue, int algoCheckValue) throws DeviceException {
		Debug.debug("<<<<<pinpad updateMasterKeyWithCheck");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkNull(cipherNewMasterKey);
		checkNull(checkValue);
		int result = PINPadInterface.updateCipherMasterKeyE(masterKeyID, cipherNewMasterKey, cipherNewMasterKey.length, checkValue, checkValue.length, algoCheckValue);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad updateMasterKeyWithCheck>>>>>");
	}

	@Override
	public void updateUserKeyWithCheck(int masterKeyID, int userKeyID, byte[] cipherNewUserKey, int userKeyType, byte[] checkValue, int algoCheckValue) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKeyWithCheck");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkNull(cipherNewUserKey);
		checkIntLess0(userKeyType);
		checkNull(checkValue);
		int result = PINPadInterface.updateUserKeyWithCheckE(masterKeyID, userKeyID, cipherNewUserKey, cipherNewUserKey.length, userKeyType, checkValue, checkValue.length, algoCheckValue);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad updateUserKeyWithCheck>>>>>");
	}

	@Override
	public byte[] encryptData(KeyInfo keyInfo, byte[] plain, int mode, byte[] IV, int IVLen) throws DeviceException {
		Debug.debug("<<<<<pinpad encryptData");
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		checkEncrptData(plain);
		// mode must be 0 to 3, and IV must be non-null with a non-negative IVLen. The native call
		// receives IVLen as given, separately from IV.
		checkMode(mode);
		checkNull(IV);
		checkIntLess0(IVLen);
		selectUserKey(keyInfo);
		byte[] arryCipherTextBuffer = new byte[255];
		int result = PINPadInterface.encryptWithMode(plain, arryCipherTextBuffer, mode, IV, IVLen);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad encryptData>>>>>");
		return ByteConvert.subByteArray(arryCipherTextBuffer, result);
	}

	private void checkMode(int mode) throws DeviceException {
		if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
			throw new DeviceException(-7);
		}
	}

	@Override
	public void updateUserKey(int masterKeyID, int userKeyID, byte[] cipherNewUserKey, int checkType, byte[] checkValue, KeyInfo keyInfo) throws DeviceException {
		Debug.debug("<<<<<pinpad updateUserKey keyInfo");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkNull(cipherNewUserKey);
		checkCheckType(checkType);
		if (checkType == 0) {
			// Here keyInfo goes straight to selectUserKey without checkKeyInfo, and a key is
			// selected before the update in both branches.
			selectUserKey(keyInfo);
			updateUserKey(masterKeyID, userKeyID, cipherNewUserKey);
		} else {
			checkNull(checkValue);
			selectUserKey(keyInfo);
			int result = PINPadInterface.updateUserKeyWithCheck(masterKeyID, userKeyID, cipherNewUserKey, cipherNewUserKey.length, userKeyID, checkValue, checkValue.length);
			if (result < 0)
				throwsExceptionByErrorResult(result);
		}
		Debug.debug("pinpad updateUserKey keyInfo>>>>>");
		return;
	}

	@Override
	public byte[] getMasterKeyCheckValue(int masterKeyID, int algoCheckValue) throws DeviceException {
		Debug.debug("<<<<<pinpad getMasterKeyCheckValue");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(algoCheckValue);
		// The whole 8-byte buffer is returned. Unlike encrypt and MAC, the native result is not
		// used to trim it.
		byte[] checkValueBuf = new byte[8];
		int result = PINPadInterface.getMKCheckValue(masterKeyID, algoCheckValue, checkValueBuf, checkValueBuf.length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad getMasterKeyCheckValue>>>>>");
		return checkValueBuf;
	}

	@Override
	public byte[] getSessionKeyCheckValue(int masterKeyID, int userKeyID, int algoCheckValue) throws DeviceException {
		Debug.debug("<<<<<pinpad getSessionKeyCheckValue");
		checkNotOpened();
		checkPending();
		checkIntLess0(masterKeyID);
		checkIntLess0(userKeyID);
		checkIntLess0(algoCheckValue);
		byte[] checkValueBuf = new byte[8];
		int result = PINPadInterface.getSKCheckValue(masterKeyID, userKeyID, algoCheckValue, checkValueBuf, checkValueBuf.length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("pinpad getSessionKeyCheckValue>>>>>");
		return checkValueBuf;
	}

	@Override
	public boolean verifyResponseMac(KeyInfo keyInfo, byte[] plainData, int macFlag, byte[] macData, int nDirection) throws DeviceException {
		Debug.debug("<<<<<pinpad verifyResponseMac");
		checkNotOpened();
		checkPending();
		checkKeyInfo(keyInfo);
		Log.e("DEBUG", "verifyResponseMac nMACFlag = " + macFlag);
		int algorithm = checkAndConvertMacFlag(macFlag);

		Log.e("DEBUG", "verifyResponseMac algorithm = " + algorithm);

		checkNull(plainData);
		checkNull(macData);
		selectUserKey(keyInfo);
		int result = PINPadInterface.verifyResponseMac(plainData, plainData.length, algorithm, macData, macData.length, nDirection);
		Debug.debug("pinpad verifyResponseMac,result=" + result + ">>>>>");
		if (result < 0)
			throwsExceptionByErrorResult(result);
		// Only a native result of 1 counts as a match, and any other non-negative value returns
		// false.
		return result == 1;
	}

	@Override
	public boolean setGUIConfiguration(int nFlag, byte[] configData) throws DeviceException {
		Debug.debug("<<<<<pinpad setGUIConfiguration");
		checkNotOpened();
		checkPending();
		checkIntLess0(nFlag);
		checkNull(configData);

		Log.e("DEBUG", "setGUIConfiguration nFlag = " + nFlag);

		int result = PINPadInterface.setGUIConfiguration(nFlag, configData, configData.length);

		Debug.debug("pinpad setGUIConfiguration,result=" + result + ">>>>>");

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		// Negative results have already thrown by this point, so this always returns true.
		return result >= 0;
	}

	@Override
	public int getMkStatus(int mkId) throws DeviceException {
		Debug.debug("<<<<<pinpad getMkStatus");
		checkNotOpened();
		checkPending();
		checkIntLess0(mkId);
		Log.e("DEBUG", "getMkStatus mkId = " + mkId);
		int result = PINPadInterface.getMkStatus(mkId);
		Debug.debug("pinpad getMkStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		// The status value is returned as the native layer reports it.
		return result;
	}

	@Override
	public int getSkStatus(int mkId, int skID) throws DeviceException {
		Debug.debug("<<<<<pinpad getMkStatus");
		checkNotOpened();
		checkPending();
		checkIntLess0(mkId);
		checkIntLess0(skID);

		Log.e("DEBUG", "getSkStatus mkId = " + mkId + "skID = " + skID);

		int result = PINPadInterface.getSkStatus(mkId, skID);
		Debug.debug("pinpad getSkStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public int getDukptStatus(int dukptID, byte[] KSNBuf) throws DeviceException {
		Debug.debug("<<<<<pinpad getDukptStatus");
		checkNotOpened();
		checkPending();
		checkIntLess0(dukptID);
		checkNull(KSNBuf);

		Log.e("DEBUG", "getDukptStatus dukptID = " + dukptID);

		// KSNBuf is passed as the caller supplied it, and its size is not checked here.
		int result = PINPadInterface.getDukptStatus(dukptID, KSNBuf);
		Debug.debug("pinpad getDukptStatus,result=" + result + ">>>>>");
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		return result;
	}

	@Override
	public boolean setGUIConfiguration(String key, String value) throws DeviceException {
		Debug.debug("<<<<<pinpad setGUIConfiguration key= " + key + ", value=" + value);
		boolean setResult = false;
		// This overload skips the native interface and the open and pending checks. It sends an
		// explicit broadcast to a PIN pad UI receiver and polls a system property for the answer.
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName("com.wizarpos.pinpadui", "com.wizarpos.pinpadui.receiver.PINPadStatusReceiver");
		intent.setComponent(componentName);
		intent.setAction("android.intent.action.PINPAD_STATUS_CHANGED");
		// The key "sound", matched in any case, is sent as a boolean. parseBoolean gives true only
		// for "true" in any case and false otherwise, and other keys go as strings.
		if (key.equalsIgnoreCase("sound")) {
			intent.putExtra(key, Boolean.parseBoolean(value));
		} else {
			intent.putExtra(key, value);
		}

		// A random non-negative token ties the reply in the system property to this request.
		int token = Math.abs(new Random().nextInt());
		String pkgName = context.getPackageName();
		intent.putExtra("token", token);
		intent.putExtra("cmd", "config");
		intent.putExtra("package", pkgName);
		Debug.debug("pinpad setGUIConfiguration,token=" + token + ",package=" + pkgName);
		context.sendBroadcast(intent);
		long startSetTime = System.currentTimeMillis();
		// poll the result property written by the UI service, matched by token
		while (System.currentTimeMillis() - startSetTime < 500) {
			// The property is read every 50 ms for about 500 ms, roughly ten reads. Its value is
			// "token,status", and "1,-2" is used when it is unset.
			SystemClock.sleep(50);
			String[] result = SystemProperties.get("wp.pinpad.ui.config.result", "1,-2").split(",");
			// Replies carrying another request's token are ignored, and polling continues.
			if (!result[0].equals(token + "")) {
				continue;
			}
			// Status 0 means success and -1 means still applying, so polling goes on. -2 means the
			// feature is unsupported and throws. Any other status keeps polling until time runs
			// out, and then false is returned.
			if (result[1].equals("0")) {
				setResult = true;
				break;
			} else if (result[1].equals("-1")) {
				Debug.debug("pinpad setGUIConfiguration setting ing...");
				continue;
			} else if (result[1].equals("-2")) {
				throw new DeviceException(-2, "The version is too low and does not implement this feature");
			}
		}
		Debug.debug("pinpad setGUIConfiguration :" + setResult + ">>>>>");
		return setResult;
	}

}
