package com.meltatia.sdk.fingerprint.impl;

import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintOperationResult;

public class FingerprintOperationResultImpl implements FingerprintOperationResult {

	/**
	 * Until it is set, resultCode is 0, which is none of the codes in OperationResult.
	 */
	private int resultCode;
	/**
	 * Stays null until it is set.
	 */
	private Fingerprint fingerprint;

	@Override
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * The fingerprint as captured; its image keeps the size the sensor gave it.
	 */
	@Override
	public Fingerprint getFingerprint(int width, int height) {
		return fingerprint;
	}

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}
}
