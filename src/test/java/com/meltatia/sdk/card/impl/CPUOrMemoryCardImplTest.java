/*
 * Drives CPUOrMemoryCardImpl on the singleton SmartCardReaderDeviceImpl while SmartCardInterface
 * puts a CPU or SLE4442 card in the slot, reading DeviceException codes through Codes.code. The
 * reader keeps its open state between tests, and open throws -1 when it is already open, so
 * tearDown must remove the card and close the reader.
 */
package com.meltatia.sdk.card.impl;

import static com.meltatia.Codes.code;
import static org.junit.Assert.*;

import com.meltatia.DeviceException;
import com.meltatia.card.ATR;
import com.meltatia.jniinterface.SmartCardInterface;
import com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPUOrMemoryCardImplTest {

	/** 3B E4 00 00 81 31 FE 45: TD1 says T=1, then four historical bytes and TCK. */
	public static final byte[] T1_ATR = { 0x3B, (byte) 0xE4, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x45, 0x4D, 0x45,
			0x4C, 0x54, (byte) 0xFF };
	public static final byte[] T1_HISTORY = { 0x4D, 0x45, 0x4C, 0x54 };
	static final byte[] PSC = { 0x12, 0x34, 0x56 };

	SmartCardReaderDeviceImpl reader = SmartCardReaderDeviceImpl.getInstance();
	CPUOrMemoryCardImpl card = new CPUOrMemoryCardImpl(null, reader);

	@Before
	public void setUp() throws Exception {
		reader.open();
	}

	@After
	public void tearDown() throws Exception {
		SmartCardInterface.removeCard();
		try {
			reader.close();
		} catch (DeviceException e) {
			// closed by the test
		}
	}

	@Test
	public void cpuCardConnectProtocolTransmitStatusDisconnect() throws Exception {
		SmartCardInterface.insertCpuCard(T1_ATR).addFile("2F00", new byte[] { 0x61, 0x00 });
		assertEquals(1, card.getCardStatus());
		ATR atr = card.connect();
		assertArrayEquals(T1_ATR, atr.getBytes());
		assertArrayEquals(T1_HISTORY, atr.getHistoricalBytes());
		// getProtocol on T1_ATR: the format byte 0xE4 has two of the 0x70 bits set, so TD1 sits at
		// index 2 + 2 = 4, and 0x81 & 0x0F gives 1.
		assertEquals(1, card.getProtocol());
		assertEquals(0, card.getCardStatus());
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, card.transmit(new byte[] { 0, (byte) 0xA4, 0, 0, 2, 0x2F, 0x00 }));
		assertArrayEquals(new byte[] { 0x61, 0x00, (byte) 0x90, 0x00 }, card.transmit(new byte[] { 0, (byte) 0xB0, 0, 0, 0 }));
		assertEquals(-2, code(() -> card.transmit(new byte[4], 0)));
		// After disconnect the card is present but unpowered, so the status is 1 again and
		// transmit throws -1.
		card.disconnect();
		assertEquals(1, card.getCardStatus());
		assertEquals(-1, code(() -> card.transmit(new byte[] { 0, (byte) 0x84, 0, 0, 8 })));
	}

	@Test
	public void protocolIsT0WithoutTD1() throws Exception {
		SmartCardInterface.insertCpuCard(new byte[] { 0x3B, 0x02, 0x14, 0x50 });
		// No connect has read an ATR yet, so getProtocol throws -1; afterwards the format byte
		// 0x02 lacks bit 0x80, so the protocol is T=0.
		assertEquals(-1, code(() -> card.getProtocol()));
		card.connect();
		assertEquals(0, card.getProtocol());
	}

	@Test
	public void sle4442VerifyReadWrite() throws Exception {
		SmartCardInterface.insertSLE4442Card(PSC);
		ATR atr = card.connect();
		assertArrayEquals(SmartCardInterface.SLE4442_ATR, atr.getBytes());
		assertNull(atr.getHistoricalBytes());
		byte[] data = { 1, 2, 3, 4 };
		assertEquals(-5, code(() -> card.write(0, 64, data)));
		assertFalse(card.verify(new byte[] { 0, 0, 0 }));
		// The first byte of area 2 drops from 0x07 to 0x06 after one wrong code and is back at
		// 0x07 after the right one, with the code itself following it.
		assertArrayEquals(new byte[] { 0x06, 0, 0, 0 }, card.read(2, 0, 4));
		assertTrue(card.verify(PSC));
		assertArrayEquals(new byte[] { 0x07, 0x12, 0x34, 0x56 }, card.read(2, 0, 4));
		card.write(0, 64, data);
		assertArrayEquals(data, card.read(0, 64, 4));
		assertArrayEquals(new byte[] { -1, -1 }, card.read(0, 68, 2));
	}

	@Test
	public void sle4442ProtectionAndLockedCard() throws Exception {
		SmartCardInterface.insertSLE4442Card(PSC);
		assertTrue(card.verify(PSC));
		// Writing 0xFE to area 1 leaves only bit 0 clear; from then on offset 0 of area 0 can no
		// longer be written (-5), while offset 1 still can.
		card.write(1, 0, new byte[] { (byte) 0xFE });
		assertEquals(-5, code(() -> card.write(0, 0, new byte[] { 9 })));
		card.write(0, 1, new byte[] { 9 });
		assertEquals(-6, code(() -> card.read(0, 250, 8)));
		// After three wrong codes the card refuses even the right one.
		for (int i = 0; i < 3; i++)
			assertFalse(card.verify(new byte[3]));
		assertFalse(card.verify(PSC));
	}

	@Test
	public void errorPaths() throws Exception {
		assertEquals(-6, code(() -> card.connect()));
		assertEquals(2, card.getCardStatus());
		SmartCardInterface.insertCpuCard(T1_ATR);
		card.connect();
		assertEquals(-6, code(() -> card.verify(PSC)));
		assertEquals(-7, code(() -> card.read(0, -1, 4)));
		reader.close();
		assertEquals(-1, code(() -> card.getID()));
		assertEquals(-1, code(() -> card.connect()));
		assertEquals(-1, code(() -> reader.close()));
		reader.open();
		assertEquals(-1, code(() -> reader.open()));
	}
}
