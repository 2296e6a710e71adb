package com.meltatia.fingerprint;

import com.meltatia.OperationResult;

/**
 * FingerprintOperationResultImpl ignores the width and height that getFingerprint asks for.
 */
public interface FingerprintOperationResult extends OperationResult {

	/**
	 * The fingerprint captured or enrolled.
	 */
	Fingerprint getFingerprint(int width, int height);
}
