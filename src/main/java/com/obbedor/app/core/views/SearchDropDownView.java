/*
 * A search-form row that shows a label and a value and, when tapped, opens a date picker, launches
 * a selection screen, or flips an on/off state image, depending on widgetType from the XML
 * attributes. The attribute constructor inflates the layout, reads its settings through
 * AttrReader, and routes taps on the main row and the state image to onClick. In selection mode,
 * viewType picks one of many intents started for a result on BaseActivity.baseAct. The picked item
 * is not read back here, so whoever handles that result must push it in through setValue or
 * setText. Date pickers write their formatted answer straight into the value text, and after
 * setIsNeedMemory the state toggle is saved to shared preferences.
 */
package com.obbedor.app.core.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.financialmanagement.SelectAccountTypeActivity;
import com.welsavel.qsm.app.core.common.WiseActions;

import java.util.Calendar;

/**
 * 搜索模式 下拉选择框 带左右箭头
 */
public class SearchDropDownView extends RelativeLayout implements
		View.OnClickListener {
	TextView labelView = null;
	/**
	 * The value text is both what the user sees and what getText returns, and both date pickers
	 * parse it back into their starting date.
	 */
	TextView valueView = null;
	/**
	 * Only showDatePickerDialog assigns this, and setChildDisplay reads it, so setChildDisplay
	 * must not run before that dialog has been created.
	 */
	private DatePickerDialog datePickerDialog = null;
	/**
	 * A value of 2 hides the third picker column in setShowType and drops the day from the text
	 * DatePickerListener writes; any other value keeps full dates.
	 */
	private int pickerMode = 1;
	private LinearLayout arrowLayout = null;
	private ImageView stateImage = null;
	/**
	 * These stay null until setIsNeedMemory, and the state toggle checks editor for null before
	 * saving.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	/**
	 * The state toggle flips this between "0" and "1", but setText in widgetType "2" can set it to
	 * any text.
	 */
	private String stateValue = "0";
	private String widgetType = "";//0:弹出界面直接显示 1：弹出日期选择器 2：有选择按钮
	/**
	 * onClick matches this against many more codes than these two, and a code it does not match
	 * opens nothing.
	 */
	private String viewType = "0";//0：客户 1：供应商
	private String selectType = "";
	private String showAllUserForBranch = "";
	/**
	 * The current selection, sent as the Id and Name extras so the selection screen can mark it;
	 * setText with empty text clears both.
	 */
	private String selectValue = "";
	private String selectName = "";
	/**
	 * Only the viewType "3" and "333" intents carry this, as the BranchId extra.
	 */
	private String branchId = "";
	private Context context;
	private LinearLayout lineLayout = null;
	private AttributeSet attributeSet;
 
	private String queryCreateUser = "";
	private boolean verifyWarehousePerm = false;//是否验证当前商品下仓库的权限

	/**
	 * Set to "month" by setShowType or to any value by setFlag; setChildDisplay reads it to choose
	 * which picker columns stay enabled.
	 */
	String flag;
	/**
	 * The NotNeedUserId extra is added only when this is false.
	 */
	private boolean isNeedUserId = true;
	/**
	 * Together with memoryKey, set only by setIsNeedMemory; when set, the toggle state is saved
	 * under that key.
	 */
	private boolean needMemory = false;
	private String memoryKey = "";

	private boolean showPayAccount = true;//默认显示参与统计账户
	private boolean showStopAccount = false;//默认不显示停用账户
	private boolean showLock = false;//默认不显示被锁住的数据

	// 非传入式视图
	public SearchDropDownView(Context context) {
		// This constructor inflates no layout and leaves labelView, valueView and the other view
		// fields null; only the attribute constructor sets them up.
		super(context);
		this.context = context;
	}

	public SearchDropDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		attributeSet = attrs;
		// attachToRoot true puts the layout's children under this RelativeLayout, which is why the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.search_form_dropdown,
				this, true);

		labelView = (TextView) findViewById(R.id.txtLabel);
		valueView = (TextView) findViewById(R.id.txtValue);
		this.stateImage = (ImageView) findViewById(R.id.state_img);
		// 自定义属性
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();

		lineLayout = (LinearLayout) findViewById(R.id.line);
		// The divider defaults to visible, so it shows unless the XML sets showline to false.
		boolean isInflater = AttrReader.getBoolean(attrs, "showline", true);
		if (isInflater) {
			lineLayout.setVisibility(View.VISIBLE);
		} else {
			lineLayout.setVisibility(View.GONE);
		}

		this.arrowLayout = ((LinearLayout) findViewById(R.id.arrow_ll));

		String label = AttrReader.getString(attrs, "label");
		labelView.setText(label);
		widgetType = AttrReader.getString(attrs, "widgetType");//日期，有选择按钮等
		// An empty widgetType falls back to "0", the selection-screen mode.
		if (StringUtils.isEmpty(widgetType)) {
			widgetType = "0";
		}
		viewType = AttrReader.getString(attrs, "viewType");
		showPayAccount = AttrReader.getBoolean(attrs, "showPayAccount", true);
		showStopAccount = AttrReader.getBoolean(attrs, "showStopAccount", false);
		showLock = AttrReader.getBoolean(attrs, "showLock", false);
		verifyWarehousePerm = AttrReader.getBoolean(attrs, "VerifyWarehousePerm", false);

		// "100" only hides the arrow; onClick has no branch for it, so a tap on such a row opens
		// nothing.
		if ("100".equals(viewType)) {
			findViewById(R.id.arrow_ll).setVisibility(GONE);
		}
		// Both tap targets share this listener, and onClick tells them apart by view id.
		findViewById(R.id.ll_main).setOnClickListener(this);
		this.stateImage.setOnClickListener(this);
		// In mode "2" the value text and the arrow give way to the state toggle row.
		if("2".equals(widgetType)){
			valueView.setVisibility(View.GONE);
			this.arrowLayout.setVisibility(View.GONE);
			findViewById(R.id.ll_state).setVisibility(View.VISIBLE);
		} 
		// setSelectType can replace this later; the new value is used from the next tap on.
		selectType = AttrReader.getString(attrs, "selectType");
	}

	/**
	 * 获取DatePicker
	 */
	private DatePicker findDatePicker(ViewGroup parent) {
		// Depth-first search of the view tree that returns the first DatePicker it finds, or null
		// when the parent is null or holds none.
		if (null != parent) {
			int count = parent.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = parent.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (null != result)
						return result;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Goes to the picker's first child, then to that child's first child, and sets the enabled
	 * state of its children 0, 1 and 2. Which date part sits at each index follows the picker's
	 * column order, so setChildDisplay picks the flags per date format, not per parameter name.
	 */
	private void setChildrenEnabled(DatePicker picker,boolean year,boolean month,boolean day){
		((ViewGroup)((ViewGroup)picker.getChildAt(0)).getChildAt(0)).getChildAt(0).setEnabled(year);
		((ViewGroup)((ViewGroup)picker.getChildAt(0)).getChildAt(0)).getChildAt(1).setEnabled(month);
		((ViewGroup)((ViewGroup)picker.getChildAt(0)).getChildAt(0)).getChildAt(2).setEnabled(day);
	}
	
	/**
	 * Only in mode 2 does this set flag to "month" and hide child index 2 of that same inner
	 * group; in any other mode flag keeps whatever setFlag left there.
	 */
	private void setShowType(DatePicker picker) {
		if(2 == pickerMode){
			flag = "month";
			((ViewGroup)((ViewGroup)picker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
		}
	}
	
	// 重置日期
	public void showDatePickerDialog() {
		// The text is read as year, month and day parts joined by "-". Each part must be numeric,
		// or parseInt throws NumberFormatException. The month is 1-based in the text and 0-based
		// for the dialog, so "03" becomes 2. A missing month falls back to January and a missing
		// day part to 1. Empty text opens on today's date.
		String dateStr = valueView.getText().toString();
		if (dateStr != null && !"".equals(dateStr.toString())) {
			String[] dateArray = dateStr.toString().split("-");
			int year = Integer.parseInt(dateArray[0]);
			int month = 0;
			int day = 1;
			if (dateArray.length >= 2) {
				month = Integer.parseInt(dateArray[1]) - 1;
			}
			if (dateArray.length >= 3) {
				day = Integer.parseInt(dateArray[2]);
			}
			datePickerDialog = new DatePickerDialog(getContext(),
					dateSetListener, year, month, day);
		} else {
			final Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);

			datePickerDialog = new DatePickerDialog(getContext(),
					dateSetListener, mYear, mMonth, mDay);
		}
		// The DatePicker is searched for only after show, because the dialog builds its content
		// into the window when it is first shown.
		datePickerDialog.show();
		// Keeps the soft keyboard hidden while the picker is open.
		datePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setShowType(findDatePicker((ViewGroup) datePickerDialog.getWindow()
				.getDecorView()));
		// Enables picker columns by flag; this repeats the DatePicker search and relies on
		// datePickerDialog, which is now set.
		setChildDisplay(flag);
	}
	
	/**
	 * Stores the id and name for the next selection intent and shows the name. Because setText
	 * clears both fields on empty text, setValue("5", "") leaves selectValue empty as well.
	 */
	public void setValue(String value,String name){
		this.selectValue = value;
		this.selectName = name;
		this.setText(name); 
	}
	
	/**
	 * Built during field initialization, before the constructor body runs; the listener holds this
	 * view and writes into valueView when a date is set.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerListener(this);
	
	public void setLineVisible(boolean isVisible){
		if(isVisible)
			lineLayout.setVisibility(View.VISIBLE);
		else{
			lineLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses the text the same way as showDatePickerDialog: numeric "-"-separated parts, month
	 * shifted to 0-based, missing month set to January, missing day set to 1, empty text means today.
	 */
	public void showCustomDatePicker(){
		String dateStr = valueView.getText().toString();
		CustomDatePickerDialog dateDialog;
		if (dateStr != null && !"".equals(dateStr)) {
			String[] dateArray = dateStr.split("-");
			int year = Integer.parseInt(dateArray[0]);
			int month = 0;
			int day = 1;
			if (dateArray.length >= 2) {
				month = Integer.parseInt(dateArray[1]) - 1;
			}
			if (dateArray.length >= 3) {
				day = Integer.parseInt(dateArray[2]);
			}
			dateDialog = new CustomDatePickerDialog(this.context,year,month,day);
		} else {
			final Calendar c = Calendar.getInstance();
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			dateDialog = new CustomDatePickerDialog(this.context,mYear,mMonth,mDay);
		}
		// The custom dialog's answer string is put into valueView unchanged, with no reformatting.
		dateDialog.setOnDateSelectedListener(new CustomDateListener(this));
		dateDialog.show();
		dateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	public String getSelectValue(){
		return this.selectValue;
	}

	/**
	 * Returns the shown text: a formatted date, the "0"/"1" state in widgetType "2", or a selected
	 * name. It is not selectValue.
	 */
	public String getText() {
		return valueView.getText().toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_main:
			// Date mode: Android 3.0 (HONEYCOMB) or later uses the custom dialog, and older
			// versions use the platform dialog. Only that older path applies pickerMode and
			// setChildDisplay.
			if ("1".equals(widgetType)) {
				int vsdk = ToastUtil.getSdkVersion();
				
				if (vsdk >= Build.VERSION_CODES.HONEYCOMB) {
					showCustomDatePicker();
				}else{
					showDatePickerDialog();
				}
			} else if("0".equals(widgetType)){
				// Customers and suppliers open the same action. The boolean ActionType (true or
				// false), the title and request code 10 or 11 tell them apart.
				if ("0".equals(viewType)) {
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", true);
					i.putExtra("ShowRelate", true);
					i.putExtra("Title", "选择客户");
					i.setAction(IntentActions.CUSTOMER_SUPPLIER_SELECT);
					// startActivityForResult goes through the static BaseActivity.baseAct, so the
					// result arrives in that activity's onActivityResult, not in this view.
					BaseActivity.baseAct
							.startActivityForResult(i, 10);
				} else if ("1".equals(viewType)) {
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("Title", "选择供应商");
					i.putExtra("ActionType", false);
					i.putExtra("ShowRelate", true);
					i.setAction(IntentActions.CUSTOMER_SUPPLIER_SELECT);
					BaseActivity.baseAct
							.startActivityForResult(i, 11);
				} else if ("2".equals(viewType)) {
					// 商品分类
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					// Here ActionType is a String, while the customer and supplier branches send a
					// boolean; each screen reads the type it expects.
					i.putExtra("ActionType", "1");
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct
							.startActivityForResult(i, 2);
				} else if("222".equals(viewType)){
					//商品库存分类
					Intent i = new Intent();
					// Same extras as "2"; only request code 222 differs.
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "1");
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct
							.startActivityForResult(i, 222);
				}else if ("3".equals(viewType)) {
					// 业务员
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("BranchId", branchId);
					i.putExtra("ActionType", "2");
					// The extra is added only when isNeedUserId is false, so whenever
					// NotNeedUserId is present its value is false.
					if(!isNeedUserId)
						i.putExtra("NotNeedUserId", isNeedUserId);
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct
							.startActivityForResult(i, 3);
				}else if ("333".equals(viewType)) {
					// 业务员
					Intent i = new Intent();
					// Same extras as "3"; only request code 333 differs.
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("BranchId", branchId);
					i.putExtra("ActionType", "2");
					if(!isNeedUserId)
						i.putExtra("NotNeedUserId", isNeedUserId);
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct
							.startActivityForResult(i, 333);
				} else if ("4".equals(viewType)) {
					// 选择商品
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "3");
					i.putExtra("ShowLock", showLock);
					LogUtil.debug("ShowLock",showLock+"");
					i.putExtra("VerifyWarehousePerm", verifyWarehousePerm);
					if (StringUtils.isNotEmpty(selectType))
						i.putExtra("SelectType", selectType);

					// 直销用户查询时传的值
					if (PermissionUtil.hasPermission(PermissionUtil.CREATE_USER_QUERY_PERM)) {
						if (StringUtils.isNotEmpty(queryCreateUser))
							i.putExtra("queryCreateUser", queryCreateUser);
					}
					if(StringUtils.isNotEmpty(showAllUserForBranch))
						i.putExtra("ShowAllUserForBranch", showAllUserForBranch);
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 4);
				} else if("44".equals(viewType)){
					//选择商品-能够选择服务
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "3");
					i.putExtra("VerifyWarehousePerm", verifyWarehousePerm);
					i.putExtra("ShowLock", showLock);
					if (StringUtils.isNotEmpty(selectType))
						i.putExtra("SelectType", selectType);
					// 直销用户查询时传的值
					if (PermissionUtil.hasPermission(PermissionUtil.CREATE_USER_QUERY_PERM)) {
						if (StringUtils.isNotEmpty(queryCreateUser))
							i.putExtra("queryCreateUser", queryCreateUser);
					}
					if(StringUtils.isNotEmpty(showAllUserForBranch))
						i.putExtra("ShowAllUserForBranch", showAllUserForBranch);
					i.setAction(IntentActions.EXTENDED_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 4);
				} else if ("5".equals(viewType)) {
					// 选择仓库
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "4");
					i.putExtra("VerifyWarehousePerm", verifyWarehousePerm);
					if(StringUtils.isNotEmpty(selectType))
						i.putExtra("SelectType", selectType);
					// The warehouse branches send queryCreateUser whenever it is non-empty, with
					// no permission check.
					if(StringUtils.isNotEmpty(queryCreateUser))
						i.putExtra("queryCreateUser", queryCreateUser);
					i.putExtra("ShowLock", showLock);
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 5);
				} else if("55".equals(viewType)){
					//选择仓库-能够选择成品仓库
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "4");
					i.putExtra("VerifyWarehousePerm", verifyWarehousePerm);
					if(StringUtils.isNotEmpty(selectType))
						i.putExtra("SelectType", selectType);
					if(StringUtils.isNotEmpty(queryCreateUser))
						i.putExtra("queryCreateUser", queryCreateUser);
					i.putExtra("ShowLock", showLock);
					i.setAction(IntentActions.EXTENDED_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 4);
				}else if ("6".equals(viewType)) {
					// Items and currencies send only the current Id.
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.setAction(IntentActions.ITEM_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 6);
				} else if("66".equals(viewType)){
					//货币选择
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.setAction(IntentActions.CURRENCY_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 66);
				} else if ("7".equals(viewType)) {
					// 按月查询
					Intent i = new Intent();
					i.putExtra("Type", viewType);
					i.putExtra("Id", selectValue);
					i.setAction(IntentActions.PERIOD_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 27);

				} else if ("8".equals(viewType)) {
					// 按季度查询
					Intent i = new Intent();
					i.putExtra("Type", viewType);
					i.putExtra("Id", selectValue);
					i.setAction(IntentActions.PERIOD_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 28);

				} else if ("9".equals(viewType)) {
					// 按半年
					Intent i = new Intent();
					i.putExtra("Type", viewType);
					i.putExtra("Id", selectValue);
					i.setAction(IntentActions.PERIOD_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 29);

				} else if ("10".equals(viewType)) {
					// 按年
					Intent i = new Intent();
					i.putExtra("Type", viewType);
					i.putExtra("Id", selectValue);
					i.setAction(IntentActions.PERIOD_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 30);

				} else if ("11".equals(viewType)) { 
					//经手人选择，只显示经手人+供应商选择
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "11"); 
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 31);
				}else if ("12".equals(viewType)) { 
					//经手人选择，只显示经手人
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ActionType", "12"); 
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 31);
				}else if("13".equals(viewType)){
					// The account list is shaped by the showPayAccount and showStopAccount
					// attributes read in the constructor.
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Name", selectName);
					i.putExtra("ShowPayAccount", showPayAccount);
					i.putExtra("ShowStopAccount", showStopAccount);
					i.putExtra("ActionType", "13"); 
					if (StringUtils.isNotEmpty(selectType))
						i.putExtra("SelectType", selectType);
					i.setAction(IntentActions.COMMON_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 32);
				} else if ("14".equals(viewType)) {//收支项目：全部
					// "14", "15" and "16" share request code 100, and the int Type 0, 1 or 2
					// selects the list.
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Type", 0); 
					i.setAction(WiseActions.ReceivePayTypeSelect_Action);
					BaseActivity.baseAct.startActivityForResult(
							i, 100); 
				}else if ("15".equals(viewType)) {//收支项目：收入
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Type", 1); 
					i.setAction(WiseActions.ReceivePayTypeSelect_Action);
					BaseActivity.baseAct.startActivityForResult(
							i, 100); 
				}else if ("16".equals(viewType)) {//收支项目：支出
					Intent i = new Intent();
					i.putExtra("Id", selectValue);
					i.putExtra("Type", 2); 
					i.setAction(WiseActions.ReceivePayTypeSelect_Action);
					BaseActivity.baseAct.startActivityForResult(
							i, 100); 
				}else if ("17".equals(viewType)) {//盘点单
					Intent i = new Intent();
					i.putExtra("Id", selectValue); 
					i.setAction(IntentActions.STOCKTAKE_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 101); 
				}else if ("18".equals(viewType)) {//成品分类
					Intent i = new Intent();
					// This screen takes the current value as ClassId rather than Id.
					i.putExtra("ClassId", selectValue);//分类ID
					i.putExtra("ClassType", IntentActions.CLASS_TYPE_FINISHED_PRODUCT);//分类按成品、原材料、其他来区分
					i.setAction(IntentActions.CLASS_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 105);
				}else if ("19".equals(viewType)) {//商品出库单
					// "19" and "20" differ by the IsIn flag (false, then true) and by request code
					// (102, then 106).
					Intent i = new Intent();
					i.putExtra("Id", selectValue);  
					i.putExtra("IsIn", false);  
					i.setAction(IntentActions.STOCK_IO_BILL_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 102);
				}else if ("20".equals(viewType)) {//商品入库单
					Intent i = new Intent();
					i.putExtra("Id", selectValue);  
					i.putExtra("IsIn", true);  
					i.setAction(IntentActions.STOCK_IO_BILL_SELECT);
					BaseActivity.baseAct.startActivityForResult(
							i, 106);
				}else if ("21".equals(viewType)) {//销售类型
					Intent i = new Intent();
					i.putExtra("Id", selectValue);   
					i.setAction(WiseActions.BillTypeSelect_Action);
					BaseActivity.baseAct.startActivityForResult(
							i, 103); 
				}else if ("22".equals(viewType)) {//盘点状态
					Intent i = new Intent();
					i.putExtra("Id", selectValue);   
					i.setAction("com.obbedor.wise.seller.action.InventoryTakingStateSelectActivity"); 
					BaseActivity.baseAct.startActivityForResult(
							i, 104); 
				}else if ("23".equals(viewType)) {//审核状态
					Intent i = new Intent();
					i.putExtra("Id", selectValue);   
					i.setAction("com.obbedor.wise.seller.action.OrderAuditStateSelect"); 
					BaseActivity.baseAct.startActivityForResult(
							i, 107); 
				}else if ("25".equals(viewType)) {
					//清结账业务类型
					Intent i = new Intent();
					i.putExtra("Id", selectValue);   
					i.setAction("com.obbedor.wise.seller.action.ClearanceBusiTypeSelectActivity"); 
					BaseActivity.baseAct.startActivityForResult(
							i, 255); 
				}else if ("26".equals(viewType)) {
					//业务往来账选择
					Intent i = new Intent(BaseActivity.baseAct, SelectAccountTypeActivity.class);
					i.putExtra("Type", selectValue);   
					BaseActivity.baseAct.startActivityForResult(
							i, 26); 
					
				}
			}
			
			break;
		case R.id.state_img:
			// Only "0" turns on; any other value, such as "x" set earlier by setText, goes to "0"
			// and shows the unable image.
			if ("0".equals(stateValue)) {
				stateValue = "1";
				stateImage.setImageResource(R.drawable.able);
			} else {
				stateValue = "0";
				stateImage.setImageResource(R.drawable.unable);
			}
			// The value text mirrors the state, so getText returns "0" or "1".
			valueView.setText(stateValue);
			if (needMemory && editor != null) {
				editor.putString(memoryKey, stateValue);
				// commit writes synchronously, so the saved state is in place when onClick
				// returns.
				editor.commit();
			}
			break;
		default:
			break;
		}

	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	/**
	 * Enables picker columns by flag and by the app date format. Example: with "dd-mm-yyyy" and
	 * flag "month", indexes 1 and 2 (month and year in that order) are enabled and index 0, the
	 * day, is disabled. Flag "year" leaves one column on: index 2 for day-first or month-first
	 * formats, index 0 otherwise. Any other flag, null included, enables all three. Nothing
	 * changes when no DatePicker is found.
	 */
	public void setChildDisplay(String flag){
		DatePicker datePicker = findDatePicker((ViewGroup) datePickerDialog.getWindow()
				.getDecorView());
		
		// The format is lower-cased before comparing, so "MM-dd-yyyy" matches "mm-dd-yyyy".
		String dateFromat = ToastUtil.getDateFormat(BaseActivity.baseContext).toLowerCase();
		
		boolean yearChildEnabled = false;
		boolean monthChildEnabled = false;
		boolean dayChildEnabled = false;
		if (datePicker != null) {
			if("year".equals(flag)){
				if ("mm-dd-yyyy".equals(dateFromat) || "dd-mm-yyyy".equals(dateFromat)) {
					yearChildEnabled = false;
					monthChildEnabled = false;
					dayChildEnabled = true;
				} else {
					yearChildEnabled = true;
					monthChildEnabled = false;
					dayChildEnabled = false;
				}
				setChildrenEnabled(datePicker, yearChildEnabled, monthChildEnabled, dayChildEnabled);
			}else if("month".equals(flag)){
				if ("mm-dd-yyyy".equals(dateFromat)) {
					yearChildEnabled = true;
					monthChildEnabled = false;
					dayChildEnabled = true;
				} else if ("dd-mm-yyyy".equals(dateFromat)) {
					yearChildEnabled = false;
					monthChildEnabled = true;
					dayChildEnabled = true;
				} else {
					yearChildEnabled = true;
					monthChildEnabled = true;
					dayChildEnabled = false;
				}
				setChildrenEnabled(datePicker, yearChildEnabled, monthChildEnabled, dayChildEnabled);
			}else{
				yearChildEnabled = true;
				monthChildEnabled = true;
				dayChildEnabled = true;
				setChildrenEnabled(datePicker, yearChildEnabled, monthChildEnabled, dayChildEnabled);
				
			}
		}
	}
	
	public void setFlag(String flag){
		this.flag = flag;
	}
	
	/**
	 * Opens the app's private preferences and an editor; from now on each toggle saves its state
	 * under memoryKey. Nothing here reads the stored value back, and setText is the way to show a
	 * restored state.
	 */
	public void setIsNeedMemory(String memoryKey){
		prefs = context.getSharedPreferences(
				AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
		this.needMemory = true;
		this.memoryKey = memoryKey;
	}

	public void setIsNeedUserId(boolean isNeedUserId) {
		this.isNeedUserId = isNeedUserId;
	}

	/**
	 * Clears the shown value and its hint but leaves selectValue and selectName as they were, so
	 * the next selection intent still carries them.
	 */
	public void setLabel(String txt) {
		this.labelView.setText(txt);
		this.valueView.setText("");
		this.valueView.setHint("");

	}

	public void setQueryCreateUser(String queryCreateUser) {
		this.queryCreateUser = queryCreateUser;
	}

	public void setSelectType(String selectType) {
		this.selectType = selectType;
	}
	public void setShowAllUserForBranch(String showAllUserForBranch) {
		this.showAllUserForBranch = showAllUserForBranch;
	}
	public void setText(String txt) {
		// A literal "null" string, as well as null, is shown as empty text.
		if(txt==null || "null".equals(txt.toString())){
			txt = "";
		}
		this.valueView.setText(txt);
		// Empty text counts as no selection, so the stored id and name are cleared too.
		if(StringUtils.isEmpty(txt)){
			this.selectValue = "";
			this.selectName = "";
		}
		
		// In widgetType "2" the text becomes the state: "0" shows the unable image, and anything
		// else, "" included, shows the able image.
		if("2".equals(widgetType)){
			stateValue = txt;
			if("0".equals(txt)){
				stateImage.setImageResource(R.drawable.unable);
			}else{
				stateImage.setImageResource(R.drawable.able);
			}
		}
	}

	public void setVerifyWarehousePerm(boolean verifyWarehousePerm) {
		this.verifyWarehousePerm = verifyWarehousePerm;
	}
	/**
	 * The new type takes effect on the next tap.
	 */
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	/**
	 * The platform date dialog's answer: "yyyy-MM-dd", or "yyyy-MM" when only the month is picked.
	 */
	static class DatePickerListener implements DatePickerDialog.OnDateSetListener {
		SearchDropDownView view;

		DatePickerListener(SearchDropDownView view) {
			this.view = view;
		}

		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int day) {
			// The picker's month is 0-based, so 2 becomes 3 and is written "03"; day 7 is written
			// "07".
			month = month + 1;
			String m = month < 10 ? "0" + month : "" + month;
			String d = day < 10 ? "0" + day : "" + day;
			// Only the shown text changes; selectValue is left as it was.
			view.valueView.setText(year + "-" + m + (view.pickerMode == 2 ? "" : "-" + d));
		}
	}

	/**
	 * Passes the custom dialog's date text straight into the value view.
	 */
	static class CustomDateListener implements CustomDatePickerDialog.OnBackListener {
		SearchDropDownView view;

		CustomDateListener(SearchDropDownView view) {
			this.view = view;
		}

		@Override
		public void onBackListener(String day) {
			view.valueView.setText(day);
		}
	}
}
