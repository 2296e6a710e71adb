package com.meltatia.sdk.common;

import android.os.Build;

public class Common {

	/**
	 * The terminal's model name.
	 */
	public static String getModel() {
		// AbstractDevice.getDeviceType looks for the model names in this value.
		return Build.MODEL;
	}
}
