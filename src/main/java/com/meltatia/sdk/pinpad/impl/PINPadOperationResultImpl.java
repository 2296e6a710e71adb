/*
 * Carries a PIN pad operation's outcome: setters fill in the result code and PIN block, which
 * callers read through PINPadOperationResult; the array is kept and returned as given.
 */
package com.meltatia.sdk.pinpad.impl;

import com.meltatia.pinpad.PINPadOperationResult;

public class PINPadOperationResultImpl implements PINPadOperationResult {

	private int resultCode;
	private byte[] pinBlock;

	@Override
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public byte[] getPINBlock() {
		return pinBlock;
	}

	public void setPINBlock(byte[] pinBlock) {
		this.pinBlock = pinBlock;
	}
}
