/*
 * Mifare Ultralight access: read and write by index, verifyKey presents a key, transmit sends raw
 * commands.
 */
package com.meltatia.card;

import com.meltatia.DeviceException;

public interface MifareUltralightCard extends Card {

	byte[] read(int index) throws DeviceException;

	void write(int index, byte[] data) throws DeviceException;

	boolean verifyKey(byte[] key) throws DeviceException;

	byte[] transmit(byte[] apdu, int operation) throws DeviceException;
}
