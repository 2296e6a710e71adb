/*
 * Exposes a Mifare card through the RF reader: key verification, raw block reads and writes, and
 * value-block read, write, increase and decrease all pass their sector and block indices straight
 * to the device and return its result. Key A and key B checks differ only in the key type number,
 * 0 or 1, given to the device's verify. getProtocol and getCardStatus always throw, and transmit
 * uses the device's transmit_level3.
 */
package com.meltatia.sdk.card.impl;

import com.meltatia.DeviceException;
import com.meltatia.card.MifareCard;
import com.meltatia.card.MoneyValue;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;
import com.meltatia.sdk.util.Debug;

public class MifareCardImpl implements MifareCard {

	private byte[] cardID = null;
	private RFCardReaderDeviceImpl device = null;

	public MifareCardImpl(byte[] cardID, RFCardReaderDeviceImpl device) {
		this.cardID = cardID;
		this.device = device;
	}

	/**
	 * 获得Mifare卡ID。
	 */
	@Override
	public byte[] getID() throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl getID");
		// The device check runs before the stored ID is returned, so any DeviceException it raises
		// reaches the caller.
		this.device.checkNotOpened();
		Debug.debug("MifareCardImpl getID " + this.cardID + " >>>>>");
		return cardID;
	}

	/**
	 * 该函数暂时没用提供实现。
	 */
	@Override
	public int getProtocol() throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl getProtocol");
		// The debug line is written before the throw, so each call leaves an opening log entry
		// with no closing one.
		throw new DeviceException(-2);
	}

	/**
	 * 该函数无实现。
	 */
	@Override
	public int getCardStatus() throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl getCardStatus");
		throw new DeviceException(-2);
	}

	/**
	 * 认证Mifare卡的KeyA类型密钥。
	 */
	@Override
	public boolean verifyKeyA(int sectorIndex, byte[] keyA)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl verifyKeyA");
		// Type 0 is passed for key A; verifyKeyB passes 1 and is otherwise the same.
		boolean verifyResult = this.device.verify(0,
				sectorIndex, keyA);
		Debug.debug("MifareCardImpl verifyKeyA >>>>>");
		return verifyResult;
	}

	/**
	 * 认证Mifare卡的KeyB类型密钥。
	 */
	@Override
	public boolean verifyKeyB(int sectorIndex, byte[] keyB)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl verifyKeyB");
		boolean verifyResult = this.device.verify(1,
				sectorIndex, keyB);
		Debug.debug("MifareCardImpl verifyKeyB >>>>>");
		return verifyResult;
	}

	/**
	 * 读取Mifare卡的指定块数据。
	 */
	@Override
	public byte[] readBlock(int sectorIndex, int blockOfSector)
			throws DeviceException {
		// Sector and block indices are logged before the device read, so they appear even when the
		// read throws.
		Debug.debug("<<<<< MifareCardImpl readBlock,"
				+ "sectorIndex:" + sectorIndex + "blockOfSector:" + blockOfSector);
		byte[] pDataBuffer = this.device.readBlock(sectorIndex, blockOfSector);
		Debug.debug("MifareCardImpl readBlock >>>>>");
		return pDataBuffer;
	}

	/**
	 * 写入Mifare卡指定扇区的指定块数据。
	 */
	@Override
	public void writeBlock(int sectorIndex, int blockOfSector, byte[] data)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl writeBlock,"
				+ "sectorIndex:" + sectorIndex + "blockOfSector:" + blockOfSector);
		// data is passed on unchanged, with no length check in this class.
		this.device.writeBlock(sectorIndex, blockOfSector, data);
		Debug.debug("MifareCardImpl writeBlock >>>>>");
	}

	/**
	 * 将指定面值写入Mifare卡指定扇区的指定块中。
	 */
	@Override
	public void writeValue(int sectorIndex, int blockOfSector, MoneyValue value)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl writeValue,"
				+ "sectorIndex:" + sectorIndex + "blockOfSector:" + blockOfSector);
		// The MoneyValue object goes to the device as is; this class does not inspect or encode
		// it.
		this.device.writeValue(sectorIndex, blockOfSector, value);
		Debug.debug("MifareCardImpl writeValue >>>>>");
	}

	/**
	 * 读取Mifare卡指定扇区的指定块中的面值。
	 */
	@Override
	public MoneyValue readValue(int sectorIndex, int blockOfSector)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl readValue,"
				+ "sectorIndex:" + sectorIndex + "blockOfSector:" + blockOfSector);
		MoneyValue moneyValue = this.device
				.readValue(sectorIndex, blockOfSector);
		Debug.debug("MifareCardImpl readValue >>>>>");
		return moneyValue;
	}

	/**
	 * 提升Mifare卡中指定扇区的指定块中的面值。
	 */
	@Override
	public boolean increaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl increaseValue,"
				+ "sectorIndex:" + sectorIndex + "blockOfSector:" + blockOfSector);
		// The device's boolean is returned unchanged; a false result is not turned into an
		// exception here.
		boolean increaseResult = this.device.increaseValue(sectorIndex,
				blockOfSector, value);
		Debug.debug("MifareCardImpl increaseValue >>>>>");
		return increaseResult;
	}

	/**
	 * 减少Mifare卡中指定扇区的指定块中的面值。
	 */
	@Override
	public boolean decreaseValue(int sectorIndex, int blockOfSector, int value)
			throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl decreaseValue,"
				+ "sectorIndex:" + sectorIndex + "blockOfSector:" + blockOfSector);
		// As with increaseValue, the amount is passed as given, with no sign or range check here.
		boolean decreaseResult = this.device.decreaseValue(sectorIndex,
				blockOfSector, value);
		Debug.debug("MifareCardImpl decreaseValue >>>>>");
		return decreaseResult;
	}

	@Override
	public byte[] transmit(byte[] apdu, int operation) throws DeviceException {
		Debug.debug("<<<<< MifareCardImpl transmit");
		// The operation code goes unchanged to transmit_level3; this class has no one-argument
		// transmit.
		byte[] arryAPDUResponse = this.device.transmit_level3(apdu, operation);
		Debug.debug(" MifareCardImpl transmit>>>>>");
		return arryAPDUResponse;

	}
}
