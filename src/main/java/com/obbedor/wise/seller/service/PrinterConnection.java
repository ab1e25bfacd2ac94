package com.obbedor.wise.seller.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A Bluetooth receipt printer: connects to it by address over the serial port profile and sends it
 * text in GBK (the printers' Chinese code page).
 */
public class PrinterConnection {

	/** The serial port profile that receipt printers offer. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final Charset GBK = Charset.forName("GBK");

	/** The phone's Bluetooth adapter (null without Bluetooth); the device list reads its paired printers. */
	public final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket socket;
	private OutputStream out;

	public PrinterConnection(Context context) {
	}

	/** Connects to the printer with this Bluetooth address; false when it cannot be reached. */
	public synchronized boolean connect(String address) {
		close();
		BluetoothAdapter adapter = bluetoothAdapter;
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return false;
		try {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			out = socket.getOutputStream();
			return true;
		} catch (IOException | SecurityException e) {
			close();
			return false;
		}
	}

	public boolean isConnected() {
		return out != null;
	}

	/** Sends the text to the printer; false when it is not connected or the write failed. */
	public synchronized boolean print(String text) {
		if (out == null || text == null)
			return false;
		try {
			out.write(text.getBytes(GBK));
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean printText(String text) {
		return print(text);
	}

	public synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closing anyway
		}
		socket = null;
		out = null;
	}

	public void disconnect() {
		close();
	}
}
