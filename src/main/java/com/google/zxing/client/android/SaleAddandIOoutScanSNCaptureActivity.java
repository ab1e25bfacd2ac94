/*
 * Lets the user scan product serial numbers and collects the confirmed ones into a JSON array of
 * ProductId/SerialId objects, for a sale entry, a sale edit or a stock-out line. queryProductBySN
 * records the scanned code and sends a serial lookup along with serials already chosen elsewhere.
 * The ACT_Product_QuerySnList response arrives in handle(), which rejects unknown or repeated
 * serials. Otherwise it opens a product dialog whose buttons either save and keep scanning, or
 * save and hand the list back. goBack returns the list to the caller, either as an activity result
 * or, for IOOut, by writing into IONotOutDetailActivity's shared static lists at the given
 * position.
 */
package com.google.zxing.client.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ContinueScanDialog;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;
import com.obbedor.wise.seller.activity.goods.io.out.IONotOutDetailActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描商品序列号录入SN（销售单、出库）
 */
public class SaleAddandIOoutScanSNCaptureActivity extends CaptureActivity{

	/**
	 * Raw code from the last scan, shown in the product dialog.
	 */
	public String ScanSNBarCode = "";
	/**
	 * SerialId taken from the first row of the lookup result; saveData stores this value and
	 * checkScanSN compares against it.
	 */
	public String ScanSerialId = "" ;//保存的Serial值
	private String classType = "";
	private String productId = "";
	private String warehouseId = "";
	private TextView StatusView;	//状态view
	/**
	 * Stays null until a serial is saved or the caller passes SNList; the back handlers use null
	 * to mean there is nothing to return.
	 */
	JSONArray selectedSnArray = null; //被选中的SN列表
	/**
	 * Only used when the IONCount extra is present, to compare against the number of serials
	 * already saved.
	 */
	private int IONCount;			//需要扫描的数量
	
	/**
	 * Recreated for each accepted scan; the done button sets it to null after dismissing it.
	 */
	ContinueScanDialog scanProductDialog = null;
	
	private BorrowInService business = null;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.code_capture);     //加载布局
        
        initData();
    }
	
	
	// 初始化数据
	private void initData(){
		// ClassType picks the lookup branch in queryProductBySN, the dialog fields and how goBack
		// returns the list; values other than addSale, addSaleScanProduct, SaleProductEdit and
		// IOOut get no special handling.
		classType = getIntent().getStringExtra("ClassType");
		productId = getIntent().getStringExtra("ProductId");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		
		// A malformed SNList is only logged, leaving the array null as if nothing had been passed.
		if(getIntent().hasExtra("SNList")){
			String productSnlist = getIntent().getStringExtra("SNList");
			
			try {
				selectedSnArray = new JSONArray(productSnlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(getIntent().hasExtra("IONCount")){
			IONCount = StringUtils.parseInt(getIntent().getStringExtra("IONCount"));
		}
		
		business = new BorrowInService(this);
		
		btn_light = (Button) findViewById(R.id.btn_light);
        btn_light.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOpen) {
                    btn_light.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_light_close));
                    isOpen = false;
                    cameraManager.closeLight();
                } else {
                    btn_light.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_light_open));
                    isOpen = true;
                    cameraManager.openLight();
                }
            }
        });
        
        ((LinearLayout)findViewById(R.id.back_ll)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With nothing selected the screen closes without setting a result.
				if(selectedSnArray == null){
					finish();
				}else{
					goBack();
					finish();
				}
			}
		});
        StatusView=(TextView)findViewById(R.id.status_view);			//将scan框上的状态字段设为可见
        StatusView.setVisibility(View.VISIBLE);
        StatusView.setText("请扫描商品 序列号");
	}
	
	/**
	 * Each sale type returns the list as a JSON string in the SNList extra, with result code 1 for
	 * addSale and addSaleScanProduct and 2 for SaleProductEdit.
	 */
	final  void goBack(){
		if(classType.equals("addSale")){
			Intent intent = new Intent();
			intent.setAction(IntentActions.ADD_SALE_SN_ACTION);
			intent.putExtra("SNList", selectedSnArray.toString());
			setResult(1, intent);
		}else if(classType.equals("addSaleScanProduct")){
			Intent intent = new Intent();
			intent.setAction(IntentActions.ADD_SALE_SCAN_PRODUCT_ACTION);
			intent.putExtra("SNList", selectedSnArray.toString());
			setResult(1, intent);
		}else if(classType.equals("SaleProductEdit")){
			Intent intent = new Intent();
			intent.setAction(IntentActions.SALE_PRODUCT_EDIT_ACTION);
			intent.putExtra("SNList", selectedSnArray.toString());
			setResult(2, intent);
		}else if(classType.equals("IOOut")){
			
			// IOOut returns nothing as a result and instead changes the detail screen's static row
			// at Position, which defaults to 1. With 3 saved serials, IOCount becomes "3" and the
			// row's amount field shows 3.
			Map<String,Object> m = (Map<String,Object>) IONotOutDetailActivity.ioDetailList.get(getIntent().getIntExtra("Position",1));
			m.put("SNList", selectedSnArray);
			m.put("IOCount", selectedSnArray.length()+"");
			
			((EditText)IONotOutDetailActivity.checkedItemViews.get(getIntent().getIntExtra("Position",1)).findViewById(R.id.amount)).setText(selectedSnArray.length()+"");
		}
		finish();
	}
	
	/**
	 * 存储已经扫描的SN 
	 */
	final void saveData(){
		// Created here on the first save, so later checks and length counts see the new entry.
		if(selectedSnArray == null){
			selectedSnArray = new JSONArray();
		}
		JSONObject SNObj = new JSONObject();
		try {
			// ProductId comes from the launching intent, not from the lookup response.
			SNObj.put("ProductId", productId);  //这个是传值进来的 而不是返回的数据之中
			SNObj.put("SerialId", ScanSerialId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		selectedSnArray.put(SNObj);
	}
	
	/**
	 * 检查序列号是否已经扫描过
	 * @return 未重复时返回true
	 */
	private boolean checkScanSN(){
		try {
			// 检查本地已经使用到的SN是不是已经重用了
			boolean isExist = false ;
			// A null list means no serial has been saved yet, so every serial counts as new.
			if(selectedSnArray != null){
				int len = selectedSnArray.length() ;
				for (int i = 0; i < len; i++) {
					JSONObject obj = selectedSnArray.getJSONObject(i);
					if(obj.getString("SerialId").equals(ScanSerialId)){
						isExist = true ;
						break;
					}
				}
			}
			
			if (isExist){
				ToastUtil.show(this,"请勿重复扫描相同序列号",Toast.LENGTH_LONG);
				return false;
			} else 
				return true ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Only reached when a stored entry lacks SerialId; the scan is then treated as not
		// repeated.
		return true ;
	}
	
	/**
	 * 显示扫描到的商品信息对话框
	 */
	private void setProductInfoDialog(){
		try {
			// Product details come as a JSON string in the ProductObj extra; if it does not parse,
			// no dialog is shown and scanning is not restarted here.
			String data=PermissionUtil.getIntentString(getIntent(), "ProductObj");
			JSONObject obj = new JSONObject(data);

			scanProductDialog = ContinueScanDialog.create(this);
			scanProductDialog.setMode(0);
			scanProductDialog.setProductInfo(ScanSNBarCode, obj, false);
			
			scanProductDialog.show();
			
			// Sale types show the passed SalePrice; IOOut shows available stock from CurStoreCount
			// instead.
			if("SaleProductEdit".equals(classType)){
				String price = PermissionUtil.getIntentString(getIntent(), "SalePrice");
				scanProductDialog.setPrice(price);
			}else if("IOOut".equals(classType)){
				scanProductDialog.setStockVisible();
				scanProductDialog.setStoreLabel("可用库存：");
				String amount = PermissionUtil.getIntentString(getIntent(), "CurStoreCount");
				scanProductDialog.setStoreCount(amount);
			}else if("addSale".equals(classType)){
				String price = PermissionUtil.getIntentString(getIntent(), "SalePrice");
				scanProductDialog.setPrice(price);
			}
			
			// The count covers serials saved before this scan, because saveData runs only when a
			// button is pressed.
			int haveScanCount = 0;
			if(selectedSnArray != null)
				haveScanCount = selectedSnArray.length();
			
			// Example: IONCount 2 with 2 already saved calls setDoneOnly on the dialog; with no
			// IONCount extra the field stays 0 and this check is skipped.
			if(IONCount == haveScanCount && getIntent().hasExtra("IONCount")){
				scanProductDialog.setDoneOnly();
			}
			
			final Button continueBtn= (Button)scanProductDialog.findViewById(R.id.btn_continue_scan);
			continueBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// Saving before restarting keeps the serial in the list used by later
					// duplicate checks.
					saveData();
					scanProductDialog.dismiss();
					
					continueScan();
				}
			});
			
			final Button doneBtn= (Button)scanProductDialog.findViewById(R.id.btn_done);
			doneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Saves the current serial, then goBack returns the whole list and closes the
					// screen.
					saveData();
					
					if (scanProductDialog.isShowing()) {
						scanProductDialog.dismiss();
						scanProductDialog = null;
					}
					goBack();
				}
			});
			
			final LinearLayout closeBtn = (LinearLayout)scanProductDialog.findViewById(R.id.close_btn);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Closing or cancelling the dialog discards this serial and restarts scanning
					// without saving.
					scanProductDialog.dismiss();
					
					continueScan();
				}
			});
			scanProductDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					continueScan();
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 继续扫描
	public void continueScan(){
		// Starts scanning again by building a new CaptureActivityHandler with the current decode
		// formats and character set in place of the old one.
		handler = null;
		handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
	}
	
	@Override
	public void handle(Object data, MessageType action) {
		try {
			if (data instanceof ServerResponse) {
				
				ServerResponse sr = (ServerResponse) data;
				// Responses for other actions are ignored, and failures show the server message
				// instead.
				if (sr.getJson().getBoolean(ServerResponse.SUCCESS_KEY)) {
					if("ACT_Product_QuerySnList".equals(sr.getAction())){
						isSearching = false;
						JSONArray array = sr.getJson().getJSONArray(ServerResponse.DATA_KEY);
						// An empty result means the serial was not found, so scanning restarts
						// straight away.
						if(array.length() == 0){
							ToastUtil.show(this,"该序列号不存在，请检查",Toast.LENGTH_LONG);
							continueScan();
						}else{
							// Only the first matching row is used.
							ScanSerialId = array.getJSONObject(0).getString("SerialId");
							
							// 检查是否重复扫描
							if(checkScanSN()){
								setProductInfoDialog();
							}else{
								
								continueScan();
							}
						}
						
					}
					
				} else {
					// The server's message is passed on for display as a dialog.
					sendMessageToActivity(sr.getJson().getString(
							ServerResponse.MESSAGE_KEY), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the on-screen back button, returning any saved serials first, and the
		// event still reaches the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(selectedSnArray == null){
				finish();
			}else{
				goBack();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 根据商品序列号查找商品SN <br/>
	 * OtherSelectedSn  其他地方已经被选中的SN <br/>
	 * @param ProductSN 序列号
	 */
	public void queryProductBySN(String ProductSN){
			// Stays null when no OtherSelectedSn extra is given, so the lookup gets no exclusion
			// list.
			JSONArray jsonArray = null;
			ScanSNBarCode = ProductSN;
			try {
				// Both sale branches and IOOut make the same query; addSaleScanProduct and other
				// types send no query at all.
				if(classType.equals("addSale") || classType.equals("SaleProductEdit")){
					if(getIntent().hasExtra("OtherSelectedSn")){
						String data = getIntent().getStringExtra("OtherSelectedSn");
						LogUtil.log("Exist ProductSNList is :", data);
						 jsonArray = new JSONArray(data);
					}
					// A malformed OtherSelectedSn throws before this call, so no query is sent for
					// that scan.
					business.querySnList(jsonArray,ProductSN,productId,warehouseId,1, AppConstants.DEFAULT_QUERY_TYPE, true) ;
				}else if(classType.equals("IOOut")){
					if(getIntent().hasExtra("OtherSelectedSn")){
						String data = getIntent().getStringExtra("OtherSelectedSn");
						 jsonArray = new JSONArray(data);
					}
					business.querySnList(jsonArray,ProductSN,productId,warehouseId,1, AppConstants.DEFAULT_QUERY_TYPE,true) ;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
}
