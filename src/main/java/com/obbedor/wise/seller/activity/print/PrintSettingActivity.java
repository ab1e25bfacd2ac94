/*
 * Lets the user edit one document type's print template: paper width, header and footer text, the
 * print-immediately choice and which optional fields print. onCreate wires the views, then
 * initData fills default header and footer and starts the server queries. For sale and purchase
 * types, a tax-rate query runs first, and handle sends the print-setting query from its reply.
 * handle passes the loaded setting to bindSettingData, which builds one check row per field and
 * fills settingData. Row clicks and the save button then edit and send that shared object, and
 * submitting blocks a second save until a reply arrives.
 */
package com.obbedor.wise.seller.activity.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.ItemCheckView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintSettingActivity extends BaseActivity implements View.OnClickListener{

	private TitleBarView titleBar = null;
	private BorrowInService settingService=null;
	/**
	 * Document type code from the intent's "Type" extra. It picks the title, the query order and
	 * the field labels, and it is sent back on save.
	 */
	private String type="";
	/**
	 * Paper width as "80" or "58". It stays "80" unless a loaded setting or a width-row click
	 * changes it.
	 */
	private String widthType="80";
	
	/**
	 * Print flags Field1 to Field9 ("1" prints, "0" skips) plus any other loaded settings. It is
	 * null until bindSettingData runs, and the row listeners and the save call share it.
	 */
	JSONObject settingData = null;
	
	/**
	 * Holds the field rows. It is null until bindSettingData runs, which is why the width clicks
	 * check it.
	 */
	LinearLayout itemContainer= null;

	/**
	 * True from a save request until handle sees the save reply, whether the save succeeded or
	 * failed.
	 */
	private boolean submitting = false;

	private void initViews() {
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setRightFirstButton(R.drawable.title_finish_btn, new SaveClickListener(this), "保存");

		findViewById(R.id.fifty_eight_ll).setOnClickListener(this);
		findViewById(R.id.eighty_ll).setOnClickListener(this);
		findViewById(R.id.preview).setOnClickListener(this);
	}

	private void initData() {
		settingService=new BorrowInService(this);

		type =getIntent().getStringExtra("Type");
		// Each known type code gets its own template title; an unknown code leaves the title
		// unchanged.
		if("1".equals(type)){
			titleBar.setTitle("销售单打印模板设置");
		}else if("2".equals(type)){
			titleBar.setTitle("销售退货单打印模板设置");
		}else if("3".equals(type)){
			titleBar.setTitle("进货单打印模板设置");
		}else if("4".equals(type)){
			titleBar.setTitle("进货退货单打印模板设置");
		}else if("5".equals(type)){
			titleBar.setTitle("入库单打印模板设置");
		}else if("6".equals(type)){
			titleBar.setTitle("出库单打印模板设置");
		}else if("7".equals(type)){
			titleBar.setTitle("收款单打印模板设置");
		}else if("8".equals(type)){
			titleBar.setTitle("付款单打印模板设置");
		}else if("9".equals(type)){
			titleBar.setTitle("销售订单打印模板设置");
		}else if("10".equals(type)){
			titleBar.setTitle("进货订单打印模板设置");
		}else if("11".equals(type)){
			titleBar.setTitle("核销单打印模板设置");
			// Type 11 gets no field rows in bindSettingData, so its field section is hidden.
			findViewById(R.id.ll_config_field).setVisibility(View.GONE);
		}

		// Sale types (1, 2, 9) and purchase types (3, 4, 10) need their tax switch before rows are
		// built, so handle sends the print-setting query once the switch arrives. Other types
		// query it at once.
		if("1".equals(type)||"2".equals(type)||"9".equals(type)){
			querySaleTaxRateIsOpenAndValue();
		}else if("3".equals(type)||"4".equals(type)|| "10".equals(type)){
			queryBuyTaxRateIsOpenAndValue();
		}else{
			try {
				settingService.queryPrintSetting(type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The default header is the company name, limited to 100 characters. With version type 1
		// the branch is added in parentheses, so company "A" and branch "B" give "A(B)".
		// bindSettingData overwrites this when a saved setting exists.
		FormRemarkEditText header = (FormRemarkEditText)findViewById(R.id.header);
		header.setMinLines(2);
		header.setMaxLength(100);
		String shopName = AppSession.getInstance().getCompanyName();
		if (1 == PermissionUtil.getVersionType()) {
			shopName = shopName + "(" + AppSession.getInstance().getBranchName() + ")";
		}
		header.setText(shopName);

		FormRemarkEditText footer = (FormRemarkEditText)findViewById(R.id.footer);
		footer.setMinLines(2);
		footer.setMaxLength(100);
		// The footer default is a thank-you line, plus a contact-phone line only when a phone is
		// set.
		if(StringUtils.isNotEmpty(AppSession.getInstance().getContactPhone())){
			footer.setText("谢谢惠顾！\n联系电话："+AppSession.getInstance().getContactPhone());
		}else{
			footer.setText("谢谢惠顾！");
		}

	}
	
	final void savePrintSetting(){
		DropDownView print_immediately = (DropDownView)findViewById(R.id.print_immediately);
		String nowPrint = print_immediately.getText();
		// An empty print-immediately choice is sent as "0".
		if(StringUtils.isEmpty(nowPrint))
			nowPrint = "0";
		FormRemarkEditText header = (FormRemarkEditText)findViewById(R.id.header);
		String headerStr = header.getText().toString();
		FormRemarkEditText footer = (FormRemarkEditText)findViewById(R.id.footer);
		String footerStr = footer.getText().toString();

		// Line breaks are stored as the "%&&*" marker, and bindSettingData turns the marker back
		// into line breaks, so both sides must use the same marker.
		headerStr = headerStr.replace("\n", "%&&*");
		footerStr = footerStr.replace("\n", "%&&*");
		try {
			// A second tap before the reply only shows the repeat-submit tip; handle clears the
			// flag when the save reply arrives.
			if(!submitting){
				submitting = true;
				// settingData is sent as it stands, so it carries row toggles and the flags forced
				// off for version type 2.
				settingService.savePrintSetting(type, nowPrint, widthType, headerStr, footerStr, settingData);
			}else{
				ToastUtil.showToast(PrintSettingActivity.this,getResources().getString(R.string.same_submit_tip),Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void bindSettingData(ServerResponse sr) throws JSONException {
	
		JSONObject jso = sr.getData().getJSONObject(ServerResponse.KEY_DATA);
		
		// HasData false means nothing is saved for this type. In that case every flag defaults to
		// "1", and the initData header, footer and width stay.
		boolean hasData = jso.getBoolean("HasData");
		List<String> itemNames = new ArrayList<>();
		List<String> itemNameSelectedList = new ArrayList<>();
		
		itemContainer = (LinearLayout)findViewById(R.id.list_view);
		
		if(hasData){
			settingData = jso.getJSONObject("SettingData");

			String nowPrint = PermissionUtil.getJsonString(settingData, "NowPrint");

			String WidthType = PermissionUtil.getJsonString(settingData, "WidthType");
			// The server encodes the width as "1" for 80 and "2" for 58; any other code keeps the
			// current widthType.
			if("1".equals(WidthType)){
				widthType = "80";
			}else if("2".equals(WidthType)){
				widthType = "58";
			}

			String topTitle = PermissionUtil.getJsonString(settingData, "TopTitle");
			topTitle = topTitle.replace("%&&*","\n");
			String bottomTitle = PermissionUtil.getJsonString(settingData, "BottomTitle");
			bottomTitle  = bottomTitle.replace("%&&*","\n");

			String field1 = PermissionUtil.getJsonString(settingData, "Field1");
			String field2 = PermissionUtil.getJsonString(settingData, "Field2");
			String field3 = PermissionUtil.getJsonString(settingData, "Field3");
			String field4 = PermissionUtil.getJsonString(settingData, "Field4");
			String field5 = PermissionUtil.getJsonString(settingData, "Field5");
			String field6 = PermissionUtil.getJsonString(settingData, "Field6");
			String field7 = PermissionUtil.getJsonString(settingData, "Field7");
			String field8 = PermissionUtil.getJsonString(settingData, "Field8");
			String field9 = PermissionUtil.getJsonString(settingData, "Field9");

			// The stored flags go in order, Field1 first, and row i below reads entry i. The label
			// order for each type therefore decides which FieldN each row controls.
			itemNameSelectedList.add(field1);
			itemNameSelectedList.add(field2);
			itemNameSelectedList.add(field3);
			itemNameSelectedList.add(field4);
			itemNameSelectedList.add(field5);
			itemNameSelectedList.add(field6);
			itemNameSelectedList.add(field7);
			itemNameSelectedList.add(field8);
			itemNameSelectedList.add(field9);
						
			DropDownView ddv = (DropDownView)findViewById(R.id.print_immediately);
			FormRemarkEditText header = (FormRemarkEditText)findViewById(R.id.header);
			FormRemarkEditText footer = (FormRemarkEditText)findViewById(R.id.footer);
			ddv.setText(nowPrint);
			header.setText(topTitle);
			footer.setText(bottomTitle);
			if ("58".equals(widthType)) {
				findViewById(R.id.fifty_eight_open).setVisibility(View.VISIBLE);
				findViewById(R.id.eighty_open).setVisibility(View.GONE);
			} else if ("80".equals(widthType)) {
				findViewById(R.id.fifty_eight_open).setVisibility(View.GONE);
				findViewById(R.id.eighty_open).setVisibility(View.VISIBLE);
			}
		}else{
			// With no saved setting, all nine flags start on. This matches the rows, which are all
			// selected because the stored list is empty.
			settingData = new JSONObject();
			settingData.put("Field1","1");
			settingData.put("Field2","1");
			settingData.put("Field3","1");
			settingData.put("Field4","1");
			settingData.put("Field5","1");
			settingData.put("Field6","1");
			settingData.put("Field7","1");
			settingData.put("Field8","1");
			settingData.put("Field9","1");
		}
		
		//求出需要显示的字段
		if("9".equals(type)){
			itemNames.add("销售类型");
			itemNames.add("折扣率（折扣额）");
			itemNames.add("折后税额");
			itemNames.add("其他费用");
			itemNames.add("备注");
			itemNames.add("门店");
			itemNames.add("商品规格");
		}else if("1".equals(type)){
			itemNames.add("销售类型");
			itemNames.add("出库仓库");
			itemNames.add("折扣率（折扣额）");
			itemNames.add("折后税额");
			itemNames.add("其他费用");
			itemNames.add("结算账户");
			itemNames.add("备注");
			itemNames.add("累计应收欠款");
			itemNames.add("商品规格");
		}else if("2".equals(type)){
			itemNames.add("销售类型");
			itemNames.add("入库仓库");
			itemNames.add("关联单号");
			itemNames.add("税额");
			itemNames.add("其他费用");
			itemNames.add("结算账户");
			itemNames.add("备注");
			itemNames.add("商品规格");
		}else if("10".equals(type)){
			itemNames.add("税额");
			itemNames.add("其他费用");
			itemNames.add("备注");
			itemNames.add("商品规格");
		}else if("3".equals(type)){
			itemNames.add("入库仓库");
			itemNames.add("税额");
			itemNames.add("其他费用");
			itemNames.add("结算账户");
			itemNames.add("备注");
			itemNames.add("商品规格");
		}else if("4".equals(type)){
			itemNames.add("出库仓库");
			itemNames.add("关联单号");
			itemNames.add("税额");
			itemNames.add("其他费用");
			itemNames.add("结算账户");
			itemNames.add("备注");
			itemNames.add("商品规格");
		}
		// This chain is separate from the one above, but each type code matches at most one branch
		// across both. Type 11 gets no labels at all.
		if("5".equals(type)){
			itemNames.add("关联单号");
			itemNames.add("入库仓库");
			itemNames.add("备注");
			itemNames.add("商品规格");
		}else if("6".equals(type)){
			itemNames.add("关联单号");
			itemNames.add("出库仓库");
			itemNames.add("物流信息");
			itemNames.add("备注");
			itemNames.add("商品规格");
		}else if("7".equals(type)){
			itemNames.add("优惠");
			itemNames.add("结算账户");
			itemNames.add("备注");
		}else if("8".equals(type)){
			itemNames.add("优惠");
			itemNames.add("结算账户");
			itemNames.add("备注");
		}
		
		for(int i=0;i<itemNames.size();i++){
			final ItemCheckView item = new ItemCheckView(this);
			item.setLabel(itemNames.get(i));
			// A row is off only when its stored flag is exactly "0"; a row beyond the stored list
			// is on.
			if(itemNameSelectedList.size()>i){
				if("0".equals(itemNameSelectedList.get(i))){
					item.setNameSelected(false);
				}else{
					item.setNameSelected(true);
				}
			}else{
				item.setNameSelected(true);
			}
			// 版本类型为2时隐藏仓库和税相关字段
			if(PermissionUtil.getVersionType() == 2&&(itemNames.get(i).contains("仓库")||itemNames.get(i).contains("税"))){
				item.setVisibility(View.GONE);
				item.setNameSelected(false);
				settingData.put("Field"+(i+1),"0");
			}
			// Row i toggles Field(i+1), the same key that was read above.
			item.setOnClickListener(new ItemClickListener(PrintSettingActivity.this,i,item));
			boolean isSaleLabel = false;
			boolean isBuyLabel = false;
			if ("1".equals(type)||"2".equals(type)||"9".equals(type)) {
				isSaleLabel = true;
			} else if ("3".equals(type)||"4".equals(type) || "10".equals(type)) {
				isBuyLabel = true;
			}
			// When the tax switch is 0, tax rows are hidden but their flags keep their loaded
			// values.
			if(isOpenSaleTaxRate==0&&isSaleLabel&&itemNames.get(i).contains("税")){
				item.setVisibility(View.GONE);
			}else if(isOpenPurchaseTaxRate==0&&isBuyLabel&&itemNames.get(i).contains("税")){
				item.setVisibility(View.GONE);
			}
			if("9".equals(type)){
				// The store row of a sales order shows only under version type 1 with store-view
				// permission.
				if(PermissionUtil.getVersionType() != 1 || !AppSession.getInstance().canViewStore()) {
					if (itemNames.get(i).contains("门店")) {
						item.setVisibility(View.GONE);
					}
				}
			}
			itemContainer.addView(item);
		}
		// For types 1 to 6, 9 and 10, the last row is product spec, which shows only on 80-wide
		// paper. Hiding it leaves its flag unchanged.
		if("80".equals(widthType)){
			if("10".equals(type)||"9".equals(type)||"1".equals(type)||"2".equals(type)||"3".equals(type)||
					"4".equals(type)||"5".equals(type)||"6".equals(type)){
				itemContainer.getChildAt(itemContainer.getChildCount()-1).setVisibility(View.VISIBLE);
			}
		}else{
			if("10".equals(type)||"9".equals(type)||"1".equals(type)||"2".equals(type)||"3".equals(type)||
					"4".equals(type)||"5".equals(type)||"6".equals(type)){
				itemContainer.getChildAt(itemContainer.getChildCount()-1).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void handle(Object data, MessageType messageType) {
		try {
			if(data instanceof ServerResponse){
				ServerResponse sr = (ServerResponse) data;
				// A failed reply shows the server message in a dialog, and a failed save also
				// clears submitting so the user can retry.
				if(!sr.getData().getBoolean(ServerResponse.KEY_SUCCESS)){
					if("ACT_savePrintSetting".equals(sr.getAction())){
						submitting = false;
					}
					sendMessageToActivity(sr.getData().getString(ServerResponse.KEY_MESSAGE),MessageType.SHOW_DIALOG);
				}
				else{
					// Tax replies store the switch from Data.ConfigValue and only then request the
					// print setting, so bindSettingData already has the switch when it hides tax
					// rows.
					if("ACT_Config_TaxRate_Sale".equals(sr.getAction())){
						JSONObject jsonObject = sr.getData().getJSONObject("Data");
						isOpenSaleTaxRate = jsonObject.getInt("ConfigValue");
						settingService.queryPrintSetting(type);
					}else if("ACT_Config_TaxRate_Buy".equals(sr.getAction())){
						JSONObject jsonObject = sr.getData().getJSONObject("Data");
						isOpenPurchaseTaxRate = jsonObject.getInt("ConfigValue");
						settingService.queryPrintSetting(type);
					}else if("ACT_getSettingByUserIdAndType".equals(sr.getAction())){
						bindSettingData(sr);
					}else if("ACT_savePrintSetting".equals(sr.getAction())){
						submitting = false;
						ToastUtil.showToast(PrintSettingActivity.this,sr.getData().getString(ServerResponse.KEY_MESSAGE),Toast.LENGTH_LONG);
						// A successful save shows the server message and closes the screen.
						finish();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fifty_eight_ll:
			findViewById(R.id.fifty_eight_open).setVisibility(View.VISIBLE);
			findViewById(R.id.eighty_open).setVisibility(View.GONE);

			// widthType is tested before it is updated, so the last row hides only on a real
			// change from 80. Before any rows exist, only the marks and widthType change.
			if ("80".equals(widthType) && itemContainer != null) {
				if ("10".equals(type) || "9".equals(type) || "1".equals(type) || "2".equals(type) || "3".equals(type) ||
						"4".equals(type) || "5".equals(type) || "6".equals(type)) {
				itemContainer.getChildAt(itemContainer.getChildCount()-1).setVisibility(View.GONE);
				}
			}
			widthType = "58";
			break;
		case R.id.eighty_ll:
			findViewById(R.id.fifty_eight_open).setVisibility(View.GONE);
			findViewById(R.id.eighty_open).setVisibility(View.VISIBLE);

			// Mirrors the 58 case: it shows the last row again only on a real change from 58.
			if ("58".equals(widthType) && itemContainer != null) {
				if ("10".equals(type) || "9".equals(type) || "1".equals(type) || "2".equals(type) || "3".equals(type) ||
						"4".equals(type) || "5".equals(type) || "6".equals(type)) {
					itemContainer.getChildAt(itemContainer.getChildCount()-1).setVisibility(View.VISIBLE);
				}
			}
			widthType = "80";
			break;
		case R.id.preview:
			Intent intent = new Intent();
			intent.setAction(IntentActions.PRINT_PREVIEW_ACTION);
			intent.putExtra("Type",type);
			// The preview gets real line breaks, not the save marker, and gets the flags as
			// settingData's JSON text once they are loaded.
			intent.putExtra("header",((FormRemarkEditText)findViewById(R.id.header)).getText());
			intent.putExtra("footer",((FormRemarkEditText)findViewById(R.id.footer)).getText());
			intent.putExtra("WidthType",widthType);
			intent.putExtra("DeviceIP", PermissionUtil.getIntentString(getIntent(),"DeviceIP"));
			if(settingData!=null)
				intent.putExtra("PrintItemNames",settingData.toString());
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_model);
		// initViews must run first because initData writes the title through titleBar.
		initViews();
		initData();
	}

	/** The title bar's save button. */
	static class SaveClickListener implements View.OnClickListener {
		private final PrintSettingActivity activity;

		SaveClickListener(PrintSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.savePrintSetting();
		}
	}

	/** A field row: turns printing of Field(index+1) on or off and shows its check mark. */
	static class ItemClickListener implements View.OnClickListener {
		private final PrintSettingActivity activity;
		private final int index;
		private final ItemCheckView item;

		ItemClickListener(PrintSettingActivity activity, int index, ItemCheckView item) {
			this.activity = activity;
			this.index = index;
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			String key = "Field" + (index + 1);
			// A stored "0" means off, so the click turns it on; any other value counts as on and
			// becomes "0". The check mark then follows the new value.
			boolean selected = "0".equals(PermissionUtil.getJsonString(activity.settingData, key));
			try {
				activity.settingData.put(key, selected ? "1" : "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			item.setNameSelected(selected);
		}
	}
}
