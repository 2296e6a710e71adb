package com.meltatia.sdk.printer.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.RemoteException;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;

/**
 * Lays HTML out with Android's text classes, as wide as the printer's line, into a bitmap, and
 * prints that bitmap.
 */
public class PrinterHtmlUtil implements PrintHtmlInterface {

	/** Dots in a line of the built-in printer and of the adapter models' printer. */
	public static final int BUILT_IN_WIDTH = 384;
	/**
	 * The adapter line is wider, so the same HTML wraps at 576 dots there.
	 */
	public static final int ADAPTER_WIDTH = 576;

	@Override
	public void printHTML(Context context, String htmlContent, PrinterHtmlListener listener) {
		// Stays 1 unless printing throws. With a null listener the outcome is dropped.
		int result = 1;
		try {
			// Runs on the caller's thread: the layout, the raster and the write all finish before
			// the listener is told.
			PrinterBitmapUtil.printBitmap(toBitmap(htmlContent, BUILT_IN_WIDTH), 0, 0, true);
		} catch (DeviceException e) {
			result = -1;
		}
		if (listener != null)
			listener.onFinishPrinting(result);
	}

	/**
	 * Prints through the adapter service of the models that have one.
	 */
	public void printHTML(Context context, String htmlContent, PrinterHtmlListener listener, IApiAdapterService service) {
		int result = 1;
		try {
			// The adapter gets the raster alone, with no line feed after it.
			byte[] raster = PrinterBitmapUtil.toRaster(toBitmap(htmlContent, ADAPTER_WIDTH), 0, 0);
			// A negative result and a RemoteException both report -1.
			if (service.write(raster, raster.length) < 0)
				result = -1;
		} catch (RemoteException e) {
			result = -1;
		}
		if (listener != null)
			listener.onFinishPrinting(result);
	}

	@Override
	public void convert2Image(Context context, String htmlContent, PrinterHtmlListener listener) {
		// Always rendered at the built-in width, even on adapter models.
		Bitmap bitmap = toBitmap(htmlContent, BUILT_IN_WIDTH);
		if (listener != null)
			listener.onGet(bitmap);
	}

	/**
	 * Black text on white, 24 pixels high, wrapped to the width.
	 */
	public static Bitmap toBitmap(String htmlContent, int width) {
		// Legacy mode puts blank lines between block elements. The flags form of fromHtml needs
		// API 24.
		Spanned text = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY);
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		// Lines break at width, so the bitmap is exactly one printer line wide.
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
				.setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		// At least 1 dot high: empty HTML lays out at height 0, and createBitmap rejects a height
		// of 0.
		Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, layout.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// A new bitmap is fully transparent. Filling it white first lets toRaster judge text
		// pixels by luminance alone.
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);
		return bitmap;
	}
}
