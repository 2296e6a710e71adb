package com.meltatia.sdk.printer.impl;

import static com.meltatia.Codes.code;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.ApiAdapterStandIn;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterDeviceImplTest {

	/** What the default format sends: bold off, reverse off, inversion off, medium font, left. */
	static final byte[] DEFAULTS = { 0x1B, 0x45, 0, 0x1D, 0x42, 0, 0x1B, 0x7B, 0, 0x1C, 0x21, 0, 0x1B, 0x4D, 0, 0x1B, 0x61, 0 };

	Application app = RuntimeEnvironment.getApplication();
	PrinterDevice printer;

	/** A new device for the model, as a terminal of that model starts with. */
	PrinterDevice fresh(String model) throws Exception {
		ShadowBuild.setModel(model);
		for (String name : new String[] { "instance", "INTERNAL_PRINTEER_WIDTH" }) {
			Field field = PrinterDeviceImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("instance") ? null : 384);
		}
		return PrinterDeviceImpl.getInstance();
	}

	PrinterDevice adapterModel() throws Exception {
		printer.close();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApiAdapterStandIn.class),
				new ApiAdapterStandIn().onBind(null));
		printer = fresh("D3");
		printer.open();
		shadowOf(Looper.getMainLooper()).idle();
		return printer;
	}

	@Before
	public void setUp() throws Exception {
		POSTerminalImpl.init(app);
		printer = fresh("Q1");
		printer.open();
	}

	@After
	public void tearDown() throws Exception {
		try {
			printer.close();
		} catch (DeviceException e) {
			// closed by the test
		}
		PrinterInterface.setPaper(true);
		PrinterInterface.takePrinted();
		ApiAdapterStandIn.takeReceived();
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	static Format format(String... pairs) {
		Format format = new Format();
		for (int i = 0; i < pairs.length; i += 2)
			format.setParameter(pairs[i], pairs[i + 1]);
		return format;
	}

	static Bitmap black(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		return bitmap;
	}

	static int rasterAt(byte[] bytes) {
		for (int i = 0; i + 2 < bytes.length; i++)
			if (bytes[i] == 0x1D && bytes[i + 1] == 0x76 && bytes[i + 2] == 0x30)
				return i;
		throw new AssertionError("no raster image");
	}

	static class Listener implements PrinterHtmlListener {
		Bitmap bitmap;
		int result;

		@Override
		public void onGet(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void onFinishPrinting(int result) {
			this.result = result;
		}
	}

	@Test
	public void openAndCloseBuiltInAndAdapter() throws Exception {
		assertArrayEquals(new byte[] { 0x1B, 0x40 }, PrinterInterface.takePrinted());
		assertEquals(-1, code(() -> printer.open()));
		assertEquals(-2, code(() -> printer.cancelRequest()));
		printer.close();
		assertEquals(-1, code(() -> printer.close()));
		printer.open(1);
		assertEquals(-1, code(() -> printer.queryStatus()));
		printer.open();
		PrinterInterface.takePrinted();

		adapterModel();
		assertTrue(ApiAdapterStandIn.opened);
		printer.printlnText("adapter");
		assertArrayEquals("adapter\n".getBytes(), ApiAdapterStandIn.takeReceived());
		assertEquals(0, PrinterInterface.takePrinted().length);
		printer.close();
		assertFalse(ApiAdapterStandIn.opened);

		// A print that waits for the service goes on as soon as it binds.
		printer = fresh("D3");
		printer.open();
		FutureTask<Void> print = new FutureTask<Void>(() -> {
			printer.printlnText("bound");
			return null;
		});
		Thread thread = new Thread(print);
		thread.start();
		while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		print.get(2, TimeUnit.SECONDS);
		assertArrayEquals("bound\n".getBytes(), ApiAdapterStandIn.takeReceived());
		printer.close();

		// Closing does not wait for the service to bind.
		printer = fresh("D3");
		printer.open();
		printer.close();
		assertEquals(-1, code(() -> printer.queryStatus()));
	}

	@Test
	public void textWithAndWithoutFormat() throws Exception {
		PrinterInterface.takePrinted();
		printer.printText("hello");
		printer.printlnText("中文");
		assertArrayEquals(join("hello".getBytes(), new byte[] { (byte) 0xD6, (byte) 0xD0, (byte) 0xCE, (byte) 0xC4, 0x0A }),
				PrinterInterface.takePrinted());

		printer.printlnText(format("bold", "true", "size", "large", "align", "center", "reverse", "TRUE", "inversion", "true"), "x");
		assertArrayEquals(join(DEFAULTS, new byte[] { 0x1B, 0x45, 1, 0x1D, 0x42, 1, 0x1B, 0x7B, 1, 0x1D, 0x21, 0x11, 0x1B, 0x61, 1, 'x', 0x0A }),
				PrinterInterface.takePrinted());
		printer.printText(format("bold", "true", "size", "small", "align", "middle"), "y");
		assertArrayEquals(join(DEFAULTS, new byte[] { 0x1B, 0x45, 1, 0x1B, 0x21, 0x09, 'y' }), PrinterInterface.takePrinted());
		printer.printText(format("size", "extra-large", "align", "right"), "z");
		assertArrayEquals(join(DEFAULTS, new byte[] { 0x1D, 0x21, 0x22, 0x1B, 0x61, 2, 'z' }), PrinterInterface.takePrinted());
		assertEquals(-7, code(() -> printer.printText(null)));
	}

	@Test
	public void barcodesOfEveryType() throws Exception {
		PrinterInterface.takePrinted();
		for (int type = 0; type <= 6; type++) {
			printer.printBarcode(null, type, "123456");
			assertArrayEquals(join(new byte[] { 0x1D, 0x6B, (byte) type }, "123456".getBytes(), new byte[] { 0 }), PrinterInterface.takePrinted());
		}
		printer.printBarcode(null, 7, "CODE93");
		assertArrayEquals(join(new byte[] { 0x1D, 0x6B, 0x48, 6 }, "CODE93".getBytes()), PrinterInterface.takePrinted());
		printer.printBarcode(null, 8, "123456");
		assertArrayEquals(new byte[] { 0x1D, 0x6B, 0x49, 5, '{', 'C', 12, 34, 56 }, PrinterInterface.takePrinted());
		printer.printBarcode(format("HRI-location", "down"), 8, "A{1");
		assertArrayEquals(join(DEFAULTS, new byte[] { 0x1D, 0x48, 2, 0x1D, 0x6B, 0x49, 6, '{', 'B', 'A', '{', '{', '1' }), PrinterInterface.takePrinted());

		char[] tooLong = new char[128];
		Arrays.fill(tooLong, '1');
		assertEquals(-7, code(() -> printer.printBarcode(null, 4, new String(tooLong))));
		assertEquals(-7, code(() -> printer.printBarcode(null, 4, null)));
		assertEquals(-7, code(() -> printer.printBarcode(null, 9, "1")));
	}

	@Test
	public void bitmapsAtTheirMarginsAndOnTheAdapter() throws Exception {
		Object[][] cases = { { null, 13 }, { "left", 13 }, { "center", (142 + 100 + 7) / 8 }, { "right", 48 } };
		for (Object[] c : cases) {
			PrinterInterface.takePrinted();
			printer.printBitmap(c[0] == null ? null : format("align", (String) c[0]), black(100, 2));
			byte[] printed = PrinterInterface.takePrinted();
			int at = rasterAt(printed);
			assertEquals(c[1], (int) printed[at + 4]);
			assertEquals(2, printed[at + 6]);
			assertEquals(0x0A, printed[printed.length - 1]);
			assertEquals(at + 8 + 2 * (int) c[1] + 1, printed.length);
		}
		printer.printBitmap(format("align", "right"), black(400, 1));
		byte[] wide = PrinterInterface.takePrinted();
		assertEquals(50, wide[rasterAt(wide) + 4]);

		adapterModel();
		printer.printBitmap(black(100, 3));
		byte[] raster = ApiAdapterStandIn.takeReceived();
		assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0, 72, 0, 3, 0 }, Arrays.copyOf(raster, 8));
		assertEquals(8 + 72 * 3, raster.length);
		assertEquals((byte) 0xF0, raster[8 + 12]);
		assertEquals(0, raster[8 + 13]);

		Bitmap rgb565 = Bitmap.createBitmap(16, 1, Bitmap.Config.RGB_565);
		rgb565.eraseColor(Color.WHITE);
		for (int x = 8; x < 12; x++)
			rgb565.setPixel(x, 0, Color.BLACK);
		printer.printBitmap(rgb565);
		raster = ApiAdapterStandIn.takeReceived();
		assertEquals(8 + 72, raster.length);
		assertEquals(0, raster[8]);
		assertEquals((byte) 0xF0, raster[8 + 1]);
	}

	@Test
	public void escCommandsAndQueries() throws Exception {
		PrinterInterface.takePrinted();
		byte[] paperStatus = { 0x10, 0x04, 4 };
		assertEquals(3, printer.sendESCCommand(paperStatus));
		assertArrayEquals(paperStatus, PrinterInterface.takePrinted());
		assertArrayEquals(new byte[] { 0x12 }, printer.queryESC(paperStatus, 4, 500));
		PrinterInterface.setPaper(false);
		assertArrayEquals(new byte[] { 0x72 }, printer.queryESC(paperStatus, 4, 500));
		assertEquals(-8, code(() -> printer.queryESC(new byte[] { 0x1B, 0x40 }, 4, 100)));
		assertEquals(-7, code(() -> printer.sendESCCommand(null)));
	}

	@Test
	public void statusVoltageCutAndDefaults() throws Exception {
		assertEquals(1, printer.queryStatus());
		PrinterInterface.setPaper(false);
		assertEquals(0, printer.queryStatus());
		PrinterInterface.setBattery(64, 7400);
		int[] capacity = new int[1], voltage = new int[1];
		assertEquals(0, printer.queryVoltage(capacity, voltage));
		assertEquals(64, capacity[0]);
		assertEquals(7400, voltage[0]);
		PrinterInterface.takePrinted();
		printer.cutPaper();
		assertArrayEquals(new byte[] { 0x1D, 0x56, 0x42, 0 }, PrinterInterface.takePrinted());
		Format defaults = printer.getDefaultParameters();
		assertEquals("medium", defaults.getParameter("size"));
		assertEquals("left", defaults.getParameter("align"));
		assertEquals("false", defaults.getParameter("bold"));

		adapterModel();
		assertEquals(1, printer.queryStatus());
		ApiAdapterStandIn.hasPaper = false;
		assertEquals(0, printer.queryStatus());
		ApiAdapterStandIn.hasPaper = true;
		assertEquals(-2, code(() -> printer.queryVoltage(capacity, voltage)));
	}

	@Test
	public void htmlToImageAndPrint() throws Exception {
		Listener listener = new Listener();
		printer.convertHTML2image("<b>Total 12.00</b>", listener);
		assertEquals(384, listener.bitmap.getWidth());
		byte[] raster = com.meltatia.sdk.printer.html.PrinterBitmapUtil.toRaster(listener.bitmap, 0, 0);
		int dark = 0;
		for (int i = 8; i < raster.length; i++)
			dark += Integer.bitCount(raster[i] & 0xFF);
		assertTrue(dark > 50);
		Listener other = new Listener();
		printer.convertHTML2image(app, "<p>x</p>", other);
		assertNotNull(other.bitmap);

		PrinterInterface.takePrinted();
		printer.printHTML("<b>Total 12.00</b>", listener);
		assertEquals(1, listener.result);
		byte[] printed = PrinterInterface.takePrinted();
		assertArrayEquals(raster, Arrays.copyOfRange(printed, 0, raster.length));

		adapterModel();
		Listener adapter = new Listener();
		printer.printHTML(app, "<b>Total 12.00</b>", adapter);
		assertEquals(1, adapter.result);
		assertEquals(72, ApiAdapterStandIn.takeReceived()[4]);
		assertEquals(-7, code(() -> printer.printHTML(null, listener)));
	}
}
