/*
 * Declares the receipt printer: after open, text, barcodes, bitmaps and HTML are printed, raw
 * ESC/POS commands are sent or queried, the paper state is read and the paper is cut, before
 * close. Text and bitmaps have forms with and without a Format, and the example passes null for a
 * barcode's Format.
 */
package com.meltatia.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.meltatia.DeviceException;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;

/**
 * The receipt printer: text, barcodes, images and HTML, raw ESC/POS commands and the printer's
 * state.
 */
public interface PrinterDevice {

	void open() throws DeviceException;

	void open(int logicalID) throws DeviceException;

	void close() throws DeviceException;

	void cancelRequest() throws DeviceException;

	void printText(String string) throws DeviceException;

	void printText(Format format, String string) throws DeviceException;

	void printlnText(String string) throws DeviceException;

	void printlnText(Format format, String string) throws DeviceException;

	/**
	 * barcodeType 0 to 8: UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR, CODE93, CODE128.
	 */
	void printBarcode(Format format, int barcodeType, String string) throws DeviceException;

	void printBitmap(Bitmap bitmap) throws DeviceException;

	void printBitmap(Format format, Bitmap bitmap) throws DeviceException;

	int sendESCCommand(byte[] bufESC) throws DeviceException;

	/**
	 * Sends an ESC/POS query and returns up to maxlen bytes of reply, waiting at most timeout.
	 */
	byte[] queryESC(byte[] bufESC, int maxlen, int timeout) throws DeviceException;

	/**
	 * 1 when the printer has paper, 0 when it has none.
	 */
	int queryStatus() throws DeviceException;

	int queryVoltage(int[] capacity, int[] voltage) throws DeviceException;

	void cutPaper() throws DeviceException;

	Format getDefaultParameters() throws DeviceException;

	/**
	 * The HTML becomes an image that is printed; the listener's onGet receives a Bitmap and
	 * onFinishPrinting receives the outcome, and convertHTML2image uses the same listener.
	 */
	void printHTML(String htmlContent, PrinterHtmlListener printerHtmlListener) throws DeviceException;

	void printHTML(Context context, String htmlContent, PrinterHtmlListener printerHtmlListener) throws DeviceException;

	void convertHTML2image(String htmlContent, PrinterHtmlListener printerHtmlListener) throws DeviceException;

	void convertHTML2image(Context context, String htmlContent, PrinterHtmlListener printerHtmlListener) throws DeviceException;
}
