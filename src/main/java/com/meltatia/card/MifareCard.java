/*
 * Mifare card access by sector and block within the sector; a sector's key A or B is verified
 * before its blocks are read or written, as the example does for sector 1.
 */
package com.meltatia.card;

import com.meltatia.DeviceException;

public interface MifareCard extends Card {

	boolean verifyKeyA(int sectorIndex, byte[] keyA) throws DeviceException;

	boolean verifyKeyB(int sectorIndex, byte[] keyB) throws DeviceException;

	byte[] readBlock(int sectorIndex, int blockOfSector) throws DeviceException;

	void writeBlock(int sectorIndex, int blockOfSector, byte[] data) throws DeviceException;

	/**
	 * Value blocks carry a MoneyValue; increaseValue and decreaseValue change its amount.
	 */
	MoneyValue readValue(int sectorIndex, int blockOfSector) throws DeviceException;

	void writeValue(int sectorIndex, int blockOfSector, MoneyValue value) throws DeviceException;

	boolean increaseValue(int sectorIndex, int blockOfSector, int value) throws DeviceException;

	boolean decreaseValue(int sectorIndex, int blockOfSector, int value) throws DeviceException;

	byte[] transmit(byte[] apdu, int operation) throws DeviceException;
}
