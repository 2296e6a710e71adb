package com.meltatia.sdk.rfcardreader.impl;

import android.util.Log;

import com.meltatia.sdk.util.Debug;

import java.util.Arrays;

public class RFCardUtil {
	/**
	 * Returns the bytes after the first three of eventData, or null when eventData is null or has
	 * three bytes or fewer.
	 */
	public static byte[] getCardID(byte[] eventData) {
		Debug.debug("<<<<< RFCardUtil getCardID");
		byte[] ret = null;
		Log.d("ATSLength", "eventData.length = " + (eventData == null ? "null" : String.valueOf(eventData.length)));
		// the card ID follows the first three bytes of the event data
		if(eventData != null && eventData.length > 3){
			// The copy is new, so changes to it leave eventData untouched.
			ret = Arrays.copyOfRange(eventData, 3, eventData.length);
		}
		Debug.debug(" RFCardUtil getCardID>>>>>");
		return ret;
	}
}
