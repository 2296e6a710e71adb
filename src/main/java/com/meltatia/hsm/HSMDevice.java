package com.meltatia.hsm;

import com.meltatia.DeviceException;

import javax.security.auth.x500.X500Principal;

/**
 * The hardware security module: tamper state, random numbers, RSA key pairs by alias, the
 * certificates that go with them, and RSA encryption with a pair's keys.
 */
public interface HSMDevice {

	void open() throws DeviceException;

	/**
	 * The logical ID picks which module is opened.
	 */
	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	boolean isTampered() throws DeviceException;

	byte[] generateRandom(int length) throws DeviceException;

	/**
	 * algorithm 1 (RSA), keySize 2048.
	 */
	void generateKeyPair(String alias, int algorithm, int keySize) throws DeviceException;

	/**
	 * The pair is named by its private key alias, the same alias that generateKeyPair was given.
	 */
	boolean deleteKeyPair(String aliasPrivateKey) throws DeviceException;

	/**
	 * Binds a certificate to a key pair that already exists, found by its private key alias.
	 */
	boolean injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] bufCert, int dataFormat) throws DeviceException;

	/**
	 * certType 1, 3 or 4.
	 */
	boolean injectRootCertificate(int certType, String alias, byte[] bufCert, int dataFormat) throws DeviceException;

	byte[] getCertificate(int certType, String alias, int dataFormat) throws DeviceException;

	boolean deleteCertificate(int certType, String alias) throws DeviceException;

	/**
	 * The aliases of the certificates of a type, or null when there are none.
	 */
	String[] queryCertificates(int certType) throws DeviceException;

	/**
	 * A PKCS#10 request for the pair's public key, named by the subject's CN.
	 */
	byte[] generateCSR(String aliasPrivateKey, X500Principal subject) throws DeviceException;

	/**
	 * Uses the pair stored under aliasPrivateKey, so generateKeyPair must have created it first.
	 * The algorithm is that of the pair: 1 for RSA.
	 */
	byte[] encrypt(int algorithm, String aliasPrivateKey, byte[] bufPlain) throws DeviceException;

	/**
	 * Give this what encrypt returned for the same algorithm and alias.
	 */
	byte[] decrypt(int algorithm, String aliasPrivateKey, byte[] bufCipher) throws DeviceException;

	long getFreeSpace() throws DeviceException;
}
