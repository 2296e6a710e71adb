package com.meltatia;

/**
 * The callback an application hands to a listen method; it is called with the result.
 */
public interface OperationListener {

	/**
	 * Handlers clear the pending flags before this call, so a new request may start from here.
	 */
	void handleResult(OperationResult result);
}
