package com.meltatia.jniinterface;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the fingerprint sensor shared by the simulated fingerprint modules. placeFinger
 * and liftFinger put a finger, given as its raw feature bytes, on the sensor and take it off. A
 * capture waits for a finger until its timeout in milliseconds (-1 forever) or a cancel.
 * <p>
 * Features: a raw feature is what placeFinger gets; the ISO module's format f writes it as the
 * byte f followed by the raw bytes XORed with f * 0x11. Two features score by how many of their
 * bytes agree, out of SCORE_MAX for the same finger.
 */
public class SimulatedFingerSensor {

	public static final int SCORE_MAX = 100000;
	/** A capture that was cancelled, or that timed out: errno-like EINTR and ETIMEDOUT. */
	static final int CANCELLED = -4, TIMED_OUT = -110;
	static final int WIDTH = 256, HEIGHT = 360;

	private static byte[] finger;
	private static byte[] lastCaptured;
	private static int cancels;
	private static int waiting;

	public static synchronized void placeFinger(byte[] feature) {
		finger = feature.clone();
		SimulatedFingerSensor.class.notifyAll();
	}

	public static synchronized void liftFinger() {
		finger = null;
		SimulatedFingerSensor.class.notifyAll();
	}

	static synchronized boolean hasFinger() {
		return finger != null;
	}

	/** True while a capture waits for a finger. */
	public static synchronized boolean isWaiting() {
		return waiting > 0;
	}

	static synchronized void cancel() {
		cancels++;
		SimulatedFingerSensor.class.notifyAll();
	}

	/**
	 * Waits until a finger is on the sensor (present true) or off it (false); returns 0, or
	 * CANCELLED or TIMED_OUT.
	 */
	static synchronized int await(boolean present, int timeout) {
		int cancelsBefore = cancels;
		long deadline = System.currentTimeMillis() + (timeout < 0 ? Long.MAX_VALUE / 2 : timeout);
		while ((finger != null) != present) {
			long left = deadline - System.currentTimeMillis();
			if (cancels != cancelsBefore)
				return CANCELLED;
			if (left <= 0)
				return TIMED_OUT;
			try {
				waiting++;
				SimulatedFingerSensor.class.wait(left);
			} catch (InterruptedException e) {
				return CANCELLED;
			} finally {
				waiting--;
			}
		}
		return 0;
	}

	/** Waits for a finger and returns its raw feature, or null with the error in error[0]. */
	static synchronized byte[] capture(int timeout, int[] error) {
		error[0] = await(true, timeout);
		if (error[0] < 0)
			return null;
		lastCaptured = finger.clone();
		return lastCaptured;
	}

	static synchronized byte[] lastCaptured() {
		return lastCaptured;
	}

	static byte[] encode(byte[] raw, int format) {
		byte[] out = new byte[raw.length + 1];
		out[0] = (byte) format;
		for (int i = 0; i < raw.length; i++)
			out[i + 1] = (byte) (raw[i] ^ format * 0x11);
		return out;
	}

	/** The raw feature of an ISO feature, or null when it is not in the format expected (-1: any). */
	static byte[] decode(byte[] feature, int format) {
		if (feature == null || feature.length < 2 || (format >= 0 && feature[0] != format))
			return null;
		byte[] raw = new byte[feature.length - 1];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) (feature[i + 1] ^ feature[0] * 0x11);
		return raw;
	}

	static int score(byte[] raw1, byte[] raw2) {
		int same = 0;
		for (int i = 0; i < Math.min(raw1.length, raw2.length); i++)
			if (raw1[i] == raw2[i])
				same++;
		return (int) ((long) same * SCORE_MAX / Math.max(1, Math.max(raw1.length, raw2.length)));
	}

	/** The sensor's image of a feature: grey levels drawn from its bytes, as PNG. */
	static byte[] png(byte[] raw) {
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				int grey = raw[(x / 16 + y / 16 * 16) % raw.length] & 0xFF;
				bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The image as raw 8-bit grey levels, the bytes of the WSQ format here. */
	static byte[] grey(byte[] raw) {
		// These bytes are uncompressed grey levels, whereas real WSQ is a compressed wavelet
		// encoding.
		byte[] out = new byte[WIDTH * HEIGHT];
		for (int i = 0; i < out.length; i++)
			out[i] = raw[(i % WIDTH / 16 + i / WIDTH / 16 * 16) % raw.length];
		return out;
	}
}
