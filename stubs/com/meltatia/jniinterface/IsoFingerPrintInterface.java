package com.meltatia.jniinterface;

import com.meltatia.sdk.fingerprint.impl.IsoJNIFingerprintListener;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the driver of the ISO fingerprint module (logical IDs 1 and 2), on the simulated
 * sensor (SimulatedFingerSensor). It keeps features by user ID (1 to 99), writes them in the
 * format asked for, and reports no finger (0), pressed (1) and removed (2) to the listener while
 * enroll waits. Image format 4 is the raw grey image (the WSQ bytes here); others are PNG. A match
 * is a score of at least MATCH_SCORE. Negative returns are errno-like: 2 no such user, 4
 * cancelled, 22 argument, 110 timeout; an enroll that no finger came to returns ENROLL_TIMEOUT,
 * the timeout with the module's code 0x21 in the third byte.
 */
public class IsoFingerPrintInterface {

	public static final int MATCH_SCORE = SimulatedFingerSensor.SCORE_MAX / 2;
	public static final int ENROLL_TIMEOUT = -((0x21 << 16) | 110);
	private static final int ENOENT = -2, EINVAL = -22;

	private static final Map<Integer, byte[]> users = new TreeMap<Integer, byte[]>();
	private static boolean statusCallback;
	private static IsoJNIFingerprintListener listener;

	public static int open() {
		return 0;
	}

	public static int close() {
		listener = null;
		statusCallback = false;
		return 0;
	}

	public static int cancel() {
		SimulatedFingerSensor.cancel();
		return 0;
	}

	public static void setStatusCallback() {
		statusCallback = true;
	}

	public static void setFingerListener(IsoJNIFingerprintListener fingerListener) {
		listener = fingerListener;
	}

	private static void report(int info) {
		if (statusCallback && listener != null)
			listener.callbackStatus(info);
	}

	/**
	 * Waits for a finger, then for it to be lifted, and stores it under the user ID (-1: the
	 * first free one). Returns the user ID.
	 */
	public static int enroll(int userId, int timeout) {
		long deadline = System.currentTimeMillis() + timeout;
		if (!SimulatedFingerSensor.hasFinger())
			report(0);
		int[] error = new int[1];
		byte[] raw = SimulatedFingerSensor.capture(timeout, error);
		if (raw == null)
			return error[0] == SimulatedFingerSensor.TIMED_OUT ? ENROLL_TIMEOUT : error[0];
		report(1);
		int lifted = SimulatedFingerSensor.await(false, timeout < 0 ? -1 : (int) Math.max(0, deadline - System.currentTimeMillis()));
		if (lifted < 0)
			return lifted == SimulatedFingerSensor.TIMED_OUT ? ENROLL_TIMEOUT : lifted;
		report(2);
		int id = userId < 0 ? getId() : userId;
		if (id < 1 || id > 99)
			return EINVAL;
		synchronized (users) {
			users.put(id, raw);
		}
		return id;
	}

	/** The first free user ID. */
	public static int getId() {
		synchronized (users) {
			for (int id = 1; id < 100; id++)
				if (!users.containsKey(id))
					return id;
		}
		return -28;
	}

	public static int storeFeature(int userId, byte[] feature) {
		byte[] raw = SimulatedFingerSensor.decode(feature, -1);
		if (raw == null || userId < 1 || userId > 99)
			return EINVAL;
		synchronized (users) {
			users.put(userId, raw);
		}
		return 0;
	}

	public static int delFinger(int userId) {
		synchronized (users) {
			return users.remove(userId) == null ? ENOENT : 0;
		}
	}

	public static int delAllFingers() {
		synchronized (users) {
			users.clear();
		}
		return 0;
	}

	/** exist[id] is 1 where a user ID holds a fingerprint; returns how many do. */
	public static int listAllFingersStatus(int[] exist) {
		Arrays.fill(exist, 0);
		synchronized (users) {
			for (int id : users.keySet())
				exist[id] = 1;
			return users.size();
		}
	}

	/** Captures a finger and returns the ID of the stored user it matches best. */
	public static int verifyAll(int timeout) {
		int[] error = new int[1];
		byte[] raw = SimulatedFingerSensor.capture(timeout, error);
		if (raw == null)
			return error[0];
		int best = ENOENT, bestScore = MATCH_SCORE - 1;
		synchronized (users) {
			for (Map.Entry<Integer, byte[]> user : users.entrySet()) {
				int score = SimulatedFingerSensor.score(raw, user.getValue());
				if (score > bestScore) {
					best = user.getKey();
					bestScore = score;
				}
			}
		}
		return best;
	}

	/** Captures a finger and returns its score against the user's. */
	public static int verifyAgainstUserId(int userId, int timeout) {
		byte[] stored;
		synchronized (users) {
			stored = users.get(userId);
		}
		if (stored == null)
			return ENOENT;
		int[] error = new int[1];
		byte[] raw = SimulatedFingerSensor.capture(timeout, error);
		return raw == null ? error[0] : SimulatedFingerSensor.score(raw, stored);
	}

	/** Captures a finger and returns its score against the feature. */
	public static int verifyAgainstFeature(byte[] feature, int timeout) {
		byte[] given = SimulatedFingerSensor.decode(feature, -1);
		if (given == null)
			return EINVAL;
		int[] error = new int[1];
		byte[] raw = SimulatedFingerSensor.capture(timeout, error);
		return raw == null ? error[0] : SimulatedFingerSensor.score(raw, given);
	}

	public static int match(byte[] feature1, int len1, byte[] feature2, int len2) {
		byte[] raw1 = SimulatedFingerSensor.decode(Arrays.copyOf(feature1, len1), -1);
		byte[] raw2 = SimulatedFingerSensor.decode(Arrays.copyOf(feature2, len2), -1);
		return raw1 == null || raw2 == null ? EINVAL : SimulatedFingerSensor.score(raw1, raw2);
	}

	/** Captures a finger and writes its feature in the format; returns the length. */
	public static int getFeaExt(byte[] buf, int timeout, int format) {
		int[] error = new int[1];
		byte[] raw = SimulatedFingerSensor.capture(timeout, error);
		return raw == null ? error[0] : copy(SimulatedFingerSensor.encode(raw, format), buf);
	}

	/** The feature of an enrolled user in the format. */
	public static int getUserFeature(int userId, byte[] buf, int format) {
		byte[] raw;
		synchronized (users) {
			raw = users.get(userId);
		}
		return raw == null ? ENOENT : copy(SimulatedFingerSensor.encode(raw, format), buf);
	}

	/** The image of the last finger captured, of the fixed sensor size. */
	public static int getImage(byte[] buf, int width, int height, int format) {
		byte[] raw = SimulatedFingerSensor.lastCaptured();
		if (raw == null)
			return ENOENT;
		return copy(format == 4 ? SimulatedFingerSensor.grey(raw) : SimulatedFingerSensor.png(raw), buf);
	}

	/** Writes src, in srcFormat, into dst in dstFormat; returns its length. */
	public static int convertFormat(byte[] src, int srcFormat, byte[] dst, int dstFormat) {
		byte[] raw = SimulatedFingerSensor.decode(src, srcFormat);
		return raw == null || dst == null ? EINVAL : copy(SimulatedFingerSensor.encode(raw, dstFormat), dst);
	}

	private static int copy(byte[] data, byte[] buf) {
		if (data.length > buf.length)
			return EINVAL;
		System.arraycopy(data, 0, buf, 0, data.length);
		return data.length;
	}
}
