package com.meltatia.sdk.hsm.impl;

import static com.meltatia.Codes.code;
import static org.junit.Assert.*;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.HSMInterface;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HSMDeviceImplTest {

	HSMDeviceForUnionpay hsm = (HSMDeviceForUnionpay) HSMDeviceImpl.getInstance();

	@Before
	public void setUp() throws Exception {
		hsm.open();
	}

	@After
	public void tearDown() throws Exception {
		try {
			hsm.close();
		} catch (DeviceException e) {
			// closed by the test
		}
	}

	static byte[] certificate(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		X500Name subject = new X500Name("CN=" + name);
		return new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
				subject, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
	}

	@Test
	public void openCloseAndCancel() throws Exception {
		assertEquals(-1, code(() -> hsm.open()));
		assertEquals(-4, code(() -> hsm.cancelRequest()));
		assertEquals(-2, code(() -> hsm.getFreeSpace()));
		hsm.close();
		assertEquals(-1, code(() -> hsm.close()));
		assertEquals(-1, code(() -> hsm.generateRandom(8)));
		assertEquals(-7, code(() -> hsm.open(1)));
	}

	@Test
	public void tamperReadingAndReset() throws Exception {
		HSMDeviceImpl impl = (HSMDeviceImpl) hsm;
		HSMInterface.tamper(0x8000);
		assertFalse(hsm.isTampered());
		assertEquals(0x8000, impl.getIsTampered());
		HSMInterface.tamper(0x8001);
		assertTrue(hsm.isTampered());
		assertTrue(hsm.resetSensorStatus());
		assertEquals(0, impl.getIsTampered());
		assertFalse(hsm.isTampered());
	}

	@Test
	public void generateRandom() throws Exception {
		byte[] first = hsm.generateRandom(16);
		assertEquals(16, first.length);
		assertFalse(Arrays.equals(first, hsm.generateRandom(16)));
		assertEquals(-7, code(() -> hsm.generateRandom(0)));
	}

	@Test
	public void keyPairsAndTheUnionPaySlot() throws Exception {
		hsm.generateKeyPair("pair", 1, 2048);
		assertTrue(hsm.deleteKeyPair("pair"));
		assertEquals(-6, code(() -> hsm.deleteKeyPair("pair")));
		assertEquals(-7, code(() -> hsm.generateKeyPair("pair", 2, 2048)));
		assertEquals(-7, code(() -> hsm.generateKeyPair("pair", 1, 1024)));
		assertEquals(-7, code(() -> hsm.generateKeyPair("", 1, 2048)));

		assertFalse(hsm.injectPrivateKey(new byte[] { 1, 2, 3 }, 0));
		assertNull(HSMInterface.unionPayPrivateKey());
		ShadowSystemProperties.override("ro.meltatia.logo", "CUP");
		assertTrue(hsm.injectPrivateKey(new byte[] { 1, 2, 3 }, 0));
		assertArrayEquals(new byte[] { 1, 2, 3 }, HSMInterface.unionPayPrivateKey());
		assertEquals(-7, code(() -> hsm.injectPrivateKey(new byte[1], 1)));
		assertTrue(hsm.deleteKeyPair("pk2048"));
		assertNull(HSMInterface.unionPayPrivateKey());
		assertFalse(hsm.deleteKeyPair("pk2048"));
	}

	@Test
	public void certificates() throws Exception {
		byte[] root = certificate("Root");
		byte[] own = certificate("Terminal");
		assertNull(hsm.queryCertificates(1));
		assertTrue(hsm.injectRootCertificate(1, "root", root, 0));
		assertTrue(hsm.injectRootCertificate(1, "根证书", root, 0));
		assertArrayEquals(root, hsm.getCertificate(1, "root", 0));
		assertArrayEquals(new String[] { "root", "根证书" }, hsm.queryCertificates(1));
		assertTrue(hsm.deleteCertificate(1, "root"));
		assertArrayEquals(new String[] { "根证书" }, hsm.queryCertificates(1));
		assertEquals(-6, code(() -> hsm.getCertificate(1, "root", 0)));
		assertEquals(-6, code(() -> hsm.injectRootCertificate(3, "bad", new byte[] { 1, 2 }, 0)));
		assertEquals(-7, code(() -> hsm.injectRootCertificate(2, "root", root, 0)));
		assertEquals(-7, code(() -> hsm.getCertificate(5, "root", 0)));
		assertEquals(-7, code(() -> hsm.getCertificate(1, "root", 1)));

		assertEquals(-6, code(() -> hsm.injectPublicKeyCertificate("own", "nopair", own, 0)));
		hsm.generateKeyPair("owner", 1, 2048);
		assertTrue(hsm.injectPublicKeyCertificate("own", "owner", own, 0));
		assertArrayEquals(own, hsm.getCertificate(2, "own", 0));
	}

	@Test
	public void csrNamesTheCnAndCarriesThePairsKey() throws Exception {
		hsm.generateKeyPair("csr", 1, 2048);
		byte[] der = hsm.generateCSR("csr", new X500Principal("O=Shop, CN=Terminal 7"));
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(new PKCS10CertificationRequest(der));
		assertEquals("CN=Terminal 7", csr.getSubject().toString());
		PublicKey key = csr.getPublicKey();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		assertArrayEquals("hello".getBytes(), hsm.decrypt(1, "csr", cipher.doFinal("hello".getBytes())));
		assertEquals(-7, code(() -> hsm.generateCSR("csr", new X500Principal("O=Shop"))));
		assertEquals(-6, code(() -> hsm.generateCSR("none", new X500Principal("CN=x"))));
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		hsm.generateKeyPair("rsa", 1, 2048);
		byte[] cipher = hsm.encrypt(1, "rsa", "plain bytes".getBytes());
		assertEquals(256, cipher.length);
		assertArrayEquals("plain bytes".getBytes(), hsm.decrypt(1, "rsa", cipher));
		assertEquals(-7, code(() -> hsm.encrypt(2, "rsa", new byte[1])));
		assertEquals(-6, code(() -> hsm.decrypt(1, "rsa", new byte[256])));
	}

	@Test
	public void encryptedUniqueCode() throws Exception {
		POSTerminalImpl.init(RuntimeEnvironment.getApplication());
		assertNull(hsm.getEncryptedUniqueCode("0123456789", "ABCDEFGHIJ"));
		byte[] key = "sixteen byte key".getBytes();
		HSMInterface.injectSM4Key(0, key);

		byte[] data = Arrays.copyOf("0123456789ABCDEFGHIJ".getBytes(), 32);
		byte[] xor = new byte[16];
		for (int i = 0; i < 32; i++)
			xor[i % 16] ^= data[i];
		StringBuilder hex = new StringBuilder();
		for (byte b : xor)
			hex.append(String.format("%02X", b));
		SM4Engine sm4 = new SM4Engine();
		sm4.init(true, new KeyParameter(key));
		byte[] block = hex.substring(0, 16).getBytes();
		sm4.processBlock(block, 0, block, 0);
		byte[] suffix = hex.substring(16).getBytes();
		for (int i = 0; i < 16; i++)
			block[i] ^= suffix[i];
		sm4.processBlock(block, 0, block, 0);
		String expected = String.format("%02X%02X%02X%02X", block[0], block[1], block[2], block[3]);
		assertEquals(expected, hsm.getEncryptedUniqueCode("0123456789", "ABCDEFGHIJ"));
		hsm.close();
		assertEquals(-1, code(() -> hsm.getEncryptedUniqueCode("0123456789", "ABCDEFGHIJ")));
	}

	@Test
	public void commonNameParsing() throws Exception {
		assertEquals("a", ParameterUtils.checkX500PrincipalForCN(new X500Principal("CN=a, O=b")));
		assertEquals("x", ParameterUtils.checkX500PrincipalForCN(new X500Principal("OU=u, CN=x, CN=y")));
		assertEquals(-7, code(() -> ParameterUtils.checkX500PrincipalForCN(new X500Principal("O=b, C=CN"))));
		assertTrue(ParameterUtils.checkBuff(new byte[0]));
		assertTrue(ParameterUtils.checkCertType(2));
		assertEquals(-7, code(() -> ParameterUtils.checkRootCertType(2)));
	}
}
