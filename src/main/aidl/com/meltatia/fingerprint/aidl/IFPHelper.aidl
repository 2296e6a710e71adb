package com.meltatia.fingerprint.aidl;

/** The fingerprint helper service that compares, identifies and converts ISO features. */
interface IFPHelper {
    int compare(in byte[] fmd1, in byte[] fmd2);
    int[] identifyFmds(in byte[] target, in List fmds, int threshold, int candidatesRequested);
    byte[] convertFormat(in byte[] data, int srcFormat, int outFormat);
    int compareByFormat(in byte[] data1, int format1, in byte[] data2, int format2);
}
