package com.meltatia.jniinterface;

import java.util.Arrays;

/**
 * Stand-in for the terminal's contact smart card driver: one simulated slot. insertCpuCard and
 * insertSLE4442Card put a card in, removeCard takes it out. A CPU card answers APDUs
 * (SimulatedCpuCard). An SLE4442 card answers read, write and verify, addressed as:
 * <ul>
 * <li>area 0, main memory: 256 bytes; the first 32 can be write-protected;</li>
 * <li>area 1, protection memory: 4 bytes, bit n of the 32 set while main byte n may be written; a
 * write can only clear bits;</li>
 * <li>area 2, security memory: 4 bytes, the error counter (three bits, 07 when new) then the PSC,
 * which reads as zeros until it has been verified and can then be written.</li>
 * </ul>
 * Writes are refused until the right PSC is presented; a wrong one clears a bit of the error
 * counter, and with none left the card refuses every PSC. Negative returns are errno-like: 6 no
 * card, 13 access, 22 argument, 95 not supported by the card.
 */
public class SmartCardInterface {

	private static final int ENXIO = -6, EACCES = -13, EINVAL = -22, EOPNOTSUPP = -95;
	/** The ATR an SLE4442 card answers with. */
	public static final byte[] SLE4442_ATR = { (byte) 0xA2, 0x13, 0x10, (byte) 0x91 };

	private static SimulatedCpuCard cpu;
	private static byte[] main;
	private static byte[] protection;
	private static byte[] security;
	private static boolean verified;

	public static synchronized SimulatedCpuCard insertCpuCard(byte[] atr) {
		removeCard();
		cpu = new SimulatedCpuCard(atr.clone());
		return cpu;
	}

	/** Inserts a new SLE4442 card with the given 3-byte PSC and its main memory all FF. */
	public static synchronized void insertSLE4442Card(byte[] psc) {
		removeCard();
		main = new byte[256];
		Arrays.fill(main, (byte) 0xFF);
		protection = new byte[] { -1, -1, -1, -1 };
		security = new byte[] { 0x07, psc[0], psc[1], psc[2] };
	}

	public static synchronized void removeCard() {
		cpu = null;
		main = null;
		verified = false;
	}

	public static int open() {
		return 0;
	}

	public static int close() {
		return 0;
	}

	/** 1 when a card is in the slot, else 0. */
	public static synchronized int queryPresence() {
		return cpu != null || main != null ? 1 : 0;
	}

	public static synchronized int powerOn(byte[] atr) {
		// An SLE4442 card always answers with the fixed SLE4442_ATR here, whatever main memory
		// holds. A real one sends the first four bytes of its main memory.
		byte[] answer = cpu != null ? cpu.atr : main != null ? SLE4442_ATR : null;
		if (answer == null)
			return ENXIO;
		verified = false;
		System.arraycopy(answer, 0, atr, 0, answer.length);
		return answer.length;
	}

	public static synchronized int powerOff() {
		verified = false;
		return 0;
	}

	public static int transmit(byte[] apdu, int len, byte[] resp) {
		SimulatedCpuCard card;
		synchronized (SmartCardInterface.class) {
			if (main != null)
				return EOPNOTSUPP;
			card = cpu;
		}
		return card == null ? ENXIO : card.transmit(apdu, len, resp);
	}

	/** 0 when the PSC is right, 1 when it is wrong. */
	public static synchronized int verify(byte[] psc, int len) {
		int error = memoryCard();
		if (error < 0)
			return error;
		if (len != 3)
			return EINVAL;
		if (security[0] != 0 && Arrays.equals(Arrays.copyOf(psc, 3), Arrays.copyOfRange(security, 1, 4))) {
			security[0] = 0x07;
			verified = true;
			return 0;
		}
		security[0] &= security[0] - 1;
		verified = false;
		return 1;
	}

	public static synchronized int read(int area, int offset, byte[] buf, int len) {
		byte[] memory = area(area);
		if (memory == null)
			return main == null ? memoryCard() : EINVAL;
		if (offset + len > memory.length)
			return EINVAL;
		System.arraycopy(memory, offset, buf, 0, len);
		if (area == 2 && !verified)
			Arrays.fill(buf, Math.max(0, 1 - offset), len, (byte) 0);
		return len;
	}

	public static synchronized int write(int area, int offset, byte[] data, int len) {
		byte[] memory = area(area);
		if (memory == null)
			return main == null ? memoryCard() : EINVAL;
		if (offset + len > memory.length)
			return EINVAL;
		if (!verified)
			return EACCES;
		for (int i = 0; i < len; i++) {
			int at = offset + i;
			if (area == 0 && at < 32 && (protection[at / 8] & (1 << (at % 8))) == 0)
				return EACCES;
			memory[at] = area == 1 ? (byte) (memory[at] & data[i]) : data[i];
		}
		return len;
	}

	private static byte[] area(int area) {
		if (main == null)
			return null;
		return area == 0 ? main : area == 1 ? protection : area == 2 ? security : null;
	}

	private static int memoryCard() {
		return main != null ? 0 : cpu != null ? EOPNOTSUPP : ENXIO;
	}
}
