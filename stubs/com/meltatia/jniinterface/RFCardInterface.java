package com.meltatia.jniinterface;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the terminal's contactless reader driver: a simulated reader with one field.
 * putCard and removeCard move a card in and out of the field. A search answers from its own
 * thread, as the driver's callback does: event 0 with three header bytes and the card ID once a
 * card is in the field, 1 when the timeout runs out, 3 when searchEnd ends it, each followed by a
 * notify on object. A Mifare Classic card keeps 16 sectors of four 16-byte blocks (trailer: key A,
 * access bits, key B; FF..FF by default) and refuses a sector whose key was not verified; an
 * Ultralight card keeps 16 pages of four bytes; a CPU card answers APDUs (SimulatedCpuCard).
 * Negative returns are errno-like: 5 I/O (not a value block), 6 no card, 13 access, 22 argument.
 */
public class RFCardInterface {

	public static class NotifyEvent {
		public int eventID;
		public byte[] eventData;

		NotifyEvent(int eventID, byte[] eventData) {
			this.eventID = eventID;
			this.eventData = eventData;
		}
	}

	/** The monitor a search notifies. */
	public static final Object object = new Object();
	/** Set when a search finds a card; as the driver's callback flag, it stays set until clear() or the next search's answer. */
	public static volatile boolean isCallBackCalled = false;
	public static volatile NotifyEvent notifyEvent;

	private static final int EIO = -5, ENXIO = -6, EACCES = -13, EINVAL = -22;
	private static final byte[] DEFAULT_KEY = { -1, -1, -1, -1, -1, -1 };
	private static final byte[] ACCESS_BITS = { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 };
	/** The key that verify with key type 2 checks on an Ultralight C card. */
	public static final byte[] ULTRALIGHT_KEY = "BREAKMEIFYOUCAN!".getBytes(StandardCharsets.US_ASCII);

	private static final Object field = new Object();
	private static int cardType = -1;
	private static byte[] cardID;
	private static SimulatedCpuCard cpu;
	private static byte[][] blocks;
	private static final Set<Integer> verified = new HashSet<Integer>();
	private static int registerBlock = -1;
	private static int register;
	private static Search search;

	private static class Search {
		boolean ended;
	}

	/**
	 * Puts a card into the field: its type code as queryInfo reports it, its ID, and for a CPU card
	 * its ATR. Returns the CPU card's chip, or null for a memory card.
	 */
	public static SimulatedCpuCard putCard(int type, byte[] id, byte[] atr) {
		synchronized (field) {
			cardType = type;
			cardID = id.clone();
			cpu = atr == null ? null : new SimulatedCpuCard(atr.clone());
			verified.clear();
			registerBlock = -1;
			boolean ultralight = type == 0x04 || type == 0x05;
			blocks = new byte[ultralight ? 16 : 64][ultralight ? 4 : 16];
			System.arraycopy(id, 0, blocks[0], 0, Math.min(id.length, blocks[0].length));
			for (int trailer = 3; !ultralight && trailer < 64; trailer += 4) {
				System.arraycopy(DEFAULT_KEY, 0, blocks[trailer], 0, 6);
				System.arraycopy(ACCESS_BITS, 0, blocks[trailer], 6, 4);
				System.arraycopy(DEFAULT_KEY, 0, blocks[trailer], 10, 6);
			}
			field.notifyAll();
			return cpu;
		}
	}

	public static void removeCard() {
		synchronized (field) {
			cardType = -1;
			cpu = null;
		}
	}

	public static void clear() {
		isCallBackCalled = false;
		notifyEvent = null;
	}

	public static int open() {
		return 0;
	}

	public static int close() {
		searchEnd();
		return 0;
	}

	public static int searchBegin(int mode, int cardCategory, final int timeout) {
		final Search current = new Search();
		synchronized (field) {
			if (search != null)
				return -16;
			search = current;
		}
		new Thread("rf-search") {
			@Override
			public void run() {
				int event;
				byte[] data = null;
				synchronized (field) {
					long deadline = System.currentTimeMillis() + timeout;
					long left = timeout;
					while (!current.ended && cardType < 0 && left > 0) {
						try {
							field.wait(left);
						} catch (InterruptedException e) {
							break;
						}
						left = deadline - System.currentTimeMillis();
					}
					event = current.ended ? 3 : cardType >= 0 ? 0 : 1;
					if (event == 0) {
						data = new byte[3 + cardID.length];
						data[1] = (byte) cardType;
						data[2] = (byte) cardID.length;
						System.arraycopy(cardID, 0, data, 3, cardID.length);
						verified.clear();
					}
					search = null;
				}
				synchronized (object) {
					notifyEvent = new NotifyEvent(event, data);
					isCallBackCalled = event == 0;
					object.notifyAll();
				}
			}
		}.start();
		return 0;
	}

	/** True while a search runs. */
	public static boolean isSearching() {
		synchronized (field) {
			return search != null;
		}
	}

	public static int searchEnd() {
		synchronized (field) {
			if (search != null)
				search.ended = true;
			field.notifyAll();
		}
		return 0;
	}

	public static int queryInfo(int[] media, int[] type) {
		synchronized (field) {
			if (cardType < 0)
				return ENXIO;
			media[0] = 0;
			type[0] = cardType;
			return 0;
		}
	}

	public static int attach(byte[] atr) {
		synchronized (field) {
			if (cpu == null)
				return ENXIO;
			System.arraycopy(cpu.atr, 0, atr, 0, cpu.atr.length);
			return cpu.atr.length;
		}
	}

	public static int detach() {
		return 0;
	}

	public static int transmit(byte[] apdu, int len, byte[] resp) {
		SimulatedCpuCard card;
		synchronized (field) {
			card = cpu;
		}
		return card == null ? ENXIO : card.transmit(apdu, len, resp);
	}

	public static int transmit_level3(byte[] apdu, int len, byte[] resp, int operation) {
		return transmit(apdu, len, resp);
	}

	public static int verify(int sector, int keyType, byte[] key, int keyLen) {
		synchronized (field) {
			if (cardType < 0)
				return ENXIO;
			byte[] given = Arrays.copyOf(key, keyLen);
			byte[] expected;
			if (keyType == 2) {
				expected = ULTRALIGHT_KEY;
			} else {
				if (blocks.length != 64 || sector >= 16 || keyType > 1)
					return EINVAL;
				int offset = keyType == 0 ? 0 : 10;
				expected = Arrays.copyOfRange(blocks[sector * 4 + 3], offset, offset + 6);
			}
			if (!Arrays.equals(given, expected)) {
				verified.remove(sector);
				return EACCES;
			}
			// Verified sectors pile up here. On a Mifare Classic card, authenticating one sector
			// ends the authentication of the one before.
			verified.add(sector);
			return 0;
		}
	}

	/** The index of a block or page that may be accessed, or a negative error. */
	private static int access(int sector, int block) {
		if (cardType < 0)
			return ENXIO;
		if (blocks.length == 16)
			return sector == 0 && block < 16 ? block : EINVAL;
		if (sector >= 16 || block >= 4)
			return EINVAL;
		// The trailer's access bits are never checked. A verified sector's blocks, trailer
		// included, can all be read and written. The trailer also reads back key A, which a real
		// card always returns as zeros.
		return verified.contains(sector) ? sector * 4 + block : EACCES;
	}

	public static int read(int sector, int block, byte[] buf, int bufLen) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			System.arraycopy(blocks[index], 0, buf, 0, blocks[index].length);
			return blocks[index].length;
		}
	}

	public static int write(int sector, int block, byte[] buf, int len) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			if (len != blocks[index].length)
				return EINVAL;
			System.arraycopy(buf, 0, blocks[index], 0, len);
			return len;
		}
	}

	public static int writeValue(int sector, int block, int money, int moneyLen, byte userDataByte) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			if (blocks.length != 64 || moneyLen != 4)
				return EINVAL;
			storeValue(index, money, userDataByte);
			return 0;
		}
	}

	public static int readValue(int sector, int block, byte[] moneyBuf, int moneyLen, byte[] userDataBuf) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			if (!isValueBlock(index))
				return EIO;
			System.arraycopy(blocks[index], 0, moneyBuf, 0, Math.min(4, moneyLen));
			userDataBuf[0] = blocks[index][12];
			return moneyLen;
		}
	}

	public static int restore(int sector, int block) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			if (!isValueBlock(index))
				return EIO;
			register = value(index);
			registerBlock = index;
			return 0;
		}
	}

	public static int increment(int sector, int block, int value) {
		return change(sector, block, value);
	}

	public static int decrement(int sector, int block, int value) {
		return change(sector, block, -value);
	}

	/**
	 * Increment and decrement fail here unless restore first loaded this same block. A Mifare
	 * Classic card reads the value block itself on increment or decrement.
	 */
	private static int change(int sector, int block, int delta) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			if (registerBlock != index)
				return EIO;
			register += delta;
			return 0;
		}
	}

	public static int transfer(int sector, int block) {
		synchronized (field) {
			int index = access(sector, block);
			if (index < 0)
				return index;
			if (registerBlock < 0)
				return EIO;
			storeValue(index, register, blocks[index][12]);
			registerBlock = -1;
			return 0;
		}
	}

	/** A value block: the amount little-endian, inverted, again, then address, ~address, twice. */
	private static void storeValue(int index, int money, byte address) {
		byte[] b = blocks[index];
		for (int i = 0; i < 4; i++) {
			b[i] = b[i + 8] = (byte) (money >> (8 * i));
			b[i + 4] = (byte) ~b[i];
		}
		b[12] = b[14] = address;
		b[13] = b[15] = (byte) ~address;
	}

	private static int value(int index) {
		byte[] b = blocks[index];
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	private static boolean isValueBlock(int index) {
		byte[] b = blocks[index];
		for (int i = 0; i < 4; i++) {
			if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4])
				return false;
		}
		return b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
	}
}
