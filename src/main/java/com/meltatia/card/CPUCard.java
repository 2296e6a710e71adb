/*
 * Processor card access: connect returns the ATR, transmit exchanges APDUs, and disconnect ends
 * the session.
 */
package com.meltatia.card;

import com.meltatia.DeviceException;

public interface CPUCard extends Card {

	ATR connect() throws DeviceException;

	void disconnect() throws DeviceException;

	byte[] transmit(byte[] apdu) throws DeviceException;

	byte[] transmit(byte[] apdu, int operation) throws DeviceException;
}
