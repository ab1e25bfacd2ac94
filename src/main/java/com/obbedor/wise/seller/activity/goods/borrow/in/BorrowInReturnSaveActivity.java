/*
 * A form for returning goods that were borrowed in. It loads a loan's detail lines, lets the user
 * set a return amount for each line and pick serial numbers, then saves the return through
 * BorrowInService. Requests are sent from initViews, and the replies come back through handle(),
 * which dispatches on the action name. The detail reply fills itemList and builds one row view per
 * line into the parallel itemViews list. When the serial picker has run, onResume reads
 * perSelectedSerialIds and folds them into selectedSerialIdList, which saveReturn sends along with
 * itemList.
 */
package com.obbedor.wise.seller.activity.goods.borrow.in;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FromDataPicker;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowInReturnSaveActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Not read anywhere in this class.
	 */
	private String logTag = "BorrowInReturnSaveActivity";
	BorrowInService service = null;
	private Context context = null;
	private TitleBarView titleBar = null;
	/**
	 * Taken from the "Id" extra; fillDetail compares it with each line's PRODUCT_ID to keep only
	 * that product's line.
	 */
	private String borrowId = "";
	/**
	 * Loan id from the "LendId" extra; it is used for the detail query, the serial list query and
	 * the save.
	 */
	private String lendId = "";
	private String sourceId = "";
	String warehouseId = "";
	/**
	 * One Map per detail line, keyed by fieldKeys; row i here matches view i in itemViews.
	 */
	List itemList = new ArrayList();

	int snType = 0;
	/**
	 * Row views in the same order as itemList; rebuilt on every render and shrunk together with
	 * itemList on a long-press delete.
	 */
	List itemViews = null;
	/**
	 * Row whose serial picker was opened last; onResume and mergeSelectedSerials act on this row.
	 */
	int currentIndex = 0;
	View placeholderView = null;
	private String warehouseName = "";
	
	/**
	 * Detail id of the row whose picker was opened; it separates two lines of the same product
	 * when serials are merged.
	 */
	String currentBusiDetailId = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrow_in_return_save);
		context = this;
		initViews();
	}
	/**
	 * Clears both serial selections after finishing, so later work does not start from these
	 * picks.
	 */
	public void closeActivity(){
		finish();
		selectedSerialIdList = null;
		perSelectedSerialIds = null;
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	private void initViews(){
		// Must run before the detail reply arrives, because fillDetail copies only the keys listed
		// in fieldKeys.
		initFieldKeys();
		service = new BorrowInService(this);
		titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		lendId = getIntent().getStringExtra("LendId");
		borrowId = getIntent().getStringExtra("Id");
		warehouseId = getIntent().getStringExtra("WarehouseId");
		titleBar.setTitle("归还单");

		// Runs before the buttons get listeners and before the bill number and detail are
		// requested.
		queryIsOpenSn();
		((Button)findViewById(R.id.btnSave)).setOnClickListener(this);
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(this);
		titleBar.backLayout.setOnClickListener(new BackClickListener(this));
		
		// A JSONException from either request is only printed, and the form stays up without that
		// data.
		try {
			String userId = AppSession.getInstance().getUserId();
			String userName = AppSession.getInstance().getUserName();
			service.queryBillNo(ActionConstants.BORROW_RETURN_TYPE, userId, userName);
			service.queryDetail(lendId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		((FromDataPicker)findViewById(R.id.busiDate)).setText(DateUtil.getCurrentDate());
		
	}
	
	/**
	 * Stores the typed amount as RETURN_COUNT on the first line whose PRODUCT_ID matches key. If
	 * no line matches, nothing changes.
	 */
	private void updateAmountByKey(String key,String newAmount){
		int len = itemList.size();
		for(int i = 0; i < len ; i++){
			if(((Map)itemList.get(i)).get(BorrowFieldKeys.PRODUCT_ID).toString().equals(key)){
				((Map)itemList.get(i)).put(BorrowFieldKeys.RETURN_COUNT, newAmount);
				break;
			}
		}
	}
	

	
	/**
	 * Records how many serials were picked for the row at currentIndex; saveReturn checks this
	 * against the return amount.
	 */
	private void updateSerialCount(int count){
		((Map)itemList.get(currentIndex)).put(BorrowFieldKeys.SN_COUNT, count);
	}
	
	/**
	 * 合并选择的序列号
	 */
	private void mergeSelectedSerials(){
		// The result keeps every entry from other products, and entries of this product that
		// belong to another detail line. It then adds the new picks for the current line. Example:
		// the list holds P/D1 s1, P/D2 s2 and Q/D3 s3; the current line is P/D1 and the picks are
		// s1 and s4. The result is P/D2 s2, Q/D3 s3, P/D1 s1 and P/D1 s4.
		if(selectedSerialIdList == null){
			selectedSerialIdList = new ArrayList();
		}
		
		// Built fresh so that the current line's old picks are dropped rather than edited in
		// place.
		List tempSerialIdList = new ArrayList();
		
		if(selectedSerialIdList.size() != 0){
			for(int i = 0 ; i < selectedSerialIdList.size() ; i ++){
				
				 String busiDetailId = ((Map)selectedSerialIdList.get(i)).get("BusiDetailId").toString();
				 if(!((Map)selectedSerialIdList.get(i)).get("ProductId").equals(((Map)itemList.get(currentIndex)).get("ProductId").toString())){//非当前索引商品
					 tempSerialIdList.add(selectedSerialIdList.get(i));
				 }else if(((Map)selectedSerialIdList.get(i)).get("ProductId").equals(((Map)itemList.get(currentIndex)).get("ProductId").toString()) 
						 && !busiDetailId.equals(currentBusiDetailId)){//当前索引商品但busiDetailId不是当前的
					 tempSerialIdList.add(selectedSerialIdList.get(i));
				 }
			}
		}
		
		// perSelectedSerialIds must be non-null here; onResume checks this before calling. New
		// picks are added only when their first entry matches the current product and detail line;
		// otherwise the current line ends up with no picks.
		if(perSelectedSerialIds.size() != 0){
			if(perSelectedSerialIds.get(0).get("ProductId").equals(((Map)itemList.get(currentIndex)).get("ProductId").toString()) 
					&& (perSelectedSerialIds.get(0).get("BusiDetailId").toString().equals(currentBusiDetailId))){
				for(int i = 0; i < perSelectedSerialIds.size(); i++){
					if(tempSerialIdList.size() != 0){
						boolean isHas = false;
						for(int j = 0; j < tempSerialIdList.size(); j++){
							// A serial already kept under another line of the same product is not
							// duplicated. It is moved to the current line by overwriting its
							// BusiDetailId.
							if(perSelectedSerialIds.get(i).get("serialId").toString().equals(((Map)tempSerialIdList.get(j)).get("serialId").toString())){
								isHas = true;
								((Map)tempSerialIdList.get(j)).put("BusiDetailId", perSelectedSerialIds.get(i).get("BusiDetailId").toString());
								break;
							}
						}
						if(!isHas){
							tempSerialIdList.add(perSelectedSerialIds.get(i));
						}
					}else{
						tempSerialIdList.add(perSelectedSerialIds.get(i));
					}
				}
			}
		}
		// Replaces the selection; saveReturn sends this list.
		selectedSerialIdList = tempSerialIdList;
	}
	
	/**
	 * Static, so these values outlive one screen. needRefresh gates onResume, and returnCount is
	 * scratch space shared by rendering, the listener factories and saveReturn.
	 */
	public static boolean needRefresh = false;
	public static String returnCount = "";
	public static JSONArray queriedSerialList = null;
	public static int borrowCount = 0;
	/**
	 * Checks every line, then saves. The first failing check shows an alert and returns without
	 * saving.
	 */
	private void saveReturn(){
		try {
			int len = itemList.size();
			
			for(int i = 0 ; i < len; i ++){
				Map item = (Map)itemList.get(i);
				// Lines without RETURN_COUNT skip the amount checks. A count of "0" is refused,
				// and so is a fraction when IS_DECIMAL is "0".
				if(item.containsKey(BorrowFieldKeys.RETURN_COUNT)){
					returnCount = item.get(BorrowFieldKeys.RETURN_COUNT).toString();
					String productName = item.get(BorrowFieldKeys.PRODUCT_NAME).toString();
					String trackType = item.get(BorrowFieldKeys.IS_DECIMAL).toString();

					if(StringUtils.isEmpty(returnCount)){
						alert("请检查归还数量是否填写完整！");
						return;
					}else if(returnCount.equals("0")){
						alert("归还数量不能为0");
						return;
					}
					
					if("0".equals(trackType) && !DateUtil.isInteger(returnCount)){
						alert("商品名称为：" + productName + " 的商品数量必须输入整数");
						return;
					}
				}
				// The serial checks use returnCount as last set by the amount checks above.
				if(isOpenSn){
					borrowCount = StringUtils.toInt(item.get(BorrowFieldKeys.BORROW_COUNT).toString());

					int snType = StringUtils.toInt(item.get(BorrowFieldKeys.SN_TYPE).toString()); 
					int serialCount = StringUtils.toInt(item.get(BorrowFieldKeys.SN_COUNT).toString());
					// SN_TYPE 1 needs exactly as many serials as the return amount. Example:
					// amount 3 with 1 serial asks for 2 more. Type 2 only refuses more serials
					// than the amount.
					if(snType == 1 && serialCount < StringUtils.toInt(returnCount)){
						alert("请为"+ item.get(BorrowFieldKeys.PRODUCT_NAME).toString() +"再添加"+(StringUtils.toInt(returnCount)-serialCount)+"个序列号");
						return;
					}else if(snType == 1 && serialCount > StringUtils.toInt(returnCount)){
						alert("请为"+ item.get(BorrowFieldKeys.PRODUCT_NAME).toString() +"删除"+(serialCount-StringUtils.toInt(returnCount))+"个序列号");
						return;
					}else if(snType == 2 && serialCount > StringUtils.toInt(returnCount)){
						alert("请为"+ item.get(BorrowFieldKeys.PRODUCT_NAME).toString() +"删除"+(serialCount-StringUtils.toInt(returnCount))+"个序列号");
						return;
					}
				}
			}

			// Header values are read from the form at save time, not from the loaded detail.
			String lendNo = ((FormEditText)this.findViewById(R.id.lendNo)).getText();
			String busiDate = ((FromDataPicker)this.findViewById(R.id.busiDate)).getText();
			String remark = ((EditText)this.findViewById(R.id.remark)).getText().toString();
			
			String userId = AppSession.getInstance().getUserId();
			String userName = AppSession.getInstance().getUserName();
			String token = AppSession.getInstance().getToken();
			
			// The empty string fills one positional argument of saveReturn. The reply is handled
			// in handle() under "ACT_BorrowIn_Return".
			service.saveReturn(warehouseId,lendNo,lendId,sourceId,busiDate,"",remark,userId, userName, 
					token, itemList,selectedSerialIdList);
			// Cleared as soon as the request is sent, before the reply arrives.
			selectedSerialIdList = null;
			perSelectedSerialIds = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keys copied from each JSON detail line into an itemList map; initFieldKeys fills it.
	 */
	public List fieldKeys = new ArrayList();
	/**
	 * Rebuilds every row from itemList and wires its listeners with the row index.
	 */
	private void renderItemList(){
		LinearLayout listView = (LinearLayout) this.findViewById(R.id.listView);
		// Old rows and the old itemViews list are discarded, so itemViews index i always matches
		// itemList index i after a render.
		listView.removeAllViews();
		itemViews = new ArrayList();
		LayoutInflater inflater = this.getLayoutInflater();
		
		int len = itemList.size();
		for(int i = 0; i < len;i++){
			View itemView = inflater.inflate(R.layout.borrow_return_merchandise_list_item, null);
			itemViews.add(itemView);
			
			Map item = (Map)itemList.get(i);
			// snType is a field, so updateItemButtons(i) further down sees this row's value only
			// because it runs in the same pass. After the loop the field keeps the last row's
			// type.
			snType = StringUtils.toInt(item.get(CommonFieldKeys.SN_MANAGE_TYPE).toString());
			
			((TextView)itemView.findViewById(R.id.productName)).setText(String.valueOf(item.get(BorrowFieldKeys.PRODUCT_NAME)));
			((TextView)itemView.findViewById(R.id.productCode)).setText(String.valueOf(item.get(BorrowFieldKeys.PRODUCT_CODE)));
			// The amount line below assigns this row's BORROW_COUNT to the static returnCount, and
			// the listeners built after it parse returnCount as the row's starting count, so the
			// setText must stay before them.
			final String mapKey = item.get(BorrowFieldKeys.PRODUCT_ID).toString();
			
			((TextView)itemView.findViewById(R.id.curStoreCount)).setText(item.get(BorrowFieldKeys.CUR_STORE_COUNT).toString());
			((EditText)itemView.findViewById(R.id.amount)).setText(StringUtils.formatNumber(Double.parseDouble(returnCount = item.get(BorrowFieldKeys.BORROW_COUNT).toString())));
			
			((Button)itemView.findViewById(R.id.short_btn)).setOnClickListener(createItemClickListener("short_btn",i));
			((Button)itemView.findViewById(R.id.plus_btn)).setOnClickListener(createItemClickListener("plus_btn",i));

			((EditText)itemView.findViewById(R.id.amount)).addTextChangedListener(createAmountWatcher("amount", i));
			
			// A tap on the row itself only moves focus to its amount field.
			itemView.setOnClickListener(createItemClickListener("itemView",i));
			
			// Needs this row's view already in itemViews, and snType set for this row.
			updateItemButtons(i);
			
			// The delete keys on the product id rather than the index, because indexes shift as
			// rows are removed.
			itemView.setOnLongClickListener(new ItemLongClickListener(this, mapKey, listView, itemView));
			listView.addView(itemView);
		}
	}
	/**
	 * The cap is whatever returnCount holds when this is called, which is the row's BORROW_COUNT
	 * during rendering. Example: borrowed "5" gives a cap of 5.0.
	 */
	public TextWatcher createAmountWatcher(String action,int position){
		EditText edittext = (EditText)((View)itemViews.get(position)).findViewById(R.id.amount);	
		double count = Double.parseDouble(returnCount);
		return new AmountWatcher(this,action,edittext,count,position);
	}

	/**
	 * Each call appends again, so calling it twice would copy every key twice.
	 */
	public void initFieldKeys(){
		fieldKeys.add(BorrowFieldKeys.LEND_NO);
		fieldKeys.add(BorrowFieldKeys.LEND_ID);
		fieldKeys.add(BorrowFieldKeys.BUSI_DATE);
		
		fieldKeys.add(BorrowFieldKeys.IS_DECIMAL);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_CODE);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_UNIT);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_SPEC);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_ID);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_NAME);
		fieldKeys.add(BorrowFieldKeys.PRODUCT_BRAND);
		
		fieldKeys.add(BorrowFieldKeys.CUR_STORE_COUNT);
		fieldKeys.add(BorrowFieldKeys.BORROW_COUNT);
		fieldKeys.add(BorrowFieldKeys.RETURN_COUNT);
		fieldKeys.add(BorrowFieldKeys.SN_TYPE);
		fieldKeys.add(BorrowFieldKeys.SN_COUNT);
		// the line's id and price, which the saved return names
		fieldKeys.add(BorrowFieldKeys.ID);
		fieldKeys.add(BorrowFieldKeys.BUY_PRICE);
	}
	

	
	/**
	 * Sets the row's controls from isOpenSn and the field snType as they are at call time. It is
	 * called only while rendering, so a serial setting that arrives later does not redraw rows.
	 */
	public void updateItemButtons(int position){
		View view = (View)itemViews.get(position);
		Button short_btn = (Button)view.findViewById(R.id.short_btn);
		Button plus_btn = (Button)view.findViewById(R.id.plus_btn);
		EditText amount =(EditText)view.findViewById(R.id.amount);
		
		Button must_select_sn_btn = (Button)view.findViewById(R.id.must_select_sn_btn);
		LinearLayout arrow_icon_ll = (LinearLayout)view.findViewById(R.id.arrow_icon_ll);
		ImageView arrow_icon_iv = (ImageView)view.findViewById(R.id.arrow_icon);
		Button increaseOneBtn = (Button)view.findViewById(R.id.select_sn_btn);
		
		
		// With serials off, the plus and minus buttons and the amount field keep their layout
		// defaults.
		if(!isOpenSn){//没开序列号
			increaseOneBtn.setVisibility(View.GONE);
			must_select_sn_btn.setVisibility(View.GONE);
			arrow_icon_iv.setVisibility(View.GONE);
		}else{
			must_select_sn_btn.setVisibility(View.VISIBLE);
				
			// Type 0 has no serials and a free amount. Type 1 is forced: the amount is locked and
			// set only by the picker. Type 2 is optional: the amount is free and the picker can
			// still be used.
			switch(snType){
				case 0:
					increaseOneBtn.setVisibility(View.GONE);
					must_select_sn_btn.setVisibility(View.GONE);
					short_btn.setVisibility(View.VISIBLE);
					amount.setFocusable(true);
					plus_btn.setVisibility(View.VISIBLE);
					arrow_icon_ll.setVisibility(View.GONE);
					break;
				case 1://强制
					increaseOneBtn.setVisibility(View.GONE);
					must_select_sn_btn.setVisibility(View.VISIBLE);
					short_btn.setVisibility(View.GONE);
					amount.setFocusable(false);
					plus_btn.setVisibility(View.GONE);
					arrow_icon_ll.setVisibility(View.GONE);
					break;
				case 2://非强制
					must_select_sn_btn.setVisibility(View.GONE);
					short_btn.setVisibility(View.VISIBLE);
					plus_btn.setVisibility(View.VISIBLE);
					arrow_icon_ll.setVisibility(View.VISIBLE);
					amount.setFocusable(true);
					break;
				default:
					break;
			}
		
			// The serial buttons get listeners only when serials are on.
			increaseOneBtn.setOnClickListener(new SelectSnClickListener(this, position, amount));
			must_select_sn_btn.setOnClickListener(new MustSelectSnClickListener(this, position, amount));
			
		}
	}
	
	/**
	 * Finds a row's current index by its amount field, so listeners still hit the right row after
	 * deletes shift the indexes. Returns -1 if the field is no longer listed.
	 */
	private int rowOf(EditText amount){
		for(int i = 0; i < itemViews.size(); i++){
			if(((View)itemViews.get(i)).findViewById(R.id.amount) == amount){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same cap rule as createAmountWatcher: the max is taken from returnCount at creation time.
	 */
	public View.OnClickListener createItemClickListener(String action,int position){
		View view = (View)itemViews.get(position);
		final EditText amount =(EditText)view.findViewById(R.id.amount);
		double count = Double.parseDouble(returnCount);
		return new ItemClickListener(this,action,amount,position,count,view);
	}
	
	/**
	 * Puts the bill number from the reply's DATA object into the lendNo field; saveReturn reads it
	 * from there.
	 */
	public void fillLendNo(ServerResponse data) throws JSONException{
		JSONObject jsonObj = data.getData();
		
		JSONObject tmpJsonObject = jsonObj.getJSONObject(ServerResponse.DATA);
		String LendNo = tmpJsonObject.getString(BorrowKeys.LEND_NO);
		((FormEditText)this.findViewById(R.id.lendNo)).setText(LendNo);
	}
	

	/**
	 * Fills the header fields and keeps sourceId for the save. It then rebuilds itemList from
	 * DETAIL_LIST and renders it.
	 */
	public void fillDetail(ServerResponse data) throws JSONException{
		JSONObject jsonObj = data.getData();
		JSONObject tmpJsonObject = jsonObj.getJSONObject(ServerResponse.DATA);
		
		((FormEditText)this.findViewById(R.id.createUser)).setText(tmpJsonObject.getString(BorrowFieldKeys.CREATE_USER));
		((FormEditText)this.findViewById(R.id.createTime)).setText(tmpJsonObject.getString(BorrowFieldKeys.CREATE_TIME));
		((FormEditText)this.findViewById(R.id.supplier)).setText(tmpJsonObject.getString(BorrowFieldKeys.SUPPLIER_NAME));
		warehouseName =	tmpJsonObject.getString(BorrowFieldKeys.WAREHOUSE_NAME);
		((FormEditText)this.findViewById(R.id.warehouse)).setText(warehouseName);
		
		sourceId = tmpJsonObject.getString(BorrowFieldKeys.SOURCE_ID);
		int len = 0;
		JSONArray tmpJsonArr = new JSONArray();
		
		// With borrowId set, only the first line whose PRODUCT_ID equals it is kept. If none
		// match, the form shows no rows.
		if(!StringUtils.isEmpty(borrowId)){
			JSONArray tmpJsonArrTmp = tmpJsonObject.getJSONArray(BorrowFieldKeys.DETAIL_LIST);
			len = tmpJsonArrTmp.length();
			for(int i = 0; i < len; i ++){
				String productId = tmpJsonArrTmp.getJSONObject(i).getString(BorrowFieldKeys.PRODUCT_ID);
				if(productId.equals(borrowId)){
					tmpJsonArr.put(tmpJsonArrTmp.getJSONObject(i));
					break;
				}
			}
		}else{
			tmpJsonArr = tmpJsonObject.getJSONArray(BorrowFieldKeys.DETAIL_LIST);
		}
		

		
		len = tmpJsonArr.length();
		
		// Replaces the lines rather than appending, so a repeated detail reply does not duplicate
		// rows.
		itemList.clear();
		for(int i = 0; i < len; i++){
			Map item = new HashMap();
			Iterator it = fieldKeys.iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				
				// Keys missing from the JSON line stay missing from the map. Both a null value and
				// the text "null" are stored as "".
				if(tmpJsonArr.getJSONObject(i).has(key)){
					Object setObj = tmpJsonArr.getJSONObject(i).get(key);
					if(setObj!=null && !"null".equals(setObj.toString())){
						item.put(key, setObj);
					}else{
						item.put(key, "");
					}
				}
			}
			itemList.add(item);
		}

		// Runs after itemList is complete, because each row reads its line while being built.
		renderItemList();
	}
	/**
	 * Acts only when needRefresh is set, then clears it, so an ordinary resume leaves the form as
	 * it is.
	 */
	@Override
	protected void onResume() {
		if(needRefresh){
			if(perSelectedSerialIds != null && itemList.size() != 0){
				EditText amount = ((EditText)((View)itemViews.get(currentIndex)).findViewById(R.id.amount));	
				// Reads the type from the row itself, not from the field snType, which holds the
				// last rendered row's type.
				int rowSnType = StringUtils.toInt(((Map)itemList.get(currentIndex)).get(CommonFieldKeys.SN_MANAGE_TYPE).toString());
				switch (rowSnType) {
				case 1:
					// Forced type: the amount becomes the number of picked serials. Example: 3
					// picked sets "3". The amount watcher then stores that value as RETURN_COUNT,
					// capped at the borrowed count.
					amount.setText("" + perSelectedSerialIds.size());
					updateSerialCount(perSelectedSerialIds.size());
					break;
				case 2:
					// Optional type: the amount is only raised to the number of picked serials,
					// never lowered. Example: amount 5 with 2 picked stays 5.
					if(StringUtils.toInt(amount.getText().toString()) < perSelectedSerialIds.size()){
						amount.setText("" + perSelectedSerialIds.size());
					}
					updateSerialCount(perSelectedSerialIds.size());
					break;
				default:
					break;
				}
				// Merged after the counts are updated; currentIndex and currentBusiDetailId still
				// point at the row that opened the picker.
				mergeSelectedSerials();
			}
			needRefresh = false;
		}
		super.onResume();
	}
	
	/**
	 * Replies that are not a ServerResponse are ignored. A JSONException while reading any reply
	 * is only printed.
	 */
	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if (data instanceof ServerResponse) {
				ServerResponse serverResp = (ServerResponse) data;
				// A reply without success shows its message in a dialog, whatever its action.
				if(serverResp.getData().getBoolean(ServerResponse.SUCCESS)){
					if("ACT_BorrowIn_QueryDetail".equals(serverResp.getAction())){
				    	fillDetail(serverResp);
				    }else if ("ACT_BorrowIn_Return".equals(serverResp.getAction())) {
						String strReturnMsg = serverResp.getData().getString(ServerResponse.MESSAGE);
						Toast.makeText(context, strReturnMsg, Toast.LENGTH_LONG).show();
						
						// Asks the list screen to reload before this form closes.
						BaseListActivity.needReload = true;
						
						closeActivity();
					}else if(BorrowInService.ACT_QUERY_BILL_NO.equals(serverResp.getAction())){
				    	fillLendNo(serverResp);
				    }else if("ACT_Config_Sn".equals(serverResp.getAction())){
			    		// 0 turns serials off. 1 turns them on and requests the loan's serials.
			    		// Any other value leaves isOpenSn as it was.
			    		int snReturn = serverResp.getData().getJSONObject("Data").getInt("ConfigValue");//0,1 (不开启序列号，开启序列号)
				
			    		if(snReturn == 0){//未开序列号
			    			isOpenSn = false;
						}else if(snReturn == 1){//开启序列号
							isOpenSn = true;
				        	service.querySnList(lendId);
						}
					}
					else if("ACT_Product_QueryBorrowInSnList".equals(serverResp.getAction())){
				    	// Every serial in the reply is added to selectedSerialIdList. It uses the
				    	// key names ProductId, serialId and BusiDetailId, the same ones
				    	// mergeSelectedSerials compares.
				    	queriedSerialList = serverResp.getData().getJSONArray(ServerResponse.DATA);
				    	if(queriedSerialList != null){
				    		// Kept if already present, so entries from earlier replies stay in the
				    		// list.
				    		if(selectedSerialIdList == null){
				    			selectedSerialIdList = new ArrayList();
				    		}
				    		for(int i = 0; i < queriedSerialList.length(); i++){
				    			Map map = new HashMap();
				    			map.put("ProductId", queriedSerialList.getJSONObject(i).getString("ProductId"));
				    			map.put("serialId", queriedSerialList.getJSONObject(i).getString("SerialId"));
				    			map.put("BusiDetailId", queriedSerialList.getJSONObject(i).getString("BusiDetailId"));
				    			selectedSerialIdList.add(map);
				    		}
				    	}
					}
				}else{
					String msg = serverResp.getData().getString(ServerResponse.MESSAGE);
					this.sendMessageToActivity(msg, MessageType.SHOW_DIALOG);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Only the save and cancel buttons are handled; other views fall to the empty default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave://保存
			saveReturn();
			break;
		case R.id.btnCancel://取消
			closeActivity();
			selectedSerialIdList = null;
			perSelectedSerialIds = null;
			break;	
		default:
			break;
		}
	}

	/** The back button: leaves without returning anything. */
	static class BackClickListener implements View.OnClickListener {
		final BorrowInReturnSaveActivity a;

		BackClickListener(BorrowInReturnSaveActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.closeActivity();
		}
	}

	/** A long press on a row: asks whether to leave the product out of the return. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final BorrowInReturnSaveActivity a;
		final String productId;
		final LinearLayout listView;
		final View itemView;

		ItemLongClickListener(BorrowInReturnSaveActivity a, String productId, LinearLayout listView, View itemView) {
			this.a = a;
			this.productId = productId;
			this.listView = listView;
			this.itemView = itemView;
		}

		/**
		 * Returns true so the long press is consumed and no row click follows.
		 */
		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Removes the same index from both lists to keep them aligned for rowOf. Only
					// the first matching product is removed.
					for (int i = 0; i < a.itemList.size(); i++) {
						if (productId.equals(PermissionUtil.getMapValue(a.itemList.get(i), BorrowFieldKeys.PRODUCT_ID))) {
							a.itemList.remove(i);
							a.itemViews.remove(i);
							break;
						}
					}
					// The view leaves the layout even when no line matched.
					listView.removeView(itemView);
				}
			});
			return true;
		}
	}

	/** The amount of a row: never more than what is still borrowed; kept on the row. */
	static class AmountWatcher implements android.text.TextWatcher {
		final BorrowInReturnSaveActivity a;
		final String action;
		final EditText amount;
		final double maxCount;
		final int position;

		AmountWatcher(BorrowInReturnSaveActivity a, String action, EditText amount, double maxCount, int position) {
			this.a = a;
			this.action = action;
			this.amount = amount;
			this.maxCount = maxCount;
			this.position = position;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Too large a value is replaced by the cap. That setText calls this method again with the
		 * cap, and that second pass stores it.
		 */
		public void afterTextChanged(android.text.Editable s) {
			double count = StringUtils.toDouble(s.toString());
			if (count > maxCount) {
				amount.setText(StringUtils.formatNumber(maxCount));
				return;
			}
			// Looks up the row by its field, not by the stored position, since earlier rows may
			// have been deleted.
			a.updateAmountByKey(PermissionUtil.getMapValue(a.itemList.get(a.rowOf(amount)), BorrowFieldKeys.PRODUCT_ID), s.toString());
		}
	}

	/** "选择序列号": picks the serial numbers given back with this row. */
	static class SelectSnClickListener implements View.OnClickListener {
		final BorrowInReturnSaveActivity a;
		final int position;
		final EditText amount;

		SelectSnClickListener(BorrowInReturnSaveActivity a, int position, EditText amount) {
			this.a = a;
			this.position = position;
			this.amount = amount;
		}

		/**
		 * Records the row and its detail id before starting the picker; onResume and
		 * mergeSelectedSerials use both on return.
		 */
		public void onClick(View v) {
			int row = a.rowOf(amount);
			a.currentIndex = row;
			Map item = (Map) a.itemList.get(row);
			a.currentBusiDetailId = PermissionUtil.getMapValue(item, BorrowFieldKeys.DETAIL_ID);
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "BorrowInReturn");
			intent.putExtra("ProductId", PermissionUtil.getMapValue(item, BorrowFieldKeys.PRODUCT_ID));
			intent.putExtra("WarehouseId", a.warehouseId);
			intent.putExtra("BusiDetailId", a.currentBusiDetailId);
			// Sends the current amount text, read at the moment of the tap.
			intent.putExtra("IONCount", amount.getText().toString());
			a.startActivity(intent);
		}
	}

	/**
	 * Behaves exactly like the optional picker; it is a separate type for the forced-serial
	 * button.
	 */
	static class MustSelectSnClickListener extends SelectSnClickListener {

		MustSelectSnClickListener(BorrowInReturnSaveActivity a, int position, EditText amount) {
			super(a, position, amount);
		}
	}

	/** The row's minus and plus buttons (one less, one more, within what is borrowed); a tap on the row edits the amount. */
	static class ItemClickListener implements View.OnClickListener {
		final BorrowInReturnSaveActivity a;
		final String action;
		final EditText amount;
		final int position;
		final double maxCount;
		final View view;

		ItemClickListener(BorrowInReturnSaveActivity a, String action, EditText amount, int position, double maxCount, View view) {
			this.a = a;
			this.action = action;
			this.amount = amount;
			this.position = position;
			this.maxCount = maxCount;
			this.view = view;
		}

		/**
		 * Minus stops at 0, so 0.5 becomes 0. Plus stops at the cap, so 5 with a cap of 5 stays 5.
		 * The new text passes through the amount watcher, which stores it.
		 */
		public void onClick(View v) {
			double count = StringUtils.toDouble(amount.getText().toString());
			if ("short_btn".equals(action))
				amount.setText(StringUtils.formatNumber(count - 1 < 0 ? 0 : count - 1));
			else if ("plus_btn".equals(action))
				amount.setText(StringUtils.formatNumber(count + 1 > maxCount ? maxCount : count + 1));
			else
				amount.requestFocus();
		}
	}
}
