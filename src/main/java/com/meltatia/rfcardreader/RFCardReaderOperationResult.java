package com.meltatia.rfcardreader;

import com.meltatia.OperationResult;
import com.meltatia.card.Card;

/**
 * Check getResultCode before using getCard, because getCard may return null.
 */
public interface RFCardReaderOperationResult extends OperationResult {

	/**
	 * The card found, or null.
	 */
	Card getCard();
}
