package com.meltatia.jniinterface;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a CPU card's chip, shared by the simulated contactless and contact readers. It
 * answers ISO 7816-4 APDUs from the files it holds: SELECT (A4) by file ID or AID, READ BINARY
 * (B0) and UPDATE BINARY (D6) of the selected file at the offset in P1-P2, and GET CHALLENGE (84).
 * Other instructions get 6D 00.
 */
public class SimulatedCpuCard {

	public final byte[] atr;
	/** Files by their ID or AID in upper-case hex. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private byte[] selected;
	private final SecureRandom random = new SecureRandom();

	public SimulatedCpuCard(byte[] atr) {
		this.atr = atr;
	}

	public SimulatedCpuCard addFile(String id, byte[] content) {
		files.put(id.toUpperCase(Locale.ROOT), content);
		return this;
	}

	/** Answers the first len bytes of apdu into resp; returns the answer's length. */
	int transmit(byte[] apdu, int len, byte[] resp) {
		byte[] answer = exchange(Arrays.copyOf(apdu, len));
		System.arraycopy(answer, 0, resp, 0, answer.length);
		return answer.length;
	}

	public synchronized byte[] exchange(byte[] apdu) {
		if (apdu.length < 4)
			return sw(0x6700);
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		int le = apdu.length == 5 ? apdu[4] & 0xFF : (apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : 0);
		if (apdu.length > 5 && apdu.length < 5 + lc)
			return sw(0x6700);
		byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
		// The top bit of P1 is masked off, not read as a short EF identifier as ISO 7816-4 does.
		int offset = ((apdu[2] & 0x7F) << 8) | (apdu[3] & 0xFF);
		switch (apdu[1] & 0xFF) {
		case 0xA4:
			byte[] file = files.get(hex(data));
			if (file == null)
				return sw(0x6A82);
			selected = file;
			return sw(0x9000);
		case 0xB0:
			if (selected == null)
				return sw(0x6986);
			if (offset > selected.length)
				return sw(0x6B00);
			// Le 00 reads the whole file here; ISO 7816-4 means up to 256 bytes.
			int end = le == 0 ? selected.length : Math.min(selected.length, offset + le);
			return concat(Arrays.copyOfRange(selected, offset, end), 0x9000);
		case 0xD6:
			if (selected == null)
				return sw(0x6986);
			if (offset + data.length > selected.length)
				return sw(0x6B00);
			System.arraycopy(data, 0, selected, offset, data.length);
			return sw(0x9000);
		case 0x84:
			byte[] challenge = new byte[le == 0 ? 8 : le];
			random.nextBytes(challenge);
			return concat(challenge, 0x9000);
		default:
			return sw(0x6D00);
		}
	}

	private static byte[] sw(int sw) {
		return concat(new byte[0], sw);
	}

	private static byte[] concat(byte[] data, int sw) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) (sw >> 8);
		out[data.length + 1] = (byte) sw;
		return out;
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}
}
