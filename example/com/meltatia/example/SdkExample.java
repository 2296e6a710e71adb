/*
 * Runs one Robolectric test that walks through each device in turn: contactless reader, contact
 * reader, PIN pad, HSM, printer, then fingerprint reader. Each step first sets what the driver
 * side will report, such as a card in the field or slot, typed digits or a finger on the sensor,
 * through static calls on the interface classes. It then gets the device's singleton, opens it,
 * makes its calls, prints what came back and closes it. Nothing is asserted, and a thrown
 * exception ends the run at that step.
 */
package com.meltatia.example;

import android.graphics.Bitmap;

import com.meltatia.card.MifareCard;
import com.meltatia.card.MoneyValue;
import com.meltatia.fingerprint.FingerprintDevice;
import com.meltatia.fingerprint.FingerprintOperationResult;
import com.meltatia.hsm.HSMDevice;
import com.meltatia.jniinterface.PINPadInterface;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.jniinterface.SimulatedFingerSensor;
import com.meltatia.jniinterface.SmartCardInterface;
import com.meltatia.pinpad.KeyInfo;
import com.meltatia.pinpad.PINPadDevice;
import com.meltatia.pinpad.PINPadOperationResult;
import com.meltatia.printer.Format;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.pinpad.impl.PINPadDeviceImpl;
import com.meltatia.sdk.printer.html.PrinterHtmlListener;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.sdk.card.impl.CPUOrMemoryCardImpl;
import com.meltatia.sdk.fingerprint.impl.FingerprintDeviceImpl;
import com.meltatia.sdk.hsm.impl.HSMDeviceImpl;
import com.meltatia.sdk.smartcardreader.impl.SmartCardReaderDeviceImpl;
import com.meltatia.jniinterface.RFCardInterface;
import com.meltatia.rfcardreader.RFCardReaderDevice;
import com.meltatia.rfcardreader.RFCardReaderOperationResult;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.rfcardreader.impl.RFCardReaderDeviceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import javax.security.auth.x500.X500Principal;

/**
 * How an app uses the SDK, run on the stand-in drivers under Robolectric (the Android host). It
 * prints what each call returned; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {

	@Test
	public void run() throws Exception {
		POSTerminalImpl.init(RuntimeEnvironment.getApplication());
		contactlessReader();
		contactReader();
		pinPad();
		hsm();
		printer();
		fingerprint();
	}

	private void contactlessReader() throws Exception {
		// The stand-in driver: a Mifare Classic card is held in the field.
		RFCardInterface.putCard(0x02, new byte[] { 0x0A, 0x0B, 0x0C, 0x0D }, null);

		RFCardReaderDevice reader = RFCardReaderDeviceImpl.getInstance();
		reader.open();
		RFCardReaderOperationResult result = reader.waitForCardPresent(3000);
		System.out.println("RF waitForCardPresent: code " + result.getResultCode() + ", card "
				+ result.getCard().getClass().getSimpleName());
		// The cast holds only while the reader returns a MifareCard for the card put in the field;
		// any other card type ends the run with a ClassCastException.
		MifareCard card = (MifareCard) result.getCard();
		// Sector 1 is authenticated with key A before its block 0 is written, raised and read;
		// each -1 is the byte 0xFF.
		card.verifyKeyA(1, new byte[] { -1, -1, -1, -1, -1, -1 });
		// Gives block 0 of sector 1 the amount 500 with one byte of user data, so the increase
		// below starts from a known value: 500 + 120 prints 620.
		card.writeValue(1, 0, new MoneyValue(new byte[] { 1 }, 500));
		card.increaseValue(1, 0, 120);
		System.out.println("RF Mifare value after +120: " + card.readValue(1, 0).getMoney());
		// The card leaves the field before the absent wait, so that wait can report the removal
		// instead of running to its 3000 ms timeout.
		RFCardInterface.removeCard();
		System.out.println("RF waitForCardAbsent: code " + reader.waitForCardAbsent(3000).getResultCode());
		reader.close();
	}

	private void contactReader() throws Exception {
		// The stand-in slot: an SLE4442 memory card with the PSC 12 34 56.
		byte[] psc = { 0x12, 0x34, 0x56 };
		SmartCardInterface.insertSLE4442Card(psc);

		SmartCardReaderDeviceImpl reader = SmartCardReaderDeviceImpl.getInstance();
		reader.open();
		CPUOrMemoryCardImpl card = new CPUOrMemoryCardImpl(null, reader);
		card.connect();
		// Presents the same PSC the card was inserted with, so verify should print true; a wrong
		// PSC would count the card's error counter down.
		System.out.println("Contact SLE4442 verify: " + card.verify(psc));
		// Writes the 5 bytes of HELLO at offset 32 of area 0, and the read below asks for the same
		// 5 bytes from the same place, so it prints HELLO when the write took.
		card.write(0, 32, "HELLO".getBytes());
		System.out.println("Contact SLE4442 read back: " + new String(card.read(0, 32, 5)));
		card.disconnect();
		reader.close();
	}

	private void pinPad() throws Exception {
		PINPadDevice pad = PINPadDeviceImpl.getInstance();
		pad.open();
		System.out.println("PIN pad serial number: " + pad.getSN());
		byte[] masterKey = new byte[16];
		pad.updateMasterKey(0, masterKey, masterKey);
		// The PIN key, sent encrypted under the master key (here the zero key's encryption of 16 zero bytes).
		byte[] cipherPinKey = new byte[16];
		// Copies the same 8-byte block to offsets 0 and 8, so the 16-byte cipher is two equal
		// halves.
		for (int i = 0; i < 16; i += 8)
			System.arraycopy(new byte[] { (byte) 0x8C, (byte) 0xA6, 0x4D, (byte) 0xE9, (byte) 0xC1, (byte) 0xB1, 0x23, (byte) 0xA7 }, 0, cipherPinKey, i, 8);
		pad.updateUserKey(0, 0, cipherPinKey);
		pad.showText(0, "PLEASE ENTER PIN");
		// The stand-in pad: the cardholder types 1234.
		PINPadInterface.typePin("1234");
		// The digits are typed before this call, so the wait can return them within its 5000 ms
		// limit; the PAN is a 16-digit account number, and no voice prompt is used.
		PINPadOperationResult result = pad.waitForPinBlock(new KeyInfo(2, 0, 0, 4), "4111111111111111", false, 5000);
		System.out.println("PIN pad waitForPinBlock: code " + result.getResultCode() + ", PIN block of "
				+ result.getPINBlock().length + " bytes");
		pad.close();
	}

	private void hsm() throws Exception {
		HSMDevice hsm = HSMDeviceImpl.getInstance();
		hsm.open();
		System.out.println("HSM tampered: " + hsm.isTampered() + ", 8 random bytes: " + hsm.generateRandom(8).length);
		// Creates a 2048-bit pair with algorithm 1 (RSA) under the alias terminal; the CSR,
		// encrypt and decrypt calls below all find it by that alias.
		hsm.generateKeyPair("terminal", 1, 2048);
		byte[] csr = hsm.generateCSR("terminal", new X500Principal("CN=Terminal 0001"));
		System.out.println("HSM CSR of " + csr.length + " bytes");
		byte[] cipher = hsm.encrypt(1, "terminal", "secret".getBytes());
		System.out.println("HSM decrypts: " + new String(hsm.decrypt(1, "terminal", cipher)));
		hsm.close();
	}

	private void printer() throws Exception {
		PrinterDevice printer = PrinterDeviceImpl.getInstance();
		printer.open();
		Format title = new Format();
		title.setParameter("align", "center");
		title.setParameter("bold", "true");
		printer.printlnText(title, "RECEIPT");
		// No Format is given, and barcode type 8 is CODE128 in the table of printBarcode.
		printer.printBarcode(null, 8, "20261212");
		printer.printHTML("<b>Total</b> 12.00", new PrinterHtmlListener() {
			@Override
			public void onGet(Bitmap bitmap) {
			}

			@Override
			public void onFinishPrinting(int result) {
				System.out.println("Printer printHTML outcome: " + result);
			}
		});
		printer.cutPaper();
		// queryStatus gives 1 with paper and 0 without; takePrinted returns the bytes the printer
		// was sent, and their count is printed.
		System.out.println("Printer status " + printer.queryStatus() + ", bytes sent to the stand-in printer: "
				+ PrinterInterface.takePrinted().length);
		printer.close();
	}

	private void fingerprint() throws Exception {
		// The stand-in sensor: a finger, given as its feature bytes, lies on it.
		byte[] finger = new byte[64];
		// Each feature byte is i * 7 kept to its low byte, for example i = 40 gives 280, stored as
		// 24.
		for (int i = 0; i < finger.length; i++)
			finger[i] = (byte) (i * 7);
		SimulatedFingerSensor.placeFinger(finger);

		FingerprintDevice reader = FingerprintDeviceImpl.getInstance();
		reader.open(0);
		FingerprintOperationResult result = reader.waitForFingerprint(3000);
		// With FingerprintOperationResultImpl the 256 and 360 are ignored and the same captured
		// Fingerprint comes back, so the printed size is the image's own, and the match compares
		// that fingerprint with itself.
		System.out.println("Fingerprint waitForFingerprint: code " + result.getResultCode() + ", image "
				+ result.getFingerprint(256, 360).getImage().getWidth() + "x"
				+ result.getFingerprint(256, 360).getImage().getHeight() + ", match with itself "
				+ reader.match(result.getFingerprint(256, 360), result.getFingerprint(256, 360)));
		SimulatedFingerSensor.liftFinger();
		reader.close();
	}
}
