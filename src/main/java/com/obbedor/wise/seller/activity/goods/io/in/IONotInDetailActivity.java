/*
 * Shows one stock-in document in three ViewPager pages: every line item, the items already
 * received grouped by receipt, and the items still to receive, where the user picks lines, sets
 * amounts or serial numbers and submits them. Selecting a page sets currentTab (1 to 3) and asks
 * IOBusiness for that tab's detail. handle routes each reply by action name, and a detail reply
 * goes to bindDetail, which fills the header, rebuilds detailItems from the keys in fieldKeys and
 * draws the current page. On the third page each row keeps its own state in its views (hidden
 * is_open and detail_id texts and the amount field), and submitInStock reads that state back by
 * index against detailItems. Submitting checks the connection off the UI thread and then either
 * saves the counts or opens the IO detail screen with the built JSON. detailItems, itemViews and
 * needRefresh are static, so every instance of this activity shares them.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import com.obbedor.app.core.net.ConnectionCheckTask;
import com.obbedor.app.core.views.ContinueScanDialog;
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
 * 入库详情页面
 */
public class IONotInDetailActivity extends BaseActivity implements
		ImageLoader.ImageLoadListener {

	private String logTag = "IOInDetailActivity";

	/**
	 * Built in initViews with this activity as its context before the first detail query is sent;
	 * it sends the detail queries and, from saveInItems, the count saves.
	 */
	IOBusiness ioBusiness =  null;

	ActionConstants commonBusiness = null;

	/**
	 * Tab number: 1 is all items, 2 is received, 3 is not yet received. It also goes, as a string,
	 * into queryIODetail. It starts at 3 to match initialPage 2, so the first query fetches the
	 * not-received items.
	 */
	int currentTab = 3;

	private TitleBarView titleBar = null;
	private LinearLayout headerLayout = null;
	private View menuView = null;
	ImageLoader imageLoader = null;
	ContinueScanDialog snDialog = null;
	/**
	 * Product info returned by the scanner (request 12). onActivityResult adds the SNList chosen
	 * through request 21 to it, and the dialog's serial button forwards it.
	 */
	private JSONObject proInfo = null;
	/**
	 * The three inflated pages in a fixed order: index 0 all items, 1 received, 2 not received.
	 * Every page lookup in this class uses these indexes.
	 */
	public List pageViews = new ArrayList();
	public int initialPage = 2;
	/**
	 * Stays true until the IsAllowOfflineIO config reply reaches handle. submitInStock reads it
	 * when the connection check reports offline.
	 */
	private boolean offlineAllowed = true;

	/**
	 * actionPending makes this a one-shot: after the first launch, later calls do nothing until
	 * onRestart resets the flag, so a double tap cannot open two detail screens.
	 */
	private void openIoDetail(String ioObj){

		if(!actionPending){
			actionPending = true;
			Intent intent = new Intent();
			intent.setAction(IntentActions.IO_DETAIL);
			intent.putExtra("IOObj",ioObj);
			startActivity(intent);
		}
	}

	/**
	 * Page two: each element of ja is one receipt with its own IN_DETAIL_LIST. The method adds one
	 * card per receipt, with one row per detail inside it, to the "two" container without clearing
	 * it. bindDetail clears that container before calling.
	 */
	private void renderInItems(JSONArray ja){

		LinearLayout two = (LinearLayout) ((View) this.pageViews.get(1)).findViewById(R.id.two);
		LayoutInflater factory = getLayoutInflater();
		try {
			for(int i=0,len=ja.length();i<len;i++){
				JSONObject io = ja.getJSONObject(i);
				final String ioId = io.getString(IOKeys.IO_ID);
				final String ioDate = io.getString(IOKeys.IO_TYPE);
				View ioView = factory.inflate(R.layout.io_not_in_detail_io_in_item,null);

				final String ioNo = io.getString(IOKeys.IO_STATE);
				// Returning false leaves the long press unconsumed, so it has no effect of its
				// own.
				ioView.findViewById(R.id.listView).setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						return false;
					}
				});

				ioView.findViewById(R.id.listView).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The card opens the IO detail screen with JSON built by string
						// concatenation: Id is the receipt's IO_ID, BusiType is its IO_TYPE value,
						// and BizId is empty.
						openIoDetail("{\"Id\":\""+ioId+"\",\"BizId\":\"\",\"BusiType\":\""+ioDate+"\"}");
					}
				});
				((TextView)ioView.findViewById(R.id.ioNo)).setText("入库单号："+io.getString(IOKeys.IO_NO));
				LinearLayout listView =	(LinearLayout) ioView.findViewById(R.id.listView);

				JSONArray details = io.getJSONArray(IOKeys.IN_DETAIL_LIST);

				for (int j = 0,dlen=details.length(); j < dlen; j++) {

					View view = factory.inflate(R.layout.io_detail_merchandise_list_item_two,null);
					JSONObject detail = details.getJSONObject(j);
					// The first row of each card hides its top divider so the card does not start
					// with a line.
					if(j == 0){
						view.findViewById(R.id.top_line).setVisibility(View.GONE);
					}

					ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
					final String imgUrl = PermissionUtil.getJsonValue(detail,"ProductImg");
					// A non-null result is shown at once. Otherwise the image arrives later
					// through onImageLoaded, which uses no_photo when the drawable is null.
					Drawable d = imageLoader.loadImage(productImage, imgUrl,
							IONotInDetailActivity.this,false);
					if(d!=null)
						productImage.setImageDrawable(d);

					productImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setAction(IntentActions.BIG_IMG);
							intent.putExtra("ProductImgs", imgUrl);
							startActivity(intent);
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}
					});

					// The serial icon shows only when IS_SN is present and parses to a nonzero
					// int. A missing key or 0 hides it.
					if(detail.has(IOKeys.IS_SN)){
						if(StringUtils.toInt(detail.getString(IOKeys.IS_SN)+"")!=0)
							view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
						else
							view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}else{
						view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
					}

					((TextView) view.findViewById(R.id.product_name)).setText(detail.getString(IOKeys.PRODUCT_NAME));
					String ICount = detail.getString(IOKeys.IO_COUNT);
					if(detail.getString(IOKeys.IS_DECIMAL).equals("1")){
						ICount = StringUtils.formatDouble(StringUtils.toDouble(ICount));
					}
					((TextView) view.findViewById(R.id.IoYCount)).setText(ICount + StringUtils.filterNull(detail.getString(IOKeys.UNIT_NAME)));
					((TextView) view.findViewById(R.id.product_form)).setText(StringUtils.filterNull(detail.getString(IOKeys.PRODUCT_FORM)));
					((TextView) view.findViewById(R.id.attribute)).setText(StringUtils.filterNull(PermissionUtil.formatAttribute(detail.getString(IOKeys.PRODUCT_ATTRIBUTE).toString())));
					listView.addView(view);
				}

				two.addView(ioView);
			}

		} catch (JSONException e) {
			// A missing key in any receipt throws and stops the loop. Cards already added stay on
			// the page, and the rest are not drawn.
			e.printStackTrace();
		}
	}

	/**
	 * Runs only while JoyinWiseApplication.getAppFlag() is true. It turns each merchandise entry
	 * into {IODetailId, IOCount}, taken from its "Id" and IO_COUNT, and sends the list with ioId
	 * in one saveIOCount call. A null array sends nothing.
	 */
	private void saveInItems(JSONArray merchandise){
		if(JoyinWiseApplication.getAppFlag()){
			try {
				JSONArray SNAdd = new JSONArray();
				if(merchandise != null){
					for (int i = 0,len=merchandise.length(); i < len; i++) {

						JSONObject io = merchandise.getJSONObject(i);
						JSONObject addSn = new JSONObject();
						addSn.put("IODetailId",PermissionUtil.getJsonValue(io,"Id"));
						addSn.put("IOCount",PermissionUtil.getJsonValue(io,IOKeys.IO_COUNT));
						SNAdd.put(addSn);
					}
					ioBusiness.saveIOCount(ioId,0,SNAdd);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters here. The permission check comes first so that nothing is set up for a screen
	 * that finishes. pageViews, ioBusiness and ioId must all exist before updateTabVisibility
	 * runs, because it ends in queryDetail.
	 */
	private void initViews(){

		if(!PermissionUtil.hasPermission(inMenuId,PermissionUtil.PERM_VIEW)){
			ToastUtil.show(IONotInDetailActivity.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			finish();
			return;
		}
		AppRecommendService service = new AppRecommendService(IONotInDetailActivity.this);
		// The answer comes back through handle under "SystemConfig.SysConfigValue" and sets
		// offlineAllowed.
		service.querySysConfig("IsAllowOfflineIO");

		querySOBState();
		initViewPager();
		slidingMenu = initSlidingMenu(R.layout.io_in_detail_menu);
		menuView = slidingMenu.getMenu();


		// fieldKeys must be filled before any detail reply reaches bindDetail, because bindDetail
		// copies only these keys into detailItems.
		initFieldKeys();

		imageLoader = new ImageLoader(IONotInDetailActivity.this);

		ioId = getIntent().getStringExtra("IOId");
		ioBusiness = new IOBusiness(IONotInDetailActivity.this);
		commonBusiness = new ActionConstants(IONotInDetailActivity.this);

		headerLayout =(LinearLayout) findViewById(R.id.header);

		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		// The business type name comes from getBusiTypeName with "0" and the BusiType extra. The
		// title, the menu button label and the detail label all append "单" to it.
		String  busiType = PermissionUtil.getBusiTypeName("0",getIntent().getStringExtra("BusiType"));
		titleBar.setTitle(busiType+"单");
		titleBar.setRightButton(R.drawable.title_info_btn, new OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		},busiType+"单");

		((TextView)findViewById(R.id.detail_label)).setText(busiType+"单详细");

		allSelectIcon =((ImageView)findViewById(R.id.all_select));
		inSelectIcon =(ImageView)findViewById(R.id.in_select);
		notInSelectIcon =(ImageView)findViewById(R.id.not_in_select);

		// The three tab buttons only move the pager. The work of switching tabs happens in
		// PageChangeListener.onPageSelected.
		Button allBtn = (Button)findViewById(R.id.all_btn);
		allBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(0);
			}
		});

		Button inBtn = (Button)findViewById(R.id.in_btn);
		inBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(1);
			}
		});


		Button notInBtn = (Button)findViewById(R.id.not_in_btn);
		notInBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPager.setCurrentItem(2);
			}
		});

		// initViewPager set the current item before attaching the page listener, so onPageSelected
		// never ran for the first page. These calls set up and query tab 3 directly.
		updateTabVisibility();
		updateTabColors();
	}

	/**
	 * Colors the button that matches currentTab with tab_select_line and the other two black. A
	 * value outside 1 to 3 leaves all colors as they are.
	 */
	final void updateTabColors(){
		if(1 == currentTab){
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if(2 == currentTab){
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
		}else if(3 == currentTab){
			((Button)findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
		}
	}

	/**
	 * Hides the current page's list and shows its no-data view and hides llBtn before querying.
	 * bindDetail reveals the list only if the reply has items, so stale rows are not shown while
	 * the reply is pending.
	 */
	final void updateTabVisibility(){
		if(1 == currentTab){
			((View)this.pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
			((View)this.pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if(2 == currentTab){
			((View)this.pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
			((View)this.pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}else if(3 == currentTab){
			((View)this.pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
			((View)this.pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
		}

		queryDetail();
	}

	/**
	 * The tab goes to the server as a string, for example tab 3 as "3". If queryIsOpenSn throws,
	 * the detail query is skipped and the page keeps showing no data.
	 */
	private void queryDetail() {
		try {
			queryIsOpenSn();
			ioBusiness.queryIODetail(currentTab+"",ioId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page three: adds one selectable row per detailItems entry to the "three" container and
	 * rebuilds itemViews in the same order. submitInStock relies on row j in itemViews and
	 * detailItems.get(j) being the same item. bindDetail clears the container before calling.
	 */
	private void renderMerchandise(){

		final LinearLayout three = (LinearLayout) ((View) this.pageViews.get(2)).findViewById(R.id.three);

		itemViews = new LinkedList();

		for(int i=0,len=detailItems.size();i<len;i++){

			final View view = this.getLayoutInflater().inflate(R.layout.io_in_detail_merchandise_list_item_three,null);
			final Map detailItem = detailItems.get(i);
			if(i == 0)
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);

			// The value is concatenated to a string before parsing, so a missing key parses from
			// "null". The containsKey check then decides the icon.
			int isSN = StringUtils.toInt(""+detailItem.get(IOKeys.IS_SN));
			if(detailItem.containsKey(IOKeys.IS_SN))
			{
				if(isSN!=0)
					view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}else
			{
				view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}

			Button snBtn = (Button) view.findViewById(R.id.must_add_sn_btn);
			// ioDate holds the IO_TYPE value. Type 7, or type 4 on a buy return, labels the button
			// "选择序列号"; every other case labels it "新增序列号".
			if((4 == StringUtils.toInt(ioDate) && isBuyReturn) || 7 == StringUtils.toInt(ioDate))
				snBtn.setText("选择序列号");
			else
				snBtn.setText("新增序列号");

			final String pId = detailItem.get(IOKeys.PRODUCT_ID).toString();
			final String busiType = detailItem.get(IOKeys.BUSI_TYPE).toString();
			final TextView canPlus = (TextView) view.findViewById(R.id.can_plus);
			final TextView canShort = (TextView) view.findViewById(R.id.can_short);

			((TextView) view.findViewById(R.id.detail_id)).setText(detailItem.get(IOKeys.DETAIL_ID).toString());
			((TextView) view.findViewById(R.id.product_name)).setText(StringUtils.filterNull(detailItem.get(IOKeys.PRODUCT_NAME).toString()));//商品名称
			TextView productForm = ((TextView) view.findViewById(R.id.product_form));//商品型号
			if(detailItem.containsKey(IOKeys.PRODUCT_FORM)){
				productForm.setText(StringUtils.filterNull(detailItem.get(IOKeys.PRODUCT_FORM).toString()));

			}else{
				productForm.setText("无");
			}
			TextView attribute = ((TextView) view.findViewById(R.id.attribute));

			if(detailItem.containsKey(IOKeys.PRODUCT_ATTRIBUTE))
				attribute.setText(StringUtils.filterNull(PermissionUtil.formatAttribute(detailItem.get(IOKeys.PRODUCT_ATTRIBUTE).toString())));//商品属性
			else
				attribute.setText("无");

			ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
			final String imgUrl = PermissionUtil.getMapValue(detailItem,"ProductImg");
			Drawable d = imageLoader.loadImage(productImage, imgUrl,
					IONotInDetailActivity.this,false);
			if(d!=null)
				productImage.setImageDrawable(d);

			productImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setAction(IntentActions.BIG_IMG);
					intent.putExtra("ProductImgs", imgUrl);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			});

			// The not-received count is this row's upper limit. It is reformatted with formatCount
			// only when IS_DECIMAL is exactly the string "1".
			String icount = detailItem.get(IOKeys.NOT_IN_COUNT).toString();
			if("1".equals(detailItem.get(IOKeys.IS_DECIMAL))){
				icount = StringUtils.formatCount(icount);
			}
			((TextView) view.findViewById(R.id.IoNCount)).setText(icount+StringUtils.filterNull(detailItem.get(IOKeys.UNIT_NAME).toString()));
			String remark = detailItem.get(IOKeys.DETAIL_REMARK).toString();

			final TextView isOpen = (TextView) view.findViewById(R.id.is_open);
			final ImageView checkIcon = (ImageView) view.findViewById(R.id.check_icon);
			final LinearLayout more_info = (LinearLayout) view.findViewById(R.id.more_info);
			// A row click toggles its selection. The is_open text "0" selects the row and shows
			// more_info; any other value deselects it. selectedCount follows each change, and the
			// select-all label reads "全不选" once every row is selected. Without PERM_IO_IN it only
			// shows a toast.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					if(!PermissionUtil.hasPermission(inMenuId,PermissionUtil.PERM_IO_IN)){
						ToastUtil.show(IONotInDetailActivity.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
					}

					else{
						if("0".equals(isOpen.getText().toString())){
							isOpen.setText("1");
							checkIcon.setImageResource(R.drawable.class_check);
							more_info.setVisibility(View.VISIBLE);
							selectedCount++;
						}else{
							isOpen.setText("0");
							checkIcon.setImageResource(R.drawable.class_uncheck);
							more_info.setVisibility(View.GONE);
							selectedCount--;
						}

						// selectAllButton is assigned after the row loop, before any row can be
						// clicked, so it is set by the time this runs.
						if(selectedCount == itemViews.size())
							selectAllButton.setText("全不选");
						else
							selectAllButton.setText("全选");
					}
				}
			});

			final Button shortBtn = (Button) view.findViewById(R.id.short_btn);
			final Button plusBtn = (Button) view.findViewById(R.id.plus_btn);
			final EditText amount = (EditText) view.findViewById(R.id.amount);
			final LinearLayout zdsn_ll_code_btn = (LinearLayout)view.findViewById(R.id.io_in_detail_ll_code_btn);

			// The numeric limit that the amount checks below compare against. For example, a
			// not-received count of "5" gives 5.0.
			final double iCount = StringUtils.toDouble(icount);

			// A serial-managed item with the serial config on: the amount field is locked and +/-
			// are hidden, and quantity comes from serial numbers instead. The scan button shows
			// only when ioDate parses to 1.
			if(isOpenSn && (isSN!=0)){
				snBtn.setVisibility(View.VISIBLE);
				if(1 == StringUtils.toInt(ioDate))
					zdsn_ll_code_btn.setVisibility(View.VISIBLE);
				shortBtn.setVisibility(View.GONE);
				plusBtn.setVisibility(View.GONE);
				amount.setEnabled(false);

				// A fixed copy for the listener, because icount was reassigned above.
				final String finalICount = icount;
				snBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setAction(IntentActions.SN_ADD);
						intent.putExtra("ProName", detailItem.get(IOKeys.PRODUCT_NAME).toString());
						intent.putExtra("ProModel", detailItem.get(IOKeys.PRODUCT_FORM).toString());
						intent.putExtra("ProBarCode", detailItem.get(IOKeys.BAR_CODE).toString());
						intent.putExtra("ProId", pId);
						intent.putExtra("ProImg", imgUrl);
						if(!"".equals(detailItem.get(IOKeys.PRODUCT_ATTRIBUTE))){
							intent.putExtra("ProAttribute", detailItem.get(IOKeys.PRODUCT_ATTRIBUTE).toString());
						}
						intent.putExtra("BusiType",busiType);
						intent.putExtra("ProCount", finalICount);
						// Request 21 comes back to onActivityResult, which reads the chosen SNList
						// from the result.
						startActivityForResult(intent,21);
					}
				});

				// Validates the typed amount, falling back to the not-in count when the field is
				// empty or locked. The not-in count is what gets passed to toScanCode.
				zdsn_ll_code_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						double count = iCount;
						if(amount.isEnabled() && StringUtils.isNotEmpty(amount.getText().toString()))
							count = StringUtils.toDouble(amount.getText().toString());

						if(count <= 0){
							ToastUtil.show(IONotInDetailActivity.this,"入库数量必须大于0。", Toast.LENGTH_LONG);
							return;
						}

						toScanCode("ProductInfo",iCount,pId,imgUrl,detailItem.get(IOKeys.PRODUCT_NAME).toString(),
								"",detailItem.get(IOKeys.PRODUCT_FORM).toString());
					}
				});
			}else{
				snBtn.setVisibility(View.GONE);
				zdsn_ll_code_btn.setVisibility(View.GONE);
				shortBtn.setVisibility(View.VISIBLE);
				plusBtn.setVisibility(View.VISIBLE);
				amount.setEnabled(true);

				// Plus and minus step the amount by one as an int, and only while their hint text
				// is non-empty. The watcher below empties and hides both hints when the field is
				// empty.
				plusBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(StringUtils.isNotEmpty(canPlus.getText().toString()))
						{
							int num = StringUtils.toInt(amount.getText().toString()) + 1;
							amount.setText(num + "");
						}
					}
				});
				shortBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if(StringUtils.isNotEmpty(canShort.getText().toString()))
						{
							int num = StringUtils.toInt(amount.getText().toString()) - 1;
							amount.setText(num + "");
						}
					}
				});
			}

			// Recomputes the remaining and removable hints every time the amount changes,
			// including the first setText further down.
			amount.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}
				@Override
				public void afterTextChanged(Editable editable) {

					// Resets to the neutral state first: both buttons enabled and both hints
					// hidden. An empty amount, or one not above zero, stays in this state.
					shortBtn.setEnabled(true);
					plusBtn.setEnabled(true);
					canPlus.setVisibility(View.GONE);
					canShort.setVisibility(View.GONE);

					if(!StringUtils.isNotEmpty(amount.getText().toString()))
						return;
					double count = StringUtils.toDouble(amount.getText().toString());
					// Within range the hints read remaining = limit − amount and removable =
					// amount. For example, limit 5 and amount 3 give can_plus "2" and can_short
					// "3".
					if(count <= iCount  &&  count > 0)
					{
						canPlus.setVisibility(View.VISIBLE);
						canShort.setVisibility(View.VISIBLE);
						canPlus.setText(StringUtils.formatCount(iCount - count+""));
						canShort.setText("" + count);
					}
					// Above the limit both buttons are disabled, can_plus is 0 and can_short is
					// 2·limit − amount. For example, limit 5 and amount 7 give 3.
					if(count > iCount)
					{
						shortBtn.setEnabled(false);
						plusBtn.setEnabled(false);
						canPlus.setVisibility(View.VISIBLE);
						canShort.setVisibility(View.VISIBLE);
						canPlus.setText("0");
						canShort.setText(StringUtils.formatCount(2 * iCount - count + ""));
					}
					// An amount equal to the limit also matched the first branch. This branch runs
					// after it and overwrites the hints with 0 and 2·limit, so limit 5 shows
					// can_short "10".
					if(count == iCount)
					{
						shortBtn.setEnabled(true);
						plusBtn.setEnabled(true);
						canPlus.setVisibility(View.VISIBLE);
						canShort.setVisibility(View.VISIBLE);
						canPlus.setText("0");
						canShort.setText(StringUtils.formatCount(2 * iCount + ""));
					}
				}
			});

			// The watcher is attached before this, so setting the starting value fills the hints.
			// Serial rows of type 1 start at 0; every other row starts at its not-received count.
			if(isOpenSn && (isSN!=0) && (1 == StringUtils.toInt(ioDate))){
				amount.setText("0");
			}else
				amount.setText(StringUtils.formatAmount(icount));

			three.addView(view);
			itemViews.add(view);
		}

		// Looked up once the rows exist, because its label depends on itemViews.size().
		selectAllButton = (Button) ((View) this.pageViews.get(2)).findViewById(R.id.selectAllBtn);
		selectAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelectAll();
			}
		});

		Button submit = (Button) ((View) this.pageViews.get(2)).findViewById(R.id.ioInBtn);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitInStock();
			}
		});


	}

	/**
	 * The number of rows whose is_open is "1". It is reset to 0 when page three is selected and on
	 * a refresh, because those rebuild the rows unselected.
	 */
	int selectedCount = 0;
	Button selectAllButton = null;

	/**
	 * If every row is selected, clears them all; otherwise selects them all. The first loop can
	 * use selectedCount as its bound because it equals itemViews.size() in that branch.
	 */
	final void toggleSelectAll(){
		if(selectedCount == itemViews.size()){ // 已经全选
			for(int j=0,size=selectedCount;j<size;j++){
				View itemview = itemViews.get(j);
				((TextView)itemview.findViewById(R.id.is_open)).setText("0");
				((ImageView)itemview.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_uncheck);
				((LinearLayout)itemview.findViewById(R.id.more_info)).setVisibility(View.GONE);
			}
			selectedCount = 0;
			selectAllButton.setText("全选");
		}else{
			for(int j=0,size=itemViews.size();j<size;j++){
				View itemview = itemViews.get(j);
				((TextView)itemview.findViewById(R.id.is_open)).setText("1");
				((ImageView)itemview.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_check);
				((LinearLayout)itemview.findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
			}
			selectedCount = itemViews.size();
			selectAllButton.setText("全不选");
		}
	}

	/**
	 * Header values of the document. bindDetail fills them, the request-1 result can change
	 * warehouse and branch, and submitInStock copies them into ioJson. ioDate holds the IO_TYPE
	 * value.
	 */
	String ioId = "",
			supplierId = "",
			bizId = "",
			bizName = "",
			warehouseCode = "",
			warehouseId = "",
			branchId = "",
			warehouseName = "",
			busiNo = "",
			ioDate = "";
	boolean isBuyReturn = false;

	JSONObject ioJson = null;

	boolean actionPending = false;
	/**
	 * Needs PERM_IO_IN and at least one selected row. It builds ioJson from the header fields plus
	 * one merchandise entry per selected row and returns with a toast at the first row that fails
	 * a check, so nothing is sent.
	 */
	final void submitInStock(){
		if(!PermissionUtil.hasPermission(inMenuId,PermissionUtil.PERM_IO_IN)){
			ToastUtil.show(IONotInDetailActivity.this,getResources().getString(R.string.no_perm),Toast.LENGTH_LONG);
			return;
		}

		try {
			if(selectedCount == 0){
				ToastUtil.show(IONotInDetailActivity.this,"请选择入库商品。", Toast.LENGTH_LONG);
				return;
			}

			ioJson = new JSONObject();
			ioJson.put(IOKeys.SUPPLIER_ID, supplierId);
			ioJson.put(IOKeys.BIZ_ID, bizId);
			ioJson.put(IOKeys.BIZ_NAME, bizName);
			ioJson.put(IOKeys.WAREHOUSE_ID, warehouseId);
			ioJson.put(IOKeys.WAREHOUSE_CODE, warehouseCode);
			ioJson.put(IOKeys.BRANCH_ID, branchId);
			ioJson.put(IOKeys.WAREHOUSE_NAME, warehouseName);
			ioJson.put(IOKeys.BUSI_NO, busiNo);
			ioJson.put(IOKeys.IO_ID, ioId);
			ioJson.put(IOKeys.IO_TYPE , ioDate);
			ioJson.put(IOKeys.IS_BUY_RETURN , isBuyReturn);

			JSONArray merchandise = new JSONArray();
			for(int j=0,size=itemViews.size();j<size;j++){
				View itemview = itemViews.get(j);
				if("1".equals(((TextView)itemview.findViewById(R.id.is_open)).getText().toString())){
					String detailId = ((TextView)itemview.findViewById(R.id.detail_id)).getText().toString();
					String amount = ((EditText)itemview.findViewById(R.id.amount)).getText().toString();
					String pName = ((TextView)itemview.findViewById(R.id.product_name)).getText().toString();
					// Each selected amount must parse above zero. Items with IS_DECIMAL "0" must
					// also hold an integer string.
					if(StringUtils.toDouble(amount) <= 0){
						ToastUtil.show(IONotInDetailActivity.this,"商品["+pName+"]的入库数量必须大于0。", Toast.LENGTH_LONG);
						return;
					}
					// Index j is valid for detailItems because renderMerchandise built itemViews
					// in the same order.
					if (detailItems.get(j).containsKey(IOKeys.IS_DECIMAL) && "0".equals(detailItems.get(j).get(IOKeys.IS_DECIMAL).toString())) {// 是否支持小数
						if(StringUtils.isNotEmpty(amount) && !DateUtil.isInteger(amount)){
							ToastUtil.show(IONotInDetailActivity.this,"商品[" + pName + "]的入库数量必须输入整数。", Toast.LENGTH_LONG);
							return;
						}
					}
					// Matches by detail id rather than index and writes the typed amount into the
					// shared map as "IOCount". Each map key is copied into a JSON entry, and a
					// non-empty SNList string is parsed into an array.
					for(int l=0,len =detailItems.size() ;l<len;l++){
						Map detail = detailItems.get(l);
						if(detailId.equals(detail.get(IOKeys.DETAIL_ID).toString())){
							detail.put("IOCount", amount);

							JSONObject jsonObject = new JSONObject();
							for (String key : (Set<String>) detail.keySet()) {
								if ("SNList".equals(key) && detail.get(key) != null &&  StringUtils.isNotEmpty(detail.get(key).toString())) {
									JSONArray SNList = new JSONArray(detail.get(key).toString());
									jsonObject.put("SNList", SNList);
								} else {
									jsonObject.put(key, detail.get(key));
								}
							}

							merchandise.put(jsonObject);
						}
					}
					JSONArray SNList = null;
					// The checks read the last entry added. For a non-serial item, or when the
					// serial config is off, the amount may not exceed NOT_IN_COUNT: not received 5
					// with amount 6 is rejected.
					if(StringUtils.toInt(merchandise.getJSONObject(merchandise.length()-1).getString(IOKeys.IS_SN))==0 || !isOpenSn){
						String proName = merchandise.getJSONObject(merchandise.length()-1).getString(IOKeys.PRODUCT_NAME);
						String noReceived = merchandise.getJSONObject(merchandise.length()-1).getString(IOKeys.NOT_IN_COUNT);
						if(StringUtils.toDouble(amount)>StringUtils.toDouble(noReceived)){
							ToastUtil.show(IONotInDetailActivity.this,"商品[" + proName + "]入库数量已大于未入库数量！", Toast.LENGTH_LONG);
							return;
						}
					}else{
						// For serial items, flag becomes true only when the SNList length equals
						// IO_COUNT as an int, or when there is no SNList and IO_COUNT is 0. For
						// example, 3 with three serials passes and 3 with two is rejected.
						boolean flag = false;
						String proName = merchandise.getJSONObject(merchandise.length()-1).getString(IOKeys.PRODUCT_NAME);
						String IOCount = merchandise.getJSONObject(merchandise.length()-1).getString(IOKeys.IO_COUNT);
						if(merchandise.getJSONObject(merchandise.length() - 1).has("SNList")){
							SNList =merchandise.getJSONObject(merchandise.length()-1).getJSONArray("SNList");
						}

						if(SNList == null && StringUtils.toInt(IOCount) != 0){

						}
						else if(SNList != null && StringUtils.toInt(IOCount) != SNList.length()){

						}else
							flag = true;
						if(!flag)
						{
							ToastUtil.show(IONotInDetailActivity.this,"商品[" + proName + "]入库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
							return;
						}
					}
				}
			}
			ioJson.put(IOKeys.DETAIL_LIST, merchandise);

			// The connection check runs off the UI thread; its result, on the UI thread, decides
			// below whether the items are saved or the detail screen opens.
			new ConnectionCheckTask() {
				@Override
				protected void onPostExecute(Boolean appFlag) {
					// Opening the detail screen with ioJson is the default. It is dropped when
					// offline work is not allowed, and when the items were saved online.
					boolean NFlag = true;
					// With LoginActivity.login_flag set, the connection result is ignored and the
					// detail screen always opens. Otherwise offline opens it only if
					// offlineAllowed, and online saves through saveInItems.
					if(!LoginActivity.login_flag){
						if(!appFlag){ // 离线状态操作
							if(!offlineAllowed){
								ToastUtil.show(IONotInDetailActivity.this,"当前处于离线状态，不允许进行出入库操作", Toast.LENGTH_LONG);
								new ConnectionCheckTask().execute(new String[]{""});
								NFlag = false;
							}
						}
						else{
							saveInItems(merchandise);
							NFlag = false;
						}
					}


					if(NFlag)
						openIoDetail(ioJson.toString());
				}
			}.execute(new String[]{""});


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Page one: clears the list first, so a repeated bind does not duplicate rows. It then adds
	 * one read-only row per detailItems entry.
	 */
	private void renderAllItems(){
		LinearLayout listView = (LinearLayout) ((View) this.pageViews.get(0)).findViewById(R.id.listView);
		listView.removeAllViews();
		for(int i=0,len=detailItems.size();i<len;i++){
			View view = this.getLayoutInflater().inflate(R.layout.io_detail_merchandise_list_item_one,null);

			Map detailItem = detailItems.get(i);
			if(i == 0)
				view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);

			ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
			final String imgUrl = PermissionUtil.getMapValue(detailItem,"ProductImg");
			Drawable d = imageLoader.loadImage(productImage, imgUrl,
					IONotInDetailActivity.this,false);
			if(d!=null)
				productImage.setImageDrawable(d);

			productImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setAction(IntentActions.BIG_IMG);
					intent.putExtra("ProductImgs", imgUrl);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			});

			if(detailItem.containsKey(IOKeys.IS_SN)){
				if(StringUtils.toInt(""+detailItem.get(IOKeys.IS_SN))!=0)
					view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}else
			{
				view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.product_name)).setText(String.valueOf(detailItem.get(IOKeys.PRODUCT_NAME)));

			TextView supplierState = ((TextView) view.findViewById(R.id.state));
			
			((TextView) view.findViewById(R.id.state_label)).setText("入库状态：");
			
			// The status shows only when the received count is nonzero: "全部入库" when the
			// not-received count is 0, otherwise "部分入库". For example, received 3 and not received
			// 0 gives the full status; received 0 hides it.
			String IYCount = detailItem.get(IOKeys.IN_COUNT).toString();
			String icount2 =detailItem.get(IOKeys.NOT_IN_COUNT).toString();
			String icount1 =detailItem.get(IOKeys.IO_COUNT).toString();
			
			// The comparison is with the String "1", so only a value stored as that string
			// reformats the counts.
			if(detailItem.get(IOKeys.IS_DECIMAL).equals("1")){
				icount1 = StringUtils.formatDouble(StringUtils.toDouble(icount1));
				IYCount = StringUtils.formatDouble(StringUtils.toDouble(IYCount));
			}

			((TextView) view.findViewById(R.id.IoCount)).setText(icount1+StringUtils.filterNull((String)detailItem.get(IOKeys.UNIT_NAME)));

			if(0 != (StringUtils.toDouble(IYCount)))
			{
				view.findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
				supplierState.setVisibility(View.VISIBLE);
				if(StringUtils.toDouble(icount2) == 0 ){
					supplierState.setText("全部入库");
				}else
					supplierState.setText("部分入库");
			}else
			{
				view.findViewById(R.id.state_ll).setVisibility(View.GONE);
				supplierState.setVisibility(View.GONE);
			}

			// The received-count line is only ever made visible here, for nonzero counts. Nothing
			// in this method hides it.
			if(0 != StringUtils.toDouble(IYCount))
			{
				view.findViewById(R.id.ll_IOYCount).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.IoYCount)).setText(IYCount + StringUtils.filterNull((String)detailItem.get(IOKeys.UNIT_NAME)));
			}
			((TextView) view.findViewById(R.id.product_form)).setText(StringUtils.filterNull(detailItem.get(IOKeys.PRODUCT_FORM).toString()));
			((TextView) view.findViewById(R.id.attribute)).setText(StringUtils.filterNull(PermissionUtil.formatAttribute(detailItem.get(IOKeys.PRODUCT_ATTRIBUTE).toString())));

			LinearLayout remarkView = (LinearLayout) view.findViewById(R.id.remark_ll);
			// When the REMARK key is absent, remark_ll keeps whatever visibility the layout gave
			// it.
			if(detailItem.containsKey(IOKeys.REMARK)){
				String remark = detailItem.get(IOKeys.REMARK).toString();
				if(StringUtils.isNotEmpty(remark))
				{
					remarkView.setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.remark)).setText(remark);
				}else
					remarkView.setVisibility(View.GONE);
			}

			listView.addView(view);

		}
	}
	
	ImageView allSelectIcon;
	ImageView inSelectIcon;
	ImageView notInSelectIcon;
	ViewPager viewPager;
	/**
	 * The adapter uses pageViews itself, in the order all, received, not received. The current
	 * item is set before the listener is attached, so no page selection fires for it.
	 */
	public void initViewPager(){
		viewPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater liInflater = getLayoutInflater();
		pageViews.add(liInflater.inflate(R.layout.io_in_detail_inner_one, null));
		pageViews.add(liInflater.inflate(R.layout.io_in_detail_inner_two, null));
		pageViews.add(liInflater.inflate(R.layout.io_in_detail_inner_three, null));
		viewPager.setAdapter(new ViewListAdapter(pageViews));
		viewPager.setCurrentItem(initialPage);
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}
	
	/**
	 * Records the selected page index in initialPage. Only initViewPager reads that value.
	 */
	public void setCurrentPage(int i){
		initialPage = i;
	}

	/**
	 * The pages are the three fixed views. instantiateItem adds a view to the pager and returns
	 * the view itself as the page key, so isViewFromObject only needs an identity check. saveState
	 * returns null, so no pager state is kept.
	 */
	public class ViewListAdapter extends PagerAdapter{
		public List views;
		public ViewListAdapter(List views){
			this.views = views;
		}
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager)arg0).removeView((View)views.get(arg1));
		}
		@Override
		public void finishUpdate(View arg0) {
		}
		@Override
		public int getCount() {
			return views.size();
		}
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager)arg0).addView((View)views.get(arg1),0);
			return views.get(arg1);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * Maps the page index to tab 1 to 3, shows that tab's marker icon, recolors the buttons
		 * and queries the tab again. Selecting page three also zeroes selectedCount, because its
		 * rows are rebuilt unselected.
		 */
		@Override
		public void onPageSelected(int position) {
			switch(position){
			case 0:
				currentTab = 1;
				setCurrentPage(0);
				allSelectIcon.setVisibility(View.VISIBLE);
				inSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.GONE);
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
				currentTab = 3;
				selectedCount = 0;
				setCurrentPage(2);
				allSelectIcon.setVisibility(View.GONE);
				inSelectIcon.setVisibility(View.GONE);
				notInSelectIcon.setVisibility(View.VISIBLE);
				updateTabColors();
				updateTabVisibility();
				break;
			}

		}
	}

	@Override
	public void onImageLoaded(ImageView imageView, Drawable imageDrawable,
			String imageUrl) {
		if(imageDrawable!=null){
			imageView.setImageDrawable(imageDrawable);
		}else{
			imageView.setImageResource(R.drawable.no_photo);
		}
	}

	/**
	 * Each required key is read with getString, so a missing one throws and stops the bind in
	 * handle. Supplier, biz and buy-return fields are optional. Which page is drawn depends on
	 * currentTab when the reply arrives.
	 */
	public void bindDetail(ServerResponse responseObj) throws JSONException{
		JSONObject data = responseObj.getData().getJSONObject(ServerResponse.DATA);
		
		warehouseId = data.getString(IOKeys.WAREHOUSE_ID);
		warehouseCode = data.getString(IOKeys.WAREHOUSE_CODE);
		branchId = data.getString(IOKeys.BRANCH_ID);
		warehouseName = data.getString(IOKeys.WAREHOUSE_NAME);
		busiNo = data.getString(IOKeys.BUSI_NO);

		if(data.has(IOKeys.SUPPLIER_ID))
			supplierId = data.getString(IOKeys.SUPPLIER_ID);
		if(data.has(IOKeys.BIZ_ID))
			bizId =  data.getString(IOKeys.BIZ_ID);
		if(data.has(IOKeys.BIZ_NAME))
			bizName =  data.getString(IOKeys.BIZ_NAME);
		
		ioDate = data.getString(IOKeys.IO_TYPE);

		if(data.has(IOKeys.IS_BUY_RETURN))
			isBuyReturn = data.getBoolean(IOKeys.IS_BUY_RETURN);

		LogUtil.log("PARAM_IsBuyReturn",isBuyReturn+"");

		// getInt throws when IO_STATE is missing or not numeric, so this line stops the bind
		// before any view is filled.
		data.getInt(IOKeys.IO_STATE);

		((SearchDropDownView)findViewById(R.id.io_in_warehouse)).setText(PermissionUtil.formatNameCode(data.getString(IOKeys.WAREHOUSE_NAME),data.getString(IOKeys.WAREHOUSE_CODE)));
		((SearchDropDownView)findViewById(R.id.busiNo)).setText(busiNo);
		((SearchDropDownView)findViewById(R.id.io_user)).setText(data.getString(IOKeys.IO_USER));

		((SearchDropDownView)findViewById(R.id.io_date)).setText(data.getString(IOKeys.IO_DATE));
		((SearchDropDownView)findViewById(R.id.create_user)).setText(data.getString(IOKeys.CREATE_USER));
		((SearchDropDownView)findViewById(R.id.create_date)).setText(data.getString(IOKeys.CREATE_DATE));
		((TextView)findViewById(R.id.remark)).setText(StringUtils.filterNull(data.getString(IOKeys.REMARK)));

		JSONArray detailAarry = data.getJSONArray(IOKeys.DETAIL_LIST);
		if(1 == currentTab){
			if(detailAarry.length()>0  ){
				detailItems.clear();
				for(int i=0;i<detailAarry.length();i++){
					Map m = new HashMap();//所有
					// Copies only the keys in fieldKeys and leaves absent keys out of the map. A
					// JSON null, or the text "null", is stored as "", so {"ProductName":null}
					// becomes "".
					for(String key : (List<String>) fieldKeys){
						if(detailAarry.getJSONObject(i).has(key)){
							Object obj = detailAarry.getJSONObject(i).get(key);
							if(obj != null && !"null".equals(obj.toString())){
								m.put(key, obj);
							}else{
								m.put(key, "");
							}
						}
					}
					detailItems.add(m);
				}

				renderAllItems();
				((View)this.pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.VISIBLE);
				((View)this.pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
			}else{
				((View)this.pageViews.get(0)).findViewById(R.id.sv_one).setVisibility(View.GONE);
				((View)this.pageViews.get(0)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				findViewById(R.id.llBtn).setVisibility(View.GONE);
			}
		}else if(2 == currentTab){
			if(detailAarry.length()>0){
				((View)this.pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				((View)this.pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.VISIBLE);
				((LinearLayout)(((View)this.pageViews.get(1))).findViewById(R.id.two)).removeAllViews();
				// Page two is drawn straight from the JSON array; detailItems is not touched.
				renderInItems(detailAarry);
			}else{
				((View)this.pageViews.get(1)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				((View)this.pageViews.get(1)).findViewById(R.id.sv_two).setVisibility(View.GONE);
			}
		}else if(3 == currentTab){//未入库
			if(detailAarry.length()>0){
				detailItems.clear();
				for(int i=0;i<detailAarry.length();i++){
					Map m = new HashMap();
					for(String key : (List<String>) fieldKeys){
						if(detailAarry.getJSONObject(i).has(key)){
							Object obj = detailAarry.getJSONObject(i).get(key);
							if(obj != null && !"null".equals(obj.toString())){
								m.put(key, obj);
							}else{
								m.put(key, "");
							}
						}
					}
					detailItems.add(m);
				}

				((View)this.pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.GONE);
				((View)this.pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.VISIBLE);
				((LinearLayout)(((View)this.pageViews.get(2))).findViewById(R.id.three)).removeAllViews();
				renderMerchandise();
				((View)this.pageViews.get(2)).findViewById(R.id.bottom_menu).setVisibility(View.VISIBLE);
			}else{
				((View)this.pageViews.get(2)).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
				((View)this.pageViews.get(2)).findViewById(R.id.sv_three).setVisibility(View.GONE);
				((View)this.pageViews.get(2)).findViewById(R.id.bottom_menu).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rows of the current detail, shared through the static field. Each detail reply for tab 1 or
	 * 3 with items clears and refills it. When needRefresh is true at onRestart, the current tab
	 * is reloaded once and the flag goes back to false.
	 */
	public static List<Map> detailItems = new ArrayList();
	public static boolean needRefresh = false;
	/**
	 * Row views of page three in detailItems order. onDestroy clears the field only if the rows
	 * belong to the instance being destroyed.
	 */
	public static List<View> itemViews = null;
	public List fieldKeys = new ArrayList();
	/**
	 * Appends the keys that bindDetail copies from each detail. initViews calls it once.
	 */
	public void initFieldKeys(){
		fieldKeys.add(IOKeys.PRODUCT_FORM);//商品型号
		fieldKeys.add(IOKeys.IN_COUNT);//已入库数量
		fieldKeys.add(IOKeys.NOT_IN_COUNT);//未入库数量
		fieldKeys.add(IOKeys.IS_DECIMAL);//是否支持小数
		fieldKeys.add(IOKeys.IO_COUNT);//应入库数量
		fieldKeys.add(IOKeys.UNIT_NAME);//商品单位
		fieldKeys.add(IOKeys.BAR_CODE);
		fieldKeys.add(IOKeys.DETAIL_ID);//详情ID
		fieldKeys.add(IOKeys.PRODUCT_NAME);//商品名称
		fieldKeys.add(IOKeys.COST_PRICE);
		fieldKeys.add(IOKeys.STOCK_PRICE);
		fieldKeys.add(IOKeys.DETAIL_REMARK);
		fieldKeys.add(IOKeys.BUSI_TYPE);
		fieldKeys.add(IOKeys.REMARK);//备注
		fieldKeys.add(IOKeys.PRODUCT_ID);
		fieldKeys.add(IOKeys.IS_SN);//是否SN管理
		fieldKeys.add(IOKeys.PRODUCT_ATTRIBUTE);//商品属性
		fieldKeys.add(IOKeys.PRODUCT_CODE);
		fieldKeys.add("PTId");//商品ProductType
		fieldKeys.add("PackageDetail");
		fieldKeys.add("ProductImg");
	}

	/**
	 * Failed replies show the server MESSAGE in a dialog. Successful ones are routed by action
	 * name. ACT_UPDATE_IO shows the message and reloads. ACT_CHECK_IO_STATE opens the detail with
	 * ioJson when IOState is true. ACT_Config_Sn sets isOpenSn only for 0 or 1. A JSONException
	 * skips the rest of the handling.
	 */
	@Override
	public void handle(Object resObj, MessageType messageType) {
		try {
			if(resObj instanceof ServerResponse){
				ServerResponse responseObj = (ServerResponse)resObj;
				if(responseObj.getData().getBoolean(ServerResponse.IS_SUCCESS)){
					if(IOBusiness.ACT_QUERY_DETAIL.equals(responseObj.getActionName())){
						bindDetail(responseObj);
					}else if(IOBusiness.ACT_UPDATE_IO.equals(responseObj.getActionName())){
						sendMessageToActivity(responseObj.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
						queryDetail();
					}else if(IOBusiness.ACT_CHECK_IO_STATE.equals(responseObj.getActionName())){
						JSONObject returnData = responseObj.getData().getJSONObject("Data");
						boolean success = false;
						if (returnData.has("IOState"))
							success = returnData.getBoolean("IOState");
						if(success){
							openIoDetail(ioJson.toString());
						}else{
							ToastUtil.show(IONotInDetailActivity.this, responseObj.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						}
					}else if("SystemConfig.SysConfigValue".equals(responseObj.getActionName())){
						JSONObject dataObj = responseObj.getData().getJSONObject("Data");
						if("IsAllowOfflineIO".equals(dataObj.getString("ConfigCode"))){
							if("1".equals(dataObj.getString("ConfigValue"))){
								offlineAllowed = true;
							}else{
								offlineAllowed = false;
							}
						}
					}else if("ACT_Config_Sn".equals(responseObj.getActionName())){
						int config = responseObj.getData().getJSONObject("Data")
								.getInt("ConfigValue");
						if(config == 0){
							isOpenSn = false;
						}else if(config == 1){
							isOpenSn = true;
						}
					}else if(BorrowInService.ACT_QUERY_SOB_STATE.equals(responseObj.getActionName())){
						state = responseObj.getData().getInt(ServerResponse.DATA);
					}

				}else{
					sendMessageToActivity(responseObj.getData().getString(ServerResponse.MESSAGE),MessageType.SHOW_DIALOG);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data == null){
			return;
		}
		// The scanner result (request 12, result 20). The dialog is created once and reused, but
		// its buttons are bound again on every result. Continue and done both just dismiss it; the
		// serial button sends proInfo to SN_ADD as request 21.
		if(requestCode == 12 && resultCode == 20){
			String strProInfo = data.getStringExtra("ProInfo");
			if (snDialog == null)
				snDialog = ContinueScanDialog.create(IONotInDetailActivity.this);

			if(StringUtils.isNotEmpty(strProInfo)){
				try {
					proInfo = new JSONObject(strProInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			((Button) snDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					snDialog.dismiss();
				}
			});

			((Button) snDialog.findViewById(R.id.btn_done)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					snDialog.dismiss();
				}
			});

			((Button) snDialog.findViewById(R.id.sn_btn)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(proInfo == null)
						return;
					Intent intent = new Intent();
					intent.setAction(IntentActions.SN_ADD);
					intent.putExtra("ProInfo", proInfo.toString());
					startActivityForResult(intent,21);
				}
			});

			snDialog.show();

		}else if(1 == requestCode){
			// The picker result (request 1) replaces the warehouse id and name, and the branch id
			// when it differs.
			warehouseId = data.getStringExtra("Id");
			warehouseName = data.getStringExtra("BranchName");
			if(!branchId.equals(data.getStringExtra("BranchId")))
				branchId = data.getStringExtra("BranchId");

		}else if(10 == requestCode){

		}else if(21 == requestCode){
			// Serial selection (request 21, result 1). The chosen SNList is parsed and stored on
			// proInfo when a scan produced one.
			if(resultCode == 1){
				if (data != null && data.hasExtra("SNList")) {

					String snList = data.getStringExtra("SNList");

					JSONArray ja = null;
					if(StringUtils.isNotEmpty(snList)){
						try {
							ja = new JSONArray(snList);
							if(proInfo != null)
								proInfo.put("SNList", ja);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The dialog count changes only for a non-empty list and an existing dialog.
					if(ja!=null && ja.length() != 0 && snDialog != null){
						snDialog.setSNCount(ja.length()+"");
					}
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.io_not_in_detail);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open sliding menu, and the key still goes on to the base handling
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()){
			slidingMenu.toggle();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// itemViews is static, so it is cleared only when its rows came from this instance. A
		// newer instance's rows are left in place.
		if(itemViews != null && !itemViews.isEmpty() && itemViews.get(0).getContext() == this)
			itemViews = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// Returning to this screen makes openIoDetail usable again. When needRefresh is set, the
		// current tab is reloaded and the selection count starts over.
		actionPending = false;
		if(needRefresh){
			queryDetail();
			selectedCount = 0;
			needRefresh = false;
		}else{
			if(3 == currentTab){
			}
		}
		super.onRestart();
	}

	/**
	 * Opens the scanner to scan the serial numbers of a product that comes in; the scanner answers
	 * (request 12, result 20) with the product and the numbers scanned ("ProInfo").
	 */
	private void toScanCode(String scanType, double count, String productId, String imageUrl, String productName,
			String attribute, String productForm) {
		Intent intent = new Intent(IntentActions.SCAN_CODE);
		intent.putExtra("ScanType", scanType);
		intent.putExtra("ProCount", count);
		intent.putExtra("ProId", productId);
		intent.putExtra("ProImg", imageUrl);
		intent.putExtra("ProName", productName);
		intent.putExtra("ProAttribute", attribute);
		intent.putExtra("ProModel", productForm);
		startActivityForResult(intent, 12);
	}
}
