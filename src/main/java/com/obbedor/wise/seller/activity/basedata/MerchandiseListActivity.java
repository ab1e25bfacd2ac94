/*
 * Shows a paged, filterable list of products and lets the user open, add, pin, unpin or delete
 * them. Setup wires a search box, a bar code scan, a class picker and a sliding filter form. These
 * keep their criteria in scanCode, in classId or in the form's own views. reload goes back to page
 * one and calls requestData, which reads all of them and sends one query through the service.
 * Server answers come back to handle, keyed by action name: a product query fills the list, a
 * delete or pin answer reloads it, and the serial config answer hides the serial filter when it is
 * off and then requests the list.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.text.TextWatcher;
import android.text.Editable;
import android.widget.TextView;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.views.OperationSheet;

import java.util.Map;

import org.json.JSONException;

public class MerchandiseListActivity extends BaseListActivity {
	View popupView;
	BorrowInService merchandiseService = null;
	ActionConstants commonBusiness = null;
	public String keyword = "";
	String classId = "";
	
	/**
	 * Static, so one value is shared by every instance and the static listeners can write it
	 * directly. It holds the search box text, whether typed or scanned, and onDestroy empties it
	 * so a later screen does not start with an old search.
	 */
	public static String scanCode = "";
	private View slidingMenuView = null;
	public EditText searchInput;
	/**
	 * The same code is checked for view, add and delete rights.
	 */
	private String permissionCode = "140101";
	private View.OnClickListener finishClickListener =new FinishClickListener(this);
	OperationSheet actionSheet = null;
	/**
	 * Set true when a sheet is built and set false by each sheet button and by the back key.
	 * onKeyDown reads it to decide whether back should dismiss the sheet.
	 */
	boolean isActionSheetShowing = false;
	
	private void initScreen(){
		pageSize = AppConstants.PAGE_SIZE;
		// finish only schedules the close, so the setup below still runs on this pass.
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_VIEW)){
			ToastUtil.show(baseContext, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
		}
		// The filter form lives in the sliding menu. Its view is kept because requestData,
		// resetFilters and several listeners look up the form fields in it.
		slidingMenu = initSlidingMenu(R.layout.merchandise_list_menu);
		slidingMenuView = slidingMenu.getMenu();
		
		merchandiseService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("商品列表");
		if(PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_ADD)){
			titleBar.setRightSecondButton(R.drawable.title_add_btn,new ProductClickListener(this),"新增商品");
		}

		titleBar.setRightFirstButton(R.drawable.classes,new ClassSearchClickListener(this),"商品分类搜索");
		titleBar.setRightThirdButton(R.drawable.title_filter_btn,new FilterClickListener(this),"高级搜索");

		LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
		llSearch.setAddStatesFromChildren(true);
		
		searchInput = (EditText) findViewById(R.id.search_key);

		// For version type 2 the hint lists more fields that the search covers.
		if(2 == PermissionUtil.getVersionType()){
			searchInput.setHint("商品名称、编号、条形码、规格、备注");
		}

		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		
		findViewById(R.id.btn_clear_search).setOnClickListener(new ClearSearchClickListener(this));	
		
		findViewById(R.id.btn_bar).setOnClickListener(new SearchBarClickListener(this));

		// The row and the button inside it share one listener, so a tap on either one reloads.
		LinearLayout llFinishBtn = (LinearLayout)slidingMenuView.findViewById(R.id.ll_finish_btn);       
		llFinishBtn.setOnClickListener(finishClickListener);
		llFinishBtn.setAddStatesFromChildren(true);

		Button finishBtn = (Button) slidingMenuView.findViewById(R.id.finish_btn);		
		finishBtn.setOnClickListener(finishClickListener);
		slidingMenuView.findViewById(R.id.clear_btn).setOnClickListener(new ResetClickListener(this));
	}
	
	/**
	 * Sets the stop filter to "0" and clears the serial state. The reset button calls this after
	 * emptying the four text fields.
	 */
	final void resetFilters(){
    	((SearchDropDownView) slidingMenuView.findViewById(R.id.product_stop_search)).setText("0");
		((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).setText("");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
		// onCreate sends no product query itself; the list is first requested from handle, when
		// the ACT_Config_Sn answer arrives.
		queryIsOpenSn();
		querySOBState();
	}
	
	@Override
	public void onDestroy(){
		scanCode = "";
		super.onDestroy();
	}

	/**
	 * Copies the status number into the inherited state. A JSONException propagates up to handle,
	 * which catches it.
	 */
	public void loadState(ServerResponse response) throws JSONException{
		state = response.getJson().getInt(ServerResponse.KEY_STATUS);
	}
	
	/**
	 * Builds a new sheet on each call. The pin option appears only when isCategory is "1". An
	 * empty or "0" topValue counts as not pinned, so it offers pin with is_tb true. For example,
	 * topValue "3" offers unpin with is_tb false. Delete and cancel are always added.
	 */
	public void showMerchandiseMenu(String productId,String topValue,String isCategory){
	    actionSheet = new OperationSheet(this);

		String tbStr = "";
		boolean is_tb = false;

		if("1".equals(isCategory)) {
			if (StringUtils.isEmpty(topValue) || "0".equals(topValue)) {
				tbStr = "置顶";
				is_tb = true;
			} else {
				tbStr = "取消置顶";
				is_tb = false;
			}
			actionSheet.addButton(tbStr, R.drawable.btn_select_photo,
					new SetTopClickListener(this, is_tb, productId), R.color.white);
		}
	    
	    actionSheet.addButton("删除",
				R.drawable.btn_select_photo,
				new DeleteClickListener(this, productId),R.color.white);
			
		actionSheet.addButton("取消",
				R.drawable.btn_cancel,
				new CancelClickListener(this),R.color.text_color_two);

		// createView has to run before the runnable calls show; its view is kept in popupView.
		popupView = actionSheet.createView();
	   
		runOnUiThread(new ShowActionSheetRunnable(this));
		
		isActionSheetShowing = true;

	}
	
	@Override
	public void showEmptyState(boolean isEmpty){
		if(isEmpty){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}

	@Override
	public void reload() {
		// The new adapter and the emptied dataList make the next onDataLoaded start from an empty
		// page one rather than appending.
		pageNo = 1;
		adapter = createAdapter();
		listView.setAdapter(adapter);
		dataList.clear();
        ToastUtil.showLoading(this);
		requestData();
    }

	@Override
	public int getLayoutId(){
		return R.layout.merchandise_list;
	}
	
	@Override
	public void requestData() {
		// The filter form is read fresh on every request, including page loads. The stop filter
		// sends its text, while the serial filter sends its selected value.
		String no = ((EditText) slidingMenuView.findViewById(R.id.no)).getText().toString();
		String name = ((EditText) slidingMenuView.findViewById(R.id.name)).getText().toString();
		String form = ((EditText) slidingMenuView.findViewById(R.id.form)).getText().toString();
		String property = ((EditText) slidingMenuView.findViewById(R.id.property)).getText().toString();
		String stop_state = ((SearchDropDownView) slidingMenuView.findViewById(R.id.product_stop_search)).getText();
		String sn_state = ((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).getSelectValue();
		
		try {
			// The search text travels as scanCode, trimmed; for example, " 123 " in the box is
			// sent as "123". If this throws, the trace is printed and super.requestData still
			// runs.
			merchandiseService.queryMerchandiseList(stop_state, sn_state, scanCode.trim(), classId, no, name, form, property, pageNo, AppConstants.PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}

	@Override
	public ArrayAdapter createAdapter() {
		return new BillFieldKeys(this, dataList);
	}
	
	@Override
	public void prepareViews() {
		// The click handlers read PRODUCT_ID, TOP_VALUE and IS_CATEGORY from the row maps and call
		// toString on each, so a row without one of them would throw there.
		fieldNames.add(BillFieldKeys.PRODUCT_ID);
		fieldNames.add(BillFieldKeys.PRODUCT_NAME);
		fieldNames.add(BillFieldKeys.PRODUCT_NO);
		fieldNames.add(BillFieldKeys.PRODUCT_FORM);
		fieldNames.add(BillFieldKeys.PRODUCT_PROPERTY);
		fieldNames.add(BillFieldKeys.PRODUCT_UNIT);
		fieldNames.add(BillFieldKeys.CLASS_NAME);
		fieldNames.add(BillFieldKeys.BAR_CODE);
		fieldNames.add(BillFieldKeys.SALE_PRICE);
		fieldNames.add(BillFieldKeys.BUY_PRICE);
		fieldNames.add(BillFieldKeys.STOCK_COUNT);
		fieldNames.add(BillFieldKeys.REMARK);
		fieldNames.add(BillFieldKeys.IMAGE_URL);
		fieldNames.add(BillFieldKeys.LOWER_LIMIT);
		fieldNames.add(BillFieldKeys.UPPER_LIMIT);
		fieldNames.add(BillFieldKeys.IS_STOP);
		fieldNames.add(BillFieldKeys.IS_SN);
		fieldNames.add(BillFieldKeys.IS_CATEGORY);
		fieldNames.add(BillFieldKeys.IS_MULTI_UNIT);
		fieldNames.add(BillFieldKeys.MAIN_UNIT);
		fieldNames.add(BillFieldKeys.WHOLESALE_PRICE);
		fieldNames.add(BillFieldKeys.MEMBER_PRICE);
		fieldNames.add(BillFieldKeys.REFERENCE_COST);
		fieldNames.add(BillFieldKeys.TAX_RATE);
		fieldNames.add(BillFieldKeys.TOP_VALUE);
	}
	
	@Override
	public void handle(Object sender, MessageType type) {
		try {
			if(sender instanceof ServerResponse)
	        {
				ServerResponse response = (ServerResponse) sender;
		        // On failure isSearching is cleared and the server message is shown as a dialog.
		        if(response.getJson().getBoolean(ServerResponse.KEY_SUCCESS))
		        {
					if (BorrowInService.ACTION_QUERY_MERCHANDISE.equals(response.getAction())) {
						onDataLoaded(response,"");
						isSearching = false;
						// The filter form closes only when a query answer arrives, so a finish tap
						// leaves the form open until the list has loaded.
						if(slidingMenu.isMenuShowing())
					    	slidingMenu.toggle();
					} else if("ACT_RemoveMerchandise".equals(response.getAction())){
		        		ToastUtil.show(this, response.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
		        		reload();
			    	}else if("ACT_TopMerchandise".equals(response.getAction())||"ACT_CancleTopMerchandise".equals(response.getAction())){
		        		ToastUtil.show(this, response.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
		        		reload();
			    	}
					else if(ActionConstants.ACTION_UPDATE_STATE.equals(response.getAction())){
			    		ToastUtil.show(this, response.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
			    		// A successful state update marks the state as 1 here and in the session.
			    		state = 1;
			    		AppSession.getInstance().setState(state);
			    	}
					else if("ACT_Config_Sn".equals(response.getAction())){
						// ConfigValue 0 turns serials off and 1 turns them on; any other value
						// leaves isOpenSn as it was. The request that follows uses the current
						// pageNo.
						int sn_config_type = response.getJson().getJSONObject("Data").getInt("ConfigValue");
						if(sn_config_type ==0)
							isOpenSn = false;
						else if(sn_config_type ==1 )
							isOpenSn = true;
						if(!isOpenSn){
							((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).setVisibility(View.GONE);
						}
						requestData();
					}else if(BorrowInService.ACTION_QUERY_SOB_STATE.equals(response.getAction())){
						loadState(response);
					}
		        }else{
		        	isSearching = false;
					sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
		        }
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	// 0: barcode scan result, 1: class selection, 101: serial state selection
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scan result is used only when the scan screen returns RESULT_OK.
		if(requestCode == 0){
    		// scanCode is read back from the search box, so it holds the same text the box shows.
    		if(resultCode == RESULT_OK){
    			String codeContent = data.getStringExtra("SCAN_RESULT");
    			searchInput.setText(codeContent);
    			scanCode = searchInput.getText().toString();
    			reload();
    		}
    	}else if(requestCode == 1){
    		// The class picker reports with result code 1, not with RESULT_OK (-1), so the check
    		// must stay at 1.
    		if(resultCode == 1){
    			classId = data.getStringExtra("ClassId");
    			reload();
    		}
    	}else if(requestCode == 101){
    		// This only fills the dropdown without reloading; the next query picks up the value.
    		if(data != null && data.hasExtra("Id")){
    			((SearchDropDownView) slidingMenuView.findViewById(R.id.serial_state)).setValue(data.getStringExtra("Id"),data.getStringExtra("Name"));
    		}
    	}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		// During a pull refresh the long click is consumed but does nothing.
		if(isPullRefreshing()){
			 return true;
		}
		// Returning false leaves the click unconsumed. A position at or past dataList.size() (a
		// row outside the data) is ignored. Without delete permission the sheet, pin option
		// included, never opens.
		if(!PermissionUtil.hasPermission(permissionCode,PermissionUtil.PERM_DELETE) || position >= dataList.size()){
			return false;
		}
		showMerchandiseMenu(((Map<String,String>) dataList.get(position)).get(BillFieldKeys.PRODUCT_ID).toString(),((Map<String,String>) dataList.get(position)).get(BillFieldKeys.TOP_VALUE).toString(),((Map<String, String>) dataList.get(position)).get(BillFieldKeys.IS_CATEGORY).toString());
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(isPullRefreshing()){
			 return;
		}
		// The same size check guards a tap on a row outside the data.
		if (position < dataList.size()) {
			String mID = ((Map<String, String>) dataList.get(position)).get(BillFieldKeys.PRODUCT_ID).toString();
			Intent intent = new Intent();
			intent.setAction(IntentActions.MERCHANDISE_DETAIL);
			intent.putExtra("ProductId", mID);
			intent.putExtra("classType", "ViewMerchandiseDetail");
			intent.putExtra("FromType","NotFromAddProduct");
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the filter form first, then the sheet, and only otherwise falls back to the
		// default. It returns true whenever this method handled it.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
		    slidingMenu.toggle();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && isActionSheetShowing) {
			actionSheet.dismiss();
			isActionSheetShowing = false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Refreshes the account state each time the user comes back to this screen.
		querySOBState();
	}

	/**
	 * The filter form's finish button: lists by the form (the answer closes the form).
	 */
	static class FinishClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		FinishClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.reload();
		}
	}

	/**
	 * Opens the product screen for a new product.
	 */
	static class ProductClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		ProductClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.MERCHANDISE_DETAIL);
			intent.putExtra("classType", "AddMerchandise");
			activity.startActivity(intent);
		}
	}

	/**
	 * The class button: picks a class to list (request code 1).
	 */
	static class ClassSearchClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		ClassSearchClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(IntentActions.CLASS_SELECT);
			intent.putExtra("ClassType", IntentActions.CLASS_TYPE_SELECT);
			// The current classId is passed so the picker knows the present choice. The answer
			// arrives in onActivityResult with request code 1.
			intent.putExtra("ClassId", activity.classId);
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * The advanced search button opens (or closes) the filter form.
	 */
	static class FilterClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		FilterClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.slidingMenu.toggle();
		}
	}

	/**
	 * The clear button of the search box shows only while there is text.
	 */
	static class SearchTextWatcher implements TextWatcher {
		MerchandiseListActivity activity;

		SearchTextWatcher(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, including the setText("") made by the clear button, which hides
			// the button again.
			activity.findViewById(R.id.btn_clear_search).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The keyboard's search key lists the products matching the typed text.
	 */
	static class SearchEditorActionListener implements TextView.OnEditorActionListener {
		MerchandiseListActivity activity;

		SearchEditorActionListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// For a hardware Enter this runs on both the down and the up event; the up event is
			// consumed without searching, so one press searches once. A null event, as from a soft
			// keyboard action, searches.
			if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			// Typed text goes through the same static field as a scanned code, so requestData
			// treats both alike.
			scanCode = activity.searchInput.getText().toString();
			activity.reload();
			return true;
		}
	}

	/**
	 * Empties the search box and lists all products again.
	 */
	static class ClearSearchClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		ClearSearchClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.searchInput.setText("");
			// scanCode is emptied here too, since the reload reads scanCode and not the box.
			scanCode = "";
			activity.reload();
		}
	}

	/**
	 * Scans a bar code to search by (request code 0).
	 */
	static class SearchBarClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		SearchBarClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Request code 0 routes the scan result to the first branch of onActivityResult.
			activity.startActivityForResult(new Intent(IntentActions.ACTION_SCAN), 0);
		}
	}

	/**
	 * The filter form's reset button: empties its fields.
	 */
	static class ResetClickListener implements View.OnClickListener {
		MerchandiseListActivity activity;

		ResetClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The reset does not reload; the emptied filters take effect on the next finish tap or
			// search.
			int[] ids = { R.id.no, R.id.name, R.id.form, R.id.property };
			for (int id : ids)
				((EditText) activity.slidingMenuView.findViewById(id)).setText("");
			activity.resetFilters();
		}
	}

	/**
	 * Pins the product to the top of the list, or unpins it.
	 */
	static class SetTopClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseListActivity activity;
		boolean top;
		String productId;

		SetTopClickListener(MerchandiseListActivity activity, boolean top, String productId) {
			this.activity = activity;
			this.top = top;
			this.productId = productId;
		}

		@Override
		public void onItemClick() {
			activity.isActionSheetShowing = false;
			try {
				// The answer comes back to handle as a pin or unpin action, which shows its
				// message and reloads.
				activity.merchandiseService.topMerchandise(productId, top);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the product once the user confirms.
	 */
	static class DeleteClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseListActivity activity;
		String productId;

		DeleteClickListener(MerchandiseListActivity activity, String productId) {
			this.activity = activity;
			this.productId = productId;
		}

		@Override
		public void onItemClick() {
			// The flag is cleared before the confirm dialog opens, so back no longer tries to
			// dismiss the sheet.
			activity.isActionSheetShowing = false;
			activity.confirm("确定要删除该商品吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The removal is sent from the dialog's listener. Its
						// ACT_RemoveMerchandise answer shows a message and reloads the list in
						// handle.
						activity.merchandiseService.removeMerchandise(productId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Closes the sheet.
	 */
	static class CancelClickListener implements OperationSheet.OnSheetItemClickListener {
		MerchandiseListActivity activity;

		CancelClickListener(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick() {
			activity.isActionSheetShowing = false;
		}
	}

	/**
	 * Shows the sheet built by showMerchandiseMenu.
	 */
	static class ShowActionSheetRunnable implements Runnable {
		MerchandiseListActivity activity;

		ShowActionSheetRunnable(MerchandiseListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Reads the actionSheet field, so it shows the sheet most recently built by
			// showMerchandiseMenu.
			activity.actionSheet.show();
		}
	}
}
