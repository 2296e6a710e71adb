/*
 * Drives a contactless card reader through static native calls on RFCardInterface, adding state
 * checks and turning negative native results into DeviceException. A caller opens the reader and
 * then waits, blocking or through a listener thread, for a card to arrive or leave. The present
 * wait starts a native search and blocks on RFCardInterface.object until the search reports an
 * event. The absent wait polls about once a second. After a card is found, attach/transmit/detach
 * exchange APDUs, and the block, value and key methods act on sectors and blocks. Flags shared by
 * all threads record open, connected, detaching and the running and waiting state of each wait
 * kind.
 */
package com.meltatia.sdk.rfcardreader.impl;

import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.card.Card;
import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.card.impl.CPUOrMifareCardImpl;
import com.meltatia.sdk.card.impl.MifareCardImpl;
import com.meltatia.sdk.card.impl.MifareUltralightCardImpl;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

public class RFCardReaderDeviceImpl extends AbstractDevice implements
		RFCardReaderDevice {

	/**
	 * Built once when the class loads, so getInstance never returns null and every caller shares
	 * the same flags.
	 */
	private static RFCardReaderDevice instance = new RFCardReaderDeviceImpl();

	protected RFCardReaderDeviceImpl() {
	}

	public static RFCardReaderDevice getInstance() {
		return instance;
	}

	/**
	 * Byte count of a money value, used as the length passed to the native value calls and as the
	 * size of readValue's buffer.
	 */
	private int moneyValueLength = 4;

	/**
	 * 常量：默认模式
	 */
	private static final int DEFAULT_MODE = 0;
	/**
	 * 常量：CPU卡
	 */
	private static final int CPU_CARD = 1;
	/**
	 * 常量：M1卡
	 */
	private static final int MIFARE_CARD = 2;

	/**
	 * M1UL卡
	 * */
	private static final int MIFARE_ULTRALIGHT_CARD = 3;

	/**
	 * 如果不能识别卡类型，则是此类型的卡
	 */
	private static final int UNKNOWN_CARD = -255;

	/**
	 * Returned by queryInfo when the reader reports a nonzero media value, which getCard then
	 * handles like an unknown type.
	 */
	private int errMultiCard = -1;

	/**
	 * 当前寻找卡的模式
	 */
	private int currentMode = -1;

	/**
	 * 判断当前是否连接卡，连接以后attach不能执行
	 */
	private boolean isConnected = false;

	/**
	 * 用于Detach的一个锁对象
	 */
	Object detachObject = new Object();

	/**
	 * 当前是否处于Detach过程中
	 */
	boolean isDetach = false;

	/**
	 * Opens with logical ID 0 and DEFAULT_MODE.
	 */
	public void open() throws DeviceException {
		open(0, DEFAULT_MODE);
	}

	/**
	 * Tears down in order: end any wait, let a running detach finish, reset every flag, stop the
	 * search, then close the native reader.
	 */
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<rfcard close");

		checkNotOpened();

		Log.d("DEBUG", "isWaitingPresent = " + isWaitingPresent);

		// Only reached while a wait flag is set, so cancelRequest's own checks pass unless neither
		// run flag is set.
		if (isWaitingPresent || isWaitingAbsent) {
			cancelRequest();
		}

		// Blocks until detach clears isDetach and calls notifyDetach, so the native close never
		// overlaps a native detach.
		if (isDetach) {
			waitForDetach();
		}
		
		isConnected = false;
		isDetach = false;
		
		isWaitingAbsent = false;
		isWaitingPresent = false;
		isRunAbsent = false;
		isRunPresent = false;
		
		isOpened = false;

		searchEnd();

		int result = RFCardInterface.close();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		Debug.debug("rfcard close>>>>>>");
	}

	/**
	 * Throws -4 if neither kind of wait is running and -1 if neither waiting flag is set, so it
	 * only acts while some wait is in progress.
	 */
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<rfcard cancelRequest");

		checkNotOpened();

		checkNotRun();
		checkNotWaiting();

		searchEnd();

		// Only the absent flag is cleared here, since waitUntilCardAbsent checks it on every pass;
		// the present wait blocks in RFCardInterface.object.wait() and never reads a flag.
		isWaitingAbsent = false;
		notifyForWait();
		Debug.debug("rfcard cancelRequest>>>>>>");
		return;
	}

	/**
	 * Rejects a second open and a negative mode; the mode and ID are stored only after the native
	 * open succeeds, and they feed later searchBegin and getMode calls.
	 */
	public synchronized void open(int logicalID, int mode)
			throws DeviceException {
		Debug.debug("<<<<<rfcard open：" + logicalID + "|mode:" + mode);

		checkOpened();
		checkDefaultID(logicalID);
		checkIntLess0(mode);

		// Resets the native callback state before opening, so a stale event from an earlier
		// session is not read later.
		RFCardInterface.clear();

		int result = RFCardInterface.open();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			isOpened = true;
			currentMode = mode;
			currentID = logicalID;
		}
		Debug.debug("rfcard open>>>>>>");
	}

	public int getMode() throws DeviceException {
		checkNotOpened();
		// Refused with -3 while either kind of wait is running.
		checkPending();
		return currentMode;
	}

	/**
	 * Every call throws code -2, and getSpeed does the same.
	 */
	public void setSpeed(int value) throws DeviceException {
		throw new DeviceException(-2);
	}

	public int getSpeed() throws DeviceException {
		throw new DeviceException(-2);
	}

	/**
	 * Sets both present flags under the lock before the thread starts, so a second listen made
	 * right after this one is rejected by checkPresentPending.
	 */
	public synchronized void listenForCardPresent(OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard listenForCardPresent");

		checkNotOpened();
		checkPresentPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);

		isRunPresent = true;
		isWaitingPresent = true;

		new WaitForCardPresentThread(listener, timeout).start();
		Debug.debug("rfcard listenForCardPresent>>>>>>");
	}

	/**
	 * Unlike listenForCardPresent, this also refuses to start while an absent wait runs, because
	 * checkPending tests both run flags.
	 */
	public RFCardReaderOperationResult waitForCardPresent(int timeout)
			throws DeviceException {
		Debug.debug("<<<<<rfcard waitForCardPresent");
		synchronized (this) {
			checkNotOpened();
			checkPending();

			timeout = checkAndTransferTimeout(timeout);

			isRunPresent = true;
			isWaitingPresent = true;
		}

		// Runs outside the object lock so that synchronized methods such as close can still run
		// while this caller blocks.
		RFCardReaderOperationResultImpl operationResult = waitForCardPresentBody(timeout);

		// The flags are reset outside the lock once the body returns; each wait and listen gets its
		// own result, so a concurrent listener cannot overwrite it.
		isWaitingPresent = false;
		isRunPresent = false;
		Debug.debug("rfcard waitForCardPresent>>>>>>");
		return operationResult;
	}

	public synchronized void listenForCardAbsent(OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard listenForCardAbsent");

		checkNotOpened();
		checkAbsentPending();
		checkNull(listener);

		timeout = checkAndTransferTimeout(timeout);

		isRunAbsent = true;
		isWaitingAbsent = true;

		new WaitForCardAbsentThread(listener, timeout).start();
		Debug.debug("rfcard listenForCardAbsent>>>>>>");
	}

	/**
	 * 该方法为阻塞式方法，直到卡不在位或者变成不在位的过程中发生异常，或者被CancelRequest，或者持续的时间大于所设置的超时时间
	 * 
	 * @param timeout
	 *            单位:ms
	 * @throws DeviceException
	 */
	public RFCardReaderOperationResult waitForCardAbsent(int timeout)
			throws DeviceException, IllegalArgumentException {
		Debug.debug("<<<<<rfcard waitForCardAbsent");

		synchronized (this) {
			checkNotOpened();
			checkAbsentPending();

			timeout = checkAndTransferTimeout(timeout);

			isRunAbsent = true;
			isWaitingAbsent = true;
		}
		// Blocks outside the lock, like the present wait, so that close can still run while this
		// caller waits.
		RFCardReaderOperationResultImpl operationResult = waitForCardAbsentBody(timeout);

		isWaitingAbsent = false;
		isRunAbsent = false;
		Debug.debug("rfcard waitForCardAbsent>>>>>>");
		return operationResult;
	}

	/**
	 * 在后台线程中等待卡在位，然后回调监听器
	 * 
	 */
	private class WaitForCardPresentThread extends Thread {

		OperationListener listener;
		int timeout;

		public WaitForCardPresentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		/**
		 * Runs the same body as waitForCardPresent and passes the result to the listener on this
		 * background thread.
		 */
		public void run() {
			RFCardReaderOperationResultImpl operationResult = waitForCardPresentBody(timeout);
			handlePresentResult(listener, operationResult);
		}
	};

	private class WaitForCardAbsentThread extends Thread {
		OperationListener listener;
		int timeout;

		public WaitForCardAbsentThread(OperationListener listener, int timeout) {
			this.listener = listener;
			this.timeout = timeout;
		}

		/**
		 * Runs the same body as waitForCardAbsent and passes the result to the listener on this
		 * background thread.
		 */
		public void run() {
			RFCardReaderOperationResultImpl operationResult = waitForCardAbsentBody(timeout);
			handleAbsentResult(listener, operationResult);
		}
	}

	/**
	 * Returns result code 1 at once if no card is present. Otherwise it polls until the card
	 * leaves, and maps any DeviceException to a result code instead of throwing.
	 */
	private RFCardReaderOperationResultImpl waitForCardAbsentBody(int timeout) {
		Debug.debug("<<<<<rfcard waitForCardAbsentBody");

		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);

			// 如果当前是有卡的情况，则等待到卡片变成不在位
			if (isCardPresent()) {
				waitUntilCardAbsent(timeout);
			}

			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e, operationResult);
		}

		Debug.debug("rfcard waitForCardAbsentBody>>>>>>");
		return operationResult;
	}

	/**
	 * 每秒等待一次唤醒，然后判断卡是否在位，当卡不在位，或者超时，或者取消时退出
	 * 
	 * @param timeout
	 * @throws DeviceException
	 */
	private void waitUntilCardAbsent(int timeout) throws DeviceException {
		Debug.debug("<<<<<rfcard waitUntilCardAbsent");
		// The caller must have set isWaitingAbsent first; otherwise this throws -1.
		checkNotWaitingAbsent();

		// For example, a timeout of 2500 ms gives 3 passes and 3000 ms also gives 3.
		int totalWaitTimes = getWaitAbsentTimes(timeout);
		int nowWaitTimes;
		boolean isCardAbsent = false;
		// Each pass sleeps at most one second, so the number of passes is the timeout rounded up
		// to whole seconds. An early notify from cancelRequest ends a pass sooner, and the
		// cleared waiting flag then ends the loop with the card still there, which is -9.
		for (nowWaitTimes = 0; nowWaitTimes < totalWaitTimes; nowWaitTimes++) {
			if (!isWaitingAbsent)
				break;
			waitUntilNotifyOrTimeout(1000);
			if (!isCardPresent()) {
				isCardAbsent = true;
				break;
			}
		}

		// 超时
		if (nowWaitTimes >= totalWaitTimes) {
			// A timeout of 0 gives zero passes, so a card that is still present yields -8 without
			// any wait.
			throw new DeviceException(-8);
		}
		// 被取消
		if (!isCardAbsent) {
			throw new DeviceException(-9);
		}

		Debug.debug("rfcard waitUntilCardAbsent>>>>>>");
		return;
	}

	private RFCardReaderOperationResultImpl waitForCardPresentBody(int timeout) {
		Debug.debug("<<<<<rfcard waitForCardPresentBody");

		RFCardReaderOperationResultImpl operationResult = new RFCardReaderOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			// Ends the previous search first if its callback already fired, so the new searchBegin
			// does not start on top of it.
			if (RFCardInterface.isCallBackCalled) {
				searchEnd();
			}
			RFCardInterface.clear();
			// Object.wait needs this monitor, and any notify on the same object must also hold it,
			// so a notification cannot arrive between searchBegin and the wait.
			synchronized (RFCardInterface.object) {
				searchBegin(timeout);
				waitUntilCardPresent(timeout);
			}
			// The card is built after the monitor is released, from the event that woke the wait.
			Card card = getCard();
			operationResult.setResultCode(1);
			operationResult.setCard(card);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e, operationResult);
		} catch (InterruptedException e) {
			e.printStackTrace();
			operationResult.setResultCode(-1);
		}

		Debug.debug("rfcard waitForCardPresentBody>>>>>>");
		return operationResult;
	}

	/**
	 * 等待寻卡回调的唤醒，然后根据通知的事件判断结果
	 * 
	 * @param timeout
	 * @throws DeviceException
	 * @throws InterruptedException
	 */
	private void waitUntilCardPresent(int timeout) throws DeviceException,
			InterruptedException {
		Debug.debug("<<<<<rfcard waitUntilCardPresent");
		checkNotWaitingPresent();

		// Cleared before waiting so that checkEvent reads only the event delivered for this
		// search.
		RFCardInterface.notifyEvent = null;
		// Waits with no timeout; the timeout reaches the native search through searchBegin.
		RFCardInterface.object.wait();

		checkEvent();

		Debug.debug("rfcard waitUntilCardPresent>>>>>>");
		return;
	}

	/**
	 * Event 0 is success, event 1 becomes -8 (reported as -4), event 3 becomes -9 (reported as 2),
	 * and any other event becomes -10 (reported as -3).
	 */
	private void checkEvent() throws DeviceException {
		if (RFCardInterface.notifyEvent.eventID == 1) {
			Log.d("DEBUG", "event = " + RFCardInterface.notifyEvent.eventID);
			throw new DeviceException(-8);
		}
		if (RFCardInterface.notifyEvent.eventID == 3) {
			throw new DeviceException(-9);
		}
		if (RFCardInterface.notifyEvent.eventID == 0)
			return;

		throw new DeviceException(-10);
	}

	/**
	 * 获取卡对象
	 * 
	 * @return
	 * @throws DeviceException
	 */
	private Card getCard() throws DeviceException {
		Card card = null;

		// The card ID is taken from the data of the event that ended the wait, so this call is
		// only valid right after waitUntilCardPresent returns.
		byte[] cardID = RFCardUtil.getCardID(RFCardInterface.notifyEvent.eventData);
		if (cardID == null) {
			throw new DeviceException("Card ID in EventData is null!");
		}

		// 判断卡的类型
		int cardType = queryInfo();
		switch (cardType) {
		case MIFARE_CARD:
			card = new MifareCardImpl(cardID, this);
			break;
		case MIFARE_ULTRALIGHT_CARD:
			card = new MifareUltralightCardImpl(cardID, this);
			break;
		case CPU_CARD:
			card = new CPUOrMifareCardImpl(cardID, this);
			break;
		// UNKNOWN_CARD and errMultiCard both land here and get the same wrapper as CPU_CARD.
		default:
			card = new CPUOrMifareCardImpl(cardID, this);
			break;

		}
		return card;
	}

	private boolean isCardPresent() throws DeviceException {
		boolean isCardPresent = false;
		Log.d("DEBUG", "RFCardInterface.isCallBackCalled: "
				+ RFCardInterface.isCallBackCalled);

		// The native callback flag stays set from the time a card is found until a new search
		// resets it, so the reader is also asked whether a card is still in the field.
		if (RFCardInterface.isCallBackCalled
				&& RFCardInterface.queryInfo(new int[1], new int[1]) >= 0) {
			isCardPresent = true;
		}

		return isCardPresent;
	}

	/**
	 * 调用硬件JNI提供的接口，检测当前的卡的类型
	 * 
	 * @return
	 */
	private int queryInfo() {
		int[] media = new int[1];
		int[] type = new int[1];

		// A failed query gives UNKNOWN_CARD rather than an exception.
		int result = RFCardInterface.queryInfo(media, type);
		if (result < 0) {
			return UNKNOWN_CARD;
		}

		if (media[0] != 0)
			return errMultiCard;

		// For example, type 0x100 maps to CPU_CARD, 0x05 to MIFARE_ULTRALIGHT_CARD, and 0x07 to
		// MIFARE_CARD; any value not listed gives UNKNOWN_CARD.
		if ((type[0] == 0x00) || (type[0] == 0x100)) {
			return CPU_CARD;
		} else if ((type[0] == 0x01) || (type[0] == 0x02) || (type[0] == 0x03)) {
			return MIFARE_CARD;
		} else if ((type[0] == 0x04) || (type[0] == 0x05)) {
			return MIFARE_ULTRALIGHT_CARD;
		} else if ((type[0] == 0x06) || (type[0] == 0x07) || (type[0] == 0x08)
				|| (type[0] == 0x09)) {
			return MIFARE_CARD;
		}

		return UNKNOWN_CARD;
	}

	private void searchBegin(int timeout) throws DeviceException {
		// Starts the native search in the mode saved by open, with a fixed second argument of 1
		// and the caller's timeout.
		int result = RFCardInterface.searchBegin(currentMode, 1, timeout);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void searchEnd() throws DeviceException {
		int result = RFCardInterface.searchEnd();
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Throws -1 when a card is already attached; attach uses it to refuse a second attach.
	 */
	private void checkConnected() throws DeviceException {
		if (isConnected)
			throw new DeviceException(-1);
	}

	private void checkDetach() throws DeviceException {
		if (isDetach)
			throw new DeviceException(-1);
	}

	private void checkNotConnected() throws DeviceException {
		if (!isConnected)
			throw new DeviceException(-1);
	}

	public byte[] attach() throws DeviceException {
		Debug.debug("<<<<<rfcard attach");

		checkNotOpened();
		// Only the connected check is locked; the native attach runs outside the lock.
		synchronized (this) {
			checkConnected();
		}

		// 255-byte buffer for the answer-to-reset; the non-negative native result is passed to
		// subByteArray as the count to keep.
		byte[] arryATR = new byte[256 - 1];

		int result = RFCardInterface.attach(arryATR);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			// Marks the card connected only after the native attach succeeds, which transmit and
			// getCardStatus rely on.
			isConnected = true;
			arryATR = ByteConvert.subByteArray(arryATR, result);
		}
		Debug.debug("rfcard attach>>>>>>");
		return arryATR;
	}

	public void detach() throws DeviceException {
		Debug.debug("<<<<<rfcard detach");

		checkNotOpened();
		checkNotConnected();

		// Connection is cleared before the native detach runs, so it stays cleared even if the
		// detach then fails.
		isConnected = false;

		checkDetach();
		// Marks a detach in progress so close waits in waitForDetach until it ends.
		isDetach = true;

		int result = RFCardInterface.detach();

		isDetach = false;

		// Notifies before any throw, so a close waiting for this detach wakes even when the native
		// call fails.
		notifyDetach();

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}

		Debug.debug("rfcard detach>>>>>>");
		return;
	}

	/**
	 * Requires a prior successful attach (else -1); the response buffer is 512 bytes and is cut to
	 * the length the native call returns.
	 */
	public byte[] transmit(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<<rfcard transmit");

		checkNotOpened();
		checkNotConnected();
		checkNull(apdu);

		byte[] arryAPDUResponse = new byte[512];

		int result = RFCardInterface.transmit(apdu, apdu.length,
				arryAPDUResponse);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert
					.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmit>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Unlike transmit, this does not require attach; the operation value goes to the native call
	 * unchecked.
	 */
	public byte[] transmit_level3(byte[] apdu, int operation)
			throws DeviceException {
		Debug.debug("<<<<<rfcard transmit_level3");

		checkNotOpened();
		checkNull(apdu);

		byte[] arryAPDUResponse = new byte[512];

		int result = RFCardInterface.transmit_level3(apdu, apdu.length,
				arryAPDUResponse, operation);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert
					.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmit_level3>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Makes the same native transmit call as transmit but without requiring attach.
	 */
	public byte[] transmitForM0(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<<rfcard transmitForM0");
		checkNotOpened();
		checkNull(apdu);
		byte[] arryAPDUResponse = new byte[512];

		int result = RFCardInterface.transmit(apdu, apdu.length,
				arryAPDUResponse);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			arryAPDUResponse = ByteConvert
					.subByteArray(arryAPDUResponse, result);
		}
		Debug.debug("rfcard transmitForM0>>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * Returns true or throws; it never returns false. The native call takes the sector before the
	 * key type, the reverse of this method's parameters.
	 */
	public boolean verify(int keyType, int sectorIndex, byte[] key)
			throws DeviceException {
		Debug.debug("<<<<<rfcard verify");

		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkNull(key);

		boolean verifyResult = false;

		int result = RFCardInterface.verify(sectorIndex, keyType, key,
				key.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			verifyResult = true;
		}
		Debug.debug("rfcard verify>>>>>>");
		return verifyResult;
	}

	public byte[] readBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readBlock");

		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		// 64-byte buffer, cut to the byte count the native read returns.
		byte[] pDataBuffer = new byte[64];

		int result = RFCardInterface.read(sectorIndex, blockOfSector,
				pDataBuffer, pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);
		}
		Debug.debug("rfcard readBlock>>>>>>");
		return pDataBuffer;
	}

	/**
	 * Performs no open or argument checks; readUCBlock makes them before calling it.
	 */
	public byte[] readBlockOfUltralightCard(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readBlockOfUltralightCard");
		byte[] pDataBuffer = new byte[64];

		int result = RFCardInterface.read(sectorIndex, blockOfSector,
				pDataBuffer, pDataBuffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else {
			pDataBuffer = ByteConvert.subByteArray(pDataBuffer, result);
		}
		Debug.debug("rfcard readBlockOfUltralightCard>>>>>>");
		return pDataBuffer;
	}

	public byte[] readUCBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readUCBlock");

		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		byte[] pDataBuffer = null;

		byte[] pDataBuffer0 = null;
		byte[] pDataBuffer1 = null;
		byte[] pDataBuffer2 = null;
		byte[] pDataBuffer3 = null;

		// The first read must succeed. For each later read that fails, the base index is reset so
		// reads wrap to the start: with block 14, if block 15 fails, the method reads blocks 0, 1
		// and 2 instead.
		pDataBuffer0 = readBlockOfUltralightCard(sectorIndex, blockOfSector);
		try {
			pDataBuffer1 = readBlockOfUltralightCard(sectorIndex,
					blockOfSector + 1);
		} catch (DeviceException e) {
			blockOfSector = -1;
			pDataBuffer1 = readBlockOfUltralightCard(sectorIndex,
					blockOfSector + 1);
		}

		try {
			pDataBuffer2 = readBlockOfUltralightCard(sectorIndex,
					blockOfSector + 2);
		} catch (DeviceException e) {
			blockOfSector = -2;
			pDataBuffer2 = readBlockOfUltralightCard(sectorIndex,
					blockOfSector + 2);
		}

		try {
			pDataBuffer3 = readBlockOfUltralightCard(sectorIndex,
					blockOfSector + 3);
		} catch (DeviceException e) {
			blockOfSector = -3;
			pDataBuffer3 = readBlockOfUltralightCard(sectorIndex,
					blockOfSector + 3);
		}

		// Joins the four reads in read order.
		pDataBuffer = combine(pDataBuffer0, pDataBuffer1, pDataBuffer2, pDataBuffer3);

		Debug.debug("rfcard readUCBlock>>>>>>");
		return pDataBuffer;
	}

	public void writeValue(int sectorIndex, int blockOfSector, MoneyValue value)
			throws DeviceException {
		Debug.debug("<<<<<rfcard writeValue");

		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkNull(value);

		int result;
		// Only the first user-data byte is sent; an empty user-data array makes this line throw
		// ArrayIndexOutOfBoundsException.
		byte userData = value.getUserData()[0];
		result = RFCardInterface.writeValue(sectorIndex, blockOfSector,
				value.getMoney(), moneyValueLength, userData);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("rfcard writeValue>>>>>>");
		return;
	}

	public MoneyValue readValue(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<<rfcard readValue");

		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);

		int result;
		byte[] arryMoney = new byte[moneyValueLength];
		byte[] arryUserData = new byte[1];
		result = RFCardInterface.readValue(sectorIndex, blockOfSector,
				arryMoney, moneyValueLength, arryUserData);

		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		// Builds the money amount from the 4 bytes the native call filled, and keeps the one
		// user-data byte alongside it.
		int money = ByteConvert.byte2int4(arryMoney, 0, false);

		MoneyValue moneyValue = new MoneyValue(arryUserData, money);
		Debug.debug("rfcard readValue>>>>>>");
		return moneyValue;
	}

	/**
	 * Sums the lengths, then copies each part in argument order; for example, parts of 4, 4, 4 and
	 * 4 bytes give 16 bytes. A null part throws NullPointerException.
	 */
	private byte[] combine(byte[]... subDataBuffer) {
		int length = 0;
		for (byte[] sub : subDataBuffer) {
			length += sub.length;
		}

		byte[] pDataBuffer = new byte[length];

		int pos = 0;
		for (byte[] sub : subDataBuffer) {
			for (byte b : sub) {
				pDataBuffer[pos] = b;
				pos++;
			}
		}

		return pDataBuffer;
	}

	public void writeBlock(int sectorIndex, int blockOfSector, byte[] buffer)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkNull(buffer);

		int result;
		// The whole buffer is passed with its own length; its size is not checked here.
		result = RFCardInterface.write(sectorIndex, blockOfSector, buffer,
				buffer.length);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * Negative amounts are rejected but zero passes. The value block is restored, incremented,
	 * then transferred back, and any failing step throws before the later ones run.
	 */
	public boolean increaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkIntLess0(value);
		boolean increaseResult = false;

		restore(sectorIndex, blockOfSector);

		increaseResult = increment(sectorIndex, blockOfSector, value);

		transfer(sectorIndex, blockOfSector);

		return increaseResult;
	}

	public boolean decreaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		checkNotOpened();
		checkIntLess0(sectorIndex);
		checkIntLess0(blockOfSector);
		checkIntLess0(value);

		boolean decreaseResult = false;
		// Same restore, change and transfer order as increaseValue, with decrement in the middle.
		restore(sectorIndex, blockOfSector);

		decreaseResult = decrement(sectorIndex, blockOfSector, value);

		transfer(sectorIndex, blockOfSector);

		return decreaseResult;
	}

	/**
	 * Returns 0 when a card is present and attached, 1 when present but not attached, and 2 when
	 * no card is detected.
	 */
	public int getCardStatus() throws DeviceException {
		checkNotOpened();

		if (isCardPresent()) {
			if (isConnected)
				return 0;
			else
				return 1;
		} else {
			return 2;
		}

	}

	private boolean increment(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		boolean increaseResult = false;

		// Returns true or throws; it never returns false, and the same holds for decrement.
		int result = RFCardInterface.increment(sectorIndex, blockOfSector,
				value);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else
			increaseResult = true;

		return increaseResult;
	}

	private boolean decrement(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		boolean decreaseResult = false;

		int result = RFCardInterface.decrement(sectorIndex, blockOfSector,
				value);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		} else
			decreaseResult = true;

		return decreaseResult;
	}

	private void transfer(int sectorIndex, int blockOfSector)
			throws DeviceException {
		int result = RFCardInterface.transfer(sectorIndex, blockOfSector);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	private void restore(int sectorIndex, int blockOfSector)
			throws DeviceException {
		int result = RFCardInterface.restore(sectorIndex, blockOfSector);
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
	}

	/**
	 * 根据不同错误代码来返回操作结果
	 * 
	 * @param e
	 */
	private void dealWithDeviceException(DeviceException e,
			RFCardReaderOperationResultImpl operationResult) {
		// Maps -9 to result 2, -8 to -4, -6 to -1, and every other code to -3.
		switch (e.getCode()) {
		case -9:
			operationResult.setResultCode(2);
			break;
		case -8:
			operationResult.setResultCode(-4);
			break;
		case -6:
			operationResult.setResultCode(-1);
			break;
		default:
			operationResult.setResultCode(-3);
		}
	}

	private void waitForDetach() throws DeviceException {
		try {
			synchronized (detachObject) {
				// Loops on the flag so that a wakeup while a detach is still marked in progress
				// goes back to waiting.
				while (isDetach)
					detachObject.wait();
			}
		} catch (InterruptedException e) {
			throw new DeviceException("Wait operation is interrupted!");
		}
	}

	private void notifyDetach() {
		synchronized (detachObject) {
			// Wakes only one waiter; close is synchronized, so at most one close thread waits here
			// at a time.
			detachObject.notify();
		}
	}

	/**
	 * 判断卡操作是否处于未开始状态，如果不是，则在开始时抛出<code>DeviceException</code>异常
	 * 
	 * @throws DeviceException
	 */
	private final void checkPresentPending() throws DeviceException {
		// Only the present run flag is tested, so a present listen may start while an absent wait
		// runs.
		if (isRunPresent) {
			throw new DeviceException(-3);
		}
	}

	/**
	 * 判断卡操作是否处于未开始状态，如果不是，则在开始时抛出<code>DeviceException</code>异常
	 * 
	 * @throws DeviceException
	 */
	private final void checkAbsentPending() throws DeviceException {
		if (isRunAbsent) {
			throw new DeviceException(-3);
		}
	}

	/**
	 * 判断是否处于等待卡在位状态，如果不是，则抛出<code>DeviceException</code>异常
	 * 
	 * @throws DeviceException
	 */
	private final void checkNotWaitingPresent() throws DeviceException {
		if (!isWaitingPresent)
			throw new DeviceException(-1);
	}

	/**
	 * 判断是否处于等待卡不在位状态，如果不是，则抛出<code>DeviceException</code>异常
	 * 
	 * @throws DeviceException
	 */
	private final void checkNotWaitingAbsent() throws DeviceException {
		if (!isWaitingAbsent)
			throw new DeviceException(-1);
	}

	/**
	 * Rounds the timeout up to whole seconds: 1 ms gives 1, 1000 gives 1, 1001 gives 2, and 0
	 * gives 0.
	 */
	private final int getWaitAbsentTimes(int timeout) {
		int timeoutTimes = timeout / 1000;
		if (timeout % 1000 != 0) {
			timeoutTimes++;
		}
		return timeoutTimes;
	}

	protected void checkNotRun() throws DeviceException {
		// Throws -4 when neither kind of wait is running; cancelRequest relies on this.
		if (!isRunPresent && !isRunAbsent)
			throw new DeviceException(-4);
	}

	protected void checkNotWaiting() throws DeviceException {
		if (!isWaitingPresent && !isWaitingAbsent)
			throw new DeviceException(-1);
	}

	/**
	 * 判断卡操作是否处于未开始状态，如果不是，则在开始时抛出<code>DeviceException</code>异常
	 * 
	 * @throws DeviceException
	 */
	protected void checkPending() throws DeviceException {
		// Throws -3 when either kind of wait is running; getMode and waitForCardPresent use it.
		if (isRunPresent || isRunAbsent) {
			throw new DeviceException(-3);
		}
	}

}
