/*
 * Shows one return bill read-only. init reads the "ReturnId" extra and first queries the
 * serial-number setting. handle sets isOpenSn from ConfigValue and only then requests the return
 * detail, so isOpenSn is known before any row is built. loadDetail fills the header fields, copies
 * each merchandise row's displayKeys into a map in merchandiseList, and refreshMerchandiseList
 * inflates one view per map.
 */
package com.obbedor.wise.seller.activity.goods.borrow.out;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowItemKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowOutReturnDetailActivity extends BaseActivity {
	private String TAG = "BorrowInReturnSaveActivity";
	BorrowInService borrowManager = null;
	private String returnId = "";
	private TitleBarView titleBar = null;

	/**
	 * Maps built by loadDetail, one per merchandise row; emptied on every load.
	 */
	List merchandiseList = new ArrayList();
	
	/**
	 * Only these keys are copied from each JSON merchandise row.
	 */
	public List displayKeys = new ArrayList();
	
	/**
	 * 初始化
	 */
	private void init() {
		initDisplayKeys();
		borrowManager = new BorrowInService(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		returnId = getIntent().getStringExtra("ReturnId");
		titleBar.setTitle("归还单详情");
		
		// The detail is requested from handle after the serial-number setting arrives, not here.
		queryIsOpenSn();
	}

	@SuppressWarnings("unchecked")
	private void refreshMerchandiseList() {
		LinearLayout merchandiseListView = (LinearLayout) findViewById(R.id.listView);
		// Removing the old views first keeps repeated loads from stacking rows.
		merchandiseListView.removeAllViews();
		int listSize = merchandiseList.size();
		LayoutInflater li = getLayoutInflater();

		for (int i = 0; i < listSize; i++) {
			View v = li
					.inflate(R.layout.borrow_return_detail_merchandise_list_item, null);
			final Map<String,Object> merchandiseTemp = (Map<String, Object>) merchandiseList
					.get(i);
			TextView productName = (TextView) v.findViewById(R.id.productName);
			productName.setText(String.valueOf(merchandiseTemp.get(BorrowItemKeys.PRODUCT_NAME)));
			TextView productCode = (TextView) v.findViewById(R.id.productCode);
			productCode.setText(String.valueOf(merchandiseTemp.get(BorrowItemKeys.PRODUCT_CODE)));
			TextView amount = (TextView) v.findViewById(R.id.amount);
			// The count is parsed as a double and the unit appended as text; count "3" with unit
			// "box" shows "3.0box".
			amount.setText(Double.parseDouble(merchandiseTemp.get(BorrowItemKeys.PRODUCT_COUNT).toString())+ merchandiseTemp.get(BorrowItemKeys.PRODUCT_UNIT).toString());
			
			int SNManage = StringUtils.toInt(merchandiseTemp.get("SNManage").toString());			
			LinearLayout sn_group = (LinearLayout) v
					.findViewById(R.id.sn_group);
			// The serial group shows only when the setting is on and SNManage is 1 or 2; SNManage
			// 0, or the setting off, hides it.
			if (isOpenSn && (SNManage == 1 || SNManage == 2 )) {
				sn_group.setVisibility(View.VISIBLE);
			} else {
				sn_group.setVisibility(View.GONE);
			}
			
			LinearLayout listMain = (LinearLayout) v.findViewById(R.id.list_main);
			listMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.setAction(IntentActions.SN_DISPLAY);
					// String.valueOf turns a missing key into the text "null", which is what is
					// then passed.
					intent.putExtra("ProductId", String.valueOf(merchandiseTemp.get(BorrowItemKeys.PRODUCT_ID)));
					intent.putExtra("BatchNo", String.valueOf(merchandiseTemp.get(BorrowItemKeys.BATCH_NO)));
					startActivity(intent);
				}
			});
			
			merchandiseListView.addView(v);
		}
	}
	
	public void initDisplayKeys(){
		displayKeys.add(BorrowItemKeys.PRODUCT_ID);
		displayKeys.add(BorrowItemKeys.PRODUCT_COUNT);
		displayKeys.add(BorrowItemKeys.PRODUCT_PRICE);
		displayKeys.add(BorrowItemKeys.OPER_USER);
		displayKeys.add(BorrowItemKeys.PRODUCT_UNIT);
		displayKeys.add(BorrowItemKeys.BATCH_NO);
		displayKeys.add(BorrowItemKeys.PRODUCT_CODE);
		displayKeys.add(BorrowItemKeys.TOTAL_MONEY);
		displayKeys.add(BorrowItemKeys.PRODUCT_NAME);
		displayKeys.add(BorrowItemKeys.PRODUCT_REMARK);
		displayKeys.add(BorrowFieldKeys.SN_MANAGE);
	}

	/**
	 * 加载归还单详情
	 * 
	 * @param result
	 * @throws JSONException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void loadDetail(ServerResponse result) throws JSONException {
		JSONObject data = result.getResultJson().getJSONObject(ServerResponse.DATA);
		
		FormEditText createUser = (FormEditText) findViewById(R.id.createUser);
		createUser.setText(data.getString(BorrowItemKeys.CREATE_USER));
		FormEditText createTime = (FormEditText) findViewById(R.id.createTime);
		createTime.setText(data.getString(BorrowItemKeys.CREATE_TIME));

		FormEditText client = (FormEditText) findViewById(R.id.client);
		client.setText(data.getString(BorrowItemKeys.CLIENT_NAME));

		FormEditText operUser = (FormEditText) findViewById(R.id.operUser);
		operUser.setText(data.getString(BorrowFieldKeys.OPER_USER));
		
		FormEditText returnNo = (FormEditText) findViewById(R.id.returnNo);
		returnNo.setText(data.getString(BorrowItemKeys.RETURN_NO));
		
		FormEditText busiDate = (FormEditText) findViewById(R.id.busiDate);
		busiDate.setText(data.getString(BorrowItemKeys.RETURN_BUSI_DATE));
		
		((EditText) findViewById(R.id.remark)).setText(StringUtils.emptyIfNull(data.getString(BorrowKeys.RETURN_REMARK)));
		
		JSONArray merchandises = new JSONArray();
		merchandises = data.getJSONArray(BorrowItemKeys.MERCHANDISE_LIST);
		
		// Emptied before refilling so a second load does not append to the first.
		merchandiseList.clear();
		
		for (int k = 0; k < merchandises.length(); k++) {

			Map<String, Object> a_map = new HashMap<String, Object>();
			for(String key : (List<String>) displayKeys){
				// Keys absent from the row stay out of the map. A JSON null, or any value whose
				// text is "null", is stored as "".
				if(merchandises.getJSONObject(k).has(key)){
					Object value = merchandises.getJSONObject(k).get(key);
					if (value == null || "null".equals(value.toString()))
						a_map.put(key, "");
					else
						a_map.put(key, value);
				}
			}
			
			merchandiseList.add(a_map);
		}
		
		refreshMerchandiseList();
	}

	@Override
	public void handle(Object msg, MessageType messageType) {
		try {
			if (msg instanceof ServerResponse) {
				ServerResponse result = (ServerResponse) msg;
				if (result.getResultJson().getBoolean(ServerResponse.IS_SUCCESS)) {
					if ("ACT_BorrowOut_QueryReturnDetail".equals(result.getActionName())) {
						loadDetail(result);
					} else if ("ACT_Config_Sn".equals(result.getActionName())) {
						JSONObject Data = result.getResultJson().getJSONObject(
								"Data");
						int ConfigValue = Data.getInt("ConfigValue");
						// ConfigValue 0 turns serial display off and 1 turns it on; any other
						// value leaves isOpenSn unchanged.
						if (ConfigValue == 0) {
							isOpenSn = false;
						} else if (ConfigValue == 1) {
							isOpenSn = true;

						}

						returnId = getIntent().getStringExtra("ReturnId");
						try {
							borrowManager.queryReturnDetail(returnId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// A failed reply of either action only shows the server message.
					sendMessageToActivity(
							result.getResultJson().getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrow_out_return_detail);
		init();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

}
