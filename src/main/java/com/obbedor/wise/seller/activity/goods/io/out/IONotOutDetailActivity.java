/*
 * Shows one outbound bill in three swipeable tabs (all products, past out records, products still
 * to go out) and lets the user check rows, set amounts or serial numbers, and submit them.
 * initialize builds the pager and services, then updateTabVisibility puts the current tab into its
 * empty state and calls reloadData, which queries the server. handle routes each successful
 * response by action, and handleIOResponse stores the header fields and rebuilds the current tab's
 * rows. The static ioDetailList and checkedItemViews hold the third tab's rows in matching order,
 * and needRefresh asks for a reload when the screen comes back. confirmOut validates the checked
 * rows, builds submitParams, and after a network check either starts the operate screen or saves
 * the amounts remotely.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.ImageLoader;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.task.NetworkCheckTask;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.IOKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.IOBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Images requested through imageLoader that are not returned at once come back through
 * onImageLoaded, which is why the activity implements the listener.
 */
public class IONotOutDetailActivity extends BaseActivity implements ImageLoader.ImageLoadListener {
	private String className="IONotOutDetailActivity";
	IOBusiness ioService = null;
	ActionConstants commonBusiness = null;
	
	/**
	 * The tab number is 1-based (1 all, 2 out records, 3 not out) and is sent as the query type in
	 * reloadData and loadTabData; it starts at 3 to match currentPage 2, the page the pager opens
	 * on.
	 */
	int currentTab = 3;
	private TitleBarView titleBar = null;
	private LinearLayout headerLayout = null;
	
	/**
	 * Static, so other classes can read and change the rows; tabs 1 and 3 refill it in
	 * handleIOResponse, copying only keys in displayKeys and turning JSON nulls into empty
	 * strings.
	 */
	public static List<Map> ioDetailList = new ArrayList();
	
	/**
	 * Checked and cleared in onRestart; when true, the current tab is re-queried and the selection
	 * count is reset.
	 */
	public static boolean needRefresh = false;
	/**
	 * Row views of the third tab in the same order as ioDetailList, so index i means the same
	 * product in both lists; confirmOut depends on that. Stays null until renderThirdTab first
	 * runs.
	 */
	public static List<View> checkedItemViews = null;
	
	private View slidingMenuView = null;
	
	/**
	 * Three page roots at indexes 0 to 2, the same as pager positions, so the page of a tab is
	 * pageViews.get(currentTab - 1).
	 */
	public List pageViews = new ArrayList();
	ViewPager viewPager;
	public int currentPage = 2;
	
	String sendTime="";
	String sendAddress="";
	String linkTel="";
	String linkMan="";
	/**
	 * Starts true and is replaced by the IsAllowOfflineIO config response: "1" keeps it true, any
	 * other value sets it false.
	 */
	private boolean allowOfflineIO=true;
	ImageView allSelectIcon ,inSelectIcon,notInSelectIcon;
	
	/**
	 * Each page is a fixed, already inflated view that is added to the container on instantiate
	 * and removed on destroy; the view itself is the key object, so isViewFromObject compares by
	 * identity.
	 */
	public class ViewListPagerAdapter extends PagerAdapter {
		public List pages;

		public ViewListPagerAdapter(List pages){
			this.pages = pages;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)pages.get(position));
		}
		public void finishUpdate(View arg0) {}
		public int getCount() {
			return pages.size();
		}
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView((View)pages.get(position), 0);
			return pages.get(position);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		/**
		 * Nothing is saved, so after recreation the pager opens on currentPage again.
		 */
		public Parcelable saveState() {
			return null;
		}
		public void startUpdate(View arg0) {}
	}
	
	/**
	 * Maps a pager position to currentTab (position + 1), shows the selected tab's marker icon,
	 * recolours the tab buttons and reloads the tab through updateTabVisibility.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener{

		public void onPageScrollStateChanged(int arg0) {
			
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		public void onPageSelected(int page) {
			switch(page){
				case 0:
					currentTab = 1;
					setCurrentPage(0);
					allSelectIcon.setVisibility(View.VISIBLE);
					inSelectIcon.setVisibility(View.GONE );
					notInSelectIcon.setVisibility(View.GONE );
					updateTabVisibility();
					updateTabColors();
					break;
				case 1:
					currentTab = 2;
					setCurrentPage(1);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.VISIBLE);
					notInSelectIcon.setVisibility(View.GONE);
					updateTabColors();	
					updateTabVisibility();
					break;	
				case 2:
					currentTab=3;
					// The reload that follows rebuilds checkedItemViews, so a count kept from the
					// old rows would no longer match.
					selectedCount=0;
					setCurrentPage(2);
					allSelectIcon.setVisibility(View.GONE);
					inSelectIcon.setVisibility(View.GONE );
					notInSelectIcon.setVisibility(View.VISIBLE);
					updateTabColors();	
					updateTabVisibility();
					break;				
			}
		}
    	
    }
	
	/**
	 * Only stores the index; moving the pager is done by the tab listeners through
	 * viewPager.setCurrentItem.
	 */
	public void setCurrentPage(int page){
		currentPage = page;
	}
	ImageLoader imageLoader = null;
	/**
	 * Built anew by each confirmOut and read again when an ACT_CHECK_IO_STATE response arrives, so
	 * it must hold the last submit's parameters.
	 */
	JSONObject submitParams = null;
	/**
	 * Stops launchIOActivity from starting more than one operate screen; onRestart clears it.
	 */
	boolean launched = false;
	/**
	 * Number of checked rows in the third tab, kept by ItemCheckClickListener and toggleSelectAll
	 * and compared with checkedItemViews.size() to choose the select-all label.
	 */
	int selectedCount = 0;
	/**
	 * 全选切换按钮
	 */
	Button selectAllButton = null;
	/**
	 * 全选切换
	 */
	final void toggleSelectAll() {
		// When every row is checked, all are unchecked; otherwise all are checked. For example,
		// with 5 rows and 3 checked, the else branch checks all 5 and the count becomes 5.
		if(selectedCount == checkedItemViews.size()) {
			for(int i = 0; i < selectedCount; i++) {
				View itemView = checkedItemViews.get(i);
				
				TextView is_open = (TextView)itemView.findViewById(R.id.is_open);
				// The hidden is_open text is the row's checked flag, "1" or "0"; confirmOut and
				// ItemCheckClickListener read it back.
				is_open.setText("0");
				ImageView check_icon = (ImageView)itemView.findViewById(R.id.check_icon);
				check_icon.setImageResource(R.drawable.class_uncheck);
				// The more_info block, which holds the amount controls, is shown only on checked
				// rows.
				LinearLayout more_info = (LinearLayout)itemView.findViewById(R.id.more_info);
				more_info.setVisibility(View.GONE);
			}
			
			selectedCount = 0;
			selectAllButton.setText("全选");
		} else {
			for(int i = 0, len = checkedItemViews.size(); i < len; i++) {
				View itemView = checkedItemViews.get(i);
				
				TextView is_open = (TextView)itemView.findViewById(R.id.is_open);
				is_open.setText("1");
				ImageView check_icon = (ImageView)itemView.findViewById(R.id.check_icon);
				check_icon.setImageResource(R.drawable.class_check);
				LinearLayout more_info = (LinearLayout)itemView.findViewById(R.id.more_info);
				more_info.setVisibility(View.VISIBLE);
			}
			
			selectedCount = checkedItemViews.size();
			selectAllButton.setText("全不选");
		}
	}
	
	/**
	 * 收集其它同一商品明细中已选的序列号
	 */
	final JSONArray collectOtherSnList(int index, String productId) {
		JSONArray snList = new JSONArray();
		for(int i = 0, len = ioDetailList.size(); i < len; i++) {
			// Each row needs a ProductId, since its value is dereferenced here.
			String itemProductId = ioDetailList.get(i).get("ProductId").toString();
			if(i != index && productId.equals(itemProductId) && ioDetailList.get(i).containsKey("SNList")) {
				try {
					JSONArray itemSnList = new JSONArray(ioDetailList.get(i).get("SNList").toString());
					for(int j = 0, snLen = itemSnList.length(); j < snLen; j++) {
						snList.put(itemSnList.getJSONObject(j));
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return snList;
	}
	
	/**
	 * These header fields are filled by handleIOResponse and copied into submitParams by
	 * confirmOut.
	 */
	private String operatorId="";
	private String createUserId="";
	private String createDate="";
	String warehouseId = "";
	String ioDate = "";
	private String ioUser = "";
	String ioRemark = "";
	private String busiNo = "";
	/**
	 * 业务类型
	 */
	String busiType = "";
	/**
	 * 退货标识
	 */
	boolean isBuyReturn = false;
	
	
	/**
	 * 确认出库功能
	 */
	final void confirmOut() {
		// Steps run in order: permission, at least one checked row, header parameters, per-row
		// validation, then a network check that decides where the rows go; any failed check shows
		// a toast and returns before anything is sent.
		try {
			if(!PermissionUtil.hasPermission(outMenuId, PermissionUtil.PERM_OUT)) {
				ToastUtil.show(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
				return;
			}
			
			// Relies on the selectedCount counter, not a scan of the rows.
			if(selectedCount == 0) {
				ToastUtil.show(this, "请选择出库商品。", Toast.LENGTH_LONG);
				return;
			}
			
			// A fresh object each time, so nothing from an earlier submit is carried over.
			submitParams = new JSONObject();
			submitParams.put(IOKeys.OPERATOR_ID, operatorId);
			submitParams.put(IOKeys.CREATE_USER_ID, createUserId);
			submitParams.put(IOKeys.CREATE_DATE, createDate);
			
			submitParams.put(IOKeys.WAREHOUSE_ID, warehouseId);
			submitParams.put(IOKeys.IN_WAREHOUSE_ID, ioDate);
			submitParams.put(IOKeys.IO_USER_ID,ioUser);
			submitParams.put(IOKeys.IN_WAREHOUSE_NAME, ioRemark);
			submitParams.put(IOKeys.BUSI_NO, busiNo);
			
			submitParams.put(IOKeys.IO_ID, ioId);
			submitParams.put(IOKeys.BUSI_TYPE, busiType);
			submitParams.put(IOKeys.IS_BUY_RETURN,isBuyReturn);
			submitParams.put(IOKeys.SEND_TIME,sendTime);
			submitParams.put(IOKeys.SEND_ADDRESS,sendAddress);
			submitParams.put(IOKeys.LINK_MAN,linkMan);
			submitParams.put(IOKeys.LINK_TEL,linkTel);
			
			// Collects the JSON form of each checked row, in row order; the checks below always
			// look at the entry just appended.
			JSONArray details = new JSONArray();
			
			int len =checkedItemViews.size();
			// i indexes checkedItemViews and ioDetailList alike, which holds because
			// renderThirdTab builds both from the same loop.
			for(int i = 0; i < len; i++) {
				View itemView = checkedItemViews.get(i);
				TextView is_open = (TextView)itemView.findViewById(R.id.is_open);
				if("1".equals(is_open.getText().toString())) {
					String detailId = ((TextView)itemView.findViewById(R.id.detail_id)).getText().toString();
					String amount = ((EditText)itemView.findViewById(R.id.amount)).getText().toString();
					String productName = ((TextView)itemView.findViewById(R.id.product_name)).getText().toString();
					// An amount that parses to 0 stops the whole submit with a toast naming the
					// product.
					if(StringUtils.toDouble(amount)==0) {
						ToastUtil.show(baseContext, "商品["+productName+"]的出库数量必须大于0。", Toast.LENGTH_LONG);
						return;
					}
					// IsDecimal "0" marks an integer-only product: "2.5" is refused, "3" passes.
					if(ioDetailList.get(i).containsKey(IOKeys.IS_DECIMAL)&&"0".equals(ioDetailList.get(i).get(IOKeys.IS_DECIMAL).toString())){
						if(StringUtils.isNotEmpty(amount) && !DateUtil.isInteger(amount)){
							ToastUtil.show(baseContext, "商品["+productName+"]的出库数量必须输入整数。", Toast.LENGTH_LONG);
							return;
						}
					}
					
					int detLen = ioDetailList.size();
					// Finds the map whose DetailId equals the row's hidden detail_id, writes the
					// typed amount into it as IOCount (so the shared list keeps it), then copies
					// every key into a JSON object.
					for(int j = 0; j < detLen; j++) {
						Map detail = ioDetailList.get(j);
						
						if(detailId.equals(detail.get(IOKeys.DETAIL_ID).toString())) {
							detail.put("IOCount", amount);
							JSONObject dtJSON = new JSONObject();
							for(String dtJSONKey:(Set<String>)detail.keySet()){
								// SNList is kept as a JSON string in the map; parsing it here
								// nests a real array in the payload, while a null or empty SNList
								// is copied unchanged.
								if("SNList".equals(dtJSONKey) && (detail.get(dtJSONKey)!=null && StringUtils.isNotEmpty(detail.get(dtJSONKey).toString())))
									dtJSON.put(dtJSONKey, new JSONArray(detail.get(dtJSONKey).toString()));
								else
									dtJSON.put(dtJSONKey, detail.get(dtJSONKey));
							}
							details.put(dtJSON);
						}
					}
					
					// Rows without serial tracking (IsSN 0), or any row while the serial setting
					// is off, are bounded only by the not-out count: with 5 still to go, 6 is
					// refused and 5 passes; continue then skips the serial check.
					if(StringUtils.toInt(details.getJSONObject(details.length()-1).getString(IOKeys.IS_SN))==0
							|| !isOpenSn){
						String productName2 = details.getJSONObject(details.length()-1).getString(IOKeys.PRODUCT_NAME);
						String notInCount = details.getJSONObject(details.length()-1).getString(IOKeys.NOT_IO_COUNT);
						if(StringUtils.toDouble(amount)>StringUtils.toDouble(notInCount)){
							ToastUtil.show(baseContext, "商品["+productName2+"]出库数量已大于未出库数量！", Toast.LENGTH_LONG);
							return;
						}
						continue;
					}
					
					// Serial rows must carry exactly as many serials as their IOCount: IOCount 3
					// with 2 serials is refused, and a row with no SNList must have IOCount 0.
					String productName2 = details.getJSONObject(details.length()-1).getString(IOKeys.PRODUCT_NAME);
					String in_amount = details.getJSONObject(details.length()-1).getString(IOKeys.IO_COUNT);
					
					JSONArray snList = null;
					if(details.getJSONObject(details.length()-1).has("SNList"))
						snList = details.getJSONObject(details.length()-1).getJSONArray("SNList");
					
					boolean amountFlag = true;
					
					if (snList==null){
						if (StringUtils.toInt(in_amount) != 0){
							amountFlag = false;
						}
					}else if(snList!=null){
						if (StringUtils.toInt(in_amount) != snList.length()){
							amountFlag = false;
						}
					}
					
					if (!amountFlag){
						ToastUtil.show(baseContext, "商品["+productName2+"]出库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
						return;
					}
				}
			}
			// Attached only after every checked row has passed, since each failed check returned
			// earlier.
			submitParams.put(IOKeys.DETAIL_LIST, details);
			
			// The network check runs off the UI thread; its result, on the UI thread, decides where the
			// details go.
			new NetworkCheckTask() {
				@Override
				protected void onPostExecute(Boolean offLine) {
					// Set when the operate screen should be started with submitParams.
					boolean isOpenMaxSell=false;
					 // With login_flag set, the operate screen starts. Otherwise a false task
					 // result starts it when allowOfflineIO is true, or shows a toast and starts
					 // another check whose result is not handled here; a true result sends the
					 // rows through submitOut instead.
					 if(!LoginActivity.login_flag){
						 if(!offLine){
							if(!allowOfflineIO){
								ToastUtil.show(IONotOutDetailActivity.this, "当前处于离线状态，不允许进行出入库操作",Toast.LENGTH_LONG);
								new NetworkCheckTask().execute("");
							}else
								 isOpenMaxSell = true;					
						}else{
							submitOut(details);
						}
					}else{
						 isOpenMaxSell = true;
					}
					
					if(isOpenMaxSell)
						launchIOActivity(submitParams.toString());
				}
			}.execute("");
			
		} catch(JSONException e) {
			// Any JSON error while building the parameters ends the submit with a toast; nothing
			// is sent.
			e.printStackTrace();
			ToastUtil.show(this, "出库明细数据不完整，无法出库。", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Read from the "IOId" extra in initialize; used by every detail query and by saveIO.
	 */
	private String ioId;
	/**
	 * Starts ACTION_IO_OPERATE with the serialized parameters under "IOObj". Once launched is set,
	 * later calls do nothing until onRestart clears it, so a confirmOut and an ACT_CHECK_IO_STATE
	 * response cannot both open the screen.
	 */
	private void launchIOActivity(String IOObj) {
		if(!launched) {
			launched = true;
			Intent uSIntent = new Intent();
			uSIntent.setAction(IntentActions.ACTION_IO_OPERATE);
			
			uSIntent.putExtra("IOObj", IOObj);
			
			startActivity(uSIntent);
		}
	}
	
	/**
	 * 在线时远程提交出库明细数量
	 * @param details
	 * 		出库明细
	 */
	private void submitOut(JSONArray details) {
		// Acts only when the application flag is true, then sends one {IODetailId, IOCount} pair
		// per detail, taken from each detail's "Id" and IOCount; with null details nothing is
		// sent. The result returns to handle as ACT_SAVE_IO.
		boolean offLine = JoyinWiseApplication.getAppFlag();
		if(offLine) {
			try {
				JSONArray params = new JSONArray();
				if(details != null) {
					for(int i = 0, len = details.length(); i < len; i++) {
						JSONObject detail = details.getJSONObject(i);
						JSONObject detailParam = new JSONObject();
						
						detailParam.put("IODetailId", PermissionUtil.getJsonValue(detail, "Id"));
						detailParam.put("IOCount", PermissionUtil.getJsonValue(detail, IOKeys.IO_COUNT));
						
						params.put(detailParam);
					}
					
					ioService.saveIO(ioId, 1, params);
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public List displayKeys = new ArrayList();
	
	/**
	 * The list of keys copied from each server row into ioDetailList; fields not listed are
	 * dropped. Called once from initialize; a second call would only repeat the same keys.
	 */
	public void initDisplayKeys() {
		displayKeys.add(IOKeys.PRODUCT_FORM);
		displayKeys.add(IOKeys.DONE_IO_COUNT);
		displayKeys.add(IOKeys.NOT_IO_COUNT);
		displayKeys.add(IOKeys.IS_DECIMAL);
		displayKeys.add(IOKeys.IO_COUNT);
		displayKeys.add(IOKeys.UNIT_NAME);
		displayKeys.add(IOKeys.PRODUCT_CODE);
		displayKeys.add(IOKeys.DETAIL_ID);
		displayKeys.add(IOKeys.PRODUCT_NAME);
		displayKeys.add(IOKeys.UNIT_ID);
		displayKeys.add(IOKeys.BAR_CODE);
		displayKeys.add(IOKeys.IO_DETAIL_ID);
		displayKeys.add(IOKeys.PRODUCT_ID);
		displayKeys.add(IOKeys.IS_SN);
		displayKeys.add(IOKeys.REMARK);
		displayKeys.add(IOKeys.PRODUCT_ATTRIBUTE);
		displayKeys.add(IOKeys.PRODUCT_TYPE);
		displayKeys.add("PTId");
		displayKeys.add("PackageDetail");
	}
	
	@Override
	public void onImageLoaded(ImageView view, Drawable drawable, String url) {
		if(drawable != null) {
			view.setImageDrawable(drawable);
		} else {
			view.setImageResource(R.drawable.no_photo);
		}
	}
		
	@Override
	public void handle(Object response_,MessageType type) {
		try {
			if(response_ instanceof ServerResponse) {
				// response success data handle
				ServerResponse response = (ServerResponse) response_;
				if(response.getJson().getBoolean(ServerResponse.KEY_SUCCESS))
				{
					if(IOBusiness.ACT_QUERY_IO_DETAIL.equals(response.getAction())){
						handleIOResponse(response);
					} else if("ACT_BorrowIn_WriteBackReturn".equals(response.getAction())) {
						// After a write-back, only the current tab is re-queried; the serial
						// setting is not fetched again.
						sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
						
						loadTabData();
					} else if(IOBusiness.ACT_SAVE_IO.equals(response.getAction())){
						sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
						
						// After a save, reloadData fetches the serial setting and the tab again,
						// and the count is reset because the rows will be rebuilt unchecked.
						reloadData();
						selectedCount = 0;
					} else if(IOBusiness.ACT_CHECK_IO_STATE.equals(response.getAction())) {
						JSONObject dataJSON = response.getJson().getJSONObject("Data");
						boolean IOState = false;
						// A response without IOState counts as false and only shows the server
						// message.
						if(dataJSON.has("IOState"))
							IOState = dataJSON.getBoolean("IOState");
						
						if(IOState) {
							launchIOActivity(submitParams.toString());
						} else {
							ToastUtil.show(this, response.getJson().getString(ServerResponse.KEY_MESSAGE), Toast.LENGTH_LONG);
						}
					}else if("SystemConfig.SysConfigValue".equals(response.getAction())){
						JSONObject data = response.getJson().getJSONObject("Data");
						String configCode = data.getString("ConfigCode");
						
						// Other config codes in this action are ignored.
						if("IsAllowOfflineIO".equals(configCode)){
							String isOpen = data.getString("ConfigValue");
							if("1".equals(isOpen))
								allowOfflineIO = true;
							else
								allowOfflineIO = false;
						}
					}else if("ACT_Config_Sn".equals(response.getAction())){
						JSONObject data  = response.getJson().getJSONObject("Data");
						// Only 0 and 1 change isOpenSn; any other value leaves it as it was.
						int isOpen= data.getInt("ConfigValue");
						if(isOpen==0)
							isOpenSn = false;
						else if(isOpen==1)
							isOpenSn = true;
					}else if(BorrowInService.ACT_QUERY_STATE.equals(response.getAction())) {
						state = response.getJson().getInt(ServerResponse.KEY_DATA);
					}
				}
				else
					sendMessageToActivity(response.getJson().getString(ServerResponse.KEY_MESSAGE), MessageType.SHOW_DIALOG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Queries the serial setting and then the current tab. renderThirdTab reads isOpenSn when it
	 * runs, so it uses the value from the latest ACT_Config_Sn response handled before the detail
	 * arrives.
	 */
	private void reloadData() {
		try {
			queryIsOpenSn();
			ioService.queryIODetail(""+currentTab, ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same query as reloadData but without fetching the serial setting again.
	 */
	private void loadTabData(){
		try {
			ioService.queryIODetail(""+currentTab, ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the current tab's empty state and hides the llBtn bar as a loading state, then
	 * reloads; handleIOResponse shows the list again when rows arrive. Runs on each tab change and
	 * once from initialize.
	 */
	final void updateTabVisibility(){
			
			if(1 == currentTab) {
				((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
				((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			} else if(2 == currentTab) {
				((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
				((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			} else if(3 == currentTab) {
				((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
				((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			}
			
			reloadData();
	}
	
	/**
	 * Order matters: without view permission the screen closes before anything is queried; the
	 * pager must exist before anything reads pageViews; ioId and ioService must be set before
	 * updateTabVisibility, because it calls reloadData.
	 */
	private void initialize(){
		if(!PermissionUtil.hasPermission(outMenuId, PermissionUtil.PERM_VIEW)) {
			ToastUtil.show(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
			finish();
			return;
		}
		AppRecommendService appRecService = new AppRecommendService(this);
		appRecService.querySysConfig("IsAllowOfflineIO");
		
		querySOBState();
		
		initPager();
		
		slidingMenu = initSlidingMenu(R.layout.io_out_detail_menu);
		slidingMenuView = slidingMenu.getMenu();
			
		initDisplayKeys();

		
		imageLoader = new ImageLoader(this);
	
		ioId = getIntent().getStringExtra("IOId");
		ioService = new IOBusiness(this);
	
		commonBusiness = new ActionConstants(this);
		
		headerLayout = (LinearLayout)findViewById(R.id.header);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);	
		// The bill type name comes from PermissionUtil.getIOTypeName with "1" and the BusiType
		// extra, and is reused for the title, the info menu and the detail label.
		String out_port  = PermissionUtil.getIOTypeName("1",
				getIntent().getStringExtra("BusiType"));
		titleBar.setTitle(out_port+"单");
		titleBar.setRightButton(R.drawable.title_info_btn, new TitleInfoClickListener(this), out_port+"单");
	
		// Label display setting
		TextView detailLabel = (TextView)findViewById(R.id.detail_label);
		detailLabel.setText(out_port+"单详细");
		
		allSelectIcon=(ImageView)  findViewById(R.id.all_select);
		inSelectIcon=(ImageView)  findViewById(R.id.in_select);
		notInSelectIcon=(ImageView)  findViewById(R.id.not_in_select);
		
		((Button)findViewById(R.id.all_btn)).setOnClickListener(new AllTabClickListener(this));
		((Button)findViewById(R.id.in_btn)).setOnClickListener(new OutTabClickListener(this));
		((Button)findViewById(R.id.not_in_btn)).setOnClickListener(new NotOutTabClickListener(this));
		
		
		// First load, for tab 3, since setting the pager's start page in initPager does not fire
		// onPageSelected.
		updateTabVisibility();			
		updateTabColors();
		
	}
	
	/**
	 * The selected tab's text uses the tab_select_line colour and the other two use black; any
	 * other currentTab value changes nothing.
	 */
	final void updateTabColors(){
		if(1 == currentTab) {
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		} else if(2 == currentTab) {
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		} else if(3 == currentTab) {
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}
	
	
	/**
	 * Stores the header fields used by confirmOut, fills the header views, then rebuilds the rows
	 * of the current tab only. A required key missing from the response throws, and handle catches
	 * it.
	 */
	public void handleIOResponse(ServerResponse response) throws JSONException{
		JSONObject data = response.getJson();
		JSONObject ioData = data.getJSONObject(ServerResponse.KEY_DATA);
		
		ioDate = ioData.getString(IOKeys.IN_WAREHOUSE_ID);
		warehouseId = ioData.getString(IOKeys.WAREHOUSE_ID);
		ioUser = ioData.getString(IOKeys.IO_USER_ID);
		ioRemark = ioData.getString(IOKeys.IN_WAREHOUSE_NAME);
		busiNo = ioData.getString(IOKeys.BUSI_NO);
		busiType = ioData.getString(IOKeys.BUSI_TYPE);
		// IsBuyReturn, operator, creator and creation date are optional, and each keeps its
		// previous value when absent.
		if(ioData.has(IOKeys.IS_BUY_RETURN)) {
			isBuyReturn = ioData.getBoolean(IOKeys.IS_BUY_RETURN);
		}
		LogUtil.put("PARAM_IsBuyReturn", ""+isBuyReturn);
		if(ioData.has(IOKeys.OPERATOR_ID))
			operatorId = ioData.getString(IOKeys.OPERATOR_ID);
		if(ioData.has(IOKeys.CREATE_USER_ID))
			createUserId = ioData.getString(IOKeys.CREATE_USER_ID);
		if(ioData.has(IOKeys.CREATE_DATE))
			createDate = ioData.getString(IOKeys.CREATE_DATE);
		ioData.getInt(IOKeys.OUT_RANGE);
		
		((SearchDropDownView)findViewById(R.id.io_in_warehouse)).
		setText(PermissionUtil.formatWarehouse(ioData.getString(IOKeys.IN_WAREHOUSE_NAME),ioData.getString(IOKeys.IN_WAREHOUSE_ID)));
		((SearchDropDownView)findViewById(R.id.busiNo)).setText(busiNo);
		((SearchDropDownView)findViewById(R.id.io_user)).setText(ioData.getString(IOKeys.IO_USER_NAME));
		
		((SearchDropDownView)findViewById(R.id.io_date)).setText(ioData.getString(IOKeys.IO_DATE));
		((SearchDropDownView)findViewById(R.id.create_user)).setText(ioData.getString(IOKeys.CREATE_USER_NAME));
		((SearchDropDownView)findViewById(R.id.create_date)).setText(ioData.getString(IOKeys.CREATE_TIME));
		
		sendTime=ioData.getString(IOKeys.SEND_TIME);
		sendAddress=ioData.getString(IOKeys.SEND_ADDRESS);
		linkTel=ioData.getString(IOKeys.LINK_TEL);
		linkMan=ioData.getString(IOKeys.LINK_MAN);	
		// The delivery block stays hidden only when address, contact and phone are all empty; a
		// send time alone does not show it.
		if(!StringUtils.isNotEmpty(sendAddress) &&
				!StringUtils.isNotEmpty(linkMan) &&
				!StringUtils.isNotEmpty(linkTel)){
			findViewById(R.id.sendGoodsInfo).setVisibility(View.GONE);
		}else{
			findViewById(R.id.sendGoodsInfo).setVisibility(View.VISIBLE);
			((SearchDropDownView)findViewById(R.id.sendTime)).setText(sendTime);
			((SearchDropDownView)findViewById(R.id.linkMan)).setText(linkMan);
			((SearchDropDownView)findViewById(R.id.linkTel)).setText(linkTel);
			((TextView)findViewById(R.id.sendAddress)).setText(sendAddress);
		}
		
		((TextView)findViewById(R.id.remark)).setText(StringUtils.nullToEmpty(ioData.getString(IOKeys.REMARK)));
		JSONArray list = ioData.getJSONArray(IOKeys.DETAIL_LIST);
		
		// Tab 1 refills ioDetailList from the rows; with an empty list, ioDetailList keeps its
		// earlier content and only the empty state is shown.
		if(1 == currentTab) {
			if(list.length()>0) {
				ioDetailList.clear();
				for(int i = 0; i < list.length(); i++) {
					Map item = new HashMap();
					// Keys absent from a source row stay absent from the map; present but null
					// values become "".
					for(String ikey:(List<String>)displayKeys) {
						if(list.getJSONObject(i).has(ikey)) {
							Object val = list.getJSONObject(i).get(ikey);
							if(val!=null && !"null".equals(val.toString())) {
								item.put(ikey, val);
							} else {
								item.put(ikey, "");
							}
						}
					}
					ioDetailList.add(item);
				}
				
				renderFirstTab();
				
				((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.VISIBLE);
				((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				
			}else{
				((View)pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
				((View)pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			}
		} else if(2 == currentTab) {
			// Tab 2 renders the raw JSON records and never touches ioDetailList.
			if(list.length() > 0) {
				((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.VISIBLE);
				((LinearLayout)((View)pageViews.get(1)).findViewById(R.id.two)).removeAllViews();
				renderInTab(list);
			} else {
				((View)pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				((View)pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
			}	
		} else if(3 == currentTab) {
			// Same copy as tab 1, then renderThirdTab rebuilds the rows and checkedItemViews from
			// the new list; with no rows, the bottom menu is hidden too.
			if(list.length() > 0) {
				ioDetailList.clear();
				for(int i = 0; i < list.length(); i++) {
					Map item = new HashMap();
					for(String ikey:(List<String>)displayKeys) {
						if(list.getJSONObject(i).has(ikey)) {
							Object val = list.getJSONObject(i).get(ikey);
							if(val!=null && !"null".equals(val.toString())) {
								item.put(ikey, val);
							} else {
								item.put(ikey, "");
							}
						}
					}
					ioDetailList.add(item);
				}
				
				
				((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.VISIBLE);
				((LinearLayout)((View)pageViews.get(2)).findViewById(R.id.three)).removeAllViews();
				renderThirdTab();
				((View)pageViews.get(2)).findViewById(R.id.bottom_menu).setVisibility(View.VISIBLE);
			} else {
				((View)pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				((View)pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
				((View)pageViews.get(2)).findViewById(R.id.bottom_menu).setVisibility(View.GONE );
			}
		}
	}
	
	/**
	 * One card per out record, with a child row per product. A long press asks to void the record
	 * through cancelIOOut, and a tap opens that record's detail screen.
	 */
	private void renderInTab(JSONArray ioList_) {
		LinearLayout ioInListView = (LinearLayout)((View)pageViews.get(1)).findViewById(R.id.two);
		
		try {
			for(int i = 0,len = ioList_.length(); i < len; i++) {
				JSONObject ioInDetail = ioList_.getJSONObject(i);
				final String ioInId= ioInDetail.getString(IOKeys.IO_ID);
				final String ioType= ioInDetail.getString(IOKeys.BUSI_TYPE);
				View itemView = getLayoutInflater().inflate(R.layout.io_not_out_detail_io_in_item, null);

			
				final String	ioCode=ioInDetail.getString(IOKeys.OUT_RANGE);
			
				itemView.findViewById(R.id.listView).setOnLongClickListener(new IORecordLongClickListener(this,ioCode,ioInId));
				itemView.findViewById(R.id.listView).setOnClickListener(new IORecordClickListener(this,ioInId,ioType));
				((TextView)itemView.findViewById(R.id.ioNo)).setText("出库单号："+ioInDetail.getString(IOKeys.IO_NO));
				LinearLayout details = (LinearLayout)itemView.findViewById(R.id.listView);
				JSONArray ioInDetailList = ioInDetail.getJSONArray(IOKeys.IO_DETAIL_LIST);
				for(int j = 0, detailsLen = ioInDetailList.length(); j < detailsLen; j++) {
					View detailsItemView = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_two, null);
					
					JSONObject ioInDetailItem = ioInDetailList.getJSONObject(j);
					// The first product of a card hides its top divider.
					if(j == 0) {
						detailsItemView.findViewById(R.id.top_line).setVisibility(View.GONE);
					}

					// Query product image
					ImageView productImage = (ImageView)detailsItemView.findViewById(R.id.product_image);
					final String image_url=PermissionUtil.getJsonValue(ioInDetailItem, "ProductImg");
					// A drawable returned at once is set now; otherwise the image arrives through
					// onImageLoaded.
					Drawable imgDraw = imageLoader.loadDrawable(productImage, image_url, this,false);
					if(imgDraw != null) {
						productImage.setImageDrawable(imgDraw);
					}
					productImage.setOnClickListener(new OutTabImageClickListener(this,image_url));
					
					if(ioInDetailItem.has(IOKeys.IS_SN)){
						String sn= ""+ioInDetailItem.getString(IOKeys.IS_SN);
						if(StringUtils.toInt(sn)!=0){
							detailsItemView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
						}
						else{
							detailsItemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
						}
						
					}else{
						detailsItemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}
					((TextView)detailsItemView.findViewById(R.id.product_name)).setText(ioInDetailItem.getString(IOKeys.PRODUCT_NAME));
					((TextView)detailsItemView.findViewById(R.id.count_label)).setText("已出库数量：");
					String IoYCount=ioInDetailItem.getString(IOKeys.IO_COUNT);
					// IsDecimal "1" reformats the count as a number; other values show the raw
					// string.
					if(ioInDetailItem.getString(IOKeys.IS_DECIMAL).equals("1"))
							IoYCount=StringUtils.formatNumber(StringUtils.toDouble(IoYCount));
					((TextView)detailsItemView.findViewById(R.id.IoYCount)).setText(IoYCount+StringUtils.nullToEmpty(ioInDetailItem.getString(IOKeys.UNIT_NAME)));
					
					((TextView)detailsItemView.findViewById(R.id.product_form)).setText(StringUtils.nullToEmpty(ioInDetailItem.getString(IOKeys.PRODUCT_FORM)));
					((TextView)detailsItemView.findViewById(R.id.attribute)).setText(StringUtils.nullToEmpty(PermissionUtil.formatAttribute( ioInDetailItem.getString(IOKeys.PRODUCT_ATTRIBUTE).toString() )));
					
					details.addView(detailsItemView);
				}
				
				ioInListView.addView(itemView);
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the first tab from ioDetailList. The state line shows only when some amount has
	 * gone out: done 3 with 0 left reads as fully out, done 3 with 2 left as partly out, done 0
	 * hides it.
	 */
	private void renderFirstTab() {
		
		LinearLayout lc = (LinearLayout)((View)pageViews.get(0)).findViewById(R.id.listView);
		lc.removeAllViews();
		
		for(int i = 0, len = ioDetailList.size(); i < len; i++) {
			View detailItem = getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_one, null); 
			final Map productCount = ioDetailList.get(i);
			
			// Unlike the out-record tab, the first row here shows its top divider.
			if(i == 0) detailItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			
			
			ImageView productImage = (ImageView)detailItem.findViewById(R.id.product_image);
			final String image_url = PermissionUtil.getMapValue(productCount, "ProductImg");
			Drawable imgDraw = imageLoader.loadDrawable(productImage, image_url, this,false);
			
			if(imgDraw != null) {
				productImage.setImageDrawable(imgDraw);
			}
			
			if(productCount.containsKey(IOKeys.IS_SN)){
				String sn= ""+productCount.get(IOKeys.IS_SN);
				if(StringUtils.toInt(sn)!=0){
					detailItem.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				}else{
					detailItem.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				detailItem.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
			
			productImage.setOnClickListener(new AllTabImageClickListener(this,image_url));
			
			((TextView)detailItem.findViewById(R.id.product_name)).setText(productCount.get(IOKeys.PRODUCT_NAME) + "");
			
			
			
			((TextView)detailItem.findViewById(R.id.state_label)).setText("出库状态：");
			TextView State = ((TextView)detailItem.findViewById(R.id.state));
			String InCount=productCount.get(IOKeys.DONE_IO_COUNT).toString();
			String NInCount=productCount.get(IOKeys.NOT_IO_COUNT).toString();
			String NCount=productCount.get(IOKeys.IO_COUNT).toString();
			// Only decimal products reformat the counts; the not-out count is used only for the
			// state and is not reformatted.
			if(productCount.get(IOKeys.IS_DECIMAL).equals("1")){
				NCount=StringUtils.formatNumber(StringUtils.toDouble(NCount));
				InCount=StringUtils.formatNumber(StringUtils.toDouble(InCount));
			}
			((TextView)detailItem.findViewById(R.id.IoCount)).setText(NCount+StringUtils.nullToEmpty((String)productCount.get(IOKeys.UNIT_NAME)));		
			
			if(0.0!=StringUtils.toDouble(InCount)){
				detailItem.findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
				State.setVisibility(View.VISIBLE);
				if(StringUtils.toDouble(NInCount)==0)
					State.setText("全部出库");
				else
					State.setText("部分出库");
			}else{
				detailItem.findViewById(R.id.state_ll).setVisibility(View.GONE);
				State.setVisibility(View.GONE);
			}
			
			
			if(0.0!=StringUtils.toDouble(InCount)){
				detailItem.findViewById(R.id.ll_IOYCount).setVisibility(View.VISIBLE);
				((TextView)detailItem.findViewById(R.id.count_label)).setText("已出库数量：");
				((TextView)detailItem.findViewById(R.id.IoYCount)).setText(InCount+StringUtils.nullToEmpty((String)productCount.get(IOKeys.UNIT_NAME)));
			}
			
			((TextView)detailItem.findViewById(R.id.product_form)).setText(StringUtils.nullToEmpty(productCount.get(IOKeys.PRODUCT_FORM).toString()));
			((TextView)detailItem.findViewById(R.id.attribute)).setText(StringUtils.nullToEmpty(PermissionUtil.formatAttribute( productCount.get(IOKeys.PRODUCT_ATTRIBUTE).toString() )));
				
			// A row without a Remark key leaves the remark block as the layout defines it.
			if(productCount.containsKey(IOKeys.REMARK) ){
				String remarkVal = productCount.get(IOKeys.REMARK).toString();
				if(StringUtils.isNotEmpty(remarkVal) ){
					detailItem.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
					((TextView)detailItem.findViewById(R.id.remark)).setText(remarkVal);
				}else{
					detailItem.findViewById(R.id.remark_ll).setVisibility(View.GONE);
				}
			}
			lc.addView(detailItem);	
		}
	}
	
	
	/**
	 * Builds the third tab: each row holds a hidden detail_id, an is_open flag and an amount
	 * field, and is either a serial row (amount set through serial screens) or a plain row (plus
	 * and minus buttons). checkedItemViews is replaced on each render and filled in ioDetailList
	 * order; callers reset selectedCount.
	 */
	private void renderThirdTab() {
		LinearLayout lc = (LinearLayout)((View)pageViews.get(2)).findViewById(R.id.three);
		
		checkedItemViews = new LinkedList();
		
		for(int i = 0, len = ioDetailList.size(); i < len; i++) {
			Map detail = ioDetailList.get(i);
			View detailItem = getLayoutInflater().inflate(R.layout.io_out_detail_merchandise_list_item_three, null);
					
			if(i == 0) detailItem.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			// A row without IsSN counts as 0, a product without serial tracking.
			int isOpenSNInt = detail.containsKey(IOKeys.IS_SN) ? StringUtils.toInt(detail.get(IOKeys.IS_SN).toString()) : 0;
			if(detail.containsKey(IOKeys.IS_SN)){
				if(isOpenSNInt!=0){
					detailItem.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				}else{
					detailItem.findViewById(R.id.sn_icon).setVisibility(View.GONE);
				}
			}else{
				detailItem.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}
			
			// Hidden flags ("1" or "0") saying whether plus and minus are allowed; EditTextWatcher
			// writes them, and PlusClickListener and ShortClickListener read them.
			TextView value_5 = (TextView)detailItem.findViewById(R.id.can_plus);
			TextView value_6 = (TextView)detailItem.findViewById(R.id.can_short);	
				
			(((TextView)detailItem.findViewById(R.id.detail_id))).setText(detail.get(IOKeys.DETAIL_ID).toString());
			
			final String productId = detail.get(IOKeys.PRODUCT_ID).toString();
			((TextView)detailItem.findViewById(R.id.product_name)).setText(StringUtils.nullToEmpty(detail.get(IOKeys.PRODUCT_NAME).toString()));
			
			TextView productForm = ((TextView)detailItem.findViewById(R.id.product_form));
		    
			if(detail.containsKey(IOKeys.PRODUCT_FORM)) {
				productForm.setText(StringUtils.nullToEmpty(detail.get(IOKeys.PRODUCT_FORM).toString()));
			} else {
				// "无" is shown when the key is absent.
				productForm.setText("无");
			}
			
			TextView attribut = ((TextView)detailItem.findViewById(R.id.attribute));
			if(detail.containsKey(IOKeys.PRODUCT_ATTRIBUTE)) {
				attribut.setText(StringUtils.nullToEmpty(PermissionUtil.formatAttribute( detail.get(IOKeys.PRODUCT_ATTRIBUTE).toString() )));
			} else {
				attribut.setText("无");
			}
			
			ImageView productImage = (ImageView)detailItem.findViewById(R.id.product_image);
			
			final String image_url = PermissionUtil.getMapValue(detail, "ProductImg");
			
			Drawable imgDraw = imageLoader.loadDrawable(productImage, image_url, this,false);
			if(imgDraw != null) {
				productImage.setImageDrawable(imgDraw);
			}
			productImage.setOnClickListener(new NotOutTabImageClickListener(this,image_url));
			
			// The not-out count is both the amount prefill and the cap for the amount.
			String NStoreCount = detail.get(IOKeys.NOT_IO_COUNT).toString();
			if(((String)detail.get(IOKeys.IS_DECIMAL)).equals("1")) {
				NStoreCount = StringUtils.formatNumberText(NStoreCount);
			}
			
			((TextView)detailItem.findViewById(R.id.IoNCount)).
					setText(NStoreCount+ StringUtils.nullToEmpty(detail.get(IOKeys.UNIT_NAME).toString()) );
			String ioDetailId = detail.get(IOKeys.IO_DETAIL_ID).toString();
			final TextView is_open = (TextView)detailItem.findViewById(R.id.is_open);
			
			final ImageView check_icon = (ImageView)detailItem.findViewById(R.id.check_icon);
			
			final LinearLayout more_info = (LinearLayout)detailItem.findViewById(R.id.more_info);
			detailItem.setOnClickListener(new ItemCheckClickListener(this, is_open, more_info, check_icon));
			
			final Button canShort = (Button)detailItem.findViewById(R.id.short_btn);
			final Button canPlus = (Button)detailItem.findViewById(R.id.plus_btn);
			
			final EditText value = (EditText)detailItem.findViewById(R.id.amount);
			LinearLayout in_link_sn_iv=(LinearLayout) detailItem.findViewById(R.id.io_in_detail_ll_code_btn);
			final String count_store_ = NStoreCount;
			// Upper bound passed to the watcher and the serial screens.
			final double StoreCount_ = StringUtils.toDouble(NStoreCount);
			
			Button in_detail_btn=(Button)detailItem.findViewById(R.id.must_add_sn_btn);
			// Serial rows (serial setting on and IsSN not 0) lock the amount field and show the
			// pick button; the scan button shows only when busiType is 3. Other rows get plus and
			// minus and an editable amount.
			if(isOpenSn && isOpenSNInt!=0){
				in_detail_btn.setVisibility(View.VISIBLE);
				if(3 == StringUtils.toInt(busiType))  
				{
					in_link_sn_iv.setVisibility(View.VISIBLE);
				}
				canShort.setVisibility(View.GONE);
				canPlus.setVisibility(View.GONE);
				value.setEnabled(false);
				in_detail_btn.setOnClickListener(new MustAddSnClickListener(this,ioDetailId,productId,StoreCount_,i,detail));
				in_link_sn_iv.setOnClickListener(new LinkSnClickListener(this,value,StoreCount_,detail,i,ioDetailId));
			}else{
				in_detail_btn.setVisibility(View.GONE);
				in_link_sn_iv.setVisibility(View.GONE);
				canShort.setVisibility(View.VISIBLE);
				canPlus.setVisibility(View.VISIBLE);
				value.setEnabled(true);
				canPlus.setOnClickListener(new PlusClickListener(this,value_5,value));		
				canShort.setOnClickListener(new ShortClickListener(this,value_6,value));
			}
			
			// Added before the amount is set, so the first setText below already sets the plus and
			// minus state.
			value.addTextChangedListener(new EditTextWatcher(this,canShort,canPlus,value_5,value_6,value,StoreCount_));
			
			// With busiType 3, serial rows start at 0 and grow with scanned serials; other rows
			// start at the full remaining amount, for example "4" when 4 are still to go.
			if(3 == StringUtils.toInt(busiType))
			{
				if(isOpenSn && isOpenSNInt!=0)
					value.setText("0");
				else
					value.setText(StringUtils.formatAmount(count_store_));
				
			}else{
				value.setText(StringUtils.formatAmount(count_store_));
			}
			lc.addView(detailItem);
						
			// Appended in the same order as ioDetailList, which keeps the index match confirmOut
			// needs.
			checkedItemViews.add(detailItem);
		}
				
		// Both bottom buttons are bound again on each render; the views are reused, so the new
		// listener replaces the old one.
		selectAllButton = (Button)((View)pageViews.get(2)).findViewById(R.id.selectAllBtn);
		selectAllButton.setOnClickListener(new SelectAllClickListener(this));
				
		((Button)((View)pageViews.get(2)).findViewById(R.id.ioInBtn)).setOnClickListener(new ConfirmOutClickListener(this));
	}
	 
	/**
	 * Three pages in fixed order; the start page is set before the change listener, so opening on
	 * page 2 does not run onPageSelected.
	 */
	public void initPager(){
		viewPager = (ViewPager)findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
    	
		pageViews.add(inflater.inflate(R.layout.io_out_detail_inner_one, null));
		pageViews.add(inflater.inflate(R.layout.io_out_detail_inner_two, null));
		pageViews.add(inflater.inflate(R.layout.io_out_detail_inner_three, null));
			
    	
    	ViewListPagerAdapter pages = new ViewListPagerAdapter(pageViews);
    	
    	viewPager.setAdapter(pages);
    	viewPager.setCurrentItem(currentPage);
    	viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.io_not_out_detail);
		
		initialize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent  event)
	{
		// The back key closes an open sliding menu, and the event is passed to the superclass in
		// both cases.
		if ((keyCode == KeyEvent.KEYCODE_BACK ) && slidingMenu.isMenuShowing())
		{
			slidingMenu.toggle();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		// Cleared first so the operate screen can be opened again after returning.
		launched = false;// 标识可以重新打开出库页面
		if (needRefresh) {
			reloadData();
			selectedCount = 0;
			needRefresh = false;
		}
		super.onRestart();
	}

	/** The info button: shows or hides the bill's information. */
	static class TitleInfoClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;

		TitleInfoClickListener(IONotOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.slidingMenu.toggle();
		}
	}

	/** The "全部" tab. */
	static class AllTabClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;

		AllTabClickListener(IONotOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(0);
		}
	}

	/** The "已出库" tab: the out records of this bill. */
	static class OutTabClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;

		OutTabClickListener(IONotOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(1);
		}
	}

	/** The "未出库" tab: the products still to go out. */
	static class NotOutTabClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;

		NotOutTabClickListener(IONotOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			a.viewPager.setCurrentItem(2);
		}
	}

	/** A long press on an out record: asks whether to void it (the goods come back). */
	static class IORecordLongClickListener implements View.OnLongClickListener {
		final IONotOutDetailActivity a;
		final String outRange;
		final String ioId;

		IORecordLongClickListener(IONotOutDetailActivity a, String outRange, String ioId) {
			this.a = a;
			this.outRange = outRange;
			this.ioId = ioId;
		}

		public boolean onLongClick(View v) {
			a.confirm("确定要作废这条出库记录么？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Voids the record by its id; the result returns through handle.
					a.ioService.cancelIOOut(ioId);
				}
			});
			return true;
		}
	}

	/** An out record: opens its detail. */
	static class IORecordClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final String ioId;
		final String ioType;

		IORecordClickListener(IONotOutDetailActivity a, String ioId, String ioType) {
			this.a = a;
			this.ioId = ioId;
			this.ioType = ioType;
		}

		public void onClick(View v) {
			// Passes IOId and BusiType, the same extras initialize reads.
			Intent intent = new Intent(IntentActions.IO_OUT_DETAIL);
			intent.putExtra("IOId", ioId);
			intent.putExtra("BusiType", ioType);
			a.startActivity(intent);
		}
	}

	/** A product picture: shows it large. */
	static class OutTabImageClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final String url;

		OutTabImageClickListener(IONotOutDetailActivity a, String url) {
			this.a = a;
			this.url = url;
		}

		public void onClick(View v) {
			// A product without an image URL does nothing on tap.
			if (StringUtils.isNotEmpty(url))
				a.showProductImage(url);
		}
	}

	/**
	 * Same behaviour as its parent; only the type differs per tab.
	 */
	static class AllTabImageClickListener extends OutTabImageClickListener {

		AllTabImageClickListener(IONotOutDetailActivity a, String url) {
			super(a, url);
		}
	}

	static class NotOutTabImageClickListener extends OutTabImageClickListener {

		NotOutTabImageClickListener(IONotOutDetailActivity a, String url) {
			super(a, url);
		}
	}

	/** A product still to go out: checks it (and shows its amount) or unchecks it. */
	static class ItemCheckClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final TextView isOpen;
		final LinearLayout moreInfo;
		final ImageView checkIcon;

		ItemCheckClickListener(IONotOutDetailActivity a, TextView isOpen, LinearLayout moreInfo, ImageView checkIcon) {
			this.a = a;
			this.isOpen = isOpen;
			this.moreInfo = moreInfo;
			this.checkIcon = checkIcon;
		}

		public void onClick(View v) {
			// Flips the row's flag and moves selectedCount by one. Example: 3 rows with 2 checked;
			// checking the third makes the count 3, equal to the size, so the label switches to
			// the deselect text.
			boolean checked = !"1".equals(isOpen.getText().toString());
			isOpen.setText(checked ? "1" : "0");
			checkIcon.setImageResource(checked ? R.drawable.class_check : R.drawable.class_uncheck);
			moreInfo.setVisibility(checked ? View.VISIBLE : View.GONE);
			a.selectedCount += checked ? 1 : -1;
			a.selectAllButton.setText(a.selectedCount == a.checkedItemViews.size() ? "全不选" : "全选");
		}
	}

	/** "选择序列号": picks the serial numbers that go out with this row. */
	static class MustAddSnClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final String ioDetailId;
		final String productId;
		final double storeCount;
		final int position;
		final Map detail;

		MustAddSnClickListener(IONotOutDetailActivity a, String ioDetailId, String productId, double storeCount, int position, Map detail) {
			this.a = a;
			this.ioDetailId = ioDetailId;
			this.productId = productId;
			this.storeCount = storeCount;
			this.position = position;
			this.detail = detail;
		}

		/**
		 * Position is the row's index into ioDetailList, SNList holds the row's current picks, and
		 * OtherSelectedSn lists serials taken by other rows of the same product.
		 */
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "IOOut");
			intent.putExtra("Position", position);
			intent.putExtra("ProductId", productId);
			intent.putExtra("WarehouseId", a.warehouseId);
			intent.putExtra("BusiType", a.busiType);
			intent.putExtra("BusiDetailId", ioDetailId);
			intent.putExtra("IONCount", StringUtils.formatNumber(storeCount));
			if (detail.containsKey("SNList"))
				intent.putExtra("SNList", detail.get("SNList").toString());
			intent.putExtra("OtherSelectedSn", a.collectOtherSnList(position, productId).toString());
			a.startActivity(intent);
		}
	}

	/** The scan button of a serial row: scans the serial numbers that go out. */
	static class LinkSnClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final EditText amount;
		final double storeCount;
		final Map detail;
		final int position;
		final String ioDetailId;

		LinkSnClickListener(IONotOutDetailActivity a, EditText amount, double storeCount, Map detail, int position, String ioDetailId) {
			this.a = a;
			this.amount = amount;
			this.storeCount = storeCount;
			this.detail = detail;
			this.position = position;
			this.ioDetailId = ioDetailId;
		}

		public void onClick(View v) {
			// the serial scan screen writes what it scans into this row (ioDetailList, checkedItemViews)
			Intent intent = new Intent(IntentActions.SCAN_SN_INTO_BILL);
			intent.putExtra("ClassType", "IOOut");
			intent.putExtra("Position", position);
			intent.putExtra("ProductId", PermissionUtil.getMapValue(detail, IOKeys.PRODUCT_ID));
			intent.putExtra("WarehouseId", a.warehouseId);
			intent.putExtra("IONCount", StringUtils.formatNumber(storeCount));
			intent.putExtra("CurStoreCount", StringUtils.formatNumber(storeCount));
			// The whole row map goes along as JSON, with the remaining count both as the cap and
			// as the current store count.
			intent.putExtra("ProductObj", new JSONObject(detail).toString());
			if (detail.containsKey("SNList"))
				intent.putExtra("SNList", detail.get("SNList").toString());
			intent.putExtra("OtherSelectedSn", a.collectOtherSnList(position, PermissionUtil.getMapValue(detail, IOKeys.PRODUCT_ID)).toString());
			a.startActivity(intent);
		}
	}

	/** The plus button: one more, while more may go out. */
	static class PlusClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final TextView canPlus;
		final EditText amount;

		PlusClickListener(IONotOutDetailActivity a, TextView canPlus, EditText amount) {
			this.a = a;
			this.canPlus = canPlus;
			this.amount = amount;
		}

		public void onClick(View v) {
			// A "0" flag means the amount already equals the cap; above the cap, the watcher would
			// clamp it anyway. Example: 2 with cap 3 becomes 3.
			if ("0".equals(canPlus.getText().toString()))
				return;
			amount.setText(StringUtils.formatNumber(StringUtils.toDouble(amount.getText().toString()) + 1));
		}
	}

	/** The minus button: one less, not below zero. */
	static class ShortClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;
		final TextView canShort;
		final EditText amount;

		ShortClickListener(IONotOutDetailActivity a, TextView canShort, EditText amount) {
			this.a = a;
			this.canShort = canShort;
			this.amount = amount;
		}

		public void onClick(View v) {
			if ("0".equals(canShort.getText().toString()))
				return;
			// Never goes below zero: 0.5 minus one becomes 0.
			double count = StringUtils.toDouble(amount.getText().toString()) - 1;
			amount.setText(StringUtils.formatNumber(count < 0 ? 0 : count));
		}
	}

	/** The amount of a row: never more than what is still to go out; the buttons follow it. */
	static class EditTextWatcher implements android.text.TextWatcher {
		final IONotOutDetailActivity a;
		final Button shortBtn;
		final Button plusBtn;
		final TextView canPlus;
		final TextView canShort;
		final EditText amount;
		final double storeCount;

		EditTextWatcher(IONotOutDetailActivity a, Button shortBtn, Button plusBtn, TextView canPlus, TextView canShort, EditText amount, double storeCount) {
			this.a = a;
			this.shortBtn = shortBtn;
			this.plusBtn = plusBtn;
			this.canPlus = canPlus;
			this.canShort = canShort;
			this.amount = amount;
			this.storeCount = storeCount;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * A value above the cap is replaced with the cap and the method returns; the replacement
		 * fires the watcher again, which sets the flags. Example: cap 5, typing 7 gives 5, then
		 * plus is off and minus on.
		 */
		public void afterTextChanged(android.text.Editable s) {
			double count = StringUtils.toDouble(s.toString());
			if (count > storeCount) {
				amount.setText(StringUtils.formatNumber(storeCount));
				return;
			}
			canPlus.setText(count < storeCount ? "1" : "0");
			canShort.setText(count > 0 ? "1" : "0");
			plusBtn.setBackgroundResource(count < storeCount ? R.drawable.plus_btn_true : R.drawable.plus_btn_false);
			shortBtn.setBackgroundResource(count > 0 ? R.drawable.short_btn_true : R.drawable.short_btn_false);
		}
	}

	/** "全选" / "全不选". */
	static class SelectAllClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;

		SelectAllClickListener(IONotOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Same toggle as toggleSelectAll, started from the button.
			a.toggleSelectAll();
		}
	}

	/** "出库": sends the checked rows out. */
	static class ConfirmOutClickListener implements View.OnClickListener {
		final IONotOutDetailActivity a;

		ConfirmOutClickListener(IONotOutDetailActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// All checks and the submit happen in confirmOut.
			a.confirmOut();
		}
	}
}
