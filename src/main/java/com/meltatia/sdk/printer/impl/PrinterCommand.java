package com.meltatia.sdk.printer.impl;

/**
 * The ESC/POS commands that the printer is driven with.
 */
public class PrinterCommand {

	/** ESC @: initialise the printer and clear its format. */
	public static byte[] getCmdClear() {
		// Each call returns a new array, so a caller may change it without affecting later
		// commands.
		return new byte[] { 0x1B, 0x40 };
	}

	/**
	 * LF prints the buffered line and feeds one line.
	 */
	public static byte[] getCmdLf() {
		return new byte[] { 0x0A };
	}

	/** GS V 66 0: feed to the cutter and cut. */
	public static byte[] getCmdCutPaper() {
		// An n of 0 adds no feed beyond the cutter position.
		return new byte[] { 0x1D, 0x56, 0x42, 0x00 };
	}

	/** GS k m: print a barcode of system m. */
	public static byte[] getBarcode(int m) {
		// This is only the prefix. For system 73 the caller adds a length byte, then the
		// generateDataForCode128 data.
		return new byte[] { 0x1D, 0x6B, (byte) m };
	}

	/** GS H n: human-readable text none (0), above (1), below (2) or both (3). */
	public static byte[] getBarcodeHRILocation(int n) {
		return new byte[] { 0x1D, 0x48, (byte) n };
	}

	/** ESC E n: bold on (1) or off (0). */
	public static byte[] getCmdBold(int n) {
		return new byte[] { 0x1B, 0x45, (byte) n };
	}

	/** GS B n: white on black on (1) or off (0). */
	public static byte[] getCmdReverse(int n) {
		return new byte[] { 0x1D, 0x42, (byte) n };
	}

	/** ESC { n: upside down on (1) or off (0). */
	public static byte[] getCmdInversion(int n) {
		return new byte[] { 0x1B, 0x7B, (byte) n };
	}

	/** ESC ! 9: bold in the small font. */
	public static byte[] getCmdBoldFontSmall() {
		// ESC ! bit 0 picks font B and bit 3 bold, so 9 is 0x08 | 0x01. It sets every mode bit at
		// once, so it also clears double size and underline.
		return new byte[] { 0x1B, 0x21, 0x09 };
	}

	/** ESC ! 8: bold in the medium font. */
	public static byte[] getCmdBoldFontMedium() {
		// Bit 0 is clear, so this is font A in bold.
		return new byte[] { 0x1B, 0x21, 0x08 };
	}

	/** FS ! n: the small Chinese font on (1) or off (0). */
	public static byte[] getCmdSmallFontCN(int n) {
		return new byte[] { 0x1C, 0x21, (byte) n };
	}

	/** ESC M n: the small Latin font B (1) or the medium font A (0). */
	public static byte[] getCmdSmallFontEN(int n) {
		return new byte[] { 0x1B, 0x4D, (byte) n };
	}

	/** GS ! n: width and height multiples, 0x11 double, 0x22 triple. */
	public static byte[] getCmdFontSize(int n) {
		// The high nibble is the width multiple minus one and the low nibble the height: 0x10 is
		// double width only.
		return new byte[] { 0x1D, 0x21, (byte) n };
	}

	/** ESC a n: left (0), centre (1) or right (2). */
	public static byte[] getCmdAlignType(int n) {
		return new byte[] { 0x1B, 0x61, (byte) n };
	}
}
