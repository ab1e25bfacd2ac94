/*
 * Handles barcode scans for a sale screen where product serial numbers must be picked. Each
 * scanned code is stored in searchKey and sent to the server by queryProductByCode. handle reads
 * the reply into productList. Serial-tracked products go through setSelected or the multi-product
 * dialog, and other products go to queryScanProductResult. Chosen serials collect in the static
 * hasSelectedProductBySerialList, grouped by ProductId, and finishScan returns them as a JSON
 * string with result code 21 and then clears the list. After each rejected or saved scan,
 * continueScan builds a new decode handler so the camera can read the next code.
 */
package com.google.zxing.client.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ContinueScanDialog;
import com.obbedor.app.core.views.SelectGoodsBySerialDialog;
import com.obbedor.app.core.views.SelectSingleProductBySerialDialog;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotOpenWarehouseSaleCaptureActivity extends
		CaptureActivity {

	private TextView StatusView;
	
	/**
	 * Static, so it is shared by all instances. saveData builds it up across several scans, and
	 * finishScan sets it back to null so entries from one session do not carry into the next. Each
	 * element is a product object whose SNList holds the chosen serial objects.
	 */
	public static JSONArray hasSelectedProductBySerialList;
	private ContinueScanDialog busiContinueScanProductDialog;
	private SelectGoodsBySerialDialog selectGoodsBySerialDialog;
	/**
	 * Copy of the ProductList array from the latest successful lookup; the index arguments
	 * elsewhere refer to positions in it.
	 */
	private JSONArray productList = null;
	/**
	 * Code from the latest scan, set before the lookup so that later serial matching compares
	 * against it.
	 */
	private String searchKey = "";
	SelectSingleProductBySerialDialog selectSingleProductBySerialDialog;
	
	/**
	 * 返回该商品序列号列表中与扫描内容相同的序列号ID，没有匹配时返回空字符串
	 * @throws JSONException
	 */
	private String getSelectedProductSerialId(int index) throws JSONException {
		// Walks the product's SNList and returns the SerialId of the first entry whose SerialNo
		// equals searchKey exactly. For example, scanning the serial listed second yields that
		// second entry's SerialId.
		JSONArray serialNOList = productList.getJSONObject(index).getJSONArray("SNList");
		int serialnolistLen = serialNOList.length();
		for (int j = 0; j < serialnolistLen; j++) {
			if(serialNOList.getJSONObject(j).getString("SerialNo").equals(searchKey)){
				return serialNOList.getJSONObject(j).getString("SerialId");
			}
		}
		return "";
	}
	
	/**
	 * Reports whether the serial just scanned for the product at index is already on the sale bill
	 * held in SaleAddActivity.productList. It matches by ProductId first, then by SerialId inside
	 * that row's SNList, which is stored as text and parsed again here. A parse failure is printed
	 * and treated as not found.
	 */
	private boolean isSelectSaleBill(int index) {
		if(SaleAddActivity.productList.isEmpty()) {
			return false;
		}
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			String ProductId = productList.getJSONObject(index).getString("ProductId");
			String SerialId = getSelectedProductSerialId(index);
			int len = SaleAddActivity.productList.size();
			for (int i = 0; i < len; i++ ) {
				map = SaleAddActivity.productList.get(i);
				if(ProductId.equals(map.get("ProductId").toString())) {
					JSONArray jsonArray = new JSONArray(map.get("SNList").toString());
					int arrLen = jsonArray.length();
					for (int j = 0; j < arrLen; j++) {
						if(SerialId.equals(jsonArray.getJSONObject(j).getString("SerialId").toString())) {
							return true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void openDialogOfGoodsList(){
		selectGoodsBySerialDialog = selectGoodsBySerialDialog
				.newInstance(this);
		selectGoodsBySerialDialog.setProductList(productList);
		// When the dialog counts every listed product as already selected, no choice is left, so
		// the dialog is skipped and scanning resumes.
		if(productList.length() == selectGoodsBySerialDialog.getSelectedCount()){
			ToastUtil.show(this,"该序列号已被选中，请重选",Toast.LENGTH_LONG);
			continueScan();
		}else{
			selectGoodsBySerialDialog.show();
		}
	}
	/**
	 * Shows the single-product dialog for productList[index]. Closing or cancelling resumes
	 * scanning without saving. The continue button saves serailId and then rescans, and the done
	 * button saves and ends the session through finishScan.
	 */
	private void openDialogOfSingleProduct(final int index,final JSONObject serailId) {
		try{
			selectSingleProductBySerialDialog = selectSingleProductBySerialDialog
					.newInstance(this);
			((LinearLayout) selectSingleProductBySerialDialog.findViewById(R.id.close_btn))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectSingleProductBySerialDialog.dismiss();
							continueScan();
						}
					});
			selectSingleProductBySerialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					continueScan();
				}
			});
			
			((Button) selectSingleProductBySerialDialog.findViewById(R.id.btn_continue_scan))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							saveData(index,serailId);
							selectSingleProductBySerialDialog.dismiss();
							continueScan();
						}
					});
			
			((Button) selectSingleProductBySerialDialog.findViewById(R.id.btn_done))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							saveData(index,serailId);
							if(selectSingleProductBySerialDialog.isShowing()){
								selectSingleProductBySerialDialog.dismiss();
							}
							finishScan();
						}
					});
			
			// The IsSale extra defaults to true when the caller did not pass it.
			selectSingleProductBySerialDialog.setData(productList.getJSONObject(index), searchKey,getIntent().getBooleanExtra("IsSale", true));
			selectSingleProductBySerialDialog.show();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * 保存商品含有序列商品的序列id
	 * @param index 序列对应商品序号
	 * @param serialNoObj 序列对象{SerialId:'序列号id',ProductId:'序列号对应商品id'}
	 */
	final void saveData(int index,JSONObject serialNoObj){
		try{
			// Copy of the whole product entry, made by a string round trip; it is added only if no
			// entry for this ProductId exists yet.
			JSONObject bean = new JSONObject(productList.get(index).toString());
			boolean isNeedAdd = true;
			if(hasSelectedProductBySerialList != null){
				int len = hasSelectedProductBySerialList.length();
				for(int i=0;i<len;i++){
					// Each existing entry with the same ProductId gets the serial appended to its
					// SNList, and in that case no new entry is added.
					if(hasSelectedProductBySerialList.getJSONObject(i).getString("ProductId")
					.equals(productList.getJSONObject(index).getString("ProductId"))){
						hasSelectedProductBySerialList.getJSONObject(i).getJSONArray("SNList").put(serialNoObj);
						isNeedAdd = false;
					}
				}
			}
			// The list is created on the first save of a session.
			if(hasSelectedProductBySerialList == null){
				hasSelectedProductBySerialList = new JSONArray();
			}
			if(isNeedAdd && hasSelectedProductBySerialList != null){
				hasSelectedProductBySerialList.put(bean);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * 判断扫描的序列号是否已经选择过
	 * @param serialNoObj 序列对象{SerialId:'序列号id',ProductId:'序列号对应商品id'}
	 * @return 已选择过返回true
	 */
	public boolean checkSNisSelected(JSONObject serialNoObj){
		boolean finded = false;
		try{
			String productId = serialNoObj.get("ProductId").toString();
			String serialId = serialNoObj.get("SerialId").toString();
			if(hasSelectedProductBySerialList != null){
				int len = hasSelectedProductBySerialList.length();
				for(int i=0;i<len;i++){
					JSONObject bean = hasSelectedProductBySerialList.getJSONObject(i);
					// Only entries for the same ProductId are searched, so equal SerialIds under
					// different products do not count as duplicates; a JSON error is printed and
					// the result stays false.
					if(productId.equals(bean.getString("ProductId"))){
						JSONArray serialNOList = bean.getJSONArray("SNList");
						int serialnolistLen = serialNOList.length();
						for(int j=0;j<serialnolistLen;j++){
							if(serialId.equals(serialNOList.getJSONObject(j).getString("SerialId").toString())){
								return true;
							}
						}
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return finded;
	}
	
	/**
	 * Tracks whether the torch is on; the light button flips it together with the button's
	 * drawable.
	 */
	boolean isOpen = false;
	Button btn_light = null;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.code_capture);
		
		StatusView = (TextView) findViewById(R.id.status_view);
		StatusView.setVisibility(View.VISIBLE);
		// A ScanHint extra from the caller replaces the default prompt text.
		if(getIntent().hasExtra("ScanHint")) {
			StatusView.setText(getIntent().getStringExtra("ScanHint"));
		} else {
			StatusView.setText("请扫描商品 条形码/商品编号/序列号");
		}
		
		btn_light = (Button) findViewById(R.id.btn_light);
		btn_light.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(isOpen){
					btn_light.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_light_close));
					isOpen = false;
					cameraManager.closeLight();
				}else{
					btn_light.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_light_open));
					isOpen = true;
					cameraManager.openLight();
				}
			}
		});
		LinearLayout back_ll = (LinearLayout) this
				.findViewById(R.id.back_ll);
		back_ll.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finishScan();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through finishScan so the selections made so far are still returned; the
			// super call then runs as well.
			finishScan();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
	}

	public void finishScan() {
		Intent intent = new Intent();
		// The extra is added only when something was saved. The static list is cleared after it is
		// copied, so the next session starts empty.
		if(hasSelectedProductBySerialList != null){
			intent.putExtra("HasSelectedProductBySerialList", hasSelectedProductBySerialList.toString());
			hasSelectedProductBySerialList = null;
		}
		// Result code 21 is sent whether or not any serial was selected.
		setResult(21, intent);
		finish();
	}

	public void queryProductByCode(String searchKey) {
		try {
			this.searchKey = searchKey;
			// BillType and SaleType fall back to -1, and ContactName and BranchId to an empty
			// string, when the caller did not pass them.
			int BillType = getIntent().getIntExtra("BillType", -1);
			int SaleType = getIntent().getIntExtra("SaleType", -1);
			String ContactName = "";
			if (getIntent().hasExtra("ContactName")) {
				ContactName = getIntent().getStringExtra("ContactName");
			}
			String BranchId = "";
			if (getIntent().hasExtra("BranchId")) {
				BranchId = getIntent().getStringExtra("BranchId");
			}
			saleAndStorageBusiness.queryProductByCode(searchKey, getIntent()
					.getStringExtra("WarehouseId"), BillType, SaleType, ContactName, BranchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object o, MessageType type) {
		try {
			if (o instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) o;
				// Reset on every server response, success or not, before the reply is examined.
				isSearching = false;//调用接口结束
				if (response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)) {
					if (BorrowInService.ACT_QUERY_PRODUCT_BY_CODE.equals(response.getActionName())){
						if (response.getJson().getJSONObject("Data").getBoolean("HasData")) {
							productList = new JSONArray(response.getJson().getJSONObject("Data")
									.getJSONArray("ProductList").toString());
							// For serial-tracked results, a single match is handled directly,
							// while several matches make the user choose from a list.
							if (response.getJson().getJSONObject("Data").getBoolean("IsSn")) {
								if (1 == productList.length()) {
									setSelected(0);
								} else {
									openDialogOfGoodsList();
								}
							} else {
								queryScanProductResult(searchKey);
							}
						} else {
							ToastUtil.show(this,"未扫描到匹配的商品", Toast.LENGTH_LONG);
							continueScan();
						}
					}
				} else {
					// A failed reply shows the server's message as a dialog; no rescan is started
					// here.
					sendMessageToActivity(response.getJson().getString(
							ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
				}
			}
			// The base handler still receives every message after this processing, unless a JSON
			// error stopped it first.
			super.handle(o, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 复位状态，继续扫描
	 */
	public void continueScan() {
		// Replacing the handler with a new CaptureActivityHandler built from the stored formats
		// and character set starts decoding again.
		handler = null;
		handler = new CaptureActivityHandler(this, decodeFormats,
				characterSet);
	}

	/*
	 * 选择序列号商品 Index:序列号该商品序号
	 * 
	 */
	public void setSelected(int index) {
		try {
			// Builds the {SerialId, ProductId} pair; SerialId is empty when no SNList entry
			// matches searchKey.
			JSONObject serialNo = new JSONObject().put("SerialId",getSelectedProductSerialId(index))
					.put("ProductId",productList.getJSONObject(index).getString("ProductId"));
			// A serial is rejected if it was already saved in this session or is already on the
			// sale bill.
			if(checkSNisSelected(serialNo) || isSelectSaleBill(index)){
				ToastUtil.show(this, "请勿重复扫描相同序列号", Toast.LENGTH_SHORT);
				continueScan();
			}else{
				openDialogOfSingleProduct(index,serialNo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
