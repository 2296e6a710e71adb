package com.meltatia.pinpadui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the PIN pad UI app, which receives the settings that
 * PINPadDeviceImpl.setGUIConfiguration(String, String) broadcasts. It applies each setting to its
 * own table and answers through the system property that the SDK polls: "token,0".
 */
public class PINPadUIStandIn extends BroadcastReceiver {

	public static final String ACTION = "android.intent.action.PINPAD_STATUS_CHANGED";
	/** The settings applied, by key. */
	public static final Map<String, Object> settings = new HashMap<String, Object>();

	/** Registers the stand-in with the host, as installing the app would. */
	public static void register(Context context) {
		context.registerReceiver(new PINPadUIStandIn(), new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || !"config".equals(extras.getString("cmd")))
			return;
		for (String key : extras.keySet()) {
			if (!key.equals("token") && !key.equals("cmd") && !key.equals("package"))
				settings.put(key, extras.get(key));
		}
		SystemProperties.set("wp.pinpad.ui.config.result", extras.getInt("token") + ",0");
	}
}
