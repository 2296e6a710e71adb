/*
 * Prints HTML or renders it to a bitmap, reporting back through a PrinterHtmlListener.
 */
package com.meltatia.sdk.printer.html;

import android.content.Context;

public interface PrintHtmlInterface {

	void printHTML(Context context, String htmlContent, PrinterHtmlListener listener);

	void convert2Image(Context context, String htmlContent, PrinterHtmlListener listener);
}
