package com.meltatia.sdk.printer.html;

import android.graphics.Bitmap;

/**
 * The app's callback for HTML: the image that convertHTML2image made, and the outcome of
 * printHTML.
 */
public interface PrinterHtmlListener {

	/**
	 * PrinterHtmlUtil calls this only from convert2Image, never while printing.
	 */
	void onGet(Bitmap bitmap);

	/**
	 * 1 when the HTML was printed, -1 when it was not.
	 */
	void onFinishPrinting(int result);
}
