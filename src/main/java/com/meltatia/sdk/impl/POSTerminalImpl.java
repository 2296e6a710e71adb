package com.meltatia.sdk.impl;

import android.content.Context;

/**
 * Holds the application's Context, which the devices that talk to other apps need. An app hands
 * it in once with init before it opens such a device.
 */
public class POSTerminalImpl {

	private static Context context;

	/**
	 * The application context is held rather than the one passed in, so this static field keeps no
	 * activity alive.
	 */
	public static void init(Context appContext) {
		Context application = appContext.getApplicationContext();
		// appContext is kept only where getApplicationContext returns null.
		context = application != null ? application : appContext;
	}

	/**
	 * Returns null until init has run.
	 */
	public static Context getAndoridContext() {
		return context;
	}
}
