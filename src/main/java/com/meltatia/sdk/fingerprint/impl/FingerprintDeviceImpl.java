/*
 * Drives a fingerprint reader as one shared object, routing each call by the logical ID given to
 * open: ID 0 goes to FingerPrintInterface, IDs 1 and 2 go to IsoFingerPrintInterface, and methods
 * that need the ISO module refuse ID 0. Opening an ISO ID also starts and binds a helper service
 * over AIDL; FpConnection stores its proxy in FpService asynchronously, the overridden
 * checkNotOpened waits for it, and compare, identify, the byte-array convertFormat and
 * compareByFormat call it. Captures either block the caller (waitForFingerprint, enroll, the
 * verify methods) or run on a worker thread that reports through handleResult
 * (listenForFingerprint, listenForEnroll), with isRun/isWaiting and isRunEnroll/isWaitingEnroll
 * marking them. Negative native results are passed to throwsExceptionByErrorResult, and captures
 * are packed into Fingerprint objects holding feature bytes, a decoded image and, for ISO, a WSQ
 * image. open must come first; close cancels, unbinds and resets this state.
 */
package com.meltatia.sdk.fingerprint.impl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.OperationListener;
import com.meltatia.fingerprint.Fingerprint;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintNoneOperationResult;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.fingerprint.FingerprintPressOperationResult;
import com.meltatia.fingerprint.FingerprintRemoveOperationResult;
import com.meltatia.fingerprint.FingerprintTimeoutOperationResult;
import com.meltatia.fingerprint.aidl.IFPHelper;
import com.meltatia.jniinterface.FingerPrintInterface;
import com.meltatia.jniinterface.IsoFingerPrintInterface;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.Debug;

import java.util.List;

public class FingerprintDeviceImpl extends AbstractDevice implements FingerprintDevice {
	/**
	 * Single shared device object, created on the first getInstance call; all device state below
	 * lives on it.
	 */
	private static FingerprintDevice instance = null;
	/**
	 * Result of the most recent waitForFingerprintBody run; each run replaces it,
	 * waitForFingerprint returns it, and listener threads pass it to handleResult.
	 */
	private FingerprintOperationResultImpl operationResult;
	/**
	 * Stays 0 until an ISO open; open writes it before the native call, so a failed open of ID 1
	 * still leaves 1 here. close does not reset it.
	 */
	private int openLogicalID;
	/**
	 * Set by listenForEnroll under the lock and cleared by the worker thread at the end of
	 * listenForEnrollBody, separately from the base isRun flag.
	 */
	private boolean isRunEnroll;
	private boolean isWaitingEnroll;
	protected FingerprintDeviceImpl(){
		super();
	}
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static FingerprintDevice getInstance(){
		if(instance == null){
			instance = new FingerprintDeviceImpl();
		}
		return instance;
	}
	
	@Override
	public void cancelRequest() throws DeviceException {
		Debug.debug("<<<<<fingerprint cancelRequest,isRun="+isRun+",isRunEnroll="+isRunEnroll+", id = "+openLogicalID);
		checkNotOpened();
		
		int cancelResult = -999;
		
		if (openLogicalID == 0) {
			cancelResult = FingerPrintInterface.cancel();
		} else if (openLogicalID == 1 || openLogicalID == 2) {
			cancelResult = IsoFingerPrintInterface.cancel();
		}
		
		if(cancelResult < 0){
			throwsExceptionByErrorResult(cancelResult);
		}
		
		Debug.debug("fingerprint cancelRequest>>>>>");
	}
	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<fingerprint close");
		// Only the open state is checked: closing does not wait for the helper service to bind.
		super.checkNotOpened();
		if(isRun){
			cancelRequest();
		}
		/* AIDL */
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		// conn is created only by bindFpAidl, which runs only for IDs 1 and 2, so after an ID 0
		// open neither stopService nor unbindService is called.
		if(conn != null){
			context.stopService(intent);//停止aidl服务
			context.unbindService(conn);//解除绑定
		}
		conn = null;
		FpService = null;
		isOpened = false;
		isWaiting = false;
		isRun = false;
		/* AIDL */
		
		int closeResult = -999;
		
		// openLogicalID still holds the ID from open here, since close never resets it.
		if (openLogicalID == 0) {
			closeResult = FingerPrintInterface.close();
		} else if (openLogicalID == 1 || openLogicalID == 2) {
			closeResult = IsoFingerPrintInterface.close();
		}
		
		if(closeResult < 0){
			throwsExceptionByErrorResult(closeResult);
		}
		
		Debug.debug("fingerprint close openLogicalID = " + openLogicalID + ">>>>>");
	}
	@Override
	public void open() throws DeviceException {
		// The no-argument open uses logical ID 0, the plain module.
		open(0);
	}
	@Override
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<fingerprint openLogicalID = " + openLogicalID);
		checkOpened();
		int openResult = -999;
		
		// logical ID 0 uses the plain fingerprint module, 1 and 2 the ISO fingerprint module
		if(logicalID == 0){
			openLogicalID = logicalID;
			openResult = FingerPrintInterface.open();
		} else if (logicalID == 1){
			openLogicalID = logicalID;
			openResult = IsoFingerPrintInterface.open();
		} else if (logicalID == 2){
			openLogicalID = logicalID;
			openResult = IsoFingerPrintInterface.open();
		}
		
		// An ID other than 0, 1 or 2 leaves openResult at -999 and openLogicalID unchanged, so
		// that call ends in the error path. On success currentID is reset to 0.
		if(openResult < 0){
			throwsExceptionByErrorResult(openResult);
		}else{
			isOpened = true;
			currentID = 0;
			// The binding finishes asynchronously in FpConnection, so FpService can still be null
			// when open returns; the overridden checkNotOpened waits for it on the next ISO call.
			if(openLogicalID == 1 || openLogicalID == 2){
				bindFpAidl();	
			}
		}
		Debug.debug("fingerprint open >>>>>");
	}
	@Override
	public synchronized int match(Fingerprint fingerprint1, Fingerprint fingerprint2)
			throws DeviceException {
		Debug.debug("<<<<<fingerprint match");
		checkNotOpened();
		checkPending();
		checkNull(fingerprint1);
		checkNull(fingerprint2);
		int similarValue = -999;
		
		if (openLogicalID == 0) {
			similarValue = FingerPrintInterface.match(fingerprint1.getFeature(), fingerprint1.getFeature().length, fingerprint2.getFeature(), fingerprint2.getFeature().length);
		} else if (openLogicalID == 1 || openLogicalID == 2) {
			similarValue = IsoFingerPrintInterface.match(fingerprint1.getFeature(), fingerprint1.getFeature().length, fingerprint2.getFeature(), fingerprint2.getFeature().length);
		}
		
		if(similarValue < 0){
			throwsExceptionByErrorResult(similarValue);
		}
		
		Debug.debug("fingerprint match>>>>>");
		return similarValue;
	}
	@Override
	public synchronized void listenForEnroll(final OperationListener listener, int timeout)
			throws DeviceException {

		// A second listenForEnroll while the first worker thread runs is refused here with -4;
		// checkIsRunEnroll below tests the same flag with -6.
		if(isRunEnroll){
			throw new DeviceException(-4);
		}
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(listener);
		// The worker receives the value returned by checkAndTransferTimeout, not the caller's
		// original timeout.
		timeout = checkAndTransferTimeout(timeout);
		checkIsRunEnroll();
		// Both enroll flags are set while the lock is held and before the thread starts, so a
		// concurrent call already sees them.
		isRunEnroll = true;
		isWaitingEnroll = true;
		Thread thread = new ListenForEnrollThread(listener,timeout);
		thread.start();
	}
	
	private void listenForEnrollBody(final OperationListener listener,int timeout){
		
		// The status callback is enabled and the listener registered before enroll starts, so
		// presses and removals during the blocking enroll call reach callbackStatus.
		IsoFingerPrintInterface.setStatusCallback();
		IsoJNIFingerprintListener isoJNIFingerprintListener = new IsoJNIFingerprintListener(){
			@Override
			public void callbackStatus(final int info) {
				// Each reported status is wrapped in a result whose getEnrollInfo returns that
				// status and whose result code is 0; a value other than 0, 1 or 2 is dropped
				// without notifying the listener.
				Debug.debug("fingerprint callbackStatus = "+info+",isRunEnroll"+isRunEnroll+",isWaitingEnroll = "+isWaitingEnroll);
				// 2: finger removed, 1: finger pressed, 0: no finger
				if(info == 2){
					handleResult(listener, new FingerprintRemoveOperationResult() {							
							@Override
							public int getEnrollInfo() {
								return info;
							}
							
							@Override
							public int getResultCode() {
								return 0;
							}
					});
				} else if (info == 1) {
					handleResult(listener, new FingerprintPressOperationResult() {							
							@Override
							public int getEnrollInfo() {
								return info;
							}
							
							@Override
							public int getResultCode() {
								return 0;
							}
					});
				} else if (info == 0){
					handleResult(listener, new FingerprintNoneOperationResult() {							
							@Override
							public int getEnrollInfo() {
								return info;
							}
							
							@Override
							public int getResultCode() {
								return 0;
							}
					});
				}
			}						
		};
		Debug.debug("fingerprint setFingerListener +++");
		IsoFingerPrintInterface.setFingerListener(isoJNIFingerprintListener);
		Debug.debug("fingerprint setFingerListener ---");

		Debug.debug("fingerprint enroll +++ isRunEnroll="+isRunEnroll+",isWaitingEnroll = "+isWaitingEnroll);
		// Blocks this worker thread until the native enroll ends; -1 is passed as the user ID, and
		// a positive return is later passed as the first argument to getUserFeature.
		final int enrollResult = IsoFingerPrintInterface.enroll(-1, timeout);
		Debug.debug("fingerprint enroll --- enrollResult="+enrollResult+",isRunEnroll="+isRunEnroll+",isWaitingEnroll = "+isWaitingEnroll);
		
		Debug.debug("fingerprint fingerprintEnrollOperationResult +++");
		// Three outcomes: this exact code becomes a timeout result carrying it, a positive value
		// becomes a result that reads the fingerprint on demand, and anything else, zero or
		// another negative code, becomes a None result with result code 0 and the code as its
		// enroll info.
		if (enrollResult == -2162798) {
			handleResult(listener, new FingerprintTimeoutOperationResult() {

				@Override
				public int getResultCode() {
					return enrollResult;
				}
			});	
		} else if (enrollResult > 0) {
			handleResult(listener, new FingerprintOperationResult() {

				@Override
				public int getResultCode() {
					return 0;
				}
				
				@Override
				public Fingerprint getFingerprint(int width, int height) {
					Fingerprint fingerprint = new Fingerprint();
					
					try {
						byte[] fingerprintFeature = null;
						int realLength = 0;
						// The caller gets only the first realLength bytes. For example, a return
						// of 512 copies 512 of these 8192 bytes. The feature read and the image and
						// WSQ captures run before that copy, so if any of them throws, the feature
						// stays unset and the partly filled Fingerprint is still returned.
						byte[] tempfeature = new byte[8192];
						Bitmap fingerprintBitmap = null;
						byte[] fingerprintWsqImage = null;
						
						// feature format depends on the opened logical ID
						realLength = IsoFingerPrintInterface.getUserFeature(enrollResult, tempfeature, openLogicalID == 1 ? 1 : 5);
						if(realLength < 0){
							throwsExceptionByErrorResult(realLength);
						}
						fingerprintBitmap = getIsoImage(0);
						fingerprintWsqImage = getWsqImage(4);
						
						fingerprintFeature = new byte[realLength];
						System.arraycopy(tempfeature, 0, fingerprintFeature, 0, realLength);
						
						fingerprint.setFeature(fingerprintFeature);
						fingerprint.setImage(fingerprintBitmap);
						fingerprint.setWsqImage(fingerprintWsqImage);
					} catch (DeviceException e) {
						e.printStackTrace();
					}
					
					return fingerprint;
				}
			});
		} else {
			handleResult(listener, new FingerprintNoneOperationResult() {							
					@Override
					public int getEnrollInfo() {
						return enrollResult;
					}
					
					@Override
					public int getResultCode() {
						return 0;
					}
			});
		}
		Debug.debug("fingerprint fingerprintEnrollOperationResult ---");
		// The flags are cleared only after handleResult returns, so a new listenForEnroll is
		// refused until the final result has been delivered.
		isWaitingEnroll = false;
		isRunEnroll = false;
	}
	
	/**
	 * Only forwards the listener and converted timeout to listenForEnrollBody on a new thread.
	 */
	private class ListenForEnrollThread extends Thread{
		private int timeout;
		public ListenForEnrollThread(OperationListener listener,int timeout){
			this.timeout = timeout;
			this.listener = listener;
		}
		private OperationListener listener;
		@Override
		public void run() {
			listenForEnrollBody(listener, timeout);
		}
	}
	

	@Override
	public FingerprintOperationResult waitForFingerprint(int timeout)
			throws DeviceException {
		Debug.debug("<<<<<fingerprint waitForFingerprint");
		synchronized (this) {
			checkNotOpened();
			checkPending();
			checkAndTransferTimeout(timeout);
			isRun = true;
			isWaiting = true;
		}
		waitForFingerprintBody(timeout);
		isWaiting = false;
		isRun = false;
		Debug.debug("fingerprint waitForFingerprint>>>>>");
		return operationResult;
	}
	@Override
	public synchronized void listenForFingerprint(final OperationListener listener,
			int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint listenForFingerprint");
		checkNotOpened();		
		checkPending();
		checkNull(listener);
		checkAndTransferTimeout(timeout);
		isRun = true;
		isWaiting = true;
		Thread thread = new ListenForFingerprintThread(listener,timeout);
		thread.start();
		Debug.debug("fingerprint listenForFingerprint>>>>>");
	}
	
	private class ListenForFingerprintThread extends Thread{
		int timeout;
		OperationListener listener;
		public ListenForFingerprintThread(OperationListener listener,int timeout){
			this.listener = listener;
			this.timeout = timeout;
		}
		@Override
		public void run() {
			waitForFingerprintBody(timeout);
			handleResult(listener, operationResult);
			isRun = false;
			isWaiting = false;
		}
	}
	
	/**
	 * Each run starts a fresh result object, so no fingerprint from an earlier run is carried into
	 * a failed one. Only the feature capture gets the timeout; the image reads follow it without
	 * one. For ID 0 no WSQ image is taken, so it stays null. Success sets result code 1; any
	 * DeviceException, from the pre-checks or the capture, is mapped by dealWithDeviceException,
	 * e.g. code -8 gives result code -4.
	 */
	private void waitForFingerprintBody(int timeout) {
		Debug.debug("<<<<<fingerprint waitForFingerprintBody");
		operationResult = new FingerprintOperationResultImpl();
		try {
			checkTimeoutBefore(timeout);
			checkNotWaiting();
			
			byte [] fingerpringFeature = null;
			Bitmap fingerprintBitmap = null;
			byte[] fingerprintWsqImage = null;
			
			if (openLogicalID == 0) {
				Debug.debug("<<<<<fingerprint waitForFingerprintBody  getFeature");
				fingerpringFeature = getFeature(timeout);
				Debug.debug("fingerprint waitForFingerprintBody  getFeature>>>>>");
				fingerprintBitmap = getImage();
				Debug.debug("fingerprintBitmap:"+fingerprintBitmap);
			} else if (openLogicalID == 1 || openLogicalID == 2) {
				
				Debug.debug("<<<<<fingerprint waitForFingerprintBody  getIsoFeature");
				fingerpringFeature = getIsoFeature(timeout, (openLogicalID == 1 ? 1 : 5));
				Debug.debug("fingerprint waitForFingerprintBody  getIsoFeature>>>>>");
				fingerprintBitmap = getIsoImage(0);
				
				fingerprintWsqImage = getWsqImage(4);
				Debug.debug("fingerprintBitmap:"+fingerprintBitmap);
				Debug.debug("fingerprintWsqImage:"+fingerprintWsqImage);
			}
			
			Fingerprint fingerprint = new Fingerprint();
			fingerprint.setFeature(fingerpringFeature);
			fingerprint.setImage(fingerprintBitmap);
			fingerprint.setWsqImage(fingerprintWsqImage);
			
			operationResult.setFingerprint(fingerprint);
			operationResult.setResultCode(1);
		} catch (DeviceException e) {
			e.printStackTrace();
			dealWithDeviceException(e);
		}
		Debug.debug("fingerprint waitForFingerprintBody>>>>>");
	}
	
	/**
	 * Reads the image into a 100 * 1024 = 102400 byte buffer; the native call reports the used
	 * length and the size through one-element arrays, and only the first pBufferLen[0] bytes are
	 * decoded. BitmapFactory returns null when those bytes do not decode, so the image may be null
	 * without an error.
	 */
	private Bitmap getImage() throws DeviceException{
		Bitmap image = null;
		byte []imageBuffer = new byte[100*1024];
		int[] pBufferLen = new int[1];
		int[] pImgWidth = new int[1];
		int[] pImgHeight = new int[1];
		int getLastImageResult = FingerPrintInterface.getLastImage(imageBuffer, imageBuffer.length, pBufferLen, pImgWidth, pImgHeight);
		if(getLastImageResult < 0){
			throwsExceptionByErrorResult(getLastImageResult);
		}else{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = pImgWidth[0];
			opts.outHeight = pImgHeight[0];
			image = BitmapFactory.decodeByteArray(imageBuffer, 0, pBufferLen[0], opts);
		}
		return image;
	}
	/**
	 * The native call fills up to 4096 bytes and writes the real length to pFeaLength[0]; that
	 * length, e.g. 498, is passed with the buffer to ByteConvert.subByteArray to build the
	 * returned array. The timeout is forwarded unchanged.
	 */
	private byte [] getFeature(int timeout) throws DeviceException{
		byte [] fingerpringFeature = null;
        int nFeaLength = 4096;
        int[] pFeaLength = new int[1];
        byte[] pFeature = new byte[nFeaLength];
        int getFeaResult = FingerPrintInterface.getFea(pFeature, nFeaLength, pFeaLength, timeout);
        if(getFeaResult < 0){
        	throwsExceptionByErrorResult(getFeaResult);
        }
        fingerpringFeature = ByteConvert.subByteArray(pFeature, pFeaLength[0]);
		return fingerpringFeature;
	}
	/**
	 * This translates exception codes into result codes: cancelled (-9) becomes 2, timeout (-8)
	 * becomes -4, and every other code becomes -3.
	 */
	private void dealWithDeviceException(DeviceException e){
		switch (e.getCode()) {
			case -9:
				operationResult.setResultCode(2);
				break;
			case -8:
				operationResult.setResultCode(-4);
				break;
			default:
				operationResult.setResultCode(-3);
				break;
		}
	}
	/**
	 * openLogicalID starts at 0, so ISO-only methods are refused with -2 both after an ID 0 open
	 * and before any open.
	 */
	private void checkOpenedIsoDevice() throws DeviceException {
		if(openLogicalID == 0){
			throw new DeviceException(-2);
		}
	}
	@Override
	public void checkNotOpened() throws DeviceException {
		super.checkNotOpened();
		if(openLogicalID != 0 && FpService == null){
			waitUntilNotifyOrTimeout(3 * 1000);
			if(FpService == null){
				throw new DeviceException(-2, "The exception that is thrown "
						+ "when an application attempts to perform a "
						+ "Time-consuming operation on its main thread."
				);
			}
		}
	}
	private void checkIsRunEnroll() throws DeviceException {
		if(isRunEnroll){
			throw new DeviceException(-6);
		}
	}
	
	@Override
	public int enroll(int userId, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint enroll");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(userId);
		checkNull(timeout);
		
		isRun = true;
		isWaiting = true;
		final int enrollResult = IsoFingerPrintInterface.enroll(userId, timeout);

		isWaiting = false;
		isRun = false;
		
		if(enrollResult < 0){
			throwsExceptionByErrorResult(enrollResult);
		}
		Debug.debug("fingerprint enroll>>>>>");
		return enrollResult;
	}
	
	@Override
	public int verifyAll(int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAll");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(timeout);
		
		isRun = true;
		isWaiting = true;
		int verifyAllResult = IsoFingerPrintInterface.verifyAll(timeout);
		isWaiting = false;
		isRun = false;
		
		if(verifyAllResult < 0){
			throwsExceptionByErrorResult(verifyAllResult);
		}		

		Debug.debug("fingerprint verifyAll>>>>>");
		return verifyAllResult;
	}
	
	@Override
	public int delAllFingers() throws DeviceException {
		Debug.debug("<<<<<fingerprint delAllFingers");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		int delAllFingersResult = IsoFingerPrintInterface.delAllFingers();
		if(delAllFingersResult < 0){
			throwsExceptionByErrorResult(delAllFingersResult);
		}
		Debug.debug("fingerprint delAllFingers>>>>>");
		return delAllFingersResult;
	}
	
	@Override
	public int delFinger(int userId) throws DeviceException {
		Debug.debug("<<<<<fingerprint delFinger");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(userId);
		
		int delFingerResult = IsoFingerPrintInterface.delFinger(userId);
		if(delFingerResult < 0){
			throwsExceptionByErrorResult(delFingerResult);
		}
		Debug.debug("fingerprint delFinger>>>>>");
		return delFingerResult;
	}
	
	@Override
	public int verifyAgainstUserId(int userId, int timeout) throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAgainstUserId");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(userId);
		checkNull(timeout);
		
		isRun = true;
		isWaiting = true;
		int verifyAgainstUserIdResult = IsoFingerPrintInterface.verifyAgainstUserId(userId, timeout);
		isWaiting = false;
		isRun = false;
		if(verifyAgainstUserIdResult < 0){
			throwsExceptionByErrorResult(verifyAgainstUserIdResult);
		}
		Debug.debug("fingerprint verifyAgainstUserId>>>>>");
		return verifyAgainstUserIdResult;
	}
	
	@Override
	public int verifyAgainstFingerprint(Fingerprint fingerprint, int timeout)
			throws DeviceException {
		Debug.debug("<<<<<fingerprint verifyAgainstFingerprint");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(fingerprint);
		checkNull(timeout);
		
		isRun = true;
		isWaiting = true;
		int verifyAgainstFeatureResult = IsoFingerPrintInterface.verifyAgainstFeature(fingerprint.getFeature(), timeout);
		isWaiting = false;
		isRun = false;
		if(verifyAgainstFeatureResult < 0){
			throwsExceptionByErrorResult(verifyAgainstFeatureResult);
		}
		
		Debug.debug("fingerprint verifyAgainstFingerprint>>>>>");
		return verifyAgainstFeatureResult;
	}
	
	@Override
	public int[] listAllFingersStatus() throws DeviceException {
		Debug.debug("<<<<<fingerprint listAllFingersStatus");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		
		// Fixed 100-slot array filled in place by the native call and returned whole; the native
		// return value is only checked for being negative, and slots the call leaves unwritten
		// stay 0.
		int[] fingerExist = new int[100];
		int listAllFingersStatusResult = IsoFingerPrintInterface.listAllFingersStatus(fingerExist);
		if(listAllFingersStatusResult < 0){
			throwsExceptionByErrorResult(listAllFingersStatusResult);
		}
		
		Debug.debug("fingerprint listAllFingersStatus>>>>>");
		return fingerExist;
	}
	
	@Override
	public int storeFeature(int userId, Fingerprint fingerprint) throws DeviceException {
		Debug.debug("<<<<<fingerprint storeFeature");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(userId);
		checkNull(fingerprint);
		
		// userId and the feature bytes go to the native storeFeature; the non-negative return is
		// passed back unchanged.
		int StoreFeatureResult = IsoFingerPrintInterface.storeFeature(userId, fingerprint.getFeature());
		if(StoreFeatureResult < 0){
			throwsExceptionByErrorResult(StoreFeatureResult);
		}
		
		Debug.debug("fingerprint storeFeature>>>>>");
		return StoreFeatureResult;
	}
	
	/**
	 * Asks for a 256 by 360 image in the given format into a 102400-byte buffer; the native return
	 * is the byte count, e.g. 30000 means the first 30000 bytes are decoded into the Bitmap. The
	 * capture paths ask for format 0, getFingerprint for its flag.
	 */
	private Bitmap getIsoImage(int isoFormat) throws DeviceException{
		Debug.debug("<<<<<fingerprint getIsoImage");
		Bitmap image = null;
		byte []imageBuffer = new byte[100*1024];
		final int pImgWidth = 256,pImgHeight = 360;
		final int getImageResult = IsoFingerPrintInterface.getImage(imageBuffer, pImgWidth, pImgHeight, isoFormat);
		if(getImageResult < 0){
			throwsExceptionByErrorResult(getImageResult);
		}else{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outWidth = pImgWidth;
			opts.outHeight = pImgHeight;
			image = BitmapFactory.decodeByteArray(imageBuffer, 0, getImageResult, opts);
		}
		Debug.debug("fingerprint getIsoImage , result = "+getImageResult+">>>>>");
		return image;
	}
	/**
	 * Same native call as getIsoImage, but the returned byte count is copied as raw bytes rather
	 * than decoded; every caller in this class passes format 4.
	 */
	private byte[] getWsqImage(int isoFormat) throws DeviceException {
		Debug.debug("<<<<<fingerprint getWsqImage");
		byte []imageBuffer = new byte[100*1024];
		final int pImgWidth = 256,pImgHeight = 360;
		final int getImageResult = IsoFingerPrintInterface.getImage(imageBuffer, pImgWidth, pImgHeight, isoFormat);
		byte[] wsqImage = null;
		if(getImageResult < 0){
			throwsExceptionByErrorResult(getImageResult);
		}else{
			wsqImage = new byte[getImageResult];
			System.arraycopy(imageBuffer, 0, wsqImage, 0, getImageResult);
		}
		Debug.debug("fingerprint getWsqImage>>>>>");
		return wsqImage;
	}
	/**
	 * The feature is read into an 8192-byte buffer, and the non-negative return is the length
	 * handed to ByteConvert.subByteArray; anFormat is 1 or 5 from the capture path, or the
	 * caller's flag from getFingerprint.
	 */
	private byte [] getIsoFeature(int timeout, int anFormat) throws DeviceException{
		Debug.debug("<<<<<fingerprint getIsoFeature");
		final byte  []arryFea = new byte[8192];
		final int getFeatureExtResult = IsoFingerPrintInterface.getFeaExt(arryFea, timeout, anFormat);
		if(getFeatureExtResult < 0){
			throwsExceptionByErrorResult(getFeatureExtResult);
		}
		final byte [] fingerpringFeature = ByteConvert.subByteArray(arryFea, getFeatureExtResult);
		Debug.debug("fingerprint getIsoFeature , getFeaExt result = "+getFeatureExtResult+">>>>>");
		return fingerpringFeature;
	}
	
	@Override
	public Fingerprint getFingerprint(int userId, int flag) throws DeviceException {
		Debug.debug("<<<<<fingerprint getFingerprint for userID, type");
		
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(userId);
		checkNull(flag);
		
		final Fingerprint fingerprint = new Fingerprint();
		// FOREVER (-1) is passed to the native capture as is. The flag selects both the feature
		// format and the image format, while the WSQ image always uses format 4. userId is checked
		// but not passed to the device.
		final byte []arryFea = getIsoFeature(FOREVER, flag);
		fingerprint.setFeature(arryFea);
		final Bitmap bitmap = getIsoImage(flag);
		fingerprint.setImage(bitmap);
		final byte [] wsqImage = getWsqImage(4);
		fingerprint.setWsqImage(wsqImage);
		
		Debug.debug("fingerprint getFingerprint for userID, type>>>>>");
		
		return fingerprint;
	}
	
	@Override
	public Fingerprint getFingerprint(int flag) throws DeviceException {
		Debug.debug("<<<<<fingerprint getFingerprint for type");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(flag);
		
		final Fingerprint fingerprint = new Fingerprint();
		final byte []arryFea = getIsoFeature(FOREVER, flag);
		fingerprint.setFeature(arryFea);
		final Bitmap bitmap = getIsoImage(flag);
		fingerprint.setImage(bitmap);
		final byte [] wsqImage = getWsqImage(4);
		fingerprint.setWsqImage(wsqImage);
		
		Debug.debug("fingerprint getFingerprint for type>>>>>");
		return fingerprint;
	}

	@Override
	public int convertFormat(Fingerprint aSrc, int anSrcFormat, Fingerprint aDst,
			int anDstFormat) throws DeviceException {
		Debug.debug("<<<<<fingerprint convertFormat");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(aSrc);
		checkNull(anSrcFormat);
		checkNull(aDst);
		checkNull(anDstFormat);
		
		final int fp_iso_size = IsoFingerPrintInterface.convertFormat(aSrc.getFeature(),anSrcFormat, aDst.getFeature(), anDstFormat);
		
		if(fp_iso_size < 0){
			throwsExceptionByErrorResult(fp_iso_size);
		}
		
		Debug.debug("fingerprint convertFormat>>>>>");
		return fp_iso_size;
	}
	@Override
	public int getId() throws DeviceException {
		Debug.debug("<<<<<fingerprint getId");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();

		int getIdResult = IsoFingerPrintInterface.getId();
		
		if(getIdResult < 0){
			throwsExceptionByErrorResult(getIdResult);
		}
		
		Debug.debug("fingerprint getId>>>>>");
		return getIdResult;
	}

	/* AIDL */
	private final String PACKAGE_NAME="com.wizarpos.wizarviewagentassistant";
	/**
	 * Component of the helper service: bindFpAidl starts and binds it, and close stops and unbinds
	 * it using an intent built the same way.
	 */
	private final String SERVICE_NAME="com.wizarpos.wizarviewagentassistant.FPHelperService";
	/**
	 * Remote proxy set in onServiceConnected and cleared in close; while it is null the four
	 * service-backed methods fail with -2, and checkNotOpened waits for it.
	 */
	private IFPHelper FpService;
	/**
	 * Created on the first bind after open and dropped in close; close tests it to decide whether
	 * to stop and unbind.
	 */
	private FpConnection conn ;

	@SuppressWarnings("deprecation")
	private void bindFpAidl() throws DeviceException{
		Debug.debug("<<<<<fingerprint bindFpAidl");
		Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		context.startService(intent);
		if(conn == null){
			conn = new FpConnection();
		}
		context.bindService(intent, conn, Service.BIND_AUTO_CREATE);
		if(!isOpened){
			throw new DeviceException(-6);
		}
		Debug.debug("fingerprint bindFpAidl>>>>>");
	}

	private class FpConnection implements ServiceConnection{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Debug.debug("<<<<<fingerprint FpConnection onServiceConnected");
			// asInterface turns the binder into the IFPHelper proxy; from here on the
			// service-backed methods and checkNotOpened see a non-null FpService.
			FpService = IFPHelper.Stub.asInterface(service);
			Debug.debug("fingerprint onServiceConnected FpService = "+FpService+">>>>>");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}
	
	@Override
	public int compare(byte[] arryISObuffer1, byte[] arryISObuffer2) throws RemoteException,DeviceException{
		Debug.debug("<<<<<fingerprint compare");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(arryISObuffer1);
		checkNull(arryISObuffer2);
		
		int result = -999;
		if (FpService != null) {
			result = FpService.compare(arryISObuffer1, arryISObuffer2);
			Debug.debug("fingerprint compare result = "+result+">>>>>");
		}else{
			throw new DeviceException(-2);
		}
		return result;
	}

	@Override
	public int[] identify(byte[] targetISObuffer, List arryISObuffers,int candidatesRequested) throws RemoteException,DeviceException{
		Debug.debug("<<<<<fingerprint identify");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(targetISObuffer);
		checkNull(arryISObuffers);
		checkNull(candidatesRequested);
		
		int[] result = null;
		if (FpService != null) {
			result = FpService.identifyFmds(targetISObuffer, arryISObuffers, 21474, candidatesRequested);
			Debug.debug("fingerprint identify result = "+result.length+" >>>>>");
		}else{
			throw new DeviceException(-2);
		}
		
		return result;
	}
	
	@Override
	public byte[] convertFormat(byte[] dataBuffer, int srcFormat, int outFormat) throws RemoteException,DeviceException{
		Debug.debug("<<<<<fingerprint convertFormat");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(dataBuffer);
		
		byte[] result = null;
		if (FpService != null) {
			result = FpService.convertFormat(dataBuffer, srcFormat, outFormat);
			Debug.debug("fingerprint convertFormat result = "+result.length+" >>>>>");
		}else{
			throw new DeviceException(-2);
		}
		
		
		return result;
	}

	@Override
	public int compareByFormat(byte[] arryBuffer1, int format1,
			byte[] arryBuffer2, int format2) throws RemoteException,DeviceException{
		Debug.debug("<<<<<fingerprint compareByFormat");
		checkNotOpened();		
		checkOpenedIsoDevice();
		checkPending();
		checkNull(arryBuffer1);
		checkNull(arryBuffer2);
		
		int result = -999;
		if (FpService != null) {
			result = FpService.compareByFormat(arryBuffer1, format1, arryBuffer2, format2);
			Debug.debug("fingerprint compareByFormat result = "+result+" >>>>>");
		}else{
			throw new DeviceException(-2);
		}
		return result;
	}
	/* AIDL */
}
