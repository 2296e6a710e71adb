package com.meltatia.pinpad;

import com.meltatia.OperationResult;

/**
 * Check that getResultCode is 1 before reading the PIN block.
 */
public interface PINPadOperationResult extends OperationResult {

	/**
	 * The encrypted PIN block of a successful entry, else null.
	 */
	byte[] getPINBlock();
}
