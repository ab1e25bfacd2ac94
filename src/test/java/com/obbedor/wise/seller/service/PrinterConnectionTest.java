/*
 * Checks the Bluetooth printer connection on Robolectric's Bluetooth shadows. A malformed address
 * is refused and printing fails without a connection. After connecting to a valid address,
 * printText and print both write to the same socket in call order, as GBK bytes that decode back
 * to the two strings joined.
 */
package com.obbedor.wise.seller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.nio.charset.Charset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The Bluetooth printer on Robolectric's Bluetooth shadows: the text sent reaches the socket in GBK. */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {

	@Test
	public void linesSentReachThePrinterSocketAndABadAddressIsRefused() throws Exception {
		// The default adapter is enabled first, because the helper's isEnabled is asserted next.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PrinterConnection printer = new PrinterConnection(RuntimeEnvironment.getApplication());
		assertTrue(new BluetoothHelper(RuntimeEnvironment.getApplication()).isEnabled());
		assertFalse(printer.connect("not an address"));
		// print fails while nothing is connected.
		assertFalse(printer.print("x"));

		assertTrue(printer.connect("00:11:22:33:44:55"));
		assertTrue(printer.printText("销售单\n"));
		assertTrue(printer.print("商品A  2 x 10.00\n"));
		// The connection keeps its socket in a private field named socket, which is read here by
		// reflection.
		BluetoothSocket socket = ReflectionHelpers.getField(printer, "socket");
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// available() covers every byte written so far, so one read takes both lines.
		byte[] got = new byte[sink.available()];
		sink.read(got);
		assertEquals("销售单\n商品A  2 x 10.00\n", new String(got, Charset.forName("GBK")));
		printer.disconnect();
		assertFalse(printer.isConnected());
	}
}
