package com.meltatia.card;

/**
 * A card's answer to reset, with its historical bytes.
 */
public class ATR {

	private final byte[] atr;
	private final byte[] historicalBytes;

	/**
	 * Both arrays are kept as they are, not copied, so changes made to them show through the
	 * getters.
	 */
	public ATR(byte[] atr, byte[] historicalBytes) {
		this.atr = atr;
		this.historicalBytes = historicalBytes;
	}

	public byte[] getBytes() {
		return atr;
	}

	public byte[] getHistoricalBytes() {
		return historicalBytes;
	}
}
