/*
 * Wraps an RF reader device as a CPU card: the ID given at construction is returned after the
 * device check, and connect, disconnect, status and APDU calls all go straight to that device.
 * connect attaches the card and takes the historical bytes out of the returned ATR only when its
 * layout matches one of two expected header lengths; otherwise they are null. getProtocol is not
 * supported and always throws.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.DeviceException;
import com.meltatia.card.ATR;
import com.meltatia.card.CPUCard;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

public class CPUCardImpl implements CPUCard {

	private byte[] cardID = null;
	private RFCardReaderDeviceImpl device = null;

	public CPUCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}

	/**
	 * 获取card的id信息
	 */
	@Override
	public byte[] getID() throws DeviceException {
		// The device check runs first, so any DeviceException it raises reaches the caller instead
		// of the stored ID.
		this.device.checkNotOpened();
		return cardID;
	}

	/**
	 * connect
	 */
	@Override
	public ATR connect() throws DeviceException {
		Debug.debug("<<<<<CPUCard connect");
		byte[] arryATR = this.device.attach();
		byte[] arryHistory = null;
		try {

			if (arryATR[0] == (byte) 0x3B || arryATR[0] == (byte) 0x3F) {

				// High nibble 6 means a 4-byte header: a 9-byte ATR with second byte 0x65 gives
				// length 5, offset 4, history at indices 4 to 8.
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
					// High nibble E: a 14-byte ATR with low nibble 5 gives offset 9, and the
					// history is taken from index 8 for 5 bytes, leaving the last byte out.
					int length = arryATR[1] & 0x0F;
					int offset = arryATR.length - length;
					if (offset == 9) {
						arryHistory = ByteConvert.subByteArray(arryATR,
								offset - 1, length);
					} else {
						arryHistory = null;
					}
				}
			}

		} catch (Exception e) {
			// An ATR too short to index makes the checks throw; the ATR is still built, with null
			// history.
			arryHistory = null;
		}
		ATR dataATR = new ATR(arryATR, arryHistory);
		Debug.debug("CPUCard connect>>>>>");
		return dataATR;
	}

	@Override
	public void disconnect() throws DeviceException {
		Debug.debug("<<<<< CPUCard disconnect");
		this.device.detach();
		Debug.debug(" CPUCard disconnect>>>>>");
	}

	/**
	 * throws DeviceException
	 */
	@Override
	public int getProtocol() throws DeviceException {
		throw new DeviceException(-2);
	}

	/**
	 * get the status of card
	 */
	@Override
	public int getCardStatus() throws DeviceException {
		Debug.debug("<<<<< CPUCard getCardStatus");
		Debug.debug(" CPUCard getCardStatus>>>>>");
		return this.device.getCardStatus();
	}

	/**
	 * transmit
	 */
	@Override
	public byte[] transmit(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<< CPUCard transmit");
		byte[] arryAPDUResponse = this.device.transmit(apdu);
		Debug.debug(" CPUCard transmit>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * transmit
	 */
	@Override
	public byte[] transmit(byte[] apdu, int operation) throws DeviceException {
		Debug.debug("<<<<< CPUCard transmit_level3");
		byte[] arryAPDUResponse = this.device.transmit_level3(apdu, operation);
		Debug.debug(" CPUCard transmit_level3>>>>>");
		return arryAPDUResponse;
	}
}
