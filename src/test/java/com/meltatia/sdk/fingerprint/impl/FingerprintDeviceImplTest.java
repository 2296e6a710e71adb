/*
 * Drives the singleton FingerprintDeviceImpl against SimulatedFingerSensor, on which tests place
 * and lift fingers, across logical IDs 0, 1 and 2. ID 0 returns raw features and stores no
 * fingers. IDs 1 and 2 return features in a numbered format, keep fingers in slots and use the
 * FPHelperStandIn service, which binds only when the main looper runs. Listener results arrive on
 * other threads in one queue that tests poll with a timeout, and tearDown lifts the finger, clears
 * stored fingers and closes the device.
 */
package com.meltatia.sdk.fingerprint.impl;

import static com.meltatia.Codes.code;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.meltatia.DeviceException;
import com.meltatia.OperationResult;
import com.meltatia.fingerprint.FPHelperStandIn;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.fingerprint.FingerprintPressOperationResult;
import com.meltatia.fingerprint.FingerprintRemoveOperationResult;
import com.meltatia.fingerprint.FingerprintTimeoutOperationResult;
import com.meltatia.jniinterface.IsoFingerPrintInterface;
import com.meltatia.jniinterface.SimulatedFingerSensor;
import com.meltatia.sdk.impl.POSTerminalImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintDeviceImplTest {

	/**
	 * A2 is A with the lowest bit flipped in bytes 3 and 40, so the matching tests expect it to
	 * score closer to A than B, built from another step and start.
	 */
	static final byte[] A = feature(7, 1), A2 = Arrays.copyOf(A, 64), B = feature(13, 5);

	static {
		A2[3] ^= 1;
		A2[40] ^= 1;
	}

	Application app = RuntimeEnvironment.getApplication();
	FingerprintDevice device = FingerprintDeviceImpl.getInstance();
	BlockingQueue<OperationResult> results = new LinkedBlockingQueue<OperationResult>();

	static byte[] feature(int step, int start) {
		byte[] raw = new byte[64];
		for (int i = 0; i < raw.length; i++)
			raw[i] = (byte) (start + i * step);
		return raw;
	}

	/** A raw feature as the ISO module writes it in a format. */
	static byte[] iso(byte[] raw, int format) {
		// A[0] is 1, so iso(A, 1) holds 0x01 then 1 ^ 0x11 = 0x10, and iso(A, 5) holds 0x05 then 1
		// ^ 0x55 = 0x54.
		byte[] out = new byte[raw.length + 1];
		out[0] = (byte) format;
		for (int i = 0; i < raw.length; i++)
			out[i + 1] = (byte) (raw[i] ^ format * 0x11);
		return out;
	}

	static Fingerprint fingerprint(byte[] feature) {
		Fingerprint fingerprint = new Fingerprint();
		fingerprint.setFeature(feature);
		return fingerprint;
	}

	/**
	 * Runs the action on a new thread after the delay, so a finger can be placed or lifted while
	 * the test thread is blocked in a device call; an interrupt skips the action.
	 */
	static void later(int ms, Runnable action) {
		new Thread(() -> {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				return;
			}
			action.run();
		}).start();
	}

	/**
	 * Idling the main looper delivers the bind to the helper service; before that, getId on ID 1
	 * throws -2, as helperServiceNotYetBound shows.
	 */
	void open(int logicalID) throws DeviceException {
		device.open(logicalID);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		POSTerminalImpl.init(app);
		// Robolectric hands this binder to any bindService for FPHelperStandIn, so the device
		// reaches the service inside the test process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FPHelperStandIn.class),
				new FPHelperStandIn().onBind(null));
	}

	@After
	public void tearDown() throws Exception {
		SimulatedFingerSensor.liftFinger();
		IsoFingerPrintInterface.delAllFingers();
		try {
			device.close();
		} catch (DeviceException e) {
			// closed by the test
		}
	}

	@Test
	public void openAndCloseEachLogicalId() throws Exception {
		for (int id = 0; id <= 2; id++) {
			open(id);
			assertEquals(-1, code(() -> device.open(0)));
			if (id != 0)
				assertEquals(SimulatedFingerSensor.SCORE_MAX, device.compare(iso(A, 1), iso(A, 1)));
			device.close();
			assertEquals(-1, code(() -> device.close()));
		}
	}

	@Test
	public void helperServiceNotYetBound() throws Exception {
		device.open(1);
		FutureTask<Integer> call = new FutureTask<Integer>(() -> code(() -> device.getId()));
		new Thread(call).start();
		assertEquals(-2, (int) call.get(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, device.getId());
		device.close();
		// Closing stops the helper service, even for ID 2, which is closed before the looper ever
		// ran.
		assertNotNull(shadowOf(app).getNextStoppedService());

		device.open(2);
		device.close();
		assertEquals(-1, code(() -> device.getId()));
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void captureOnThePlainModule() throws Exception {
		open(0);
		SimulatedFingerSensor.placeFinger(A);
		FingerprintOperationResult result = device.waitForFingerprint(1000);
		assertEquals(1, result.getResultCode());
		Fingerprint fingerprint = result.getFingerprint(256, 360);
		assertArrayEquals(A, fingerprint.getFeature());
		assertEquals(360, fingerprint.getImage().getHeight());
		assertNull(fingerprint.getWsqImage());
		assertTrue(device.match(fingerprint, fingerprint(A2)) > device.match(fingerprint, fingerprint(B)));
		assertEquals(-2, code(() -> device.getId()));

		SimulatedFingerSensor.liftFinger();
		device.listenForFingerprint(results::add, 2000);
		assertEquals(-3, code(() -> device.waitForFingerprint(100)));
		later(200, () -> SimulatedFingerSensor.placeFinger(B));
		FingerprintOperationResult listened = (FingerprintOperationResult) results.poll(5, TimeUnit.SECONDS);
		assertArrayEquals(B, listened.getFingerprint(256, 360).getFeature());
	}

	@Test
	public void captureOnTheIsoModuleTimeoutAndCancel() throws Exception {
		open(1);
		// With no finger, the timeout comes back as result code -4 rather than as an exception.
		assertEquals(-4, device.waitForFingerprint(200).getResultCode());
		SimulatedFingerSensor.placeFinger(A);
		Fingerprint fingerprint = device.waitForFingerprint(1000).getFingerprint(256, 360);
		// Features captured on ID 1 come in format 1, and match still ranks them against features
		// in format 5 and format 1.
		assertArrayEquals(iso(A, 1), fingerprint.getFeature());
		assertEquals(256, fingerprint.getImage().getWidth());
		assertEquals(256 * 360, fingerprint.getWsqImage().length);
		assertTrue(device.match(fingerprint, fingerprint(iso(A2, 5))) > device.match(fingerprint, fingerprint(iso(B, 1))));

		SimulatedFingerSensor.liftFinger();
		device.listenForFingerprint(results::add, -1);
		// cancelRequest must come after the listen has reached the sensor; the listener then gets
		// result code 2.
		while (!SimulatedFingerSensor.isWaiting())
			Thread.sleep(10);
		device.cancelRequest();
		assertEquals(2, results.poll(5, TimeUnit.SECONDS).getResultCode());
	}

	@Test
	public void listenForEnrollReportsTheFingerThenTheFingerprint() throws Exception {
		open(2);
		device.listenForEnroll(results::add, 3000);
		assertEquals(-4, code(() -> device.listenForEnroll(results::add, 3000)));
		later(200, () -> SimulatedFingerSensor.placeFinger(A));
		OperationResult next;
		do
			next = results.poll(5, TimeUnit.SECONDS);
		while (!(next instanceof FingerprintPressOperationResult));
		assertEquals(1, ((FingerprintPressOperationResult) next).getEnrollInfo());
		SimulatedFingerSensor.liftFinger();
		next = results.poll(5, TimeUnit.SECONDS);
		assertEquals(2, ((FingerprintRemoveOperationResult) next).getEnrollInfo());
		FingerprintOperationResult done = (FingerprintOperationResult) results.poll(5, TimeUnit.SECONDS);
		// Enrolling stores the finger in slot 1 in format 5; once that slot is deleted the same
		// result gives a null feature, so the result does not keep its own copy.
		assertArrayEquals(iso(A, 5), done.getFingerprint(256, 360).getFeature());
		assertEquals(1, device.listAllFingersStatus()[1]);
		device.delFinger(1);
		assertNull(done.getFingerprint(256, 360).getFeature());

		device.listenForEnroll(results::add, 300);
		OperationResult last;
		do
			last = results.poll(5, TimeUnit.SECONDS);
		while (!(last instanceof FingerprintTimeoutOperationResult));
		assertEquals(-2162798, last.getResultCode());
	}

	@Test
	public void isoStorage() throws Exception {
		open(0);
		assertEquals(-2, code(() -> device.enroll(1, 100)));
		assertEquals(-2, code(() -> device.listAllFingersStatus()));
		assertEquals(-2, code(() -> device.delAllFingers()));
		device.close();

		open(1);
		SimulatedFingerSensor.placeFinger(A);
		// The finger is lifted 200 ms into the enroll of slot 5; the next enroll throws -8 and
		// leaves slot 6 empty, as the status list then shows.
		later(200, SimulatedFingerSensor::liftFinger);
		assertEquals(5, device.enroll(5, 2000));
		assertEquals(-8, code(() -> device.enroll(6, 200)));
		assertEquals(0, device.storeFeature(7, fingerprint(iso(B, 1))));
		int[] status = device.listAllFingersStatus();
		assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(status[5], status[6], status[7]));
		assertEquals(1, device.getId());

		SimulatedFingerSensor.placeFinger(A2);
		// A2 is found in slot 5, which holds A; after slot 5 is deleted only B remains, in slot 7,
		// and verifyAll throws -6.
		assertEquals(5, device.verifyAll(1000));
		assertTrue(device.verifyAgainstUserId(5, 1000) > IsoFingerPrintInterface.MATCH_SCORE);
		assertTrue(device.verifyAgainstFingerprint(fingerprint(iso(B, 5)), 1000) < IsoFingerPrintInterface.MATCH_SCORE);
		assertEquals(0, device.delFinger(5));
		assertEquals(-6, code(() -> device.delFinger(5)));
		assertEquals(-6, code(() -> device.verifyAll(1000)));
		device.delAllFingers();
		assertEquals(0, device.listAllFingersStatus()[7]);
	}

	@Test
	public void fingerprintsInAFormatAndConverted() throws Exception {
		open(1);
		SimulatedFingerSensor.placeFinger(B);
		Fingerprint five = device.getFingerprint(5);
		assertArrayEquals(iso(B, 5), five.getFeature());
		assertNotNull(five.getImage());
		assertArrayEquals(iso(B, 1), device.getFingerprint(9, 1).getFeature());

		Fingerprint converted = fingerprint(new byte[100]);
		// convertFormat fills the target fingerprint's feature from its start and returns the
		// length used, 1 format byte plus 64 = 65; naming format 1 for a format-5 source throws
		// -6.
		assertEquals(65, device.convertFormat(five, 5, converted, 1));
		assertArrayEquals(iso(B, 1), Arrays.copyOf(converted.getFeature(), 65));
		assertEquals(-6, code(() -> device.convertFormat(five, 1, converted, 5)));
	}

	@Test
	public void helperServiceComparesIdentifiesAndConverts() throws Exception {
		open(1);
		byte[] target = iso(A, 1);
		assertTrue(device.compare(target, iso(A2, 1)) > device.compare(target, iso(B, 1)));
		List<byte[]> candidates = Arrays.asList(iso(B, 1), iso(A2, 1), iso(A, 5));
		// identify returns candidate indexes, here iso(A, 5) at 2 ahead of iso(A2, 1) at 1 with B
		// left out, and its last argument caps how many come back.
		assertArrayEquals(new int[] { 2, 1 }, device.identify(target, candidates, 3));
		assertArrayEquals(new int[] { 2 }, device.identify(target, candidates, 1));
		assertArrayEquals(iso(A, 5), device.convertFormat(target, 1, 5));
		assertEquals(SimulatedFingerSensor.SCORE_MAX, device.compareByFormat(target, 1, iso(A, 5), 5));
		// A stated format that does not match the feature comes back as -22 rather than as an
		// exception.
		assertEquals(-22, device.compareByFormat(target, 5, iso(A, 5), 5));
	}
}
