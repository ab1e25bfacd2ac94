/*
 * Shows the print-settings menu, where each document type opens the PRINT_SETTING screen with a
 * type code and the default printer's address. On create it hides entries the user may not print,
 * then asks BorrowInService for the IO configuration and the saved default device. Both answers
 * arrive in handle, which shows or hides the warehouse group and fills printIp and printName.
 * Choosing a default device needs Bluetooth switched on; BluetoothActivity then returns the
 * device, which is displayed and saved back through the service.
 */
package com.obbedor.wise.seller.activity.print;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.MenuView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BluetoothHelper;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintSelectListViewActivity extends BaseActivity implements OnClickListener{

	// TitleBar
	private TitleBarView titleBar = null;
	/**
	 * Used for the config query, the default-device query and saving the chosen device; its
	 * answers come back to handle.
	 */
	private BorrowInService printPresenter = null;
	/**
	 * Both are empty until the server or BluetoothActivity supplies a device. printIp is sent as
	 * DeviceIP with every print type, and both are passed to BluetoothActivity as the current
	 * default.
	 */
	private String printIp = "";
	private String printName = "";
	private MenuView defaultDeviceMenu = null;
	private BluetoothHelper bluetoothManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_select_list);
		initViews();
		initData();
	}
	
	private void loadPrintConfig(){
		try {
			printPresenter.queryConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private void initViews(){
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		findViewById(R.id.sale_order).setOnClickListener(this);
		findViewById(R.id.sale).setOnClickListener(this);
		findViewById(R.id.sale_return).setOnClickListener(this);
		findViewById(R.id.buy_order).setOnClickListener(this);
		findViewById(R.id.buy).setOnClickListener(this);
		findViewById(R.id.buy_return).setOnClickListener(this);
		findViewById(R.id.in_warehouse).setOnClickListener(this);
		findViewById(R.id.out_warehouse).setOnClickListener(this);
		findViewById(R.id.receive).setOnClickListener(this);
		findViewById(R.id.pay).setOnClickListener(this);
		
		// When write-off is off, the entry keeps the visibility from the layout and gets no click
		// listener.
		if(AppSession.getInstance().isWriteOffEnabled()){
			findViewById(R.id.writeoff).setVisibility(View.VISIBLE);
			findViewById(R.id.writeoff).setOnClickListener(this);
		}
		
		defaultDeviceMenu = (MenuView) findViewById(R.id.select_default_device);
		defaultDeviceMenu.setOnClickListener(this);
	}
	
	private void initData(){
		titleBar.setTitle("打印设置");
		
		// Must be created before loadPrintConfig and loadDefaultDevice below, which both call
		// printPresenter.
		printPresenter = new BorrowInService(this);
		bluetoothManager = new BluetoothHelper(this);
		
		// The sale-order and buy-order entries are also hidden when the product type is 2, even if
		// the user has print permission.
		if(!PermissionUtil.hasPermission(saleOrderMenuId,PermissionUtil.PRINT_PERMISSION) || 2 == PermissionUtil.getProductType())
			findViewById(R.id.sale_order).setVisibility(View.GONE);
		
		if(!PermissionUtil.hasPermission(saleMenuId,PermissionUtil.PRINT_PERMISSION))
			findViewById(R.id.sale).setVisibility(View.GONE);
		
		if(!PermissionUtil.hasPermission(saleReturnMenuId,PermissionUtil.PRINT_PERMISSION))
			findViewById(R.id.sale_return).setVisibility(View.GONE);
		
		if(!PermissionUtil.hasPermission(buyOrderMenuId,PermissionUtil.PRINT_PERMISSION) || 2 == PermissionUtil.getProductType())
			findViewById(R.id.buy_order).setVisibility(View.GONE);
		
		if(!PermissionUtil.hasPermission(buyMenuId,PermissionUtil.PRINT_PERMISSION))
			findViewById(R.id.buy).setVisibility(View.GONE);
		
		if(!PermissionUtil.hasPermission(buyReturnMenuId,PermissionUtil.PRINT_PERMISSION))
			findViewById(R.id.buy_return).setVisibility(View.GONE);

		if(!PermissionUtil.hasPermission(receiveMenuId,PermissionUtil.PRINT_PERMISSION))
			findViewById(R.id.receive).setVisibility(View.GONE);

		if(!PermissionUtil.hasPermission(payMenuId,PermissionUtil.PRINT_PERMISSION))
			findViewById(R.id.pay).setVisibility(View.GONE);
		
		// The answer, tagged ACTION_GET_CONFIG, decides in handle whether the warehouse group is
		// shown.
		loadPrintConfig();
		
		//默认打印机
		loadDefaultDevice();
	}
	
	//获取上次选择的打印设备
	private void loadDefaultDevice(){
		try {
			// A JSONException here is dropped silently, so printIp and printName stay empty.
			printPresenter.queryDefaultPrintDevice();
		} catch (JSONException e) {
		}
	}
	
	//选择打印设备
	private void selectDefaultDevice(){
		
		// With Bluetooth off, only the enable request runs. The device list opens later from
		// onActivityResult when request code 1 returns RESULT_OK.
		if(bluetoothManager.isEnabled()){
			Intent intent = new Intent(this, BluetoothActivity.class);
			intent.putExtra("IsSelectDevice", true);
			intent.putExtra("DefaultDeviceIp", printIp);
			intent.putExtra("DefaultDeviceName", printName);
			// Request code 2 returns the chosen device to onActivityResult.
			startActivityForResult(intent, 2);
			return;
		}else{
			bluetoothManager.requestEnable(this);
		}
	}
	
	private void saveDefaultDevice(){
		// A successful answer matches neither action branch in handle, so only a failed save is
		// shown, as a dialog.
		printPresenter.saveDefaultPrintDevice(printIp, printName);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public void handle(Object response, MessageType messageType) {
		try {
			if (response instanceof ServerResponse) {
				ServerResponse serverMobile = (ServerResponse) response;
				
				JSONObject json = serverMobile.getData();
				
				// Any answer without success shows its message in a dialog, whatever the action.
				if(json.getBoolean(ServerResponse.KEY_SUCCESS)){
					if(BorrowInService.ACTION_GET_CONFIG.equals(serverMobile.getAction())){
						JSONArray array= json.getJSONArray("Data");
						if(array.length() > 0){
							// Stops at the first IsOpenIO entry; when none exists, IsOpenIO keeps
							// its previous value.
							for(int i=0,j=array.length();i<j;i++){
				    			JSONObject json1 = array.getJSONObject(i);
				    			if(json1.getString("ConfigCode").equals("IsOpenIO")){
				    				IsOpenIO = json1.getInt("ConfigValue");
				        			break;
				    			}
				    		}
						}
						
						// The group is shown only when the product type is not 2, IsOpenIO is 1
						// and the user may print in or out; the entry lacking permission is then
						// hidden. If the user has neither permission, the group's visibility is
						// left as it was.
						if(2 != PermissionUtil.getProductType() && 1 == IsOpenIO){
							if(PermissionUtil.hasPermission(outMenuId,PermissionUtil.PRINT_PERMISSION) || PermissionUtil.hasPermission(inMenuId,PermissionUtil.PRINT_PERMISSION)){
								findViewById(R.id.warehouse).setVisibility(View.VISIBLE);
								
								if(!PermissionUtil.hasPermission(outMenuId,PermissionUtil.PRINT_PERMISSION)){
									findViewById(R.id.out_warehouse).setVisibility(View.GONE);
								}
								
								if(!PermissionUtil.hasPermission(inMenuId,PermissionUtil.PRINT_PERMISSION)){
									findViewById(R.id.in_warehouse).setVisibility(View.GONE);
								}
							}
						}else{
							findViewById(R.id.warehouse).setVisibility(View.GONE);
						}
					}else if("ACT_getDefaultPrintDeviceByUserId".equals(serverMobile.getAction())){
						// json now points at the inner Data object. When HasData is false the
						// stored device is cleared, so prints get an empty DeviceIP.
						json = serverMobile.getData().getJSONObject("Data");
						if(json.getBoolean("HasData")){
							printIp = json.getString("PrintIP");
							printName = json.getString("PrintName");
							defaultDeviceMenu.setTips(printName,getResources().getColor(R.color.detail_content));
						}else{
							printIp = "";
							printName = "";
							defaultDeviceMenu.setTips("",getResources().getColor(R.color.detail_content));
						}
					}
				}else{
					sendMessageToActivity(json.getString(ServerResponse.KEY_MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the Bluetooth-enable result; only RESULT_OK continues to the device
		// list.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				Intent intent = new Intent(this, BluetoothActivity.class);
				intent.putExtra("IsSelectDevice", true);
				intent.putExtra("DefaultDeviceIp", printIp);
				intent.putExtra("DefaultDeviceName", printName);
				startActivityForResult(intent, 2);
			}
		}else if(requestCode == 2){
			// BluetoothActivity reports a choice with result code 1 rather than RESULT_OK. Other
			// codes leave the default unchanged, and with code 1 data is read without a null
			// check.
			if(resultCode == 1){
    			printIp = data.getStringExtra("DefaultDeviceIp");
    			printName = data.getStringExtra("DefaultDeviceName");
    			defaultDeviceMenu.setTips(printName,getResources().getColor(R.color.detail_content));
    			
    			saveDefaultDevice();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Every print entry shares this action and differs only in the Type string. For example,
		// sale is "1", sale return "2", sale order "9", buy order "10" and write-off "11".
		Intent intent = new Intent();
		intent.setAction(IntentActions.PRINT_SETTING);
		
		switch (v.getId()) {
		// This case only opens the device chooser and never uses the prepared intent.
		case R.id.select_default_device:
			selectDefaultDevice();
			break;
		case R.id.sale_order:
			intent.putExtra("Type", "9");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.sale:
			intent.putExtra("Type", "1");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.sale_return:
			intent.putExtra("Type", "2");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.buy_order:
			intent.putExtra("Type", "10");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.buy:
			intent.putExtra("Type", "3");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.buy_return:
			intent.putExtra("Type", "4");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.in_warehouse:
			intent.putExtra("Type", "5");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.out_warehouse:
			intent.putExtra("Type", "6");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.receive:
			intent.putExtra("Type", "7");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.pay:
			intent.putExtra("Type", "8");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		case R.id.writeoff:
			intent.putExtra("Type", "11");
			intent.putExtra("DeviceIP", printIp);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}
}
