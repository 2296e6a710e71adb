package com.meltatia.fingerprint;

import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;

import java.util.List;

/**
 * The fingerprint reader. Logical ID 0 is the plain module; 1 and 2 are the ISO module, which
 * also stores fingerprints by user ID and works with the helper service. Timeouts are in
 * milliseconds; -1 waits forever.
 */
public interface FingerprintDevice {

	void open() throws DeviceException;

	/**
	 * The logical ID is 0, 1 or 2. Only IDs 1 and 2 offer the calls that take user IDs.
	 */
	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	FingerprintOperationResult waitForFingerprint(int timeout) throws DeviceException;

	void listenForFingerprint(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * How alike two fingerprints are; the higher, the more alike.
	 */
	int match(Fingerprint fingerprint1, Fingerprint fingerprint2) throws DeviceException;

	/**
	 * Enrollment progress arrives as the None, Press, Remove and Timeout results while the
	 * enrollment runs.
	 */
	void listenForEnroll(OperationListener listener, int timeout) throws DeviceException;

	/**
	 * This call needs the ISO module, opened with logical ID 1 or 2, because it stores the
	 * fingerprint by user ID.
	 */
	int enroll(int userId, int timeout) throws DeviceException;

	int verifyAll(int timeout) throws DeviceException;

	int verifyAgainstUserId(int userId, int timeout) throws DeviceException;

	int verifyAgainstFingerprint(Fingerprint fingerprint, int timeout) throws DeviceException;

	int storeFeature(int userId, Fingerprint fingerprint) throws DeviceException;

	int[] listAllFingersStatus() throws DeviceException;

	int delFinger(int userId) throws DeviceException;

	int delAllFingers() throws DeviceException;

	int getId() throws DeviceException;

	Fingerprint getFingerprint(int flag) throws DeviceException;

	Fingerprint getFingerprint(int userId, int flag) throws DeviceException;

	int convertFormat(Fingerprint aSrc, int anSrcFormat, Fingerprint aDst, int anDstFormat) throws DeviceException;

	/**
	 * These calls go through the helper service, which is why they can throw RemoteException.
	 */
	int compare(byte[] arryISObuffer1, byte[] arryISObuffer2) throws RemoteException, DeviceException;

	int[] identify(byte[] targetISObuffer, List arryISObuffers, int candidatesRequested) throws RemoteException, DeviceException;

	byte[] convertFormat(byte[] dataBuffer, int srcFormat, int outFormat) throws RemoteException, DeviceException;

	int compareByFormat(byte[] arryBuffer1, int format1, byte[] arryBuffer2, int format2) throws RemoteException, DeviceException;
}
