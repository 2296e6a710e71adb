/*
 * Static argument checks that HSMDeviceImpl runs before its native calls. Each check throws
 * DeviceException with code -7 on a bad value and returns true otherwise, so callers rely on the
 * exception and ignore the return value; checkX500PrincipalForCN instead returns the extracted
 * common name.
 */
package com.meltatia.sdk.hsm.impl;

import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.sdk.util.Debug;

import javax.security.auth.x500.X500Principal;

public class ParameterUtils {

	/**
	 * Any value of 1 or more passes; 0 and negatives fail.
	 */
	public static boolean checkLengthByInt(int length) throws DeviceException{
		if (length < 1) {
			throw new DeviceException(-7);
		}
		return true;
	}

	/**
	 * Only algorithm 1 is accepted.
	 */
	public static boolean checkAlgorithm(int algorithm) throws DeviceException {
		if (algorithm != 1) {
			throw new DeviceException(-7);
		}
		return true;
	}

	/**
	 * Only the key size 2048 is accepted.
	 */
	public static boolean checkAlgorithmKeySize(int keySize) throws DeviceException {
		if (keySize != 2048) {
			throw new DeviceException(-7);
		}
		return true;
	}

	/**
	 * Rejects null and the empty string; an alias of only spaces passes.
	 */
	public static boolean checkAlias(String alias) throws DeviceException {
		if (alias == null || alias.equals("")) {
			throw new DeviceException(-7);
		}
		return true;
	}

	/**
	 * Only null is rejected; a zero-length array passes.
	 */
	public static boolean checkBuff(byte[] buff) throws DeviceException {
		if (buff == null) {
			throw new DeviceException(-7);
		}
		return true;
	}

	public static boolean checkCertFormat(int certFormat) throws DeviceException {
		if (certFormat != 0) {
			throw new DeviceException(-7);
		}
		return true;
	}

	/**
	 * Root certificates allow types 1, 3 and 4, while checkCertType below also allows 2.
	 */
	public static boolean checkRootCertType(int certType) throws DeviceException {
		if (certType != 3&&certType!=4
				&&certType!=1) {
			throw new DeviceException(-7);
		}
		return true;
	}

	public static boolean checkCertType(int certType) throws DeviceException {
		if (certType != 3
				&&certType != 2
				&&certType!=4
				&&certType!=1) {
			throw new DeviceException(-7);
		}
		return true;
	}


	public static String checkX500PrincipalForCN(X500Principal subject) throws DeviceException{
		Debug.debug("<<<<< ParameterUtils checkX500PrincipalForCN");
		// getName returns the RFC 2253 form, so "CN=pos1,O=Shop" splits into "CN=pos1" and
		// "O=Shop" and "pos1" is returned. Parts that do not split into exactly two pieces on "="
		// are skipped, the key match ignores case, and no match throws -7.
		String principal =subject.getName();
		Log.d("principal", "principal"+principal);
		String[] tmps=principal.split(",");
		String cn=null;
		if (tmps.length<=0) {
			Debug.debug(" ParameterUtils checkX500PrincipalForCN>>>>>");
			throw new DeviceException(-7,"no common name!");
		}

		for(String tmp:tmps){
			String[] subTmps=tmp.split("=");
			if (subTmps.length!=2) {
				continue;
			}
			String subT=subTmps[0].toUpperCase();
			if (subT.equals("CN")) {
				cn=subTmps[1];
				Log.d("principal", "cn"+cn);
				return cn;
			}
		}

		Debug.debug(" ParameterUtils checkX500PrincipalForCN>>>>>");
		throw new DeviceException(-7,"no common name!");


	}

}
