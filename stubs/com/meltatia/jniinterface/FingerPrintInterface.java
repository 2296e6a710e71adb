package com.meltatia.jniinterface;

/**
 * Stand-in for the driver of the plain fingerprint module (logical ID 0), on the simulated sensor
 * (SimulatedFingerSensor): captures return the raw feature and a PNG image of the finger.
 */
public class FingerPrintInterface {

	public static int open() {
		return 0;
	}

	public static int close() {
		return 0;
	}

	public static int cancel() {
		SimulatedFingerSensor.cancel();
		return 0;
	}

	public static int getFea(byte[] buf, int len, int[] feaLength, int timeout) {
		int[] error = new int[1];
		byte[] raw = SimulatedFingerSensor.capture(timeout, error);
		if (raw == null)
			return error[0];
		if (raw.length > len)
			return -22;
		System.arraycopy(raw, 0, buf, 0, raw.length);
		feaLength[0] = raw.length;
		return 0;
	}

	public static int getLastImage(byte[] buf, int len, int[] bufferLength, int[] width, int[] height) {
		byte[] raw = SimulatedFingerSensor.lastCaptured();
		if (raw == null)
			return -61;
		byte[] png = SimulatedFingerSensor.png(raw);
		if (png.length > len)
			return -22;
		System.arraycopy(png, 0, buf, 0, png.length);
		bufferLength[0] = png.length;
		width[0] = SimulatedFingerSensor.WIDTH;
		height[0] = SimulatedFingerSensor.HEIGHT;
		return 0;
	}

	public static int match(byte[] feature1, int len1, byte[] feature2, int len2) {
		return SimulatedFingerSensor.score(java.util.Arrays.copyOf(feature1, len1), java.util.Arrays.copyOf(feature2, len2));
	}
}
