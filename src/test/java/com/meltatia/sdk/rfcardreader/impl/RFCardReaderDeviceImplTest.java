package com.meltatia.sdk.rfcardreader.impl;

import static com.meltatia.Codes.code;
import static com.meltatia.sdk.card.impl.CPUOrMemoryCardImplTest.T1_ATR;
import static com.meltatia.sdk.card.impl.CPUOrMemoryCardImplTest.T1_HISTORY;
import static org.junit.Assert.*;

import com.meltatia.DeviceException;
import com.meltatia.OperationResult;
import com.meltatia.card.ATR;
import com.meltatia.card.Card;
import com.meltatia.card.MoneyValue;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.card.impl.CPUCardImpl;
import com.meltatia.sdk.card.impl.CPUOrMifareCardImpl;
import com.meltatia.sdk.card.impl.MifareCardImpl;
import com.meltatia.sdk.card.impl.MifareUltralightCardImpl;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RFCardReaderDeviceImplTest {

	static final byte[] ID = { 0x11, 0x22, 0x33, 0x44 };
	/** 3B 65 00 00 then five historical bytes. */
	static final byte[] ATR_BYTES = { 0x3B, 0x65, 0x00, 0x00, 0x20, 0x63, (byte) 0xCB, 0x6A, 0x00 };
	static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };

	RFCardReaderDevice reader = RFCardReaderDeviceImpl.getInstance();
	BlockingQueue<OperationResult> results = new ArrayBlockingQueue<OperationResult>(4);

	@Before
	public void setUp() throws Exception {
		RFCardInterface.removeCard();
		reader.open();
	}

	@After
	public void tearDown() throws Exception {
		RFCardInterface.removeCard();
		try {
			reader.close();
		} catch (DeviceException e) {
			// already closed by the test
		}
	}

	private Card present(int type, byte[] atr) throws DeviceException {
		RFCardInterface.putCard(type, ID, atr);
		RFCardReaderOperationResult result = reader.waitForCardPresent(1000);
		assertEquals(1, result.getResultCode());
		return result.getCard();
	}

	private static void later(final Runnable action) {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				action.run();
			}
		}.start();
	}

	private void cancel() {
		try {
			reader.cancelRequest();
		} catch (DeviceException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void openGetModeCloseAndTheirStates() throws Exception {
		assertEquals(0, reader.getMode());
		assertEquals(-1, code(() -> reader.open()));
		assertEquals(-2, code(() -> reader.getSpeed()));
		reader.close();
		assertEquals(-1, code(() -> reader.getMode()));
		assertEquals(-1, code(() -> reader.close()));
		assertEquals(-7, code(() -> reader.open(1, 0)));
		reader.open(0, 2);
		assertEquals(2, reader.getMode());
	}

	@Test
	public void waitForCardPresentPicksTheCardClassByType() throws Exception {
		assertTrue(present(0x02, null) instanceof MifareCardImpl);
		RFCardInterface.removeCard();
		assertTrue(present(0x04, null) instanceof MifareUltralightCardImpl);
		RFCardInterface.removeCard();
		Card cpu = present(0x00, ATR_BYTES);
		assertTrue(cpu instanceof CPUOrMifareCardImpl);
		assertArrayEquals(ID, cpu.getID());
	}

	@Test
	public void waitForCardPresentTimesOutWithNoCard() throws Exception {
		RFCardReaderOperationResult result = reader.waitForCardPresent(200);
		assertEquals(-4, result.getResultCode());
		assertNull(result.getCard());
		assertEquals(-7, code(() -> reader.waitForCardPresent(-2)));
	}

	@Test
	public void listenForCardPresentCallsTheListenerAndFreesTheReader() throws Exception {
		reader.listenForCardPresent(results::add, 5000);
		assertEquals(-3, code(() -> reader.waitForCardPresent(100)));
		assertEquals(-3, code(() -> reader.getMode()));
		later(() -> RFCardInterface.putCard(0x08, ID, null));
		RFCardReaderOperationResult result = (RFCardReaderOperationResult) results.poll(5, TimeUnit.SECONDS);
		assertEquals(1, result.getResultCode());
		assertTrue(result.getCard() instanceof MifareCardImpl);
		assertEquals(0, reader.getMode());
		assertEquals(1, reader.waitForCardPresent(500).getResultCode());
	}

	@Test
	public void waitAndListenForCardAbsentEndWhenTheCardLeaves() throws Exception {
		present(0x02, null);
		later(RFCardInterface::removeCard);
		assertEquals(1, reader.waitForCardAbsent(5000).getResultCode());

		present(0x02, null);
		reader.listenForCardAbsent(results::add, 5000);
		later(RFCardInterface::removeCard);
		assertEquals(1, results.poll(5, TimeUnit.SECONDS).getResultCode());
		assertEquals(1, reader.waitForCardAbsent(0).getResultCode());

		// A present listener that ends during an absent listen keeps its result to itself.
		present(0x02, null);
		reader.listenForCardAbsent(results::add, 5000);
		BlockingQueue<OperationResult> found = new ArrayBlockingQueue<OperationResult>(1);
		reader.listenForCardPresent(found::add, 5000);
		assertNotNull(((RFCardReaderOperationResult) found.poll(5, TimeUnit.SECONDS)).getCard());
		later(RFCardInterface::removeCard);
		RFCardReaderOperationResult absent = (RFCardReaderOperationResult) results.poll(5, TimeUnit.SECONDS);
		assertEquals(1, absent.getResultCode());
		assertNull(absent.getCard());
	}

	@Test
	public void cancelRequestEndsAPendingWaitWithTheCancelledResult() throws Exception {
		assertEquals(-4, code(() -> reader.cancelRequest()));
		reader.listenForCardPresent(results::add, -1);
		while (!RFCardInterface.isSearching())
			Thread.sleep(10);
		reader.cancelRequest();
		OperationResult result = results.poll(5, TimeUnit.SECONDS);
		assertEquals(2, result.getResultCode());
		assertEquals(-4, reader.waitForCardPresent(100).getResultCode());

		present(0x02, null);
		reader.listenForCardAbsent(results::add, -1);
		later(this::cancel);
		assertEquals(2, results.poll(5, TimeUnit.SECONDS).getResultCode());
		later(this::cancel);
		assertEquals(2, reader.waitForCardAbsent(-1).getResultCode());
	}

	@Test
	public void cpuCardConnectTransmitStatusDisconnect() throws Exception {
		RFCardInterface.putCard(0x00, ID, ATR_BYTES).addFile("A000000003", new byte[] { 1, 2, 3 });
		CPUOrMifareCardImpl card = (CPUOrMifareCardImpl) reader.waitForCardPresent(1000).getCard();
		assertEquals(1, card.getCardStatus());
		ATR atr = card.connect();
		assertArrayEquals(ATR_BYTES, atr.getBytes());
		assertArrayEquals(Arrays.copyOfRange(ATR_BYTES, 4, 9), atr.getHistoricalBytes());
		assertEquals(0, card.getCardStatus());
		byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03 };
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, card.transmit(select));
		assertArrayEquals(new byte[] { 1, 2, 3, (byte) 0x90, 0x00 }, card.transmit(new byte[] { 0, (byte) 0xB0, 0, 0, 0 }, 0));
		select[9] = 0x04;
		assertArrayEquals(new byte[] { 0x6A, (byte) 0x82 }, card.transmit(select));
		assertEquals(-1, code(() -> card.connect()));
		card.disconnect();
		assertEquals(1, card.getCardStatus());
		assertEquals(-1, code(() -> card.transmit(select)));
		assertEquals(-2, code(() -> card.getProtocol()));
		RFCardInterface.removeCard();
		assertEquals(2, card.getCardStatus());
	}

	@Test
	public void mifareClassicBlocksAndValues() throws Exception {
		MifareCardImpl card = (MifareCardImpl) present(0x02, null);
		assertEquals(-5, code(() -> card.readBlock(1, 0)));
		assertEquals(-5, code(() -> card.verifyKeyA(1, new byte[6])));
		assertTrue(card.verifyKeyB(1, KEY));
		assertTrue(card.verifyKeyA(1, KEY));
		byte[] data = new byte[16];
		Arrays.fill(data, (byte) 0x5A);
		card.writeBlock(1, 2, data);
		assertArrayEquals(data, card.readBlock(1, 2));
		card.writeValue(1, 1, new MoneyValue(new byte[] { 7 }, 1000));
		assertTrue(card.increaseValue(1, 1, 250));
		assertTrue(card.decreaseValue(1, 1, 50));
		MoneyValue value = card.readValue(1, 1);
		assertEquals(1200, value.getMoney());
		assertEquals(7, value.getUserData()[0]);
		assertEquals(-6, code(() -> card.readValue(1, 2)));
		assertEquals(-7, code(() -> card.readBlock(-1, 0)));
		assertEquals(-2, code(() -> card.getCardStatus()));
		reader.close();
		assertEquals(-1, code(() -> card.getID()));
		assertEquals(-1, code(() -> card.readBlock(1, 2)));
	}

	@Test
	public void mifareUltralightReadWrapsPastTheLastPage() throws Exception {
		MifareUltralightCardImpl card = (MifareUltralightCardImpl) present(0x04, null);
		assertTrue(card.verifyKey(RFCardInterface.ULTRALIGHT_KEY));
		assertEquals(-5, code(() -> card.verifyKey(new byte[16])));
		for (int page = 0; page < 16; page++)
			card.write(page, new byte[] { (byte) page, 0, 0, (byte) page });
		assertArrayEquals(new byte[] { 4, 0, 0, 4, 5, 0, 0, 5, 6, 0, 0, 6, 7, 0, 0, 7 }, card.read(4));
		assertArrayEquals(new byte[] { 14, 0, 0, 14, 15, 0, 0, 15, 0, 0, 0, 0, 1, 0, 0, 1 }, card.read(14));
		assertEquals(-6, code(() -> card.write(16, new byte[4])));
	}

	@Test
	public void cpuOrMifareCardDoesBothThroughOneObject() throws Exception {
		RFCardInterface.putCard(0x100, ID, T1_ATR).addFile("3F00", new byte[] { 9 });
		CPUOrMifareCardImpl card = (CPUOrMifareCardImpl) reader.waitForCardPresent(1000).getCard();
		CPUCardImpl cpu = new CPUCardImpl(card.getID(), (RFCardReaderDeviceImpl) reader);
		assertArrayEquals(T1_HISTORY, cpu.connect().getHistoricalBytes());
		cpu.disconnect();
		assertTrue(card.verifyKeyA(0, KEY));
		card.write(1, new byte[16]);
		assertArrayEquals(new byte[16], card.read(1));
		card.writeValue(0, 2, new MoneyValue(new byte[] { 1 }, 5));
		assertEquals(5, card.readValue(0, 2).getMoney());
		assertArrayEquals(T1_HISTORY, card.connect().getHistoricalBytes());
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, card.transmit(new byte[] { 0, (byte) 0xA4, 0, 0, 2, 0x3F, 0x00 }));
	}
}
