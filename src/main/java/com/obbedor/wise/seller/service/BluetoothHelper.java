package com.obbedor.wise.seller.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/**
 * The phone's Bluetooth for the print screens: whether it is on, and asking the user to switch it
 * on (the answer comes to the activity's onActivityResult with REQUEST_ENABLE).
 */
public class BluetoothHelper {

	/** The request code of the switch-on request. */
	public static final int REQUEST_ENABLE = 1;

	private final BluetoothAdapter adapter;

	public BluetoothHelper(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** True when the phone has Bluetooth and it is on. */
	public boolean isEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	public boolean isBluetoothOpen() {
		return isEnabled();
	}

	/** Asks the user to switch Bluetooth on. */
	public void requestEnable(Activity activity) {
		if (adapter == null)
			return;
		activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
	}

	public void openBluetooth(Activity activity) {
		requestEnable(activity);
	}
}
