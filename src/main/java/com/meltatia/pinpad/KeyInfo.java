package com.meltatia.pinpad;

/**
 * Names a key of the PIN pad: its type (1 to 5), the master key it hangs under, its ID (0, 1 or
 * 2) and its algorithm (4, 5 or 8).
 */
public class KeyInfo {

	public int keyType;
	public int masterKeyID;
	public int keyID;
	public int algorithm;

	public KeyInfo(int keyType, int masterKeyID, int keyID, int algorithm) {
		this.keyType = keyType;
		this.masterKeyID = masterKeyID;
		this.keyID = keyID;
		this.algorithm = algorithm;
	}
}
