package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.PrinterInterface;

/**
 * Turns a bitmap into an ESC/POS raster image and prints it on the built-in printer.
 */
public class PrinterBitmapUtil {

	/**
	 * Prints the bitmap as a raster image (GS v 0) left dots in from the margin and top dot rows
	 * down; feedAfter ends it with a line feed. A printer job must have begun.
	 */
	public static void printBitmap(Bitmap bitmap, int left, int top, boolean feedAfter) throws DeviceException {
		byte[] raster = toRaster(bitmap, left, top);
		// A negative write result is a failure. The line feed is sent only after the raster write
		// succeeds.
		int result = PrinterInterface.write(raster, raster.length);
		if (result >= 0 && feedAfter)
			result = PrinterInterface.write(new byte[] { 0x0A }, 1);
		if (result < 0)
			throw new DeviceException("Print bitmap error! Error code = " + result);
	}

	/**
	 * GS v 0 with the width in bytes and the height in dots, then the rows, a set bit a dark dot:
	 * an opaque pixel whose luminance is below half.
	 */
	public static byte[] toRaster(Bitmap bitmap, int left, int top) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Rounded up to whole bytes: left 0 and width 384 give 48 bytes, and width 385 gives 49.
		int rowBytes = (left + width + 7) / 8;
		int rows = top + height;
		// Margin rows and columns are never set, so they print white.
		byte[] raster = new byte[8 + rowBytes * rows];
		// The width and height each go low byte first. 48 bytes by 300 rows gives 30 00 2C 01, and
		// values above 65535 lose their top bits.
		byte[] header = { 0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) rows, (byte) (rows >> 8) };
		System.arraycopy(header, 0, raster, 0, 8);
		// Reading one row at a time keeps the buffer at width ints rather than the whole bitmap.
		int[] pixels = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int p = pixels[x];
				// Integer luma weights of 0.299, 0.587 and 0.114: pure red gives 76, so it prints
				// dark.
				int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
				// A pixel with alpha of 128 or less stays white whatever its colour.
				if (Color.alpha(p) > 128 && luminance < 128) {
					int dot = left + x;
					// The leftmost dot is the high bit, so dot 10 sets 0x20 in byte 1.
					raster[8 + (top + y) * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
				}
			}
		}
		return raster;
	}
}
