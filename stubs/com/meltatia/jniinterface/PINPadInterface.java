package com.meltatia.jniinterface;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the terminal's PIN pad driver: a simulated PIN pad.
 * <p>
 * Master keys (DES or triple DES) are kept by index; a user key is sent encrypted under its master
 * key (triple DES, ECB) and kept by master key and user key ID. selectKey picks the key that
 * encryption, MACs and PIN blocks use: key types 2 to 4 name a user key, type 1 a master key by
 * its ID, type 5 a DUKPT key (none is loaded here); algorithm 0 is triple DES, 1 SM4 and 2 AES.
 * Check values are the key's encryption of a zero block, cut to the length compared (check
 * algorithm 0 only). MAC algorithms: 0 CBC-MAC (ANSI X9.9), 1 the blocks XORed then encrypted, 2
 * the retail MAC of ANSI X9.19 (a 16-byte triple DES key), 3 CMAC. A PIN is typed with typePin;
 * the PIN block is ISO 9564 format 0 of that PIN and the PAN, encrypted with the selected key.
 * <p>
 * A failure returns -(hardware code << 8 | software code), the software code errno-like (5 I/O,
 * 22 argument, 110 timeout) and the hardware code one of the pad's (0x20 no key, 0x21 PIN length,
 * 0x22 authentication, 0x23 key length, 0x24 check value, 0x2e length not aligned).
 */
public class PINPadInterface {

	public static final String SERIAL_NUMBER = "MP10-000042";

	private static final int EIO = 5, EINVAL = 22, ETIMEDOUT = 110;
	private static final Provider BC = new BouncyCastleProvider();
	private static final String[] ALGORITHMS = { "DESede", "SM4", "AES" };
	private static final String[] MODES = { "ECB", "CBC", "CFB", "OFB" };

	private static final Map<Integer, byte[]> masterKeys = new HashMap<Integer, byte[]>();
	private static final Map<String, byte[]> userKeys = new HashMap<String, byte[]>();
	private static final Map<Integer, byte[]> guiConfiguration = new HashMap<Integer, byte[]>();
	private static final byte[][] lines = new byte[2][];
	private static final BlockingQueue<String> typedPins = new LinkedBlockingQueue<String>();
	private static int minPinLength = 4, maxPinLength = 12;
	private static byte[] selectedKey;
	private static int selectedAlgorithm;

	/** Types a PIN at the pad; the pending or the next PIN entry takes it. */
	public static void typePin(String pin) {
		typedPins.add(pin);
	}

	/** What the pad's display line shows, as sent. */
	public static byte[] shownText(int line) {
		return lines[line];
	}

	public static byte[] guiConfiguration(int flag) {
		return guiConfiguration.get(flag);
	}

	public static int open() {
		typedPins.clear();
		return 0;
	}

	public static int close() {
		return 0;
	}

	public static int showText(int line, byte[] text, int len, int voiceFlag) {
		if (line < 0 || line > 1)
			return error(0x28, EINVAL);
		lines[line] = text == null ? new byte[0] : Arrays.copyOf(text, len);
		return 0;
	}

	/** flag 0 sets the least PIN length, 1 the greatest. */
	public static int setPinLength(int length, int flag) {
		if (flag == 0)
			minPinLength = length;
		else
			maxPinLength = length;
		return 0;
	}

	public static int getSerialNo(byte[] buf) {
		byte[] sn = SERIAL_NUMBER.getBytes();
		System.arraycopy(sn, 0, buf, 0, sn.length);
		return sn.length;
	}

	public static int updateMasterKey(int masterKeyID, byte[] oldKey, int oldLen, byte[] newKey, int newLen) {
		byte[] current = masterKeys.get(masterKeyID);
		if (current != null && !Arrays.equals(current, Arrays.copyOf(oldKey, oldLen)))
			return error(0x22, EIO);
		return storeKey(masterKeys, masterKeyID, Arrays.copyOf(newKey, newLen), null, 0);
	}

	/** The new master key comes encrypted under the one it replaces. */
	public static int updateCipherMasterKeyE(int masterKeyID, byte[] cipherKey, int len, byte[] checkValue, int checkLen, int algoCheckValue) {
		byte[] current = masterKeys.get(masterKeyID);
		if (current == null)
			return error(0x20, EIO);
		byte[] key = crypt(Cipher.DECRYPT_MODE, 0, current, 0, null, Arrays.copyOf(cipherKey, len));
		return storeKey(masterKeys, masterKeyID, key, Arrays.copyOf(checkValue, checkLen), algoCheckValue);
	}

	public static int updateUserKey(int masterKeyID, int userKeyID, byte[] cipherKey, int len) {
		return updateUserKeyWithCheckE(masterKeyID, userKeyID, cipherKey, len, userKeyID, null, 0, 0);
	}

	public static int updateUserKeyWithCheck(int masterKeyID, int userKeyID, byte[] cipherKey, int len, int keyType, byte[] checkValue, int checkLen) {
		return updateUserKeyWithCheckE(masterKeyID, userKeyID, cipherKey, len, keyType, checkValue, checkLen, 0);
	}

	public static int updateUserKeyWithCheckE(int masterKeyID, int userKeyID, byte[] cipherKey, int len, int keyType, byte[] checkValue, int checkLen, int algoCheckValue) {
		byte[] master = masterKeys.get(masterKeyID);
		if (master == null)
			return error(0x20, EIO);
		if (len % 8 != 0)
			return error(0x23, EINVAL);
		byte[] key = crypt(Cipher.DECRYPT_MODE, 0, master, 0, null, Arrays.copyOf(cipherKey, len));
		byte[] check = checkValue == null ? null : Arrays.copyOf(checkValue, checkLen);
		return storeKey(userKeys, masterKeyID + "/" + userKeyID, key, check, algoCheckValue);
	}

	private static <K> int storeKey(Map<K, byte[]> keys, K index, byte[] key, byte[] check, int algoCheckValue) {
		if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
			return error(0x23, EINVAL);
		if (check != null) {
			byte[] expected = checkValue(key, algoCheckValue);
			if (expected == null)
				return error(0, EINVAL);
			if (check.length > 8 || !Arrays.equals(check, Arrays.copyOf(expected, check.length)))
				return error(0x24, EIO);
		}
		keys.put(index, key);
		return 0;
	}

	public static int getMKCheckValue(int masterKeyID, int algoCheckValue, byte[] buf, int len) {
		return copyCheckValue(masterKeys.get(masterKeyID), algoCheckValue, buf, len);
	}

	public static int getSKCheckValue(int masterKeyID, int userKeyID, int algoCheckValue, byte[] buf, int len) {
		return copyCheckValue(userKeys.get(masterKeyID + "/" + userKeyID), algoCheckValue, buf, len);
	}

	private static int copyCheckValue(byte[] key, int algoCheckValue, byte[] buf, int len) {
		if (key == null)
			return error(0x20, EIO);
		byte[] check = checkValue(key, algoCheckValue);
		if (check == null)
			return error(0, EINVAL);
		System.arraycopy(check, 0, buf, 0, Math.min(len, 8));
		return Math.min(len, 8);
	}

	private static byte[] checkValue(byte[] key, int algoCheckValue) {
		return algoCheckValue == 0 ? crypt(Cipher.ENCRYPT_MODE, 0, key, 0, null, new byte[8]) : null;
	}

	/** 1 when the master key is loaded, else 0. */
	public static int getMkStatus(int masterKeyID) {
		return masterKeys.containsKey(masterKeyID) ? 1 : 0;
	}

	public static int getSkStatus(int masterKeyID, int userKeyID) {
		return userKeys.containsKey(masterKeyID + "/" + userKeyID) ? 1 : 0;
	}

	/** No DUKPT key is loaded: 0, with a zero KSN. */
	public static int getDukptStatus(int dukptID, byte[] ksn) {
		Arrays.fill(ksn, (byte) 0);
		return 0;
	}

	public static int selectKey(int keyType, int masterKeyID, int keyID, int algorithm) {
		if (algorithm < 0 || algorithm > 2)
			return error(0, EINVAL);
		selectedKey = keyType == 1 ? masterKeys.get(masterKeyID) : keyType == 5 ? null : userKeys.get(masterKeyID + "/" + keyID);
		selectedAlgorithm = algorithm;
		return 0;
	}

	public static int encrypt(byte[] plain, int len, byte[] out) {
		return encryptWithMode(Arrays.copyOf(plain, len), out, 0, null, 0);
	}

	/** mode 0 ECB, 1 CBC, 2 CFB, 3 OFB. */
	public static int encryptWithMode(byte[] plain, byte[] out, int mode, byte[] iv, int ivLen) {
		int keyError = keyError();
		if (keyError != 0)
			return keyError;
		int block = selectedAlgorithm == 0 ? 8 : 16;
		if (plain.length % block != 0 || (mode != 0 && ivLen != block))
			return error(0x2e, EINVAL);
		byte[] cipher = crypt(Cipher.ENCRYPT_MODE, selectedAlgorithm, selectedKey, mode, mode == 0 ? null : Arrays.copyOf(iv, ivLen), plain);
		System.arraycopy(cipher, 0, out, 0, cipher.length);
		return cipher.length;
	}

	public static int calculateMac(byte[] data, int len, int algorithm, byte[] out) {
		int keyError = keyError();
		if (keyError != 0)
			return keyError;
		byte[] mac = mac(Arrays.copyOf(data, len), algorithm);
		if (mac == null)
			return error(0x2d, EINVAL);
		System.arraycopy(mac, 0, out, 0, mac.length);
		return mac.length;
	}

	/** 1 when the MAC matches, 0 when it does not. */
	public static int verifyResponseMac(byte[] data, int len, int algorithm, byte[] macData, int macLen, int direction) {
		byte[] mac = new byte[16];
		int length = calculateMac(data, len, algorithm, mac);
		if (length < 0)
			return length;
		return macLen > 0 && macLen <= length && Arrays.equals(Arrays.copyOf(macData, macLen), Arrays.copyOf(mac, macLen)) ? 1 : 0;
	}

	private static byte[] mac(byte[] data, int algorithm) {
		BlockCipher engine = selectedAlgorithm == 0 ? new DESedeEngine() : selectedAlgorithm == 1 ? new SM4Engine() : AESEngine.newInstance();
		int block = engine.getBlockSize();
		byte[] padded = Arrays.copyOf(data, Math.max(block, (data.length + block - 1) / block * block));
		byte[] key = selectedAlgorithm == 0 ? desede(selectedKey) : selectedKey;
		Mac mac;
		if (algorithm == 0) {
			mac = new CBCBlockCipherMac(engine, block * 8);
		} else if (algorithm == 1) {
			byte[] xor = new byte[block];
			for (int i = 0; i < padded.length; i++)
				xor[i % block] ^= padded[i];
			return crypt(Cipher.ENCRYPT_MODE, selectedAlgorithm, selectedKey, 0, null, xor);
		} else if (algorithm == 2 && selectedAlgorithm == 0 && selectedKey.length == 16) {
			mac = new ISO9797Alg3Mac(new DESEngine());
			key = selectedKey;
		} else if (algorithm == 3) {
			mac = new CMac(engine);
		} else {
			return null;
		}
		mac.init(new KeyParameter(key));
		mac.update(padded, 0, padded.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	/**
	 * Waits for a typed PIN until the timeout in milliseconds, then writes its PIN block.
	 */
	public static int calculatePINBlock(byte[] pan, int panLen, byte[] out, int timeout, int voiceFlag) {
		int keyError = keyError();
		if (keyError != 0)
			return keyError;
		String pin;
		try {
			pin = typedPins.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			pin = null;
		}
		if (pin == null)
			return error(0, ETIMEDOUT);
		if (pin.length() < minPinLength || pin.length() > maxPinLength)
			return error(0x21, EINVAL);
		byte[] block = formatZeroPinBlock(pin, new String(pan, 0, panLen));
		byte[] cipher = crypt(Cipher.ENCRYPT_MODE, selectedAlgorithm, selectedKey, 0, null,
				Arrays.copyOf(block, selectedAlgorithm == 0 ? 8 : 16));
		System.arraycopy(cipher, 0, out, 0, cipher.length);
		return cipher.length;
	}

	/** ISO 9564 format 0: 0, PIN length, PIN, F padding, XORed with 0000 and the PAN's 12 digits before its check digit. */
	public static byte[] formatZeroPinBlock(String pin, String pan) {
		String pinField = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFF";
		String panDigits = "000000000000" + pan.substring(0, pan.length() - 1);
		String panField = "0000" + panDigits.substring(panDigits.length() - 12);
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
					^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
		}
		return block;
	}

	public static int setGUIConfiguration(int flag, byte[] data, int len) {
		guiConfiguration.put(flag, Arrays.copyOf(data, len));
		return 0;
	}

	/** 0 when the selected key can be used by the selected algorithm, else the pad's error. */
	private static int keyError() {
		if (selectedKey == null)
			return error(0x20, EIO);
		int length = selectedKey.length;
		boolean fits = selectedAlgorithm == 0 || length == 16 || (selectedAlgorithm == 2 && length == 24);
		return fits ? 0 : error(0x23, EINVAL);
	}

	private static int error(int hardware, int software) {
		return -((hardware << 8) | software);
	}

	private static byte[] desede(byte[] key) {
		byte[] full = new byte[24];
		for (int i = 0; i < 24; i++)
			full[i] = key[key.length == 24 ? i : i % 16 % key.length];
		return full;
	}

	/** Encrypts or decrypts whole blocks; algorithm 0 triple DES, 1 SM4, 2 AES; mode 0 to 3 as MODES. */
	static byte[] crypt(int direction, int algorithm, byte[] key, int mode, byte[] iv, byte[] data) {
		try {
			String name = ALGORITHMS[algorithm];
			Cipher cipher = Cipher.getInstance(name + "/" + MODES[mode] + "/NoPadding", BC);
			SecretKeySpec spec = new SecretKeySpec(algorithm == 0 ? desede(key) : key, name);
			if (mode == 0)
				cipher.init(direction, spec);
			else
				cipher.init(direction, spec, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}
}
