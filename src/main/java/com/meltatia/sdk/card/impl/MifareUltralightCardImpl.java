/*
 * Exposes a Mifare Ultralight card through the RF reader with every operation fixed to sector 0,
 * the value of the sectorIndex field. read uses the device's readUCBlock while write goes through
 * writeBlock, verifyKey sends key type 2, and getProtocol and getCardStatus always throw.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.DeviceException;
import com.meltatia.card.MifareUltralightCard;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.meltatia.sdk.util.Debug;

/**
 * Mifare Ultralight card accessed through the RF card reader.
 */
public class MifareUltralightCardImpl implements MifareUltralightCard {

	private byte[] cardID = null;
	private RFCardReaderDeviceImpl device = null;
	/**
	 * Set to 0 and never changed in this class; read, write and verifyKey all pass it as the
	 * sector.
	 */
	private int sectorIndex = 0;
	public final static int BLOCK_NUMBER = 16;

	public MifareUltralightCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}

	/**
	 * 获取ID。
	 */
	@Override
	public byte[] getID() throws DeviceException {
		Debug.debug("<<<<< MifareUltralightCardImpl getID");
		// The device check runs before the stored ID is returned, so any DeviceException it raises
		// reaches the caller.
		this.device.checkNotOpened();
		Debug.debug(" MifareUltralightCardImpl getID>>>>>");
		return cardID;
	}

	/**
	 * 该函数无实现。
	 */
	@Override
	public int getProtocol() throws DeviceException {
		throw new DeviceException(-2);
	}

	/**
	 * 该函数无实现。
	 */
	@Override
	public int getCardStatus() throws DeviceException {
		throw new DeviceException(-2);
	}

	/**
	 * 读取Mifare ultralight C卡指定块开始的数据。
	 */
	@Override
	public byte[] read(int index) throws DeviceException {
		Debug.debug("<<<<< MifareUltralightCardImpl read");
		// index goes straight to readUCBlock with sector 0; this class does no bound check.
		byte[] pDataBuffer = this.device.readUCBlock(sectorIndex, index);
		Debug.debug(" MifareUltralightCardImpl read>>>>>");
		return pDataBuffer;
	}

	/**
	 * 写入Mifare ultralight C卡指定块的数据。
	 */
	@Override
	public void write(int index, byte[] data) throws DeviceException {
		Debug.debug("<<<<< MifareUltralightCardImpl write");
		// Unlike read, writing uses the general writeBlock, e.g. write(5, data) writes sector 0,
		// block 5.
		this.device.writeBlock(sectorIndex, index, data);
		Debug.debug(" MifareUltralightCardImpl write>>>>>");
	}

	/**
	 * 对Mifare ultralight C卡的认证。
	 */
	@Override
	public boolean verifyKey(byte[] key) throws DeviceException {
		Debug.debug("<<<<< CPUOrMifareCardImpl verifyKey");
		// Sector 0 is passed because Ultralight C authentication is not tied to a sector.
		// key type 2: ultralight C key
		boolean verifyResult = this.device.verify(2, sectorIndex,
				key);
		Debug.debug(" CPUOrMifareCardImpl verifyKey>>>>>");
		return verifyResult;
	}

	@Override
	public byte[] transmit(byte[] apdu, int operation) throws DeviceException {
		Debug.debug("<<<<< MifareUltralightCardImpl transmit");
		// The operation code is forwarded unchanged to the device's transmit_level3.
		byte[] arryAPDUResponse = this.device.transmit_level3(apdu, operation);
		Debug.debug(" MifareUltralightCardImpl transmit>>>>>");
		return arryAPDUResponse;
	}
}
