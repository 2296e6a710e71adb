package com.meltatia.sdk.smartcardreader.impl;

import com.meltatia.DeviceException;
import com.meltatia.card.ATR;
import com.meltatia.jniinterface.SmartCardInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

/**
 * The contact smart card reader, for a CPU card or an SLE4442 memory card in its slot. An app
 * opens it and works on the card through a CPUOrMemoryCardImpl made on it.
 */
public class SmartCardReaderDeviceImpl extends AbstractDevice {

	/**
	 * One reader per process, and getInstance always returns this object.
	 */
	private static SmartCardReaderDeviceImpl instance = new SmartCardReaderDeviceImpl();

	/**
	 * Tracked on this side only: transmit and getCardStatus read it instead of asking the reader.
	 */
	private boolean isPowered = false;

	protected SmartCardReaderDeviceImpl() {
	}

	public static SmartCardReaderDeviceImpl getInstance() {
		return instance;
	}

	public synchronized void open() throws DeviceException {
		Debug.debug("<<<<<smartcard open");
		// Opening a reader that is already open throws -1.
		checkOpened();
		int result = SmartCardInterface.open();
		if (result < 0)
			throwsExceptionByErrorResult(result);
		// Set only after the native open succeeds, so a failed open leaves the reader closed.
		isOpened = true;
		currentID = 0;
		Debug.debug("smartcard open>>>>>");
	}

	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<smartcard close");
		checkNotOpened();
		// Cleared before the native close, so even a failing close leaves the reader closed and
		// unpowered here.
		isOpened = false;
		isPowered = false;
		int result = SmartCardInterface.close();
		if (result < 0)
			throwsExceptionByErrorResult(result);
		Debug.debug("smartcard close>>>>>");
	}

	/**
	 * Powers the card in the slot and returns its ATR.
	 */
	public byte[] powerOn() throws DeviceException {
		checkNotOpened();
		// Room for the longest ATR, 33 bytes. result is the count the reader wrote.
		byte[] atr = new byte[64];
		int result = SmartCardInterface.powerOn(atr);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		isPowered = true;
		return ByteConvert.subByteArray(atr, result);
	}

	public void powerOff() throws DeviceException {
		checkNotOpened();
		// Marked unpowered before the call, so a failing powerOff still stops transmit.
		isPowered = false;
		int result = SmartCardInterface.powerOff();
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	/**
	 * The protocol of an ATR, 0 or 1 (ISO 7816-3): the low nibble of TD1 where the format byte
	 * says that TD1 follows, else T=0. Throws -1 before a connect has given the ATR.
	 */
	public int getProtocol(ATR atr) throws DeviceException {
		checkNotOpened();
		if (atr == null)
			throw new DeviceException(-1);
		byte[] bytes = atr.getBytes();
		// bytes[0] is TS. T0 at index 1 carries the TA1 to TD1 presence bits in its high nibble.
		int format = bytes[1] & 0xFF;
		// With bit 8 clear there is no TD1, so the protocol defaults to T=0.
		if ((format & 0x80) == 0)
			return 0;
		// TA1, TB1 and TC1 stand before TD1 where bits 5 to 7 of the format byte say so.
		int index = 2 + Integer.bitCount(format & 0x70);
		// Only TD1 is consulted.
		return bytes[index] & 0x0F;
	}

	/**
	 * 0 present and powered, 1 present only, 2 absent.
	 */
	public int getCardStatus() throws DeviceException {
		checkNotOpened();
		// Presence comes from the reader and power from isPowered.
		int result = SmartCardInterface.queryPresence();
		if (result < 0)
			throwsExceptionByErrorResult(result);
		if (result == 0)
			return 2;
		return isPowered ? 0 : 1;
	}

	public boolean verify(byte[] password) throws DeviceException {
		checkNotOpened();
		checkNull(password);
		int result = SmartCardInterface.verify(password, password.length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		// 0 means the PSC matched. Any other non-negative result is a miss and returns false.
		return result == 0;
	}

	public byte[] read(int areaIndex, int offset, int length) throws DeviceException {
		checkNotOpened();
		checkIntLess0(areaIndex);
		checkIntLess0(offset);
		checkIntLess0(length);
		// The result is trimmed to the count the reader returns.
		byte[] data = new byte[length];
		int result = SmartCardInterface.read(areaIndex, offset, data, length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		return ByteConvert.subByteArray(data, result);
	}

	public void write(int areaIndex, int offset, byte[] data) throws DeviceException {
		checkNotOpened();
		checkIntLess0(areaIndex);
		checkIntLess0(offset);
		checkNull(data);
		int result = SmartCardInterface.write(areaIndex, offset, data, data.length);
		if (result < 0)
			throwsExceptionByErrorResult(result);
	}

	public byte[] transmit(byte[] apdu) throws DeviceException {
		checkNotOpened();
		checkNull(apdu);
		// Refused with -1 until powerOn succeeds, and again after powerOff or close.
		if (!isPowered)
			throw new DeviceException(-1);
		// Room for 256 data bytes plus SW1 and SW2.
		byte[] response = new byte[512];
		int result = SmartCardInterface.transmit(apdu, apdu.length, response);
		if (result < 0)
			throwsExceptionByErrorResult(result);
		return ByteConvert.subByteArray(response, result);
	}
}
