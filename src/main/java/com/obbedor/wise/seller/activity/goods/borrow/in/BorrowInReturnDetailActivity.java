/*
 * Shows one return of borrowed goods: its header fields, plus one row per returned product with an
 * optional serial-number group. initView builds the list of field keys and the service, reads
 * ReturnId from the intent, and asks for the serial-number setting. When handle gets the
 * ACT_Config_Sn reply, it sets isOpenSn and only then requests the return detail. isOpenSn is
 * therefore settled before bindDetail copies the products into maps and showMerchandise draws the
 * rows. Tapping a row opens the serial display for that product.
 */
package com.obbedor.wise.seller.activity.goods.borrow.in;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.os.Bundle;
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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowInReturnDetailActivity extends BaseActivity{
	private String TAG = "BorrowInReturnSaveActivity";
	BorrowInService borrowService = null;
	/**
	 * SnDisplayClickListener sends this value as BusiId, so it must hold the id before any row is
	 * tapped.
	 */
	private String returnId = "";
	private TitleBarView titleBar = null;
	
    /**
     * Holds one map per returned product. bindDetail refills it, showMerchandise draws it, and the
     * row listeners read it.
     */
    List merchandiseList = new ArrayList();
    
    /**
     * Only these keys are copied from each product in the reply. Any other field of the reply is
     * dropped.
     */
    public List fieldKeys = new ArrayList();
    
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.borrow_in_return_detail);
		
		initView();
	}
	
	/**
	 * init组件
	 */
	private void initView(){
		initFieldKeys();
		
		borrowService = new BorrowInService(this);
		
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		
		returnId = this.getIntent().getStringExtra("ReturnId");
		titleBar.setTitle("归还单详情");
		
		// The detail request is not sent here. handle sends it once the serial-number setting
		// arrives, so a failed setting reply leaves the screen without details.
		queryIsOpenSn();
	}
	
	/**
	 * 显示货品信息
	 */
	private void showMerchandise(){    
		LinearLayout mListView = (LinearLayout)findViewById(R.id.listView);
        // The list is cleared first so that binding the detail again does not append duplicate
        // rows.
        mListView.removeAllViews();
        int size = merchandiseList.size();
        for(int i = 0 ; i < size; i++)
        {        	
        	View layout = this.getLayoutInflater().inflate(R.layout.borrow_return_detail_merchandise_list_item, null);
        	Map data = (Map)merchandiseList.get(i);        	
        	
        	((TextView)layout.findViewById(R.id.productName)).setText(String.valueOf(data.get(BorrowFieldKeys.PRODUCT_NAME)));
        	((TextView)layout.findViewById(R.id.productCode)).setText(String.valueOf(data.get(BorrowFieldKeys.PRODUCT_CODE)));
        	((TextView)layout.findViewById(R.id.amount)).setText(Double.parseDouble(data.get(BorrowFieldKeys.AMOUNT).toString()) + data.get(BorrowFieldKeys.UNIT).toString());
        	
        	int isSnManage = StringUtils.toInt(data.get("SNManage").toString());
        	LinearLayout snLayout=(LinearLayout)layout.findViewById(R.id.sn_group);
             
    	    // The serial group shows only when the serial setting is on and SNManage is 1 or 2.
    	    // With isOpenSn false, every row hides it.
    	    if(isOpenSn && (isSnManage == 1 || isSnManage == 2)){
    	    	  snLayout.setVisibility(View.VISIBLE);
    	    }else{
    	    	  snLayout.setVisibility(View.GONE);
    	    }
    	    
    	    LinearLayout list_main = (LinearLayout)layout.findViewById(R.id.list_main);
    	    list_main.setOnClickListener(new SnDisplayClickListener(this,data));
    	    
        	mListView.addView(layout);
        }
     
	}
	
	public void initFieldKeys(){
		fieldKeys.add(BorrowFieldKeys.PRODUCT_ID);
		fieldKeys.add(BorrowFieldKeys.AMOUNT); 
		fieldKeys.add(BorrowFieldKeys.PRODUCT_UNIT_ID);
		fieldKeys.add(BorrowFieldKeys.OPER_USER);
		fieldKeys.add(BorrowFieldKeys.UNIT);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_SPEC);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_CODE);
		fieldKeys.add(BorrowFieldKeys.WAREHOUSE_ID);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_NAME);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_CLASS);
		fieldKeys.add(BorrowFieldKeys.SN_LIST);
		fieldKeys.add(BorrowFieldKeys.SN_MANAGE); // showMerchandise reads it on each row
		fieldKeys.add("Id"); // the serial screen receives it as BusiDetailId
	}

	/**
	 * 数据绑定
	 */
	public void bindDetail(ServerResponse sData)throws JSONException
	{
		JSONObject detail = sData.getResponseJson().getJSONObject(ServerResponse.KEY_DATA);
		 
		((FormEditText)findViewById(R.id.createUser)).setText(detail.getString(BorrowFieldKeys.CREATE_USER));
		((FormEditText)findViewById(R.id.createTime)).setText(detail.getString(BorrowFieldKeys.CREATE_TIME));
		((FormEditText)findViewById(R.id.supplier)).setText(detail.getString(BorrowFieldKeys.SUPPLIER_NAME));
		((FormEditText)findViewById(R.id.operUser)).setText(detail.getString(BorrowFieldKeys.OPER_USER));
		((FormEditText)findViewById(R.id.returnNo)).setText(detail.getString(BorrowFieldKeys.RETURN_NO));
		((FormEditText)findViewById(R.id.busiDate)).setText(detail.getString(BorrowFieldKeys.BUSI_DATE));
		((EditText)findViewById(R.id.remark)).setText(StringUtils.toDisplayText(detail.getString(BorrowFieldKeys.REMARK)));
		// The empty array is replaced at once by the reply's merchandise list.
		JSONArray jso = new JSONArray();
		jso = detail.getJSONArray(BorrowFieldKeys.MERCHANDISE_LIST);
		// Cleared before refilling so the maps always match the latest reply.
		merchandiseList.clear();
		for(int i = 0; i < jso.length(); i++) {
			Map m = new HashMap();
			for(String key : (List<String>)fieldKeys) {
				if(jso.getJSONObject(i).has(key)) {
					// A JSON null, which reads as the text "null", is stored as "" so the row
					// shows nothing instead of the word. A key missing from the reply is not put
					// in the map at all.
					Object value = jso.getJSONObject(i).get(key);if(value == null || "null".equals(value.toString()))
						m.put(key, "");
					else
						m.put(key, value);
				}
			}
			 
			merchandiseList.add(m);
		}
		showMerchandise();
	}
	
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
		if(data instanceof ServerResponse) {
			ServerResponse sData = (ServerResponse) data;
			if(sData.getResponseJson().getBoolean(ServerResponse.KEY_SUCCESS))
			{
				if("ACT_BorrowIn_QueryReturnDetail".equals((sData).getAction()))
				{
					bindDetail(sData);
				}
				else if ("ACT_Config_Sn".equals((sData).getAction())) {
					JSONObject dataJson = sData.getResponseJson().getJSONObject("Data");
					int configValue = dataJson.getInt("ConfigValue");
					// ConfigValue 0 turns serial display off and 1 turns it on. Any other value
					// leaves isOpenSn as it was.
					if (configValue == 0) {
						isOpenSn = false;
					} else if (configValue == 1) {
						isOpenSn = true;
					}

					// ReturnId is read from the intent again before the detail request, so the
					// request and the row listeners use the same id.
					returnId = this.getIntent().getStringExtra("ReturnId");
					try {
						borrowService.queryReturnDetail(returnId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else{
				// A failed reply of any action only shows the server's message and binds nothing.
				this.sendMessageToActivity(sData.getResponseJson().getString(ServerResponse.KEY_MESSAGE),
	            MessageType.SHOW_DIALOG);
			}
		} 
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onRestart() { 
		// Coming back to this screen only calls super. Nothing is queried again.
		super.onRestart();
    }

	/** A returned product: shows the serial numbers returned with it. */
	static class SnDisplayClickListener implements View.OnClickListener {
		final BorrowInReturnDetailActivity a;
		final Map data;

		SnDisplayClickListener(BorrowInReturnDetailActivity a, Map data) {
			this.a = a;
			this.data = data;
		}

		public void onClick(View v) {
			// Passes the product, this return's id as BusiId and the row's "Id" as BusiDetailId,
			// so the serial screen can show that line's serial numbers.
			Intent intent = new Intent(IntentActions.SN_DISPLAY);
			intent.putExtra("ProductId", PermissionUtil.getMapValue(data, "ProductId"));
			intent.putExtra("BusiId", a.returnId);
			intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(data, "Id"));
			intent.putExtra("ProductName", PermissionUtil.getMapValue(data, "ProductName"));
			a.startActivity(intent);
		}
	}
}
