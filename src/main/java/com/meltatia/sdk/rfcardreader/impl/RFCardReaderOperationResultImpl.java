/*
 * Carries an RF card reader operation's outcome, the result code and the Card, filled in by
 * setters and read through RFCardReaderOperationResult.
 */
package com.meltatia.sdk.rfcardreader.impl;

import com.meltatia.card.Card;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;

public class RFCardReaderOperationResultImpl implements RFCardReaderOperationResult {

	private int resultCode;
	private Card card;

	@Override
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}
}
