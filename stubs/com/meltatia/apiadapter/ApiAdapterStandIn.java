package com.meltatia.apiadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltatia.apiadapter.aidl.IApiAdapterService;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the adapter service through which the D3 and W22 models print. It keeps what it is
 * sent and answers queryStatus with 0 while it has paper. Tests and the example hand its binder to
 * the host for bindService.
 */
public class ApiAdapterStandIn extends Service {

	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	public static volatile boolean opened;
	public static volatile boolean hasPaper = true;

	/** Everything written since the last call, which clears it. */
	public static synchronized byte[] takeReceived() {
		byte[] bytes = received.toByteArray();
		received.reset();
		return bytes;
	}

	private final IApiAdapterService.Stub binder = new IApiAdapterService.Stub() {
		@Override
		public int open(IBinder token) {
			opened = true;
			return 0;
		}

		@Override
		public int close() {
			opened = false;
			return 0;
		}

		@Override
		public int queryStatus() {
			return hasPaper ? 0 : 1;
		}

		@Override
		public int write(byte[] data, int length) {
			synchronized (ApiAdapterStandIn.class) {
				received.write(data, 0, length);
			}
			return length;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
