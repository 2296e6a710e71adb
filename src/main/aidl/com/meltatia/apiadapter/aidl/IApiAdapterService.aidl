package com.meltatia.apiadapter.aidl;

/** The adapter service through which some models print. */
interface IApiAdapterService {
    int open(IBinder token);
    int close();
    int queryStatus();
    int write(in byte[] data, int length);
}
