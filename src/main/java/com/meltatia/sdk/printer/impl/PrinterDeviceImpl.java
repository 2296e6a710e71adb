/*
 * Drives a receipt printer through one of two paths chosen when it is opened: direct
 * PrinterInterface calls (currentID 0), or a remote adapter service bound at runtime (currentID 1)
 * for the two models matched by name in open. Every print method checks that the device is open
 * and wraps its work in begin and end. Each method then turns formats, text, barcodes or images
 * into command bytes and passes them to printData, which picks the path by currentID. The adapter
 * service binds asynchronously, so open returns before the service exists, and checkNotOpened
 * waits for the connection callback to notify it.
 */
package com.meltatia.sdk.printer.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.html.PrintHtmlInterface;
import com.meltatia.sdk.printer.html.PrinterBitmapUtil;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;
import com.meltatia.sdk.printer.html.PrinterHtmlUtil;
import com.meltatia.sdk.util.ByteConvert;
import com.meltatia.sdk.util.ByteUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.sdk.util.StringUtility;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class PrinterDeviceImpl extends AbstractDevice implements PrinterDevice {
	private static final String PACKAGE_NAME = "com.wizarpos.apiadapter";
	private static final String SERVICE_NAME = "com.wizarpos.apiadapter.service.MainService";
	private static final String TAG = "PrinterDeviceImpl";
	/**
	 * Shared instance returned by getInstance; model is read only when that instance is first
	 * created.
	 */
	private static PrinterDevice instance;
	private static String model = "";
	private IApiAdapterService apiAdapterService;
	private AdapterConnection apiAdapterConn;
	/**
	 * Printer width in dots used for image alignment and clipping; it is static and switches to
	 * the adapter width when an adapter model opens.
	 */
	private static int INTERNAL_PRINTEER_WIDTH = PrinterHtmlUtil.BUILT_IN_WIDTH;
	/**
	 * Largest byte count passed to a single printData call when partPrint splits an image buffer.
	 */
	private static final int PART_LENGTH = 5400;

	protected PrinterDeviceImpl() {
	}

	/**
	 * Lazily creates the single instance and records the device model; later calls return the same
	 * object and never re-read the model.
	 */
	public static PrinterDevice getInstance() {
		if (instance == null) {
			instance = new PrinterDeviceImpl();

			model = Common.getModel();
		}
		return instance;
	}

	/**
	 * After the base open check, adapter models with no bound service wait up to 3000 for
	 * onServiceConnected to notify, then fail with -2 if the service is still missing.
	 */
	@Override
	public void checkNotOpened() throws DeviceException {
		super.checkNotOpened();
		if ((model.equalsIgnoreCase("D3") || model.equalsIgnoreCase("W22")) && apiAdapterService == null) {
			waitUntilNotifyOrTimeout(3000);
			if (apiAdapterService == null) {
				throw new DeviceException(-2,
						"bind apiAdapterService failed,apiAdapterService =" + apiAdapterService);
			}
		}
	}

	/**
	 * Opens logical printer 0, the only ID that open(int) acts on.
	 */
	public synchronized void open() throws DeviceException {
		this.open(0);
	}

	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<printer close");
		// Only the open state is checked: closing does not wait for the adapter service to bind.
		super.checkNotOpened();

		// Stays -1 for an unknown currentID or a failed remote close, so those cases raise an
		// exception after the state is cleared.
		int result = -1;
		if (currentID == 0) {
			result = PrinterInterface.close();
		} else if (currentID == 1) {
			try {
				// A service that has not bound yet has nothing to close.
				result = apiAdapterService == null ? 0 : apiAdapterService.close();
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				// The service is unbound and let go even when its close fails.
				Context context = POSTerminalImpl.getAndoridContext();
				context.unbindService(apiAdapterConn);
				apiAdapterService = null;
			}
		}
		// Set before any error is thrown, so a failed close still leaves the device marked closed.
		isOpened = false;
		if (result < 0) {
			throwsExceptionByErrorResult(result);
		}
		Debug.debug("printer close>>>>>");
	}

	/**
	 * Cancelling is not supported and always fails with -2.
	 */
	public void cancelRequest() throws DeviceException {
		throw new DeviceException(-2);
	}

	/**
	 * Fails if already open. Any logical ID other than 0 only logs and leaves the device closed.
	 */
	public synchronized void open(int logicalID) throws DeviceException {
		Debug.debug("<<<<<printer open:" + logicalID);
		checkOpened();

		if (logicalID == 0) {
			if (model.equalsIgnoreCase("D3") || model.equalsIgnoreCase("W22")) { // D3、W22通过apiadapter服务打印
				// Marked open before binding because the service connects later, and
				// checkNotOpened waits for it on first use.
				isOpened = true;
				currentID = 1;
				INTERNAL_PRINTEER_WIDTH = PrinterHtmlUtil.ADAPTER_WIDTH;
				bindAdapterAidl();
				Debug.debug("printer open>>>>>");
			} else { // 其它内置型号用PrinterInterface打印
				// A negative native result throws, and the device stays closed.
				int result = PrinterInterface.open();
				if (result < 0) {
					throwsExceptionByErrorResult(result);
				} else {
					isOpened = true;
					currentID = logicalID;
					// Sends the clear command, so each native session starts from the printer's
					// default format.
					resetFormat();
				}
			}
		} else {
			// No state changes here, and a later print call fails the open check.
			Debug.debug("printer open,logicalID not support =" + logicalID + ">>>>>");
		}
		Debug.debug("printer open,model=" + model + ",logicalID=" + logicalID + ",currentID =" + currentID + " >>>>>");
	}

	/**
	 * 连接打印服务
	 *
	 * @throws DeviceException
	 */
	private void bindAdapterAidl() throws DeviceException {
		Debug.debug("<<<<<printer bindPrinterAidl");

		// Starts the service and then binds it; the same connection object is reused across opens
		// so that close can unbind it.
		final Context context = POSTerminalImpl.getAndoridContext();
		Intent intent = new Intent();
		intent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		context.startService(intent);
		if (apiAdapterConn == null) {
			apiAdapterConn = new AdapterConnection();
		}
		context.bindService(intent, apiAdapterConn, Context.BIND_AUTO_CREATE);
		if (!isOpened) {
			throw new DeviceException(-6,
					"bind PrintApiService failed,PrintApiService =" + apiAdapterService);
		}
		Debug.debug("printer bindPrinterAidl>>>>>");
	}

	/**
	 * 监听内置打印机服务连接状态的类
	 */
	private class AdapterConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				Debug.debug("<<<<<printer PrinterConnection onServiceConnected + service="
						+ service.getInterfaceDescriptor());
				// This runs on the main thread after bindService returns, which is why callers may
				// see apiAdapterService as null until the wait in checkNotOpened, which is woken
				// below.
				apiAdapterService = IApiAdapterService.Stub.asInterface(service);
				apiAdapterService.open(new Binder());
				Debug.debug("printer onServiceConnected IPrintApi = " + apiAdapterService + ">>>>>");
			} catch (RemoteException e1) {
				e1.printStackTrace();
				// A service that could not be opened is not kept, so checkNotOpened fails with -2.
				apiAdapterService = null;
			}
			// Notifies on both success and failure, so a waiting checkNotOpened wakes at once; on
			// failure it then finds a null service.
			notifyForWait();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	/**
	 * 文本打印
	 *
	 * @param format
	 *            格式
	 * @param string
	 *            要打印内容
	 * @throws DeviceException
	 *             异常
	 */
	public synchronized void printText(Format format, String string) throws DeviceException {
		// Prints without a trailing line feed; the printlnText variants pass true to add one.
		this.printText(format, string, false);
	}

	public synchronized void printText(String string) throws DeviceException {
		this.printText(null, string, false);
	}

	public synchronized void printlnText(String string) throws DeviceException {
		this.printText(null, string, true);
	}

	public synchronized void printlnText(Format format, String string) throws DeviceException {
		this.printText(format, string, true);
	}

	/**
	 * Writes raw command bytes and returns printCommand's result: 0 or the native count on
	 * success, or -1 when a remote write fails, in which case no exception is thrown.
	 */
	public synchronized int sendESCCommand(byte[] bufESC) throws DeviceException {
		Debug.debug("<<<<<printer sendESCCommand");
		int iResult = 0;
		checkNotOpened();
		checkNull(bufESC);
		try {
			begin();
			iResult = printCommand(bufESC);
		} finally {
			end();
		}
		Debug.debug("printer sendESCCommand>>>>>");
		return iResult;
	}

	/**
	 * Returns 0 or 1. Natively, 0 maps to 0 and any positive result to 1. On the adapter path, 0
	 * maps to 1 and anything else to 0. An unknown currentID returns 1.
	 */
	public int queryStatus() throws DeviceException {
		Debug.debug("<<<<<printer queryStatus");
		checkNotOpened();
		int state = 1;

		int result;
		if (currentID == 0) {
			result = PrinterInterface.queryStatus();
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			} else if (result == 0) {
				state = 0;
			} else {
				state = 1;
			}
		} else if (currentID == 1) {
			try {
				result = apiAdapterService.queryStatus();
				if (result == 0) {
					state = 1;
				} else {
					state = 0;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DeviceException(-6, "queryStatus failed: " + e);
			}
		}

		Debug.debug("printer queryStatus>>>>>");
		return state;
	}

	/**
	 * Writes the cut-paper command inside a begin/end pair.
	 */
	public synchronized void cutPaper() throws DeviceException {
		Debug.debug("<<<<<printer cutPaper");
		checkNotOpened();
		try {
			begin();
			printData(PrinterCommand.getCmdCutPaper());
		} finally {
			end();
		}
		Debug.debug("printer cutPaper>>>>>");
	}

	/**
	 * 根据Bitmap对象打印图片
	 *
	 * @param format
	 *            格式
	 * @param bitmap
	 *            图片位图
	 * @throws DeviceException
	 *             异常
	 */
	public synchronized void printBitmap(Format format, Bitmap bitmap) throws DeviceException {
		// On the native path only the align parameter of format is used for placement, after the
		// text format is reset to defaults. The adapter path ignores format.
		Debug.debug("<<<<<printer printBitmap");
		checkNotOpened();
		checkNull(bitmap);

		if (currentID == 0) {
			try {
				begin();
				if (format != null) {
					this.setTextFormat(getDefaultParameters());
				}
				int bitMarginLeft = 0;
				int bitMarginTop = 0;

				// The left margin is the spare width: a printer 184 dots wider than the bitmap
				// gives 184 for RIGHT and 92 for CENTER. A bitmap as wide as or wider than the
				// printer keeps margin 0.
				if (format != null && format.getParameter("align") != null) {
					String formatValue = format.getParameter("align");
					formatValue = formatValue.toUpperCase();
					if (formatValue.equals("RIGHT")) {
						int dev = INTERNAL_PRINTEER_WIDTH - bitmap.getWidth();
						if (dev > 0) {
							bitMarginLeft = dev;
						}
					} else if (formatValue.equals("CENTER")) {
						int dev = INTERNAL_PRINTEER_WIDTH - bitmap.getWidth();
						if (dev > 0) {
							bitMarginLeft = dev / 2;
						}
					}
				}
				Log.e(TAG, String.format("bitMarginLeft = %s, bitMarginTop = %s", bitMarginLeft, bitMarginTop));
				Log.e(TAG, String.format("bitmap getWidth = %s", bitmap.getWidth()));
				PrinterBitmapUtil.printBitmap(bitmap, bitMarginLeft, bitMarginTop, true);
			} finally {
				end();
			}
		} else if (currentID == 1) {
			// The adapter path sends the bitmap as a packed raster image instead of using
			// PrinterBitmapUtil.
			printBitImage(bitmap);
		}
		Debug.debug("printer printBitmap>>>>>");
	}

	/**
	 * Packs the bitmap into one bit per dot, adds the header and writes it in chunks. The caller's
	 * bitmap is recycled afterwards and cannot be used again.
	 */
	private void printBitImage(Bitmap bitmap) throws DeviceException {
		byte[] data = getBytesByBitmap(bitmap);
		// The image buffer is an 8-byte raster header followed by the packed rows; the width in
		// bytes is that of the fixed 72-byte rows that getBytesByBitmap packs.
		byte[] headBytes = new byte[data.length + 8];
		int width = 72;
		int height = bitmap.getHeight();
		headBytes[0] = 0x1D;
		headBytes[1] = 0x76;
		headBytes[2] = 0x30;
		headBytes[3] = 0x00;
		// Width and height are stored low byte first; a height of 300 gives bytes 0x2C and 0x01.
		headBytes[4] = (byte) (width & 0xff);
		headBytes[5] = (byte) (width >> 8);
		headBytes[6] = (byte) (height & 0xff);
		headBytes[7] = (byte) (height >> 8);
		System.arraycopy(data, 0, headBytes, 8, data.length);
		partPrint(headBytes);

		bitmap.recycle();
	}

	private void partPrint(byte[] data) throws DeviceException {
		// Splits the buffer into PART_LENGTH chunks for separate writes; e.g. 12000 bytes gives
		// count 3, written as 5400, 5400 and 1800. A length that is an exact multiple has remainder
		// 0 and every chunk is full.
		int remainder = data.length % PART_LENGTH;
		Debug.debug("<<<<<printer remainder : " + remainder);
		int count = 0;
		if (remainder == 0) {
			count = data.length / PART_LENGTH;
		} else {
			count = data.length / PART_LENGTH + 1;
		}
		if (data.length > PART_LENGTH) {
			for (int i = 0; i < count; i++) {
				byte[] rebytes = new byte[PART_LENGTH];
				if ((i + 1) == count) {
					rebytes = new byte[remainder];
				}
				System.arraycopy(data, i * PART_LENGTH, rebytes, 0, rebytes.length);
				printData(rebytes);
			}
		} else {
			printData(data);
		}
	}

	/**
	 * Redraws the bitmap into an ARGB_8888 copy so that every source format reads the same way.
	 * Each row then becomes 72 bytes of dots, with the high bit leftmost.
	 */
	private byte[] getBytesByBitmap(Bitmap bmp) {
		int nSrcWidth = bmp.getWidth();
		int nSrcHeight = bmp.getHeight();
		Bitmap argbBitmap = Bitmap.createBitmap(nSrcWidth, nSrcHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(argbBitmap);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		canvas.drawBitmap(bmp, matrix, paint);

		// The pixels are read from argbBitmap, so whatever the source's configuration, each pixel
		// takes 4 bytes in R, G, B, A order.
		byte[] bitmapArray = new byte[argbBitmap.getByteCount()];
		ByteBuffer dst = ByteBuffer.wrap(bitmapArray);
		argbBitmap.copyPixelsToBuffer(dst);
		// Zero-filled, so a pixel that is skipped stays an unset dot.
		byte[] resultData = new byte[nSrcHeight * 72];
		for (int i = 0; i < nSrcHeight; i++) {
			for (int j = 0; j < nSrcWidth; j++) {
				// Columns at or past the printer width are dropped, and 72 bytes hold at most 576
				// dots per row.
				if (j >= INTERNAL_PRINTEER_WIDTH)
					break;
				int r, g, b, a;
				// 需要根据实际位图ARGB存储的位置关系修改下标
				int index = i * nSrcWidth + j;
				r = bitmapArray[index * 4] & 0xff;
				g = bitmapArray[index * 4 + 1] & 0xff;
				b = bitmapArray[index * 4 + 2] & 0xff;
				a = bitmapArray[index * 4 + 3] & 0xff;

				// Pixels with alpha of 128 or less count as blank whatever their colour.
				if (a <= 128) {
					continue;
				}
				// A pixel is printed if any one channel is below 128.
				if (r < 128 || g < 128 || b < 128) {
					int c = j / 8;
					// Column j sets bit 7 − (j mod 8) of byte j/8; j = 10 sets 0x20 in byte 1 of
					// the row.
					resultData[i * 72 + c] = (byte) (resultData[i * 72 + c] | (0x80 >> (j - 8 * c)));
				}
			}
		}
		return resultData;
	}

	public synchronized void printBitmap(Bitmap bitmap) throws DeviceException {
		printBitmap(null, bitmap);
	}

	/**
	 * 打印条形码
	 *
	 * @param format
	 *            格式
	 * @param barcodeType
	 *            条码类型
	 * @param string
	 *            条码内容
	 * @throws DeviceException
	 *             异常
	 */
	public synchronized void printBarcode(Format format, int barcodeType, String string) throws DeviceException {

		// Checks the type before the content. A null string or one longer than 127 characters
		// fails with -7 without writing anything.
		Debug.debug("<<<<<printer printBarcode : " + barcodeType + " & " + string);
		checkNotOpened();
		checkBarcodeType(barcodeType);
		// The limit keeps the single length byte used by types 7 and 8 within a positive signed
		// byte.
		if (string != null && string.length() <= 127) {

			try {
				begin();
				// As with text, defaults are applied only when a format is given; setBarcodeFormat
				// then applies the format's own values.
				if (format != null)
					this.setTextFormat(getDefaultParameters());
				setBarcodeFormat(format);
				byte[] data = string.getBytes();
				Log.i("DEBUG", "barcode : " + StringUtility.ByteArrayToString(data, data.length));
				byte[] command = null;
				// Types 7 and 8 put a length byte before the data; type 8 first reshapes the bytes
				// with generateDataForCode128 and counts the reshaped length.
				if (barcodeType == 7) {
					command = ByteUtil.concat(PrinterCommand.getBarcode(0x48), new byte[] { (byte) data.length });

					command = ByteUtil.concat(command, data);
				} else if (barcodeType == 8) {
					byte[] rebytes = ByteUtil.generateDataForCode128(data);
					command = ByteUtil.concat(PrinterCommand.getBarcode(0x49), new byte[] { (byte) rebytes.length });
					command = ByteUtil.concat(command, rebytes);
				} else {
					// The other types send the raw bytes followed by a 0x00 terminator.
					command = ByteUtil.concat(PrinterCommand.getBarcode(barcodeType), data);
					command = ByteUtil.concat(command, new byte[] { 0x00 });
				}
				Log.i("DEBUG", "barcode cmd:" + StringUtility.ByteArrayToString(command, command.length));
				printData(command);
			} finally {
				end();
			}
			Debug.debug("printer printBarcode>>>>>");
		} else {
			throw new DeviceException(-7);
		}
	}

	/**
	 * 打印类的默认参数
	 */
	public Format getDefaultParameters() throws DeviceException {
		// Builds a new Format with bold, reverse and inversion off, medium size and left
		// alignment. It needs an open device because it calls checkNotOpened.
		Debug.debug("<<<<<printer getDefaultParameters");
		checkNotOpened();
		Format format = new Format();
		format.setParameter("bold", "false");
		format.setParameter("size", "medium");
		format.setParameter("align", "left");
		format.setParameter("reverse", "false");
		format.setParameter("inversion", "false");

		Debug.debug("printer getDefaultParameters>>>>>");
		return format;
	}

	/**
	 * When a format is given, the defaults are sent first and then the format's own parameters, so
	 * any parameter it omits falls back to its default. A null format leaves the current printer
	 * state unchanged.
	 */
	private void printText(Format format, String string, boolean addLfAtEnd) throws DeviceException {
		Debug.debug("<<<<<printer printText");
		checkNotOpened();
		checkNull(string);

		try {
			begin();
			if (format != null)
				setTextFormat(getDefaultParameters());

			setTextFormat(format);
			// Text is encoded as GB2312 before sending, and a missing charset is reported as a
			// DeviceException.
			byte[] data = string.getBytes("GB2312");
			printData(data);
			if (addLfAtEnd) {
				printData(PrinterCommand.getCmdLf());
			}
		} catch (UnsupportedEncodingException e) {
			throw new DeviceException("Convert message to byte array by encoding format GB2312 failed!");
		} finally {
			end();
		}
		Debug.debug("printer printText>>>>>");
	}

	/**
	 * Only the native path needs a begin/end session; the adapter path does nothing here.
	 */
	protected void begin() throws DeviceException {
		if (currentID == 0) {
			int result = PrinterInterface.begin();
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
	}

	/**
	 * Runs from finally blocks in callers, so the native session is closed even when a write
	 * throws.
	 */
	protected void end() throws DeviceException {
		if (currentID == 0) {
			int result = PrinterInterface.end();
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		}
	}

	/**
	 * Sends bytes by the current path. A negative native result throws by its code, and a failed
	 * remote write throws -6.
	 */
	private void printData(byte[] arryData) throws DeviceException {
		Debug.debug("printer printData  arryData.length=" + arryData.length + ">>>>>");

		if (currentID == 0) {
			int result = PrinterInterface.write(arryData, arryData.length);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		} else if (currentID == 1) {
			try {
				// On the adapter path, a failed remote write is reported as -6.
				apiAdapterService.write(arryData, arryData.length);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new DeviceException(-6, "write failed: " + e);
			}
		}

		Debug.debug("printer printData>>>>>");
	}

	/**
	 * Like printData, but a remote failure is swallowed and returns -1, and the adapter path
	 * returns 0 on success.
	 */
	protected int printCommand(byte[] arryData) throws DeviceException {
		int result = -1;
		if (currentID == 0) {
			result = PrinterInterface.write(arryData, arryData.length);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		} else if (currentID == 1) {
			try {
				apiAdapterService.write(arryData, arryData.length);
				result = 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Values match case-insensitively, and unknown or missing values send nothing. Bold is read
	 * first because the small and medium size commands depend on it.
	 */
	private void setTextFormat(Format format) throws DeviceException {
		if (format == null)
			return;
		String formatValue = null;
		boolean flagBold = false;
		formatValue = format.getParameter("bold");
		if (formatValue != null) {
			formatValue = formatValue.toUpperCase();
			if (formatValue.equals("TRUE")) {
				flagBold = true;
				printData(PrinterCommand.getCmdBold(1));
			} else if (formatValue.equals("FALSE"))
				printData(PrinterCommand.getCmdBold(0));
		}

		formatValue = format.getParameter("reverse");
		if (formatValue != null) {
			formatValue = formatValue.toUpperCase();
			if (formatValue.equals("TRUE"))
				printData(PrinterCommand.getCmdReverse(1));
			else if (formatValue.equals("FALSE"))
				printData(PrinterCommand.getCmdReverse(0));
		}

		formatValue = format.getParameter("inversion");
		if (formatValue != null) {
			formatValue = formatValue.toUpperCase();
			if (formatValue.equals("TRUE"))
				printData(PrinterCommand.getCmdInversion(1));
			else if (formatValue.equals("FALSE"))
				printData(PrinterCommand.getCmdInversion(0));
		}

		formatValue = format.getParameter("size");
		if (formatValue != null) {
			formatValue = formatValue.toUpperCase();
			// EXTRA-SMALL and SMALL send the same commands.
			if (formatValue.equals("EXTRA-SMALL") || formatValue.equals("SMALL")) {
				if (flagBold) {
					printData(PrinterCommand.getCmdBoldFontSmall());
				} else {
					printData(PrinterCommand.getCmdSmallFontCN(1));
					printData(PrinterCommand.getCmdSmallFontEN(1));
				}
			} else if (formatValue.equals("MEDIUM")) {
				if (flagBold) {
					printData(PrinterCommand.getCmdBoldFontMedium());
				} else {
					printData(PrinterCommand.getCmdSmallFontCN(0));
					printData(PrinterCommand.getCmdSmallFontEN(0));
				}
			} else if (formatValue.equals("LARGE")) {
				// LARGE and EXTRA-LARGE send a font-size command whatever the bold setting.
				printData(PrinterCommand.getCmdFontSize(17));
			} else if (formatValue.equals("EXTRA-LARGE")) {
				printData(PrinterCommand.getCmdFontSize(34));
			}
		}

		// Alignment codes are 0 for LEFT, 1 for CENTER and 2 for RIGHT.
		formatValue = format.getParameter("align");
		if (formatValue != null) {
			formatValue = formatValue.toUpperCase();
			if (formatValue.equals("LEFT")) {
				printData(PrinterCommand.getCmdAlignType(0));

			} else if (formatValue.equals("RIGHT")) {
				printData(PrinterCommand.getCmdAlignType(2));

			} else if (formatValue.equals("CENTER")) {
				printData(PrinterCommand.getCmdAlignType(1));
			}

		}
	}

	/**
	 * Applies the text parameters first, then the human-readable-text position: NONE 0, UP 1, DOWN
	 * 2, UP-DOWN 3.
	 */
	private void setBarcodeFormat(Format format) throws DeviceException {
		this.setTextFormat(format);
		if (format == null)
			return;

		String formatValue = null;

		formatValue = format.getParameter("HRI-location");
		if (formatValue != null) {
			formatValue = formatValue.toUpperCase();
			if (formatValue.equals("NONE")) {
				printData(PrinterCommand.getBarcodeHRILocation(0));
			} else if (formatValue.equals("UP")) {
				printData(PrinterCommand.getBarcodeHRILocation(1));
			} else if (formatValue.equals("DOWN")) {
				printData(PrinterCommand.getBarcodeHRILocation(2));
			} else if (formatValue.equals("UP-DOWN")) {
				printData(PrinterCommand.getBarcodeHRILocation(3));
			}
		}
	}

	/**
	 * Accepts barcode types 0 through 8 only; anything else fails with -7.
	 */
	private void checkBarcodeType(int barcodeType) throws DeviceException {
		if ((barcodeType != 0) && (barcodeType != 1)
				&& (barcodeType != 2) && (barcodeType != 3)
				&& (barcodeType != 4) && (barcodeType != 5)
				&& (barcodeType != 6) && (barcodeType != 7)
				&& (barcodeType != 8)) {

			throw new DeviceException(-7);
		}
	}

	/**
	 * Called from open on the native path to clear any format left from earlier use.
	 */
	private void resetFormat() throws DeviceException {
		begin();
		printData(PrinterCommand.getCmdClear());
		end();
	}

	/**
	 * Sends a command and reads the reply on the native path; the reply buffer holds at most
	 * maxlen bytes.
	 */
	public byte[] queryESC(byte[] bufESC, int maxlen, int timeout) throws DeviceException {
		Debug.debug("<<<<<printer queryESC");
		int iResult;
		byte[] data = new byte[maxlen];
		checkNotOpened();
		checkNull(bufESC);
		// The adapter service has no way to read a reply, so queries are not supported there.
		if (currentID == 1) {
			throw new DeviceException(-2);
		}
		try {
			begin();
			printCommand(bufESC);
			// The reply is read from PrinterInterface; the result is cut to the number of bytes
			// actually read.
			iResult = PrinterInterface.read(data, data.length, timeout);
			if (iResult < 0) {
				throwsExceptionByErrorResult(iResult);
			}
		} finally {
			end();
		}
		Debug.debug("printer queryESC>>>>>");
		return ByteConvert.subByteArray(data, iResult);
	}

	// 内置打印机查询电压
	public int queryVoltage(int[] capacity, int[] voltage) throws DeviceException {
		// Fills the caller's arrays through PrinterInterface and returns its non-negative result.
		// The adapter path fails with -2, and an unknown currentID returns -999.
		Debug.debug("<<<<<printer queryVoltage");
		checkNotOpened();
		int result = -999;
		if (currentID == 0) {
			result = PrinterInterface.queryVoltage(capacity, voltage);
			if (result < 0) {
				throwsExceptionByErrorResult(result);
			}
		} else if (currentID == 1) {
			throw new DeviceException(-2);
		}
		Debug.debug("printer queryVoltage>>>>>");
		return result;
	}

	@Override
	public void printHTML(Context context, String htmlContent, PrinterHtmlListener printerHtmlListener)
			throws DeviceException {
		Debug.debug("<<<<<printer printHTML");
		checkNotOpened();
		checkNull(context);
		checkNull(htmlContent);
		// The permission is requested before rendering, which needs a window.
		requestAlertWindowPermission(context);
		try {
			begin();
			// The native path renders and prints through PrinterHtmlUtil alone; the adapter path
			// passes the bound service so that output goes to it.
			if (currentID == 0) {
				PrintHtmlInterface printHtmlInterface = new PrinterHtmlUtil();
				printHtmlInterface.printHTML(context, htmlContent, printerHtmlListener);
			} else if (currentID == 1) {
				PrinterHtmlUtil printHtmlInterface = new PrinterHtmlUtil();
				printHtmlInterface.printHTML(context, htmlContent, printerHtmlListener, apiAdapterService);
			}
		} finally {
			end();
		}
		Debug.debug("printer printHTML>>>>>");
	}

	/**
	 * 转换HTML内容转为Bitmap
	 *
	 * @param context
	 *            上下文
	 * @param htmlContent
	 *            待转换的内容
	 * @param printerHtmlListener
	 *            数据回调
	 * @throws DeviceException
	 *             异常类
	 */
	@Override
	public void convertHTML2image(Context context, String htmlContent, PrinterHtmlListener printerHtmlListener)
			throws DeviceException {
		// Only renders the HTML to an image for the listener; it prints nothing, so it has no
		// begin/end pair.
		Debug.debug("<<<<<printer convertHTML2image");
		checkNotOpened();
		checkNull(context);
		checkNull(htmlContent);
		requestAlertWindowPermission(context);
		PrintHtmlInterface printHtmlInterface = new PrinterHtmlUtil();
		printHtmlInterface.convert2Image(context, htmlContent, printerHtmlListener);
		Debug.debug("printer convertHTML2image>>>>>");
	}

	/**
	 * 打印纯Html内容
	 *
	 * @param htmlContent
	 *            待打印的内容
	 * @throws DeviceException
	 *             异常类
	 */
	@Override
	public void printHTML(String htmlContent, PrinterHtmlListener printerHtmlListener) throws DeviceException {
		// Uses the terminal's stored Android context.
		printHTML(POSTerminalImpl.getAndoridContext(), htmlContent, printerHtmlListener);
	}

	/**
	 * 转换HTML内容转为Bitmap
	 *
	 * @param htmlContent
	 *            待转换的内容
	 * @param printerHtmlListener
	 *            数据回调
	 * @throws DeviceException
	 *             异常类
	 */
	@Override
	public void convertHTML2image(String htmlContent, PrinterHtmlListener printerHtmlListener) throws DeviceException {
		// Uses the terminal's stored Android context.
		convertHTML2image(POSTerminalImpl.getAndoridContext(), htmlContent, printerHtmlListener);
	}
}
