package com.meltatia.fingerprint;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meltatia.fingerprint.aidl.IFPHelper;
import com.meltatia.jniinterface.IsoFingerPrintInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fingerprint helper service that FingerprintDeviceImpl binds for the ISO
 * module. It scores and converts ISO features as the simulated module does. Tests and the example
 * hand its binder to the host for bindService.
 */
public class FPHelperStandIn extends Service {

	private final IFPHelper.Stub binder = new IFPHelper.Stub() {
		@Override
		public int compare(byte[] fmd1, byte[] fmd2) {
			return IsoFingerPrintInterface.match(fmd1, fmd1.length, fmd2, fmd2.length);
		}

		/** The indexes of the candidates scoring above the threshold, best first, at most as many as asked. */
		@Override
		public int[] identifyFmds(byte[] target, List fmds, int threshold, int candidatesRequested) {
			List<int[]> found = new ArrayList<int[]>();
			for (int i = 0; i < fmds.size(); i++) {
				int score = compare(target, (byte[]) fmds.get(i));
				if (score > threshold)
					found.add(new int[] { i, score });
			}
			found.sort((a, b) -> b[1] - a[1]);
			int[] indexes = new int[Math.min(candidatesRequested, found.size())];
			for (int i = 0; i < indexes.length; i++)
				indexes[i] = found.get(i)[0];
			return indexes;
		}

		@Override
		public byte[] convertFormat(byte[] data, int srcFormat, int outFormat) {
			byte[] out = new byte[data.length];
			int length = IsoFingerPrintInterface.convertFormat(data, srcFormat, out, outFormat);
			return length < 0 ? new byte[0] : out;
		}

		@Override
		public int compareByFormat(byte[] data1, int format1, byte[] data2, int format2) {
			if (data1.length == 0 || data1[0] != format1 || data2.length == 0 || data2[0] != format2)
				return -22;
			return compare(data1, data2);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
