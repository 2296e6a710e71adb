/*
 * Presents one RF card as a CPU card, a Mifare card and a Mifare Ultralight card at once, each
 * call logging and then delegating to the shared reader device. connect attaches and parses the
 * historical bytes out of the ATR, and APDU traffic goes through transmit or transmit_level3.
 * Mifare calls pass sector and block indices through unchanged, while the Ultralight-style read,
 * write and verifyKey fix the sector to 0, with verifyKey choosing key type 2. getProtocol always
 * throws, and getID returns the constructor's ID after the device check.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.DeviceException;
import com.meltatia.card.ATR;
import com.meltatia.card.CPUCard;
import com.meltatia.card.MifareCard;
import com.meltatia.card.MifareUltralightCard;
import com.meltatia.card.MoneyValue;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

public class CPUOrMifareCardImpl implements CPUCard, MifareCard,
		MifareUltralightCard {

	/**
	 * ID handed in by whoever built this object; this class never reads it from the card, so getID
	 * returns exactly this array.
	 */
	private byte[] cardID = null;
	/**
	 * Reader that performs every card operation; every method but getProtocol dereferences it.
	 */
	private RFCardReaderDeviceImpl device = null;

	public CPUOrMifareCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}

	/**
	 * connect
	 */
	@Override
	public ATR connect() throws DeviceException {
		Debug.debug("<<<<<CPUOrMifareCardImpl connect");
		byte[] arryATR = this.device.attach();
		// Starts as an empty array, so an ATR beginning 0x3B or 0x3F whose second byte has a high
		// nibble other than 6 or E keeps an empty history rather than null.
		byte[] arryHistory = new byte[0];
		try {

			if (arryATR[0] == (byte) 0x3B || arryATR[0] == (byte) 0x3F) {

				// High nibble 6: the history must start at index 4, e.g. a 6-byte ATR with second
				// byte 0x62 gives length 2, offset 4, so bytes 4 and 5.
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
					// With high nibble 0xE, the historical bytes are expected to start at index 8
					// and be followed by TCK; any other tail length gives null.
					int length = arryATR[1] & 0x0F;
					int offset = arryATR.length - length;
					// For example, an 11-byte ATR with low nibble 2 gives offset 9 and copies
					// bytes 8 and 9, while a 12-byte ATR with the same nibble gives offset 10 and
					// null.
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
			// Any exception while indexing, such as from a one-byte ATR, leaves the history null
			// rather than failing connect.
			arryHistory = null;
		}
		// The raw ATR is kept whole; only the history part depends on the checks above.
		ATR dataATR = new ATR(arryATR, arryHistory);
		Debug.debug("CPUOrMifareCardImpl connect>>>>>");
		return dataATR;
	}

	/**
	 * disconnect
	 */
	@Override
	public void disconnect() throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl disconnect");
		// Detach is the counterpart of the attach done by connect; nothing in this class tracks
		// whether connect ran first.
		this.device.detach();
		Debug.debug(" CPUOrMifareCardImpl disconnect>>>>>");
	}

	/**
	 * getCardStatus
	 */
	@Override
	public int getCardStatus() throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl getCardStatus");
		Debug.debug(" CPUOrMifareCardImpl getCardStatus>>>>>");
		// Both debug lines are written before the device call, so the closing line does not mean
		// the status was obtained.
		return this.device.getCardStatus();

	}

	/**
	 * getID
	 */
	@Override
	public byte[] getID() throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl getID");
		// The device check runs before the stored ID is returned, so any DeviceException from it
		// reaches the caller.
		this.device.checkNotOpened();
		Debug.debug(" CPUOrMifareCardImpl getID>>>>>");
		return cardID;
	}

	/**
	 * getProtocol
	 */
	@Override
	public int getProtocol() throws DeviceException {
		// Not supported for this card; every call throws DeviceException(-2).
		throw new DeviceException(-2);
	}

	/**
	 * read
	 */
	@Override
	public byte[] read(int index) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl read");
		// Ultralight-style access treats the card as a single sector 0, so index is used directly
		// as the block number, e.g. read(4) reads sector 0, block 4.
		int sectorIndex = 0;
		int blockofSector = index;
		// Uses the same device readBlock as the Mifare readBlock, whereas
		// MifareUltralightCardImpl.read calls readUCBlock.
		byte[] pDataBuffer = this.device.readBlock(sectorIndex, blockofSector);
		Debug.debug(" CPUOrMifareCardImpl read>>>>>");
		return pDataBuffer;
	}

	/**
	 * write
	 */
	@Override
	public void write(int index, byte[] data) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl write");
		int sectorIndex = 0;
		int blockofSector = index;

		// Writes go through the Mifare writeBlock with sector 0, matching read.
		this.device.writeBlock(sectorIndex, blockofSector, data);
		Debug.debug(" CPUOrMifareCardImpl write>>>>>");
	}

	/**
	 * decreaseValue
	 */
	@Override
	public boolean decreaseValue(int sectorIndex, int blockofSector, int value)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl decreaseValue");
		// The device result is returned as is; this class adds no check on sector, block or
		// amount.
		boolean decreaseResult = this.device.decreaseValue(sectorIndex,
				blockofSector, value);
		Debug.debug(" CPUOrMifareCardImpl decreaseValue>>>>>");
		return decreaseResult;

	}

	/**
	 * increaseValue
	 */
	@Override
	public boolean increaseValue(int sectorIndex, int blockofSector, int value)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl increaseValue");
		boolean increaseResult = this.device.increaseValue(sectorIndex,
				blockofSector, value);
		Debug.debug(" CPUOrMifareCardImpl increaseValue>>>>>");
		return increaseResult;
	}

	/**
	 * readBlock
	 */
	@Override
	public byte[] readBlock(int sectorIndex, int blockofSector)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl readBlock");
		byte[] pDataBuffer = this.device.readBlock(sectorIndex, blockofSector);
		Debug.debug(" CPUOrMifareCardImpl readBlock>>>>>");
		return pDataBuffer;

	}

	/**
	 * readValue
	 */
	@Override
	public MoneyValue readValue(int sectorIndex, int blockofSector)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl readValue");
		MoneyValue moneyValue = this.device.readValue(sectorIndex,
				blockofSector);
		Debug.debug(" CPUOrMifareCardImpl readValue>>>>>");
		return moneyValue;
	}

	/**
	 * verifyKeyA
	 */
	@Override
	public boolean verifyKeyA(int sectorIndex, byte[] pKeyA)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl verifyKeyA");
		// key type 0: key A
		boolean verifyResult = this.device.verify(0, sectorIndex,
				pKeyA);
		Debug.debug(" CPUOrMifareCardImpl verifyKeyA>>>>>");
		return verifyResult;

	}

	/**
	 * verifyKeyB
	 */
	@Override
	public boolean verifyKeyB(int sectorIndex, byte[] pKeyB)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl verifyKeyB");
		// key type 1: key B
		boolean verifyResult = this.device.verify(1, sectorIndex,
				pKeyB);
		Debug.debug(" CPUOrMifareCardImpl verifyKeyB>>>>>");
		return verifyResult;
	}

	/**
	 * writeBlock
	 */
	@Override
	public void writeBlock(int sectorIndex, int blockofSector, byte[] buffer)
			throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl writeBlock");
		this.device.writeBlock(sectorIndex, blockofSector, buffer);
		Debug.debug(" CPUOrMifareCardImpl writeBlock>>>>>");
	}

	/**
	 * writeValue
	 */
	@Override
	public void writeValue(int sectorIndex, int blockofSector,
			MoneyValue moneyValue) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl writeValue");
		this.device.writeValue(sectorIndex, blockofSector, moneyValue);
		Debug.debug(" CPUOrMifareCardImpl writeValue>>>>>");
	}

	/**
	 * transmit
	 */
	@Override
	public byte[] transmit(byte[] apdu) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl transmit");
		byte[] arryAPDUResponse = this.device.transmit(apdu);
		Debug.debug(" CPUOrMifareCardImpl transmit>>>>>");
		return arryAPDUResponse;
	}

	/**
	 * verifyKey
	 */
	@Override
	public boolean verifyKey(byte[] key) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl verifyKey");
		// Ultralight C authentication gets sector 0, the same sector read and write use.
		int sectorIndex = 0;
		// key type 2: ultralight C key
		boolean verifyResult = this.device.verify(2, sectorIndex,
				key);
		Debug.debug(" CPUOrMifareCardImpl verifyKey>>>>>");
		return verifyResult;
	}

	/**
	 * transmit
	 */
	@Override
	public byte[] transmit(byte[] apdu, int operation) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl transmit_level3");
		// The operation code is forwarded unchanged to transmit_level3, while the one-argument
		// transmit uses the device's plain transmit.
		byte[] arryAPDUResponse = this.device.transmit_level3(apdu, operation);
		Debug.debug(" CPUOrMifareCardImpl transmit_level3>>>>>");
		return arryAPDUResponse;
	}
}
