package com.meltatia;

/**
 * The result of an operation: 1 success, 2 cancelled, -1 general error, -2 no permission, -3 no
 * information, -4 timeout.
 */
public interface OperationResult {

	/**
	 * Cancelled (2) counts as neither a success nor an error.
	 */
	int getResultCode();
}
