package com.meltatia.card;

/**
 * The amount of a Mifare value block with its user data.
 */
public class MoneyValue {

	private final byte[] userData;
	private final int money;

	/**
	 * The userData array is kept as it is, not copied.
	 */
	public MoneyValue(byte[] userData, int money) {
		this.userData = userData;
		this.money = money;
	}

	public byte[] getUserData() {
		return userData;
	}

	public int getMoney() {
		return money;
	}
}
