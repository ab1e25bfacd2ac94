/*
 * Shows one borrow-in bill, named by the "LendId" intent extra, as a header plus three ViewPager
 * pages: products still borrowed, return records, and purchases made from the borrowing. Each page
 * switch blanks the current page and calls borrowService.queryDetail. The response comes back
 * through handle, and handleDetailResult fills the header and renders only the list that matches
 * currentTab at that moment. The products page keeps its rows in productList, which
 * fillBorrowListData turns into priced, taxed items in BorrowListData before a purchase screen
 * starts. Once a first detail has arrived, needReload makes onResume query again, and account-set
 * state responses drive dialogs that lock the set or close the screen.
 */
package com.obbedor.wise.seller.activity.goods.borrow.in;

import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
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

/**
 * slidingMenu, state, BorrowListData, isOpenPurchaseTaxRate and defaultPurchaseTaxRate are not
 * declared in this class, so they come from BaseActivity. The listener classes at the end of the
 * file reach this activity's package-visible fields directly.
 */
public class BorrowInDetailActivity extends BaseActivity{
	private String logTag = "BorrowInDetailActivity";
	/**
	 * Created in initViews before the first refreshTabContent, which already calls queryDetail on
	 * it. Any request made before that point would fail with a null reference.
	 */
	BorrowInService borrowService = null;
	ActionConstants commonBusiness = null;
	int currentTab = 1;	//1：未退货，2：已退货：3：已转单
	/**
	 * One Map per product row of the last detail, keyed by the names in queryFields. It is rebuilt
	 * only when a detail arrives while tab 1 is current, so the other tabs see the rows from the
	 * last time tab 1 was shown.
	 */
	List productList = new ArrayList();
	/**
	 * Stays false until the first successful detail response. Because of this, the onResume that
	 * follows onCreate does not send a second query on top of the one from refreshTabContent.
	 */
	private boolean needReload = false;
	/**
	 * The bill's STATUS from the last detail. Only 0 shows the bottom button bar and lets product
	 * rows expand into their per-product return and purchase buttons.
	 */
	private int returnStatus = 0;
	private TitleBarView titleBar = null;
	private LinearLayout headerLayout = null;
	private View menuView = null;
	/**
	 * Holds exactly three pages, in the order initPager adds them. Page index i belongs to
	 * currentTab i + 1, and the code reaches each page through this list by index.
	 */
	public List pageViews = new ArrayList();
	/**
	 * The page index last selected; it is kept in step with currentTab by PageChangeListener.
	 */
	public int currentPage = 0;
	ViewPager viewPager;
	ImageView notReturnSelect;
	ImageView alreadyReturnSelect;
	ImageView turnSaleSelect;
	View emptyView = null;
	String lendId ;
	String lendNo = "";
	String supplierName = "";
	String warehouseId = "", warehouseName = "";
	String operator = "";
	String remark = "";
	/**
	 * The keys copied from each product JSON object into a productList map. A key that is missing
	 * from the object is left out of the map.
	 */
	public List queryFields = new ArrayList();
	
	/**
	 * The order matters here. The pages must exist before refreshTabContent touches pageViews, and
	 * lendId and borrowService must be set before refreshTabContent sends the first query.
	 */
	private void initViews(){
		initPager();
		slidingMenu = initSlidingMenu(R.layout.borrow_in_detail_menu);
		menuView = slidingMenu.getMenu();
		initQueryFields();
		queryBuyTaxRateIsOpenAndValue();
		// This may be null if the starting intent carries no "LendId" extra; it is then passed as
		// is to every query and intent below.
		lendId = getIntent().getStringExtra("LendId");
		borrowService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		headerLayout = (LinearLayout) findViewById(R.id.header);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("借入单详情");
		titleBar.setRightFirstButton(R.drawable.title_info_btn, new TitleRightClickListener(this), "借入单详情");
		((Button)findViewById(R.id.btnSave)).setOnClickListener(new ReturnClickListener(this));
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(new TurnPurchaseClickListener(this));
		notReturnSelect = (ImageView) findViewById(R.id.not_return_select);
		alreadyReturnSelect = (ImageView) findViewById(R.id.already_return_select);
		turnSaleSelect = (ImageView) findViewById(R.id.turn_buy_or_sale_select);
		((Button) findViewById(R.id.not_return_btn)).setOnClickListener(new NotReturnTabListener(this));
		((Button) findViewById(R.id.already_return_btn)).setOnClickListener(new AlreadyReturnTabListener(this));
		((Button) findViewById(R.id.turn_buy_or_sale_btn)).setOnClickListener(new TurnTabListener(this));
		// This sends the first detail query by hand. initPager sets page 0 before attaching its
		// listener, so onPageSelected does not fire for the starting page.
		refreshTabContent();
		updateTabButtons();
	}
	
	
	/**
	 * Queries the detail without touching any views, unlike refreshTabContent, so the current page
	 * keeps its content until the new response replaces it. Any JSONException from building the
	 * request is only printed.
	 */
	private void loadDetail(){
		try {
			borrowService.queryDetail(lendId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新Tab按钮颜色
	 */
	
	final void updateTabButtons(){
		// Exactly one of the three tab buttons gets tab_select_line and the other two get black. A
		// currentTab outside 1 to 3 leaves all colours unchanged.
		if(1 == currentTab){
			 ((Button) findViewById(R.id.not_return_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			 ((Button) findViewById(R.id.already_return_btn)).setTextColor(getResources().getColor(R.color.black));
			 ((Button) findViewById(R.id.turn_buy_or_sale_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if(2 == currentTab){
			 ((Button) findViewById(R.id.not_return_btn)).setTextColor(getResources().getColor(R.color.black));
			 ((Button) findViewById(R.id.already_return_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			 ((Button) findViewById(R.id.turn_buy_or_sale_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if(3 == currentTab){
			 ((Button) findViewById(R.id.not_return_btn)).setTextColor(getResources().getColor(R.color.black));
			 ((Button) findViewById(R.id.already_return_btn)).setTextColor(getResources().getColor(R.color.black));
			 ((Button) findViewById(R.id.turn_buy_or_sale_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	
	/**
	 * 先显示当前Tab的无数据状态，再重新查询详情
	 */
	final void refreshTabContent(){
		// The current page stays in its no-data state until handleDetailResult shows it again. If
		// the query fails or returns an empty list, the page remains blank.
		if(1 == currentTab){
			((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
			((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			// The bottom bar is hidden on every tab. Only a tab-1 response with products and
			// returnStatus 0 makes it visible again.
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if(2 == currentTab){
			((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
			((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if(3 == currentTab){
			((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
			((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}
		
		// The same detail query is sent for every tab. The response carries the product, return
		// and turn lists together, and handleDetailResult picks one of them by currentTab.
		try {
			borrowService.queryDetail(lendId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 将未退货商品组装为借入单列表数据，id不为空时只取该商品
	 */
	private void fillBorrowListData(String id){
		// Each call replaces the contents of BorrowListData, so it holds only the items for the
		// purchase screen that is about to be started.
		BorrowListData.clear();
		// A non-empty id selects the single row whose ID equals it. An empty id takes every row of
		// productList.
		if(StringUtils.isNotEmpty(id)){
			int size = productList.size();
			for(int i=0;i<size;i++){
				Map data = (Map) productList.get(i);
				// This matches on the row's ID field, not on PRODUCT_ID. A row without an ID key
				// makes toString throw NullPointerException.
				if(id.equals(data.get(BorrowFieldKeys.ID).toString())){
					Map item = new HashMap();
					item.put("ProductCode", data.get(BorrowFieldKeys.PRODUCT_CODE));
					item.put("ProductUnitName", data.get(BorrowFieldKeys.PRODUCT_UNIT_NAME));
					item.put("ProductUnit", data.get(BorrowFieldKeys.PRODUCT_UNIT));
					item.put("ProductName", data.get(BorrowFieldKeys.PRODUCT_NAME));
					item.put("ProductId", data.get(BorrowFieldKeys.PRODUCT_ID));
					// BuyAmt is the unit price times the count, for example 12.5 × 4 = 50.0. Both
					// fields must hold numeric text: a value stored as "" in productList makes
					// Double.parseDouble throw NumberFormatException, which nothing here catches.
					item.put("BuyAmt", Double.parseDouble(data.get(BorrowFieldKeys.BUY_PRICE).toString())*Double.parseDouble(data.get(BorrowFieldKeys.BUY_COUNT).toString()));
					item.put("BuyPrice", data.get(BorrowFieldKeys.BUY_PRICE));
					item.put("BuyCount", data.get(BorrowFieldKeys.BUY_COUNT));
					String taxRate = "";
					// The tax rate is taken from the purchase-tax setting that handle stores when
					// an ACT_Config_TaxRate_Buy response arrives. It stays "" when that setting is
					// not 1.
					if(isOpenPurchaseTaxRate == 1){
						taxRate = defaultPurchaseTaxRate;
					}
					// Tax is BuyAmt × rate / 100. With BuyAmt 50.0 and rate "13", this gives 50 ×
					// 13 / 100 = 6.5.
					String taxAmt = StringUtils.valueToString(Double.valueOf(StringUtils.toDouble(item.get("BuyAmt").toString()).doubleValue()*StringUtils.toDouble(taxRate).doubleValue()/100.0));
					// The after-tax amount adds the tax to BuyAmt; in the example, 6.5 + 50.0 =
					// 56.5.
					String afterTaxAmt = StringUtils.valueToString(Double.valueOf(StringUtils.toDouble(taxAmt).doubleValue()+StringUtils.toDouble(item.get("BuyAmt").toString()).doubleValue()));
					item.put("TaxRate", taxRate);
					item.put("TaxAmt", taxAmt);
					item.put("AfterTaxAmt", afterTaxAmt);
					item.put("ContactId", AppSession.getInstance().getContactId());
					item.put("IsDecimal", data.get(BorrowFieldKeys.IS_DECIMAL));
					item.put("Id", data.get(BorrowFieldKeys.ID));
					item.put("SNManage", data.get(BorrowFieldKeys.SN_MANAGE));
					item.put("SOBId", AppSession.getInstance().getSobId());
					BorrowListData.add(item);
					// Only the first row with a matching ID is used.
					return;
				}
			}
			// If no row matches, BorrowListData is left empty.
			return;
		}
		// This builds the same fields as the single-row branch, once for every product, in
		// productList order.
		int size = productList.size();
		for(int i=0;i<size;i++){
			Map data = (Map) productList.get(i);
			Map item = new HashMap();
			item.put("ProductCode", data.get(BorrowFieldKeys.PRODUCT_CODE));
			item.put("ProductUnitName", data.get(BorrowFieldKeys.PRODUCT_UNIT_NAME));
			item.put("ProductUnit", data.get(BorrowFieldKeys.PRODUCT_UNIT));
			item.put("ProductName", data.get(BorrowFieldKeys.PRODUCT_NAME));
			item.put("ProductId", data.get(BorrowFieldKeys.PRODUCT_ID));
			item.put("BuyAmt", Double.parseDouble(data.get(BorrowFieldKeys.BUY_PRICE).toString())*Double.parseDouble(data.get(BorrowFieldKeys.BUY_COUNT).toString()));
			item.put("BuyPrice", data.get(BorrowFieldKeys.BUY_PRICE));
			item.put("BuyCount", data.get(BorrowFieldKeys.BUY_COUNT));
			String taxRate = "";
			if(isOpenPurchaseTaxRate == 1){
				taxRate = defaultPurchaseTaxRate;
			}
			String taxAmt = StringUtils.valueToString(Double.valueOf(StringUtils.toDouble(item.get("BuyAmt").toString()).doubleValue()*StringUtils.toDouble(taxRate).doubleValue()/100.0));
			String afterTaxAmt = StringUtils.valueToString(Double.valueOf(StringUtils.toDouble(taxAmt).doubleValue()+StringUtils.toDouble(item.get("BuyAmt").toString()).doubleValue()));
			item.put("TaxRate", taxRate);
			item.put("TaxAmt", taxAmt);
			item.put("AfterTaxAmt", afterTaxAmt);
			item.put("ContactId", AppSession.getInstance().getContactId());
			item.put("Id", data.get(BorrowFieldKeys.ID));
			item.put("IsDecimal", data.get(BorrowFieldKeys.IS_DECIMAL));
			item.put("SOBId", AppSession.getInstance().getSobId());
			item.put("SNManage", data.get(BorrowFieldKeys.SN_MANAGE));
			item.put("SOBId", AppSession.getInstance().getSobId());
			BorrowListData.add(item);
		}
	}
	
	/**
	 * Appends one row per return record to page two's container and one sub-row per returned
	 * product inside it. The caller clears the container first.
	 */
	private void renderReturnedItems(JSONArray arr){
		String returned_date_tmp = "";
		// The container belongs to page index 1, so this only works while pageViews holds its
		// three pages.
		LinearLayout two = (LinearLayout) ((View)pageViews.get(1)).findViewById(R.id.two);
		try {
			int returnLen = arr.length();
			for(int i=0;i<returnLen;i++){
				JSONObject returnObj = arr.getJSONObject(i);
				final String returnId = returnObj.getString(BorrowFieldKeys.RETURN_ID);
				View v = getLayoutInflater().inflate(R.layout.borrow_detail_item, null);
		
				String rstatus = returnObj.getString(BorrowFieldKeys.STATUS);
				boolean canDel = returnObj.getBoolean(BorrowFieldKeys.CAN_DELETE);
				v.setOnLongClickListener(new ReturnItemLongClickListener(this,rstatus,canDel,returnId));
		
				 
				LinearLayout item_title = (LinearLayout)v.findViewById(R.id.item_title);
				
				v.setOnClickListener(new ReturnItemClickListener(this,returnId));
				final String busiDate = returnObj.getString(BorrowFieldKeys.RETURN_DATE);
				((TextView)v.findViewById(R.id.busiDate)).setText(busiDate);
				// The date and icon are shown only when the date differs from the previous
				// record's date, so equal dates are grouped only when they are adjacent. For dates
				// A, A, B, the first and third rows show a date.
				if(returned_date_tmp.equals(busiDate)){
					v.findViewById(R.id.icon).setVisibility(View.GONE);
					v.findViewById(R.id.busiDate).setVisibility(View.GONE);
				}else{
					returned_date_tmp = busiDate;
					v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
					v.findViewById(R.id.busiDate).setVisibility(View.VISIBLE);
				}
				TextView no = (TextView) v.findViewById(R.id.no);
				final String returnNo = returnObj.getString(BorrowFieldKeys.RETURN_NO);
				no.setText(returnNo);
				LinearLayout lv = (LinearLayout) v.findViewById(R.id.listView);
				ImageView list_icon = (ImageView) v.findViewById(R.id.list_icon);

				// A status other than "0" gives the number text_color_eight and shows list_icon.
				// The long-click listener also refuses to void such records.
				if(!"0".equals(rstatus)){
					no.setTextColor(getResources().getColor(R.color.text_color_eight));
					list_icon.setVisibility(View.VISIBLE);
				}else{
					no.setTextColor(getResources().getColor(R.color.text_color_two));
					list_icon.setVisibility(View.GONE);
				}
				// The nested list is read with the same RETURN_LIST key used for the outer array.
				JSONArray returnArr = returnObj.getJSONArray(BorrowFieldKeys.RETURN_LIST);
				int len = returnArr.length();
				for(int j=0;j<len;j++){
					View vi = getLayoutInflater().inflate(R.layout.borrow_detail_returned_item, null);
					JSONObject obj = returnArr.getJSONObject(j);
					TextView name = (TextView) vi.findViewById(R.id.name);
					TextView count = (TextView) vi.findViewById(R.id.count);
					
					name.setText(obj.getString(BorrowFieldKeys.PRODUCT_NAME));
					// The count and unit are joined with no space; for example, "3" and a unit
					// name become one string.
					count.setText(obj.getString(BorrowFieldKeys.RETURN_COUNT)+obj.getString(BorrowFieldKeys.PRODUCT_UNIT_NAME));
					
					if(!"0".equals(rstatus)){
						name.setTextColor(getResources().getColor(R.color.text_color_eight));
						count.setTextColor(getResources().getColor(R.color.text_color_eight));
						list_icon.setVisibility(View.VISIBLE);
					}else{
						name.setTextColor(getResources().getColor(R.color.text_color_one));
						count.setTextColor(getResources().getColor(R.color.text_color_six));
						list_icon.setVisibility(View.GONE);
					}
					
					lv.addView(vi);
				}
				// The row is added only after all its sub-rows. A JSONException partway through
				// leaves the rows already added and skips the rest.
				two.addView(v);
			}
			// This runs after all rows are added. Because it is inside the try, it is skipped when
			// parsing fails, unlike in renderTurnItems.
			ToastUtil.initScrollHeader(this, two, titleBar, headerLayout);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one row per purchase made from the borrowing to page three's container, with its
	 * product lines nested inside. The caller clears the container first.
	 */
	private void renderTurnItems(JSONArray arr){
		String busiDate_tmp = "";
		LinearLayout three = (LinearLayout) ((View)pageViews.get(2)).findViewById(R.id.three);
		try {
			int len = arr.length();
			for(int i=0;i<len;i++){
				JSONObject turnObj = arr.getJSONObject(i);
				final String turnId = turnObj.getString(BorrowFieldKeys.TURN_ID);
				final String rstatus = turnObj.getString(BorrowFieldKeys.STATUS);
				final boolean canDel = turnObj.getBoolean(BorrowFieldKeys.CAN_DELETE);
				View v = getLayoutInflater().inflate(R.layout.borrow_detail_turn_buy_sale_item, null);
				v.setOnLongClickListener(new TurnItemLongClickListener(this,rstatus,canDel,turnId));
				LinearLayout item_title = (LinearLayout)v.findViewById(R.id.item_title);
				// typeCode and typeName are read with ServerResponse's key names rather than
				// BorrowFieldKeys. A record missing either one throws and ends the loop.
				final String typeCode = turnObj.getString(ServerResponse.TYPE_CODE);
				final String typeName = turnObj.getString(ServerResponse.TYPE_NAME);
				// The listener receives the type values, but its onClick opens the purchase detail
				// using only turnId.
				v.setOnClickListener(new TurnItemClickListener(this,typeCode,typeName,turnId));
				final String bizDate = turnObj.getString(BorrowFieldKeys.TURN_DATE);
				((TextView)v.findViewById(R.id.busiDate)).setText(bizDate);
				
				TextView totalAmt = (TextView) v.findViewById(R.id.totalAmt);
				// AMOUNT is shown as sent with "元" appended; nothing is formatted here.
				totalAmt.setText(turnObj.getString(BorrowFieldKeys.AMOUNT)+"元");
				
				// Dates are grouped the same way as in renderReturnedItems: only adjacent records
				// with equal dates hide the repeated date.
				if(busiDate_tmp.equals(bizDate)){
					v.findViewById(R.id.icon).setVisibility(View.GONE);
					v.findViewById(R.id.busiDate).setVisibility(View.GONE);
				}else{
					busiDate_tmp = bizDate;
					v.findViewById(R.id.icon).setVisibility(View.VISIBLE);
					v.findViewById(R.id.busiDate).setVisibility(View.VISIBLE);
				}
				
				TextView no = (TextView) v.findViewById(R.id.no);
				final String saleNo = turnObj.getString(BorrowFieldKeys.TURN_NO);
				no.setText(saleNo);
				LinearLayout lv = (LinearLayout) v.findViewById(R.id.listView);
				ImageView list_icon = (ImageView) v.findViewById(R.id.list_icon);
				
				// Status "0" uses the normal colours; any other value turns the total and number
				// text_color_eight and shows list_icon.
				if(!"0".equals(rstatus)){
					totalAmt.setTextColor(getResources().getColor(R.color.text_color_eight));
					no.setTextColor(getResources().getColor(R.color.text_color_eight));
					list_icon.setVisibility(View.VISIBLE);
				}else{
					totalAmt.setTextColor(getResources().getColor(R.color.text_color_six));
					no.setTextColor(getResources().getColor(R.color.text_color_two));
					list_icon.setVisibility(View.GONE);
				}
				
				// Each product line's amount is read from the line object's own AMOUNT key,
				// separately from the record total above.
				JSONArray turnArr = turnObj.getJSONArray(BorrowFieldKeys.TURN_LIST);
				int turnLen = turnArr.length();
				for(int j=0;j<turnLen;j++){
					View vi = getLayoutInflater().inflate(R.layout.borrow_detail_turn_buy_sale_detail_item, null);
					JSONObject obj = turnArr.getJSONObject(j);
					TextView name = (TextView) vi.findViewById(R.id.name);
					TextView count = (TextView) vi.findViewById(R.id.count);
					TextView price = (TextView) vi.findViewById(R.id.price);
					TextView unit = (TextView) vi.findViewById(R.id.unit);
					TextView amt = (TextView) vi.findViewById(R.id.amt);
					
					name.setText(obj.getString(BorrowFieldKeys.PRODUCT_NAME));
					count.setText(obj.getString(BorrowFieldKeys.TURN_COUNT));
					price.setText(obj.getString(BorrowFieldKeys.TURN_PRICE));
					unit.setText(obj.getString(BorrowFieldKeys.PRODUCT_UNIT_NAME));
					amt.setText(obj.getString(BorrowFieldKeys.AMOUNT)+"元");
					
					if(!"0".equals(rstatus)){
						name.setTextColor(getResources().getColor(R.color.text_color_eight));
						count.setTextColor(getResources().getColor(R.color.text_color_eight));
						unit.setTextColor(getResources().getColor(R.color.text_color_eight));
						amt.setTextColor(getResources().getColor(R.color.text_color_eight));
						price.setTextColor(getResources().getColor(R.color.text_color_eight));
					}else{
						name.setTextColor(getResources().getColor(R.color.text_color_one));
						count.setTextColor(getResources().getColor(R.color.text_color_one));
						unit.setTextColor(getResources().getColor(R.color.text_color_one));
						amt.setTextColor(getResources().getColor(R.color.text_color_six));
						price.setTextColor(getResources().getColor(R.color.text_color_six));
					}
					
					lv.addView(vi);
				}
				three.addView(v);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This sits outside the try, so it runs even after a JSONException has stopped the loop.
		ToastUtil.initScrollHeader(this, three, titleBar, headerLayout);
	}
	
	/**
	 * 刷新未退货商品列表，从总数据中获取
	 */
	private void renderNotReturnList(){
		// Page one's product container is rebuilt from productList on each call.
		LinearLayout ln = (LinearLayout) ((View)pageViews.get(0)).findViewById(R.id.listView);
		// Old rows are removed first, so repeated detail responses do not stack duplicate rows.
		ln.removeAllViews();
		for(int i=0;i<productList.size();i++){
			View v = getLayoutInflater().inflate(R.layout.borrow_not_return_merchandise_list_item, null);
			final Map data = (Map) productList.get(i);
			TextView name = (TextView) v.findViewById(R.id.productName);
			name.setText(String.valueOf(data.get(BorrowFieldKeys.PRODUCT_NAME)));
			TextView name_id = (TextView) v.findViewById(R.id.product_id);
			name_id.setText(data.get(BorrowFieldKeys.PRODUCT_ID).toString());
			TextView storeCount = (TextView) v.findViewById(R.id.curStoreCount);
			storeCount.setText(data.get(BorrowFieldKeys.CUR_STORE_COUNT).toString());
			
			TextView buyAmt = (TextView) v.findViewById(R.id.buyAmtItem);
			// Shows price × count through formatAmount. For example, price 12.5 and count 4 give
			// "50.0" before formatting. Both values must parse as numbers, or Double.parseDouble
			// throws.
			buyAmt.setText(StringUtils.formatAmount(""+Double.parseDouble(StringUtils.valueToString(data.get(BorrowFieldKeys.BUY_PRICE)))*Double.parseDouble(StringUtils.valueToString(data.get(BorrowFieldKeys.BUY_COUNT))))+"元");
			TextView buyPrice = (TextView) v.findViewById(R.id.buyPriceItem);
			buyPrice.setText(StringUtils.toDisplayText(StringUtils.valueToString(data.get(BorrowFieldKeys.BUY_PRICE))+"元"));
			TextView buyCount = (TextView) v.findViewById(R.id.buyCountItem);
			buyCount.setText(StringUtils.toDisplayText(StringUtils.formatCount(data.get(BorrowFieldKeys.BUY_COUNT).toString()))+StringUtils.toDisplayText((String) data.get(BorrowFieldKeys.PRODUCT_UNIT_NAME)));
			
			final LinearLayout list_main = (LinearLayout) v.findViewById(R.id.list_main);
			final ImageView arrow_icon = (ImageView) v.findViewById(R.id.arrow_icon);
			final LinearLayout more_info = (LinearLayout) v.findViewById(R.id.more_info);

			// Rows expand and get their own buttons only while the bill status is 0. For any other
			// status the arrow is hidden and no click listener is attached.
			if(this.returnStatus == 0){
				arrow_icon.setVisibility(View.VISIBLE);
				list_main.setOnClickListener(new ExpandClickListener(this,v,more_info,arrow_icon));
				Button return_btn = (Button) v.findViewById(R.id.return_btn);
				Button turn_buy_or_sale_btn = (Button) v.findViewById(R.id.turn_buy_or_sale_btn);
				return_btn.setOnClickListener(new ReturnButtonClickListener(this,data));
				turn_buy_or_sale_btn.setOnClickListener(new TurnButtonClickListener(this,data));
			}else{
				arrow_icon.setVisibility(View.GONE);
			}
			
			ln.addView(v);
		}
	}
	
	/**
	 * Inflates the three page layouts once and keeps them in pageViews, so page content survives
	 * when the ViewPager removes and re-adds a page.
	 */
	public void initPager(){
		viewPager=(ViewPager)findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		pageViews.add(inflater.inflate(R.layout.borrow_in_detail_inner_one, null));
		pageViews.add(inflater.inflate(R.layout.borrow_in_detail_inner_two, null));
		pageViews.add(inflater.inflate(R.layout.borrow_in_detail_inner_three, null));
		// The adapter receives the same list object, so it and the render methods work on the same
		// three views.
		viewPager.setAdapter(new PageAdapter(pageViews));
		// currentPage is still 0 at this point, so the pager starts on the not-returned page.
		viewPager.setCurrentItem(currentPage);
		// The listener is attached after setCurrentItem, so the starting page does not trigger
		// onPageSelected.
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	/**
	 * Serves the pre-built views from pageViews instead of creating them. Each view serves as its
	 * own page key.
	 */
	public class PageAdapter extends PagerAdapter{
		public List views;
		public PageAdapter(List views) {
			super();
			this.views = views;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) views.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * The view is added at child index 0. isViewFromObject then recognises it because the same
		 * object is returned as the key.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView((View) views.get(arg1), 0);
			return views.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the view itself as the
			// key.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
	
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; the current page is taken from currentPage in initPager.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
	
		}

	}
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// Page index 0, 1 or 2 becomes currentTab 1, 2 or 3 and shows only that tab's
			// underline image. Then refreshTabContent blanks the page and sends a fresh detail
			// query.
			switch (arg0) {
			case 0: // 当跳转到第1个页面时
				currentTab = 1;
				setCurrentPage(0);
				notReturnSelect.setVisibility(View.VISIBLE);
				alreadyReturnSelect.setVisibility(View.GONE);
				turnSaleSelect.setVisibility(View.GONE);
				refreshTabContent();
				updateTabButtons();
				break;
			case 1:
				currentTab = 2;
				setCurrentPage(1);
				notReturnSelect.setVisibility(View.GONE);
				alreadyReturnSelect.setVisibility(View.VISIBLE);
				turnSaleSelect.setVisibility(View.GONE);
				updateTabButtons();
				refreshTabContent();
				break;
			case 2:
				currentTab = 3;
				setCurrentPage(2);
				notReturnSelect.setVisibility(View.GONE);
				alreadyReturnSelect.setVisibility(View.GONE);
				turnSaleSelect.setVisibility(View.VISIBLE);
				updateTabButtons();
				refreshTabContent();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reached from handle only after IS_SUCCESS was true, so on that path the check below always
	 * passes. The result then rests on isLock(): state becomes 1 when it returns true and 3
	 * otherwise.
	 */
	public void handleLockCheck(ServerResponse sr) throws JSONException{
		boolean isLock = sr.getJson().getBoolean(ServerResponse.IS_SUCCESS);
			if(isLock){
				if(isLock())
					state = 1;
				else
					state = 3;
			}
	}
	/**
	 * Called once from initViews. A second call would add every key again, and the copy loop in
	 * handleDetailResult would then visit each key twice.
	 */
	public void initQueryFields(){
		queryFields.add(BorrowFieldKeys.BUY_PRICE);
		queryFields.add(BorrowFieldKeys.PRODUCT_EXTRA_INFO);
		queryFields.add(BorrowFieldKeys.PRODUCT_EXTRA_ATTR);
		queryFields.add(BorrowFieldKeys.IS_DECIMAL);
		queryFields.add(BorrowFieldKeys.PRODUCT_CODE);
		queryFields.add(BorrowFieldKeys.PRODUCT_UNIT_NAME);
		queryFields.add(BorrowFieldKeys.PRODUCT_UNIT);
		queryFields.add(BorrowFieldKeys.ID);
		queryFields.add(BorrowFieldKeys.PRODUCT_NAME);
		queryFields.add(BorrowFieldKeys.PRODUCT_ID);
		queryFields.add(BorrowFieldKeys.CUR_STORE_COUNT);
		queryFields.add(BorrowFieldKeys.BUY_COUNT);
		queryFields.add(BorrowFieldKeys.SN_MANAGE);
		queryFields.add(BorrowFieldKeys.PRODUCT_EXTRA_FLAG);
	}
	/** The purchase a turn opens: the borrowing's supplier and warehouse. */
	final void putTurnExtras(Intent intent) {
		// These values are the ones last stored by handleDetailResult. Before the first detail
		// arrives they are still their initial empty strings.
		intent.putExtra(BorrowFieldKeys.SUPPLIER_ID, supplierName);
		intent.putExtra(BorrowFieldKeys.WAREHOUSE_ID, warehouseId);
		intent.putExtra(BorrowFieldKeys.WAREHOUSE_NAME, warehouseName);
	}

	/**
	 * Fills the header fields used by the turn-to-purchase intents and the header text views. It
	 * then rebuilds only the page for the current tab. Any missing key read with getString or
	 * getJSONArray throws JSONException, which ends the update early.
	 */
	public void handleDetailResult(ServerResponse sr) throws JSONException{
		JSONObject jo = sr.getJson().getJSONObject(ServerResponse.DATA);
		lendNo = jo.getString(BorrowFieldKeys.LEND_NO);
		supplierName = jo.getString(BorrowFieldKeys.SUPPLIER_NAME);
		// optString is used here, so a bill without a warehouse gives empty strings instead of
		// throwing, unlike the getString reads around it.
		warehouseId = jo.optString(BorrowFieldKeys.WAREHOUSE_ID);
		warehouseName = jo.optString(BorrowFieldKeys.WAREHOUSE_NAME);
		remark = jo.getString(BorrowFieldKeys.REMARK);
		operator = jo.getString(BorrowFieldKeys.OPERATOR);
		// This is stored before the products are rendered because renderNotReturnList reads it to
		// decide whether rows can expand.
		this.returnStatus = jo.getInt(BorrowFieldKeys.STATUS);
		((TextView)findViewById(R.id.borrowNo)).setText(jo.getString(BorrowFieldKeys.BORROW_NO));
		((TextView)findViewById(R.id.operUser)).setText(jo.getString(BorrowFieldKeys.OPER_USER_NAME));
		((TextView)findViewById(R.id.busiDate)).setText(jo.getString(BorrowFieldKeys.BUSI_DATE));
		((TextView)findViewById(R.id.createUser)).setText(jo.getString(BorrowFieldKeys.CREATE_USER));
		((TextView)findViewById(R.id.createTime)).setText(jo.getString(BorrowFieldKeys.CREATE_TIME));
		((TextView)findViewById(R.id.supplierName)).setText(jo.getString(BorrowFieldKeys.SUPPLIER_NAME));
		((TextView)findViewById(R.id.adjRemark)).setText(jo.getString(BorrowFieldKeys.ADJ_REMARK));
		
		// The response carries all three lists, but only the one for currentTab at arrival is
		// rendered. After a quick swipe, an earlier request's response is drawn into the page now
		// shown.
		if(1 == currentTab){
			JSONArray arr = jo.getJSONArray(BorrowFieldKeys.PRODUCT_LIST);
			if(arr.length() > 0){
				// The bottom bar is shown only when there are products and returnStatus is 0.
				if(this.returnStatus == 0){
					findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.llBtn).setVisibility(View.GONE);
				}
				// productList is cleared only when the new list is non-empty. An empty response
				// leaves the old rows in productList, although the page shows no data.
				productList.clear();
				for (int i = 0; i < arr.length(); i++) {
					Map map = new HashMap();
					// Copies only the queryFields keys. Each value, or "" when the value is null
					// or prints as "null", goes into the map, and keys the object lacks are left
					// out.
					for(String tmp : (List<String>)queryFields){
						if(arr.getJSONObject(i).has(tmp)){
							Object obj = arr.getJSONObject(i).get(tmp);
							// JSON null values print as "null", so they are stored as "" as well.
							if(obj != null && !"null".equals(obj.toString()))
								map.put(tmp, obj);
							else
								map.put(tmp, "");
						}
					}
					productList.add(map);
				}
				renderNotReturnList();
				
				((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.VISIBLE);
				((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
			}else{
				((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
				((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			}
		}else if(2 == currentTab){
			// Page two's container is cleared before rendering, so a reload replaces the rows
			// instead of adding to them.
			JSONArray arr = jo.getJSONArray(BorrowFieldKeys.RETURN_LIST);
			if(arr.length() > 0){
				((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.VISIBLE);
				((LinearLayout)((View)pageViews.get(1)).findViewById(R.id.two)).removeAllViews();
				renderReturnedItems(arr);
			}else{
				((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
			}
		}else if(3 == currentTab){
			// This follows the tab-2 branch but uses TURN_LIST and page index 2.
			JSONArray arr = jo.getJSONArray(BorrowFieldKeys.TURN_LIST);
			if(arr.length() > 0){
				((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.VISIBLE);
				((LinearLayout)((View)pageViews.get(2)).findViewById(R.id.three)).removeAllViews();
				renderTurnItems(arr);
			}else{
				((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
			}
		}
	}
	/**
	 * state 0 asks the user to open the account set, and 2 shows an alert whose OK closes the
	 * screen. 1 offers to lock the set; any other value shows nothing.
	 */
	public void handleStateResult(ServerResponse sr) throws JSONException{
		state = sr.getJson().getInt(ServerResponse.DATA);
		// state is the inherited field that handleLockCheck also writes.
		if(state == 0){
			showOpenOsDialog("当前账套为期初状态，请先进行开账操作！");
		}
		else if(state == 2){
			alert("当前账套为封账状态，不能使用该功能", new AlertOkListener(this));
		}
		else if(1 == state){
			confirm("当前账套未锁定，请先锁定账套。现在锁定？", "锁定", "取消", new ConfirmPositiveListener(this), new ConfirmNegativeListener(this));
		}
	}

	
	/**
	 * Dispatches each ServerResponse by its action string, but only when IS_SUCCESS is true.
	 * Otherwise the server message is shown as a dialog. Other object types are ignored, and
	 * JSONExceptions are only printed.
	 */
	@Override
	public void handle(Object obj, MessageType type) {
		try{
			if(obj instanceof ServerResponse){
				ServerResponse sr = (ServerResponse)obj;
				// Every branch below runs only for successful responses. An unknown action with
				// success true does nothing.
				if(sr.getJson().getBoolean(ServerResponse.IS_SUCCESS)){
					if(BorrowInService.ACTION_SOB_STATE.equals(sr.getAction()))
						handleStateResult(sr);
					else if(BorrowInService.ACTION_LOCK_SOB.equals(sr.getAction())){
						handleLockCheck(sr);
					}else if("ACT_BorrowIn_QueryDetail".equals(sr.getAction())){
						// Set before the response is parsed, so later resumes reload the detail
						// even if parsing this one throws.
						needReload = true;
						handleDetailResult(sr);
					}else if("ACT_BorrowIn_WriteBackReturn".equals(sr.getAction())){
						sendMessageToActivity(sr.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
						// After a write-back, the detail is queried again without blanking the
						// page, so the current list is redrawn in place.
						loadDetail();
					}else if("ACT_BorrowIn_WriteBackTurn".equals(sr.getAction())){
						sendMessageToActivity(sr.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
						loadDetail();
					}else if("ACT_Config_TaxRate_Buy".equals(sr.getAction())){
						JSONObject jo = sr.getJson();
						// Reads ConfigValue and TaxRate from the Data object. When ConfigValue is
						// not 1, the stored rate is reset to "" so fillBorrowListData computes no
						// tax.
						isOpenPurchaseTaxRate = jo.getJSONObject("Data").getInt("ConfigValue");
						if(isOpenPurchaseTaxRate == 1){
							defaultPurchaseTaxRate = jo.getJSONObject("Data").getString("TaxRate");
						}else{
							defaultPurchaseTaxRate = "";
						}
					}
				}else{
					// A failed response of any action, including the detail query, only shows its
					// message, so a blanked page stays in its no-data state.
					sendMessageToActivity(sr.getJson().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseContext = this;
		baseAct = this;
		this.setContentView(R.layout.borrow_in_detail);
		//初始化Tab、viewpager的状态等
		initViews();
	}
	
	//处理返回键关闭滑动面板
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Closes the sliding menu and consumes the key; otherwise uses the default back handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This is skipped on the first resume, because no detail has arrived yet. Afterwards, each
		// return to this screen, for example from the return or purchase screens it opens, reloads
		// the detail.
		if(needReload)
			loadDetail();
	}

	/** The info button: shows or hides the borrowing's bill information. */
	static class TitleRightClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;

		TitleRightClickListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.slidingMenu.toggle();
		}
	}

	/** "归还": returns the borrowed goods (all that are still borrowed, the amounts can be changed). */
	static class ReturnClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;

		ReturnClickListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.BORROW_IN_RETURN_SAVE);
			// Only the bill id is passed, so the return screen covers the whole bill rather than a
			// single product.
			intent.putExtra("LendId", a.lendId);
			a.startActivity(intent);
		}
	}

	/** "转采购": turns the goods still borrowed into a purchase. */
	static class TurnPurchaseClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;

		TurnPurchaseClickListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// The empty id makes fillBorrowListData build one item per product into BorrowListData
			// before the purchase screen starts.
			a.fillBorrowListData("");
			Intent intent = new Intent(IntentActions.BORROW_PURCHASED_ADD);
			// The bill id is sent twice, once as the borrow id and once as the source bill id.
			intent.putExtra(BorrowFieldKeys.BORROW_ID, a.lendId);
			intent.putExtra(BorrowFieldKeys.SOURCE_BILL_ID, a.lendId);
			a.putTurnExtras(intent);
			a.startActivity(intent);
		}
	}

	/** The "未归还" tab. */
	static class NotReturnTabListener implements View.OnClickListener {
		final BorrowInDetailActivity a;

		NotReturnTabListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(0);
		}
	}

	/** The "已归还" tab. */
	static class AlreadyReturnTabListener implements View.OnClickListener {
		final BorrowInDetailActivity a;

		AlreadyReturnTabListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(1);
		}
	}

	/** The "已转采购" tab. */
	static class TurnTabListener implements View.OnClickListener {
		final BorrowInDetailActivity a;

		TurnTabListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(2);
		}
	}

	/** A long press on a return: asks whether to void it (the goods are borrowed again). */
	static class ReturnItemLongClickListener implements View.OnLongClickListener {
		final BorrowInDetailActivity a;
		final String status;
		final boolean canDelete;
		final String returnId;

		ReturnItemLongClickListener(BorrowInDetailActivity a, String status, boolean canDelete, String returnId) {
			this.a = a;
			this.status = status;
			this.canDelete = canDelete;
			this.returnId = returnId;
		}

		public boolean onLongClick(View v) {
			// A record with a status other than "0", or one the server marks as not deletable,
			// leaves the long press unconsumed and shows no dialog.
			if (!"0".equals(status) || !canDelete)
				return false;
			a.confirm("确定要作废这条归还记录么？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						// The void request is sent only after the user confirms; the list is not
						// changed here.
						a.borrowService.removeReturn(returnId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}
	}

	/** A return: opens its detail. */
	static class ReturnItemClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;
		final String returnId;

		ReturnItemClickListener(BorrowInDetailActivity a, String returnId) {
			this.a = a;
			this.returnId = returnId;
		}

		public void onClick(View v) {
			// The return detail screen receives only the record's id.
			a.startActivity(new Intent(IntentActions.BORROW_IN_RETURN_DETAIL).putExtra("ReturnId", returnId));
		}
	}

	/** A long press on a purchase made from the borrowing: asks whether to void it. */
	static class TurnItemLongClickListener implements View.OnLongClickListener {
		final BorrowInDetailActivity a;
		final String status;
		final boolean canDelete;
		final String turnId;

		TurnItemLongClickListener(BorrowInDetailActivity a, String status, boolean canDelete, String turnId) {
			this.a = a;
			this.status = status;
			this.canDelete = canDelete;
			this.turnId = turnId;
		}

		public boolean onLongClick(View v) {
			if (!"0".equals(status) || !canDelete)
				return false;
			a.confirm("确定要作废这条采购单么？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						a.borrowService.removeTurn(turnId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}
	}

	/** A purchase made from the borrowing: opens it. */
	static class TurnItemClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;
		final String typeCode;
		final String typeName;
		final String turnId;

		TurnItemClickListener(BorrowInDetailActivity a, String typeCode, String typeName, String turnId) {
			this.a = a;
			this.typeCode = typeCode;
			this.typeName = typeName;
			this.turnId = turnId;
		}

		public void onClick(View v) {
			// The purchase is opened by turnId alone; typeCode and typeName are not put into the
			// intent.
			a.startActivity(new Intent(IntentActions.BUY_DETAIL).putExtra("BuyId", turnId));
		}
	}

	/** A product still borrowed: shows or hides its return and purchase buttons. */
	static class ExpandClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;
		final View row;
		final LinearLayout moreInfo;
		final ImageView arrow;

		ExpandClickListener(BorrowInDetailActivity a, View row, LinearLayout moreInfo, ImageView arrow) {
			this.a = a;
			this.row = row;
			this.moreInfo = moreInfo;
			this.arrow = arrow;
		}

		public void onClick(View v) {
			// Each click flips moreInfo between VISIBLE and GONE and swaps the arrow between its
			// up and down images to match.
			boolean open = moreInfo.getVisibility() != View.VISIBLE;
			moreInfo.setVisibility(open ? View.VISIBLE : View.GONE);
			arrow.setImageResource(open ? R.drawable.list_item_arrow_black_up : R.drawable.list_item_arrow_black_down);
		}
	}

	/** "归还" of one product: returns it. */
	static class ReturnButtonClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;
		final Map data;

		ReturnButtonClickListener(BorrowInDetailActivity a, Map data) {
			this.a = a;
			this.data = data;
		}

		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.BORROW_IN_RETURN_SAVE);
			intent.putExtra("LendId", a.lendId);
			// the return screen shows only the product named by "Id"
			intent.putExtra("Id", PermissionUtil.getMapValue(data, BorrowFieldKeys.PRODUCT_ID));
			a.startActivity(intent);
		}
	}

	/** "转采购" of one product: turns it into a purchase. */
	static class TurnButtonClickListener implements View.OnClickListener {
		final BorrowInDetailActivity a;
		final Map data;

		TurnButtonClickListener(BorrowInDetailActivity a, Map data) {
			this.a = a;
			this.data = data;
		}

		public void onClick(View v) {
			// fillBorrowListData matches on the row's ID field, while the intent below carries its
			// PRODUCT_ID, so each key is taken from the same row map.
			a.fillBorrowListData(PermissionUtil.getMapValue(data, BorrowFieldKeys.ID));
			Intent intent = new Intent(IntentActions.BORROW_PURCHASED_ADD);
			intent.putExtra(BorrowFieldKeys.BORROW_ID, a.lendId);
			intent.putExtra(BorrowFieldKeys.SOURCE_BILL_ID, a.lendId);
			// The product id is sent in addition to the single item placed in BorrowListData.
			intent.putExtra(BorrowFieldKeys.PRODUCT_ID, PermissionUtil.getMapValue(data, BorrowFieldKeys.PRODUCT_ID));
			a.putTurnExtras(intent);
			a.startActivity(intent);
		}
	}

	/** OK of the closed-account alert: the screen cannot be used. */
	static class AlertOkListener implements DialogInterface.OnClickListener {
		final BorrowInDetailActivity a;

		AlertOkListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The closed-account alert leaves nothing usable on this screen, so OK closes the
			// activity.
			a.finish();
		}
	}

	/** "锁定": locks the account set. */
	static class ConfirmPositiveListener implements DialogInterface.OnClickListener {
		final BorrowInDetailActivity a;

		ConfirmPositiveListener(BorrowInDetailActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			try {
				// Asks the service to lock the current account set, identified by the session's
				// SOB id.
				a.borrowService.changeSobState(AppSession.getInstance().getSobId(), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This reuses AlertOkListener's onClick, so choosing Cancel on the lock prompt dismisses the
	 * dialog and also finishes the activity.
	 */
	static class ConfirmNegativeListener extends AlertOkListener {

		ConfirmNegativeListener(BorrowInDetailActivity a) {
			super(a);
		}
	}
}
