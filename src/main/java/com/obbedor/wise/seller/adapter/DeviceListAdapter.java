package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.wise.seller.activity.print.BluetoothActivity;

import java.util.List;
import java.util.Map;

/**
 * The rows of the paired Bluetooth printers: name, address, and a mark on the default printer.
 */
public class DeviceListAdapter extends BaseRowAdapter {

	public static final String DEVICE_NAME = "deviceName";
	public static final String DEVICE_IP = "deviceIp";

	public DeviceListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		String ip = value(row, DEVICE_IP);
		return new String[] { value(row, DEVICE_NAME), ip, ip.equals(BluetoothActivity.defaultDeviceIp) ? "默认" : "" };
	}
}
