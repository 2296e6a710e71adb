package com.meltatia.jniinterface;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Stand-in for the terminal's security module driver: a simulated HSM. It keeps RSA key pairs by
 * alias, certificates by type (1 to 4; a pair's own certificate is type 2) and alias, SM4 keys by
 * ID, the slot for the UnionPay private key, and a tamper value. injectSM4Key and tamper are what
 * the factory and an attacker do. Negative returns are errno-like: 2 not found, 5 I/O, 22
 * argument.
 */
public class HSMInterface {

	private static final int ENOENT = -2, EIO = -5, EINVAL = -22;
	private static final int PUBLIC_KEY_CERTIFICATE = 2;

	private static final Map<String, KeyPair> keyPairs = new HashMap<String, KeyPair>();
	private static final Map<Integer, Map<String, byte[]>> certificates = new HashMap<Integer, Map<String, byte[]>>();
	private static final Map<Integer, byte[]> sm4Keys = new HashMap<Integer, byte[]>();
	private static final SecureRandom random = new SecureRandom();
	private static byte[] unionPayPrivateKey;
	private static int tamperValue;

	/** Injects a 16-byte SM4 key under an ID, as the factory does. */
	public static synchronized void injectSM4Key(int keyID, byte[] key) {
		sm4Keys.put(keyID, key.clone());
	}

	/** Sets the tamper value that the sensors report; 0 is untouched. */
	public static synchronized void tamper(int value) {
		tamperValue = value;
	}

	public static synchronized byte[] unionPayPrivateKey() {
		return unionPayPrivateKey;
	}

	public static int open() {
		return 0;
	}

	public static int close() {
		return 0;
	}

	public static synchronized int isTampered() {
		return tamperValue;
	}

	public static synchronized int resetSensorStatus() {
		tamperValue = 0;
		return 0;
	}

	public static int getRandom(byte[] buf, int len) {
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, buf, 0, len);
		return len;
	}

	/** algorithm 1 is RSA. */
	public static synchronized int generateKeyPair(String alias, int algorithm, int keySize) {
		if (algorithm != 1)
			return EINVAL;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize, random);
			keyPairs.put(alias, generator.generateKeyPair());
			return 0;
		} catch (GeneralSecurityException e) {
			return EIO;
		}
	}

	public static synchronized int deleteKeyPair(String alias) {
		return keyPairs.remove(alias) == null ? ENOENT : 0;
	}

	public static synchronized int injectPublicKeyCertificate(String alias, String aliasPrivateKey, byte[] cert, int len, int dataFormat) {
		if (!keyPairs.containsKey(aliasPrivateKey))
			return ENOENT;
		return injectRootCertificate(PUBLIC_KEY_CERTIFICATE, alias, cert, len, dataFormat);
	}

	/** The certificate must parse as X.509. */
	public static synchronized int injectRootCertificate(int certType, String alias, byte[] cert, int len, int dataFormat) {
		byte[] bytes = Arrays.copyOf(cert, len);
		try {
			CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
		} catch (GeneralSecurityException e) {
			return EINVAL;
		}
		Map<String, byte[]> ofType = certificates.get(certType);
		if (ofType == null)
			certificates.put(certType, ofType = new LinkedHashMap<String, byte[]>());
		ofType.put(alias, bytes);
		return 0;
	}

	public static synchronized int getCertificate(int certType, String alias, byte[] buf, int len, int dataFormat) {
		Map<String, byte[]> ofType = certificates.get(certType);
		byte[] cert = ofType == null ? null : ofType.get(alias);
		if (cert == null)
			return ENOENT;
		if (cert.length > len)
			return EINVAL;
		System.arraycopy(cert, 0, buf, 0, cert.length);
		return cert.length;
	}

	public static synchronized int deleteCertificate(int certType, String alias) {
		Map<String, byte[]> ofType = certificates.get(certType);
		return ofType == null || ofType.remove(alias) == null ? ENOENT : 0;
	}

	/** The aliases of a type joined by ':'; returns the length written. */
	public static synchronized int queryCertLabels(int certType, byte[] data, int len) {
		Map<String, byte[]> ofType = certificates.get(certType);
		byte[] labels = (ofType == null ? "" : String.join(":", ofType.keySet())).getBytes();
		if (labels.length > len)
			return EINVAL;
		System.arraycopy(labels, 0, data, 0, labels.length);
		return labels.length;
	}

	/** A DER PKCS#10 request for the pair's public key with subject CN=cn, signed SHA-256 with RSA. */
	public static synchronized int generateCSR(String alias, String cn, byte[] buf, int len) {
		KeyPair pair = keyPairs.get(alias);
		if (pair == null)
			return ENOENT;
		try {
			byte[] csr = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + cn), pair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
			if (csr.length > len)
				return EINVAL;
			System.arraycopy(csr, 0, buf, 0, csr.length);
			return csr.length;
		} catch (Exception e) {
			return EIO;
		}
	}

	/** RSA with PKCS#1 padding under the pair's public key. */
	public static int doRSAEncrypt(String alias, byte[] plain, byte[] out, int len) {
		return rsa(Cipher.ENCRYPT_MODE, alias, plain, out, len);
	}

	/** RSA with PKCS#1 padding under the pair's private key. */
	public static int doRSADecrypt(String alias, byte[] cipher, byte[] out, int len) {
		return rsa(Cipher.DECRYPT_MODE, alias, cipher, out, len);
	}

	private static synchronized int rsa(int mode, String alias, byte[] in, byte[] out, int len) {
		KeyPair pair = keyPairs.get(alias);
		if (pair == null)
			return ENOENT;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate());
			byte[] result = cipher.doFinal(in);
			if (result.length > len)
				return EINVAL;
			System.arraycopy(result, 0, out, 0, result.length);
			return result.length;
		} catch (GeneralSecurityException e) {
			return EIO;
		}
	}

	public static synchronized int saveUnionPayPrivateKey(byte[] key, int len) {
		unionPayPrivateKey = Arrays.copyOf(key, len);
		return 0;
	}

	public static synchronized int deleteUnionPayPrivateKey() {
		if (unionPayPrivateKey == null)
			return ENOENT;
		unionPayPrivateKey = null;
		return 0;
	}

	/** keyType 0 is an SM4 key. */
	public static synchronized boolean isKeyExist(int keyID, int keyType) throws NoSuchMethodException {
		return keyType == 0 && sm4Keys.containsKey(keyID);
	}

	/**
	 * Encrypts data in place with the SM4 key, ECB, and returns its length. The IV is not used in
	 * ECB.
	 */
	public static synchronized int keyEncrypt(int keyID, int keyType, int mode, byte[] data, byte[] iv) throws NoSuchMethodException {
		byte[] key = keyType == 0 ? sm4Keys.get(keyID) : null;
		if (key == null)
			return ENOENT;
		if (mode != 0 || data.length % 16 != 0)
			return EINVAL;
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		for (int offset = 0; offset < data.length; offset += 16)
			engine.processBlock(data, offset, data, offset);
		return data.length;
	}
}
