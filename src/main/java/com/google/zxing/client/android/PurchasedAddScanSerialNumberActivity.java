/*
 * Runs a camera screen that collects product serial numbers for one product line and keeps them
 * unique. queryProductBySN takes a scanned serial and rejects it if it is already in this
 * session's list, in another row of the shared static lists, or in the serials passed in.
 * Otherwise it asks BorrowInService.checkSerialNumbers about the serial. handle reads SnExist from
 * a successful SN_QUERY_ACTION response, and when it is 0 setProductInfo opens a
 * ContinueScanDialog. On "done" or back, saveSnListToJsonArray writes full serial records into
 * whichever static list the "ClassType" extra selects.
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

import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.ContinueScanDialog;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.camera.activity.CaptureActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedProductEditActivity;
import com.obbedor.wise.seller.activity.goods.io.in.IONotInDetailActivity;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采购入库-采购入库添加-扫码Activity
 */
public class PurchasedAddScanSerialNumberActivity extends CaptureActivity {
	/**
	 * Latest serial passed to queryProductBySN; saveSn and the dialog both read it, so it must be
	 * set before setProductInfo runs.
	 */
	public String SNBarCode = "";
	BorrowInService saleAndStorageBusiness = null;
	public List perSelectedSerialIds = null;

	ContinueScanDialog scanProductDialog = null;

	public String subclassType;
	/**
	 * Serials accepted in this session, each stored only as a SerialNo object; full records are
	 * built later by setSNJSONObject.
	 */
	JSONArray SNJSONArray = null;
	private String warehouseId = "";
	private String productId = "";
	/**
	 * Stays 0 unless the "IONCount" extra is present; setProductInfo checks for that extra as well
	 * as the value.
	 */
	private int IONCount;// 出入库数量
	private TextView StatusView;// 状态显示文字
	/**
	 * Parsed from the "SnList" extra; an empty or missing extra gives an empty array.
	 */
	JSONArray oldSnJSONArray = null;// 已存在的串号列表

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.code_capture);
		initData();
	}

	private void initData() {
		SNJSONArray = new JSONArray();
		subclassType = getIntent().getStringExtra("ClassType");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		productId = getIntent().getStringExtra("ProductId");
		// The count extra arrives as a string and is converted with StringUtils.toInt.
		if (getIntent().hasExtra("IONCount"))
			IONCount = StringUtils.toInt(getIntent().getStringExtra("IONCount"));

		String snList = getIntent().getStringExtra("SnList");
		try {
			if (StringUtils.isNotEmpty(snList)) {
				oldSnJSONArray = new JSONArray(snList);
			} else {
				oldSnJSONArray = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saleAndStorageBusiness = new BorrowInService(this);
		btn_light = (Button) findViewById(R.id.btn_light);
		// Toggles the torch: isOpen, the button drawable and cameraManager's light are switched
		// together, so they stay in step.
		btn_light.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isOpen) {
					btn_light.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_light_close));
					isOpen = false;
					cameraManager.closeLight();
				} else {
					btn_light.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.btn_light_open));
					isOpen = true;
					cameraManager.openLight();
				}
			}
		});

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_ll);
		// Leaving via the back area saves the collected serials before finishing, the same as the
		// hardware back key.
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					saveSnListToJsonArray();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finish();
			}
		});

		StatusView = (TextView) findViewById(R.id.status_view);
		StatusView.setVisibility(View.VISIBLE);
		StatusView.setText("请扫描商品 序列号");
	}

	/**
	 * 是否刚刚添加此串号
	 */

	private boolean isCheckSNJustNow() throws JSONException {
		boolean isFalg = false;
		// 如果当前界面 Json数组有值 则判断刚操作这个序列号。
		if (SNJSONArray.length() != 0 && SNJSONArray != null) {
			int size = SNJSONArray.length();
			for (int i = 0; i < size; i++) {
				if (SNBarCode.equals(SNJSONArray.getJSONObject(i).getString("SerialNo"))) {
					isFalg = true;
					return isFalg;
				}
			}
		}
		return isFalg;
	}

	/**
	 * 根据不同类型 判断缓存中序列号是否存在
	 * @param serialNo 序列号
	 */
	private boolean isSNCacheExist(String serialNo) throws JSONException {
		// Each branch compares against other rows for the same ProductId, trimming and lowercasing
		// the stored value and lowercasing the scanned one. For example, stored " AB12 " matches
		// scanned "ab12", but scanned " ab12" does not, because the scanned value is not trimmed.
		// Any other ClassType returns false.
		if (subclassType.equals("addPurchaseMerchandise")) {//采购入库添加商品
			int listSize = PurchasedAddActivity.purchaseList.size();
			for (int i = 0; i < listSize; i++) {
				Map<String, Object> objMap = (Map<String, Object>) PurchasedAddActivity.purchaseList
						.get(i);
				if (productId.equals(objMap.get("ProductId"))) {
					if (objMap.containsKey("SNList")) {
						JSONArray existSNJSONArray = (JSONArray) objMap.get("SNList");
						if (existSNJSONArray != null) {
							int sNListSize = existSNJSONArray.length();
							for (int j = 0; j < sNListSize; j++) {
								if (existSNJSONArray.getJSONObject(j).getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
									return true;
								}
							}
						}
					}
				}
			}
		} else if ("PurchaseMerchandiseEdit".equals(subclassType)) {//采购入库编辑商品
			// When editing, the row being edited (the "Position" extra, default 0) is skipped, so
			// its own serials are not counted as duplicates.
			int currPosition = getIntent().getIntExtra("Position", 0);
			int listSize = PurchasedAddActivity.purchaseList.size();
			for (int i = 0; i < listSize; i++) {
				if (currPosition != i) {
					Map<String, Object> objMap = (Map<String, Object>) PurchasedAddActivity.purchaseList
							.get(i);
					String productId2=objMap.get("ProductId").toString();
					if (objMap.containsKey("SNList")&&productId.equals(productId2)) {
						JSONArray existSNJSONArray = (JSONArray) objMap.get("SNList");
						if (existSNJSONArray != null) {
							int sNListSize = existSNJSONArray.length();
							for (int j = 0; j < sNListSize; j++) {
								if (existSNJSONArray.getJSONObject(j).getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
									return true;
								}
							}
						}
					}
				}
			}
		} else if ("IOIn".equals(subclassType)) {	// 出入库添加商品
			// Same as the edit branch, but it searches IONotInDetailActivity.detailItems instead
			// of the purchase list.
			int currPosition = getIntent().getIntExtra("Position", 0);
			int listSize = IONotInDetailActivity.detailItems.size();

			for (int i = 0; i < listSize; i++) {
				if (currPosition != i) {
					Map<String, Object> objMap = IONotInDetailActivity.detailItems.get(i);
					String productId2=objMap.get("ProductId").toString();
					if (objMap.containsKey("SNList") && productId2.equals(productId)) {
						JSONArray existSNJSONArray = (JSONArray) objMap.get("SNList");
						if (existSNJSONArray != null) {
							int sNListSize = existSNJSONArray.length();

							for (int j = 0; j < sNListSize; j++) {
								if (existSNJSONArray.getJSONObject(j).getString("SerialNo").trim().toLowerCase().equals(serialNo.toLowerCase())) {
									return true;
								}
							}

						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 点击“继续扫描”按钮,保存序列号到JSON数组
	 */
	final void saveSn() {
		// 声明序列号json对象
		JSONObject SNJSONObject = new JSONObject();
		try {
			SNJSONObject.put("SerialNo", SNBarCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 扫描Json数组
		SNJSONArray.put(SNJSONObject);
	}

	/**
	 * 点击“完成”按钮,保存序列号到JSON数组
	 */
	final void saveSnListToJsonArray() throws JSONException {
		// Appends the serials passed in to this session's list, so the written result holds both.
		// For example, 2 passed in and 1 scanned give 3 records.
		if (oldSnJSONArray != null) {
			int size = oldSnJSONArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject SNJSONObject = setSNJSONObject(oldSnJSONArray.getJSONObject(i).getString("SerialNo"));
				SNJSONArray.put(SNJSONObject);
			}
		}
		// The target depends on ClassType: the inherited snJSONArrayPerMerchandise for adding,
		// PurchasedProductEditActivity.snList for editing, or the detailItems row for IOIn. Each
		// is rebuilt from scratch with full records.
		if (subclassType.equals("addPurchaseMerchandise")) {// 采购入库-添加商品页商品
			snJSONArrayPerMerchandise = new JSONArray();
			int size = SNJSONArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject SNJSONObject = setSNJSONObject(SNJSONArray
						.getJSONObject(i).getString("SerialNo"));
				snJSONArrayPerMerchandise.put(SNJSONObject);
			}
		} else if ("PurchaseMerchandiseEdit".equals(subclassType)) {// 采购入库-编辑商品页商品
			PurchasedProductEditActivity.snList = new JSONArray();
			int size = SNJSONArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject SNJSONObject = setSNJSONObject(SNJSONArray.getJSONObject(i).getString("SerialNo"));
				PurchasedProductEditActivity.snList.put(SNJSONObject);
			}
		} else if ("IOIn".equals(subclassType)) {	// 出入库商品
			JSONArray SnJSONArray = new JSONArray();
			int size = SNJSONArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject SNJSONObject = setSNJSONObject(SNJSONArray
						.getJSONObject(i).getString("SerialNo"));
				SnJSONArray.put(SNJSONObject);
			}

			// Here the row index comes from "Position" with default 1, and the same index is used
			// for the item map and its amount field.
			IONotInDetailActivity.detailItems.
					get(getIntent().getIntExtra("Position", 1)).
					put("SNList", SnJSONArray);

			// IOCount and the visible amount field are both set to the number of serials written,
			// e.g. "3" for the example above.
			IONotInDetailActivity.detailItems.
					get(getIntent().getIntExtra("Position", 1)).
					put("IOCount", "" + SnJSONArray.length());
			
			((EditText) IONotInDetailActivity.itemViews.get(
					getIntent().getIntExtra("Position", 1)).findViewById(R.id.amount))
					.setText("" + SnJSONArray.length());
		}
	}

	/**
	 * 设置序列号 Json对象
	 */
	private JSONObject setSNJSONObject(String serialNo) {
		// 声明序列号json对象
		JSONObject SNJSONObject = new JSONObject();
		// Every record gets SerialState 0, IsDel 0 and an empty remark; only the serial, product
		// and warehouse vary.
		try {
			SNJSONObject.put("ProductId", productId);
			SNJSONObject.put("WarehouseId", warehouseId);
			SNJSONObject.put("SerialNo", serialNo);
			SNJSONObject.put("SerialState", 0);
			SNJSONObject.put("SerialRemark", "");
			SNJSONObject.put("IsDel", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return SNJSONObject;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves and finishes, then still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				saveSnListToJsonArray();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 通过序列号查询相关商品信息
	 */
	public void queryProductBySN(String serialNo) throws JSONException {
		SNBarCode = serialNo;
		// The checks short-circuit in this order: this session, other cached rows, then the
		// serials passed in. Only a serial that passes all three is sent to the server.
		if (isCheckSNJustNow() || isSNCacheExist(serialNo)
				|| isoldSnJSONArray(serialNo)) {
			ToastUtil.show(this, "请勿重复扫描相同序列号", Toast.LENGTH_LONG);
			// A new CaptureActivityHandler is built here, as on every path in this class that
			// returns to the camera after a scan is handled.
			handler = null;
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		} else { // 序列号没有存在
			// The service receives a one-element array holding only SerialNo, together with the
			// current productId.
			JSONArray snList = new JSONArray();
			// 声明序列号json对象
			JSONObject item = new JSONObject();
			item.put("SerialNo", serialNo);
			snList.put(item);
			try {
				saleAndStorageBusiness.checkSerialNumbers(snList, productId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 已经存在的串号列表
	public boolean isoldSnJSONArray(String serialNo) {
		try {
			int size = oldSnJSONArray.length();
			for (int i = 0; i < size; i++) {
				// Unlike isSNCacheExist, this comparison is exact and case-sensitive.
				if (oldSnJSONArray.getJSONObject(i).getString("SerialNo").equals(serialNo)) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void finish() {
		// Every exit path goes through here, so the caller always gets result code 12 with an
		// empty Intent, whether or not serials were saved.
		setResult(12, new Intent());
		super.finish();
	}

	@Override
	public void handle(Object obj, MessageType messageType) {
		try {
            if (obj instanceof ServerResponse) {
                LogUtil.log("ACT_Sn_QueryProductByCode", obj.toString());
                ServerResponse svMessage = (ServerResponse) obj;
                // Cleared on any ServerResponse, whether it succeeded or failed.
                isSearching = false;
                if (svMessage.getBody().getBoolean(ServerResponse.SUCCESS)) {
                    // The three exclude actions are accepted and ignored; only SN_QUERY_ACTION
                    // moves the scan forward.
                    if (ActionConstants.SN_ACTION_EXCLUDE_1.equals(svMessage.getAction())) {
                    } else if (BorrowInService.SN_ACTION_EXCLUDE_2.equals(svMessage.getAction())) {

                    } else if (BorrowInService.SN_ACTION_EXCLUDE_3.equals(svMessage.getAction())) {

                    } else if (BorrowInService.SN_QUERY_ACTION.equals(svMessage.getAction())) {
                        JSONObject data = svMessage.getBody().getJSONObject(ServerResponse.DATA);
                        // SnExist 0 leads to the product dialog; any other value shows a warning
                        // and rebuilds the scan handler.
                        if (data.getInt("SnExist") == 0) {
                            setProductInfo();
                        } else {
                            ToastUtil.show(this, "该序列号已存在，请检查",
                                    Toast.LENGTH_LONG);
                            handler = null;
                            handler = new CaptureActivityHandler(this,
                                    decodeFormats, characterSet);
                        }
                    }
                } else {
                    // A failed response shows its message through sendMessageToActivity as a
                    // dialog.
                    sendMessageToActivity(svMessage.getBody().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * 设置商品信息
	 */
	public void setProductInfo() {
		try {
			// The product shown is taken from the "ProductObj" extra, not from the server
			// response.
			String productObj = PermissionUtil.getExtra(getIntent(), "ProductObj");
			JSONObject productJson = new JSONObject(productObj);
			scanProductDialog = ContinueScanDialog.create(this);
			scanProductDialog.setType(0);
			scanProductDialog.bind(SNBarCode, productJson, true);
			scanProductDialog.show();
			// Editing adds the "BuyPrice" extra to the dialog, and IOIn adds the "CurStoreCount"
			// extra as available stock.
			if ("PurchaseMerchandiseEdit".equals(subclassType)) {//采购入库-编辑商品
				String buyPrice = PermissionUtil.getExtra(getIntent(), "BuyPrice");
				scanProductDialog.setBuyPrice(buyPrice);
			} else if ("IOIn".equals(subclassType)) {
				scanProductDialog.setStoreVisible();
				scanProductDialog.setStoreLabel("可用库存：");
				scanProductDialog
						.setStoreCount(PermissionUtil.getExtra(getIntent(), "CurStoreCount"));
			}
			// The +1 counts the serial now shown. For example, with IONCount 3, 1 serial passed in
			// and 1 accepted, 1+1+1 = 3 meets the limit, so showContinueButton is called.
			if (IONCount<=(SNJSONArray.length()+oldSnJSONArray.length()+1)
					&& getIntent().hasExtra("IONCount")) {
				scanProductDialog.showContinueButton();
			}
			Button btnContinue = (Button) scanProductDialog
					.findViewById(R.id.btn_continue_scan);
			// Continue keeps the serial, closes the dialog and rebuilds the scan handler for the
			// next scan.
			btnContinue.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveSn();
							scanProductDialog.dismiss();
							// 设置handler为null
							handler = null;
							handler = new CaptureActivityHandler(PurchasedAddScanSerialNumberActivity.this,
									decodeFormats, characterSet);
						}
					});
			Button btnDone = (Button) scanProductDialog
					.findViewById(R.id.btn_done);
			// Done keeps the serial, then merges and writes the list before finishing, so the last
			// scan is included in the result.
			btnDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveSn();
					if (scanProductDialog.isShowing()) {
						scanProductDialog.dismiss();
						scanProductDialog = null;
					}
					// 保存序列号数组到JSON数组
					try {
						saveSnListToJsonArray();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					finish();
				}
			});
			LinearLayout closeBtn = (LinearLayout) scanProductDialog.findViewById(R.id.close_btn);
			// Closing drops the shown serial without saving it and rebuilds the scan handler.
			closeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					scanProductDialog.dismiss();
					// 设置handler为null
					handler = null;
					handler = new CaptureActivityHandler(
							PurchasedAddScanSerialNumberActivity.this,
							decodeFormats, characterSet);
				}
			});
			// A cancelled dialog also drops the serial, but only builds a new handler without
			// clearing the old one first.
			scanProductDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handler = new CaptureActivityHandler(PurchasedAddScanSerialNumberActivity.this, decodeFormats, characterSet);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// snJSONArrayPerMerchandise is reset only for the add-purchase flow; the edit and IOIn
		// targets are left as written.
		if (subclassType.equals("addPurchaseMerchandise")) {
			snJSONArrayPerMerchandise = null;
		}
		super.onDestroy();
	}

}
