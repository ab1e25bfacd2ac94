/*
 * Shows a paged list of the serial numbers of one product, whose id comes from the ProductId
 * extra, narrowed by the serial number, remark, warehouse and branch fields of a sliding filter
 * menu. onCreate builds the menu and the service and then calls reload. Each page request reads
 * the menu fields again and calls queryProductSnList. handle passes a successful response of
 * action ACT_Product_QuerySnList to onDataLoaded and closes the menu. The menu's finish row and
 * button reload with the current filters. Picks returned under request codes 2 and 3 fill the
 * branch and warehouse fields.
 */
package com.obbedor.wise.seller.activity.goods.sn;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ProductSnDetailAdapter;
import com.obbedor.wise.seller.service.BorrowInService;

import org.json.JSONException;

/**
 * 商品序列号中显示序列号列表
 */
public class ProductSnDetailList extends BaseListActivity{
	/**
	 * Created in initScreen, which onCreate runs after super.onCreate; requestData needs it set
	 * before the first page is requested.
	 */
	BorrowInService snService = null;
	
	@Override
	public void showEmptyState(boolean show) {
		// Exactly one of the list and the no-data view is visible after either branch, so callers
		// only pass whether the current list is empty.
		if(show){
			pullDownView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}else{
			pullDownView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload() {
		super.reload();
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.product_sn_detail;
	}

	@Override
	public void requestData() {
		// Filters are read from the sliding menu on every page request, so menuView must exist
		// before the first reload; initScreen builds it first.
		String serialNo = ((EditText)menuView.findViewById(R.id.serial_no)).getText().toString();
		String remark = ((EditText)menuView.findViewById(R.id.remark)).getText().toString();
		// The pickers' selected values are sent as they stand. The fields are not checked for
		// blanks; empty text goes to the server as an empty string.
		String warehouseId = ((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).getSelectValue();
		String branchId = ((SearchDropDownView)menuView.findViewById(R.id.branch)).getSelectValue();
		
		try {
			// The fixed "0" argument is the same on every page. pageNo comes from BaseListActivity
			// and picks the page, with DETAIL_PAGE_SIZE rows per page. On a JSONException the
			// trace is only printed and super.requestData still runs.
			snService.queryProductSnList(productId, serialNo,
					warehouseId, branchId, remark, "0", pageNo, AppConstants.DETAIL_PAGE_SIZE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.requestData();
	}
	
	@Override
	public ArrayAdapter createAdapter() {
		// The adapter is bound to the base class's dataList, the list that onDataLoaded fills, so
		// rows show up without a new adapter.
		return new ProductSnDetailAdapter(this,dataList);
	}

	@Override
	public void prepareViews() {
		// These are the key constants ProductSnDetailAdapter declares, added to the base class's
		// fieldNames; renaming a key in the adapter means this list must follow.
		fieldNames.add(ProductSnDetailAdapter.PARAM_SERIAL_NO);
		fieldNames.add(ProductSnDetailAdapter.PARAM_WAREHOUSE_NAME);
		fieldNames.add(ProductSnDetailAdapter.PARAM_REMARK);
	}

	@Override
	public void handle(Object obj, MessageType messageType) {
		try{
            if(obj instanceof ServerResponse){
            	ServerResponse response = (ServerResponse) obj;
            	// A success with any other action is ignored. A failure shows the server's message
            	// as a dialog. A JSONException, such as a missing success key, is only printed.
            	if(response.getJson().getBoolean(ServerResponse.KEY_SUCCESS)){
            		if("ACT_Product_QuerySnList".equals(response.getAction())){
            			onDataLoaded(response,"");
                        // Closing the menu once data arrives takes the user from the filter menu
                        // back to the results after pressing finish.
                        if(slidingMenu.isMenuShowing())
                        	slidingMenu.toggle();
            		}
            	}
            	else
            		sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
            }
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stays "" until initScreen reads the extra, and is null there if the extra is absent.
	 */
	private String productId = "";
	/**
	 * Null until initScreen; requestData, onActivityResult and the listeners all dereference it.
	 */
	private View menuView = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null Intent leaves the filters unchanged, and resultCode is not checked, so any
		// returned Intent that has an Id is applied.
		if(data != null){
			if(2 == requestCode){
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.branch)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}else if(3 == requestCode){
				if(data.hasExtra("Id"))
					((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setValue(data.getStringExtra("Id"), data.getStringExtra("Name"));
			}
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
	}
	
	/**
	 * The menu must exist before anything reads menuView, and productId and snService must be set
	 * before the reload at the end, because that reload issues the first request.
	 */
	private void initScreen(){
		slidingMenu = initSlidingMenu(R.layout.product_sn_list_menu);
		menuView = slidingMenu.getMenu();
		
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("\u5e8f\u5217\u53f7\u5217\u8868");
		productId = getIntent().getStringExtra("ProductId");
		snService = new BorrowInService(this);
		
		titleBar.setRightFirstButton(R.drawable.title_filter_btn, new SnSearchClickListener(this),"\u5e8f\u5217\u53f7\u641c\u7d22");
		LinearLayout llfinishbtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
		llfinishbtn.setOnClickListener(finishClickListener);
		// The row takes its drawable state from its children, so it shows the finish button's
		// pressed state; both views share one listener.
		llfinishbtn.setAddStatesFromChildren(true);
		Button btnfinish = (Button) menuView.findViewById(R.id.finish_btn);
		btnfinish.setOnClickListener(finishClickListener);
		findViewById(R.id.clear_btn).setOnClickListener(new DetailClearListener(this));
		
		// In edition type 1 the branch picker is made visible and the warehouse picker draws its
		// line; otherwise both stay as the layout defines them.
		if(1 == PermissionUtil.getEditionType()){
			menuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
			((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setLineVisible(true);
		}
		reload();
	}
	
	/**
	 * 清空
	 */
	final void clearFields(){
		((SearchDropDownView)menuView.findViewById(R.id.branch)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setText("");
		((SearchDropDownView)menuView.findViewById(R.id.warehouse_search)).setBranchId("");
		((EditText)menuView.findViewById(R.id.remark)).setText("");
		((EditText)menuView.findViewById(R.id.serial_no)).setText("");
	}
	
	
	/**
	 * Initialized at construction, before onCreate. The listener only keeps the activity and
	 * touches it at click time, so menuView being null then does no harm.
	 */
	private View.OnClickListener finishClickListener
		= new DetailFinishListener(this);
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open filter menu and consumes the key; only with the menu closed
        // does it reach the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
        	slidingMenu.toggle();
        	return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
	}

	/** The filter button: opens or closes the filter menu. */
	static class SnSearchClickListener implements View.OnClickListener {
		final ProductSnDetailList a;

		SnSearchClickListener(ProductSnDetailList a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.slidingMenu.toggle();
		}
	}

	/** "清空" of the filter menu. */
	static class DetailClearListener implements View.OnClickListener {
		final ProductSnDetailList a;

		DetailClearListener(ProductSnDetailList a) {
			this.a = a;
		}

		/**
		 * Unlike clearFields, this resets the pickers with setValue("", "") and leaves the
		 * warehouse picker's branch id alone. It does not reload, so the emptied filters apply at
		 * the next finish.
		 */
		public void onClick(View v) {
			((EditText) a.menuView.findViewById(R.id.serial_no)).setText("");
			((EditText) a.menuView.findViewById(R.id.remark)).setText("");
			((SearchDropDownView) a.menuView.findViewById(R.id.warehouse_search)).setValue("", "");
			((SearchDropDownView) a.menuView.findViewById(R.id.branch)).setValue("", "");
		}
	}

	/** "完成" of the filter menu: loads the list with the filters. */
	static class DetailFinishListener implements View.OnClickListener {
		final ProductSnDetailList a;

		DetailFinishListener(ProductSnDetailList a) {
			this.a = a;
		}

		public void onClick(View v) {
			// reload runs the page requests through requestData, which reads the menu fields at
			// that moment.
			a.reload();
		}
	}
}
