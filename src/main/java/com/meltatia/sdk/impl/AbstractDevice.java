package com.meltatia.sdk.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.OperationResult;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.util.ErrorCode;

import java.nio.charset.Charset;

/**
 * The state and the checks that every device implementation shares.
 */
public abstract class AbstractDevice {

	/**
	 * The timeout, in milliseconds, that waits forever.
	 */
	public static final int FOREVER = -1;

	/**
	 * These flags are volatile because they are set on one thread and read on others.
	 */
	protected volatile boolean isOpened = false;
	/**
	 * Stays -1 until a logical ID has been opened.
	 */
	protected int currentID = -1;

	/**
	 * isRun and isWaiting track the single request of most devices. The Present and Absent pairs
	 * let a card reader keep one request of each kind pending.
	 */
	protected volatile boolean isRun = false;
	protected volatile boolean isWaiting = false;
	protected volatile boolean isRunPresent = false;
	protected volatile boolean isRunAbsent = false;
	protected volatile boolean isWaitingPresent = false;
	protected volatile boolean isWaitingAbsent = false;

	/**
	 * Texts of the hardware error codes, used in the message of a failed native call.
	 */
	protected SparseArray<String> ERROR_HARD_INFOS = new SparseArray<String>();

	/**
	 * A private lock, so only notifyForWait can wake a waiter.
	 */
	private final Object waitLock = new Object();

	/**
	 * Throws -1 when the device is not opened.
	 */
	public void checkNotOpened() throws DeviceException {
		if (!isOpened)
			throw new DeviceException(-1);
	}

	/**
	 * Throws -1 when the device is already opened.
	 */
	protected void checkOpened() throws DeviceException {
		if (isOpened)
			throw new DeviceException(-1);
	}

	/**
	 * Only the default logical ID 0 is accepted.
	 */
	protected void checkDefaultID(int logicalID) throws DeviceException {
		if (logicalID != 0)
			throw new DeviceException(-7);
	}

	protected void checkIntLess0(int value) throws DeviceException {
		if (value < 0)
			throw new DeviceException(-7);
	}

	protected void checkNull(Object value) throws DeviceException {
		if (value == null)
			throw new DeviceException(-7);
	}

	/**
	 * Checks a timeout in milliseconds and returns the one to use: FOREVER becomes the longest
	 * wait there is.
	 */
	protected int checkAndTransferTimeout(int timeout) throws DeviceException {
		checkTimeoutBefore(timeout);
		// FOREVER becomes 2147483647 ms, about 24.8 days.
		return timeout == FOREVER ? Integer.MAX_VALUE : timeout;
	}

	/**
	 * Accepts FOREVER, 0 (at once) and any positive number of milliseconds.
	 */
	protected void checkTimeoutBefore(int timeout) throws DeviceException {
		// Any value below -1, for example -2, is a bad argument (-7).
		if (timeout < FOREVER)
			throw new DeviceException(-7);
	}

	protected void checkPending() throws DeviceException {
		if (isRun)
			throw new DeviceException(-3);
	}

	protected void checkNotRun() throws DeviceException {
		if (!isRun)
			throw new DeviceException(-4);
	}

	protected void checkNotWaiting() throws DeviceException {
		if (!isWaiting)
			throw new DeviceException(-1);
	}

	/**
	 * Turns a negative native result into a DeviceException: no permission (-5), timeout (-8), a
	 * wait cancelled (-9, an interrupted call), or a failed operation (-6) named by its hardware
	 * error text where there is one.
	 */
	protected void throwsExceptionByErrorResult(int result) throws DeviceException {
		int softwareCode = ErrorCode.transfer2SoftWareErrorCode(result);
		// Permission, timeout and interruption are sorted out first. Every other negative result
		// becomes -6.
		if (softwareCode == -13)
			throw new DeviceException(-5);
		if (softwareCode == -110)
			throw new DeviceException(-8);
		if (softwareCode == -4)
			throw new DeviceException(-9);
		// The table is keyed by the hardware code with its sign flipped.
		String info = ERROR_HARD_INFOS.get(-ErrorCode.transfer2HardWareErrorCode(result));
		throw new DeviceException(-6, "Operation error! Error code = " + result
				+ (info == null ? "" : ", " + info));
	}

	protected void handleResult(OperationListener listener, OperationResult result) {
		// The flags are cleared before the listener runs, so checkPending does not throw -3 if the
		// listener starts a new request.
		isRun = false;
		isWaiting = false;
		listener.handleResult(result);
	}

	protected void handlePresentResult(OperationListener listener, OperationResult result) {
		isRunPresent = false;
		isWaitingPresent = false;
		listener.handleResult(result);
	}

	protected void handleAbsentResult(OperationListener listener, OperationResult result) {
		isRunAbsent = false;
		isWaitingAbsent = false;
		listener.handleResult(result);
	}

	/**
	 * Sleeps until notifyForWait is called or the milliseconds have passed.
	 */
	protected void waitUntilNotifyOrTimeout(int ms) {
		synchronized (waitLock) {
			try {
				// wait(0) waits with no time limit, and a negative value throws
				// IllegalArgumentException. The wait can also end early without any notify.
				waitLock.wait(ms);
			} catch (InterruptedException e) {
				// The interrupt flag is set again, so the caller can still see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void notifyForWait() {
		synchronized (waitLock) {
			// All waiters are woken, because they all share this one lock.
			waitLock.notifyAll();
		}
	}

	/**
	 * The terminal's device type by its model: 1 for a Q1, 2 for a W1 (whose PIN pad shows Chinese
	 * through a one-byte table), 0 for any other.
	 */
	protected int getDeviceType() {
		String model = Common.getModel();
		if (model == null)
			return 0;
		// Q1 is checked first, so a model name that contains both Q1 and W1 gives 1.
		if (model.contains("Q1"))
			return 1;
		if (model.contains("W1"))
			return 2;
		return 0;
	}

	/**
	 * The bytes of a text as the devices show and print it, in GBK.
	 */
	protected byte[] string2ByteArray(String text) {
		// Characters that GBK cannot encode come out as the replacement byte '?'.
		return text.getBytes(Charset.forName("GBK"));
	}

	/**
	 * The length of an array; null, a blank line, has none.
	 */
	protected int getArryLength(byte[] data) {
		// Lets callers pass null without a separate check.
		return data == null ? 0 : data.length;
	}

	/**
	 * A master key is a DES or triple DES key: 8, 16 or 24 bytes.
	 */
	protected void checkMasterKeyLength(byte[] key) throws DeviceException {
		// The key must not be null. Any other length fails with -7.
		if (key.length != 8 && key.length != 16 && key.length != 24)
			throw new DeviceException(-7);
	}

	/**
	 * Asks the user, through the system settings, to let the app draw over other apps where it may
	 * not yet.
	 */
	protected void requestAlertWindowPermission(Context context) {
		// Returns at once. The user grants the permission later in settings, if at all.
		if (!Settings.canDrawOverlays(context)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + context.getPackageName()));
			// This flag is needed because the context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
