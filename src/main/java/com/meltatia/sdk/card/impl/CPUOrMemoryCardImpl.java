package com.meltatia.sdk.card.impl;

import com.meltatia.DeviceException;
import com.meltatia.card.ATR;
import com.meltatia.card.CPUCard;
import com.meltatia.card.SLE4442Card;
import com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

/**
 * The card object added presentation and operation of memory card. 
 *
 */
public class CPUOrMemoryCardImpl implements CPUCard, SLE4442Card {

	/**
	 * The ATR handed in at construction, returned by getID; it is separate from the ATR built on
	 * connect.
	 */
	private byte[] atr = null;
	private SmartCardReaderDeviceImpl device = null;
	/**
	 * Holds the ATR from the most recent connect; it stays null until connect succeeds.
	 */
	private ATR connectedATR;

	/**
	 * The constructor of smart card including cpu and memory card. 
	 * @param atr
	 * @param device
	 */
	public CPUOrMemoryCardImpl(byte[] atr, SmartCardReaderDeviceImpl device) {
		this.atr = atr;
		this.device = device;
	}

	/**
	 * Get the ATR bytes this card object was created with.
	 *
	 */
	@Override
	public byte[] getID() throws DeviceException {
		this.device.checkNotOpened();
		return atr;
	}

	/**
	 * Power the module on.
	 */
	@Override
	public ATR connect() throws DeviceException {
		Debug.debug("<<<<<CPUOrMemoryCard connect");
		// Powering on the contact module is what yields the ATR bytes.
		byte[] arryATR = this.device.powerOn();
		// The history starts empty. It stays empty only when the first byte is a valid ATR start
		// and the second byte's high nibble is neither 0x6 nor 0xE; every other failed case sets
		// it to null.
		byte[] arryHistory = new byte[0];
		try {

			if (arryATR[0] == (byte) 0x3B || arryATR[0] == (byte) 0x3F) {

				// High nibble 0x6 means a 4-byte header, so the history is taken from the tail
				// only if it starts exactly at index 4.
				if ((arryATR[1] & 0xF0) == 0x60) {
					int length = arryATR[1] & 0x0F;
					int offset = arryATR.length - length;
					if (offset == 4) {
						arryHistory = ByteConvert.subByteArray(arryATR,
								offset, length);
					} else {
						arryHistory = null;
					}
				} else if ((arryATR[1] & 0xF0) == 0xE0) {
					// With high nibble 0xE, the header is expected to be 8 bytes and the history
					// to be followed by TCK. For example, a 12-byte ATR with low nibble 3 gives
					// offset 9, and bytes 8 to 10 are taken.
					int length = arryATR[1] & 0x0F;
					int offset = arryATR.length - length;
					if (offset == 9) {
						arryHistory = ByteConvert.subByteArray(arryATR,
								offset - 1, length);
					} else {
						arryHistory = null;
					}
				}
			} else {
				arryHistory = null;
			}

		} catch (Exception e) {
			// An ATR of zero or one byte lands here, so the connect still returns an ATR with null
			// history.
			arryHistory = null;
		}
		ATR dataATR = new ATR(arryATR, arryHistory);
		// Saved so that getProtocol can work out the protocol from this ATR.
		connectedATR = dataATR;
		Debug.debug("CPUOrMemoryCard connect>>>>>");
		return dataATR;
	}

	/**
	 * Power off the module.
	 */
	@Override
	public void disconnect() throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard disconnect");
		this.device.powerOff();
		Debug.debug("CPUOrMemoryCard disconnect >>>>>");
	}

	/**
	 * Get the protocol of the card from the ATR of the last connect.
	 */
	@Override
	public int getProtocol() throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard getProtocol");
		// This depends on connect having run first; otherwise the stored ATR is null.
		int result = device.getProtocol(this.connectedATR);
		Debug.debug("CPUOrMemoryCard getProtocol >>>>>");
		return result;
	}

	/**
	 * Get card status.
	 */
	@Override
	public int getCardStatus() throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard getCardStatus");
		return this.device.getCardStatus();
	}

	/**
	 * Verify password of SLE4442 card.
	 * @param password
	 * @return true if verify successfully or false if failed.
	 * @throws DeviceException
	 */
	@Override
	public boolean verify(byte[] password) throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard verify");
		// The password goes straight to the reader; the method returns false when verification
		// fails.
		boolean verifyResult = this.device.verify(password);
		Debug.debug("CPUOrMemoryCard verify >>>>>");
		return verifyResult;
	}

	/**
	 * Read memory area of SLE4442 card.
	 * @param areaIndex
	 * @param offset
	 * @param length
	 * @return data read from SLE4442 card
	 * @throws DeviceException
	 */
	@Override
	public byte[] read(int areaIndex, int offset, int length)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard read");
		// The reader interprets the area index, offset and length.
		byte[] arryData = this.device.read(areaIndex, offset, length);
		Debug.debug("CPUOrMemoryCard read >>>>>");
		return arryData;
	}

	/**
	 * Write data to SLE4442 card.
	 * @param areaIndex
	 * @param offset
	 * @param data
	 * @throws DeviceException
	 */
	@Override
	public void write(int areaIndex, int offset, byte[] data)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard write");
		this.device.write(areaIndex, offset, data);
		Debug.debug("CPUOrMemoryCard write >>>>>");
	}

	/**
	 * Transmit data to smart card.
	 */
	@Override
	public byte[] transmit(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<< CPUOrMemoryCard transmit");
		byte[] arryAPDUResponse = this.device.transmit(apdu);
		Debug.debug("CPUOrMemoryCard transmit >>>>>");
		return arryAPDUResponse;
	}

	@Override
	public byte[] transmit(byte[] apdu, int operation) throws DeviceException {
		// Level-3 transmit is not supported on the contact reader and always throws.
		throw new DeviceException(-2);
	}
}
