package com.meltatia.card;

import com.meltatia.DeviceException;

/**
 * An SLE4442 memory card: 256 bytes of main memory behind a 3-byte PSC.
 */
public interface SLE4442Card extends Card {

	/**
	 * Presents the PSC; false when it is wrong, which counts the error counter down.
	 */
	boolean verify(byte[] password) throws DeviceException;

	/**
	 * Reading needs no PSC. The offset plus the length must stay within 256 bytes.
	 */
	byte[] read(int areaIndex, int offset, int length) throws DeviceException;

	void write(int areaIndex, int offset, byte[] data) throws DeviceException;
}
