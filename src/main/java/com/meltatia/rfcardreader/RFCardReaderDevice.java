/*
 * Declares the contactless reader: after open, a card's arrival and removal are awaited, either by
 * blocking in a waitFor call or through a listener given to a listenFor call, before close.
 */
package com.meltatia.rfcardreader;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

/**
 * The contactless card reader. Timeouts are in milliseconds; -1 waits forever.
 */
public interface RFCardReaderDevice {

	void open() throws DeviceException;

	void open(int logicalID, int mode) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	int getMode() throws DeviceException;

	void setSpeed(int value) throws DeviceException;

	int getSpeed() throws DeviceException;

	void listenForCardPresent(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * The result's card is the one found, or null; waitForCardAbsent then waits for that card to
	 * leave the field.
	 */
	RFCardReaderOperationResult waitForCardPresent(int timeout) throws DeviceException;

	void listenForCardAbsent(OperationListener listener, int timeout) throws DeviceException;

	RFCardReaderOperationResult waitForCardAbsent(int timeout) throws DeviceException;
}
