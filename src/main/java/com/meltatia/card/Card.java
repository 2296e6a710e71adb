package com.meltatia.card;

import com.meltatia.DeviceException;

/**
 * Shared by every card type. Each subtype adds its own commands.
 */
public interface Card {

	byte[] getID() throws DeviceException;

	int getProtocol() throws DeviceException;

	/**
	 * 0 present and attached, 1 present only, 2 absent.
	 */
	int getCardStatus() throws DeviceException;
}
