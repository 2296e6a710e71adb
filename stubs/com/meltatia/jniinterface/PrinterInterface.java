package com.meltatia.jniinterface;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the terminal's built-in printer driver: a simulated thermal printer. It keeps every
 * byte written between begin and end for tests to read (printed), answers queryStatus (1 with
 * paper, 0 without), the real-time status request DLE EOT n through read, and queryVoltage from
 * its battery. setPaper and setBattery change its state. Negative returns are errno-like: 5 I/O
 * (no job begun), 110 timeout (nothing to read).
 */
public class PrinterInterface {

	private static final int EIO = -5, ETIMEDOUT = -110;

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static boolean inJob;
	private static boolean hasPaper = true;
	private static int capacity = 100, millivolts = 8200;
	private static byte[] reply;

	public static synchronized void setPaper(boolean paper) {
		hasPaper = paper;
	}

	public static synchronized void setBattery(int capacityPercent, int voltageMillivolts) {
		capacity = capacityPercent;
		millivolts = voltageMillivolts;
	}

	/** Everything written in jobs since the last call, which clears it. */
	public static synchronized byte[] takePrinted() {
		byte[] bytes = printed.toByteArray();
		printed.reset();
		return bytes;
	}

	public static int open() {
		return 0;
	}

	public static synchronized int close() {
		inJob = false;
		return 0;
	}

	public static synchronized int begin() {
		inJob = true;
		return 0;
	}

	public static synchronized int end() {
		inJob = false;
		return 0;
	}

	public static synchronized int write(byte[] data, int len) {
		if (!inJob)
			return EIO;
		// Only a write of exactly these three bytes gets a reply, and a newer request replaces an
		// unread one. An ESC/POS printer answers DLE EOT wherever it appears in the stream.
		printed.write(data, 0, len);
		// DLE EOT n: 1 printer, 2 offline, 3 error, 4 paper sensor status, one byte each.
		if (len == 3 && data[0] == 0x10 && data[1] == 0x04 && data[2] >= 1 && data[2] <= 4)
			reply = new byte[] { (byte) (0x12 | (data[2] == 4 && !hasPaper ? 0x60 : 0)) };
		return len;
	}

	public static synchronized int queryStatus() {
		return hasPaper ? 1 : 0;
	}

	public static int read(byte[] buf, int len, int timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (PrinterInterface.class) {
			while (reply == null) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					return ETIMEDOUT;
				try {
					PrinterInterface.class.wait(Math.min(left, 20));
				} catch (InterruptedException e) {
					return ETIMEDOUT;
				}
			}
			int n = Math.min(len, reply.length);
			System.arraycopy(reply, 0, buf, 0, n);
			reply = null;
			return n;
		}
	}

	public static synchronized int queryVoltage(int[] capacityOut, int[] voltageOut) {
		capacityOut[0] = capacity;
		voltageOut[0] = millivolts;
		return 0;
	}
}
