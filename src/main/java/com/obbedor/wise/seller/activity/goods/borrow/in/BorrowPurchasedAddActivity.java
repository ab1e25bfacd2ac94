/*
 * Turns lines of a borrowed-in bill into a purchase bill. It first asks for the account-set state,
 * and only builds the form once that reply allows it. The rows come from the static BorrowListData
 * list, one inflated view per row. Each row's price, quantity and tax rate are checked against the
 * unreturned quantity, the count precision and the serial-number rules before they are written
 * back to the list. Every write-back rebuilds all rows and recomputes the totals. Saving validates
 * the header, asks for the state again, and sends the bill from the state reply with each line's
 * selected serial numbers attached.
 */
package com.obbedor.wise.seller.activity.goods.borrow.in;

import com.obbedor.app.core.common.IntentActions;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FromDataPicker;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.PurchasedProductFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.service.AccountSelectRequest;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowPurchasedAddActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Static, so these outlive one instance of the screen; snList holds the serial numbers chosen
	 * for all lines, and cancelAndExit sets it back to null.
	 */
	public static JSONArray snList = null;
	public static int lastSnIndex = 0;
	/**
	 * Read and reset in onRestart, where it decides whether the pending serial selection is copied
	 * into the selected row's amount.
	 */
	public static boolean snReturned = false;
	private String logTag = "BorrowPurchasedAddActivity";
	BorrowInService borrowInService = null;
	AccountSelectRequest accountRequest = null;
	/**
	 * Decides which branch onStateResponse takes: true sends the bill, false checks the state and
	 * builds the form. It is set by the save button before saveBill asks for the state.
	 */
	boolean isSaveClicked = false;
	/**
	 * Assigned in updateTotals, not in initForm, so these are null until the list has been
	 * refreshed at least once; onStateResponse reads them when it saves.
	 */
	FormEditText shouldPayAmtView = null;
	FormEditText otherAmtView = null;
	FormEditText realPayAmtView = null;

	FormEditText otherView = null;
	private String borrowId = "";
	private String supplierId = "";
	private String warehouseId = "";
	String sourceBillId = "";

	private String productId = "";

	/**
	 * Maps each line's detail id, as a string, to its unreturned count as a Double; it is filled
	 * once in initForm and read by validateAndAdd to cap the quantity.
	 */
	Map unreturnedQty = new HashMap();
	String taxRate = "";
	String totalWithTax = "";
	boolean canEdit = true;
	String afterTaxAmt = "";
	String taxAmt = "";
	/**
	 * Index of the row the user last acted on. updateBorrowItem, toggleItemDetail and onRestart
	 * read it, so each click listener sets it before calling them.
	 */
	int selectedIndex = 0;

	private String totalAmt = "";
	/**
	 * Holds a single row's serial mode at a time. buildItemList overwrites it per row, so the row
	 * listeners reload it for their own row before any check uses it.
	 */
	int snType = 0;

	/**
	 * Filled in the same order as BorrowListData by buildItemList, so a row index is also a list
	 * index.
	 */
	List itemViews = null;

	String busiDetailId = "";

	// 显示完整信息的列表项
	View expandedView = null;
	/**
	 * Snapshot of the row's typed quantity and price, taken by the row's confirm button before
	 * validateAndAdd runs.
	 */
	String quantity = "";
	String price = "";

	/**
	 * productKey holds the line's product id. productIdKey holds the line's own "Id", which is the
	 * key used for unreturnedQty and for serial matching.
	 */
	String productKey = "";
	String productIdKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.borrow_purchased_save);

		borrowInService = new BorrowInService(this);
		accountRequest = new AccountSelectRequest(this);
		// The form is not built here: initForm runs only from onStateResponse, once the state
		// reply is not 0, 2 or 3.
		querySOBState();
	}

	/**
	 * 返回键点击的处理事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// When rows remain, leaving needs confirmation; the event itself is never read on this
		// path, which lets TitleBackListener pass null.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (BorrowListData.size() > 0) {
				confirm("您的数据未保存，确定离开?", "确定", "取消",
						new LeaveConfirmListener(this),
						new LeaveCancelListener(this));
			} else {
				this.finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Reads the bill keys from the intent, then indexes the unreturned quantities. It wires the
	 * buttons and the other-cost watcher, fills the header fields and draws the rows. It runs only
	 * after the account-set state was accepted.
	 */
	private void initForm() {
		borrowId = getIntent().getStringExtra(BorrowFieldKeys.BORROW_ID);
		supplierId = getIntent().getStringExtra(BorrowFieldKeys.SUPPLIER_ID);
		sourceBillId = getIntent().getStringExtra(BorrowFieldKeys.SOURCE_BILL_ID);
		warehouseId = getIntent().getStringExtra(BorrowFieldKeys.WAREHOUSE_ID);
		productId = getIntent().getStringExtra(BorrowFieldKeys.PRODUCT_ID);

		otherAmtView = ((FormEditText) findViewById(R.id.otherAmt));

		// Parses each line's unreturned count up front. A count that is not a number throws here,
		// before any row is drawn.
		int count = BorrowListData.size();
		for (int i = 0; i < count; i++) {
			Map item = BorrowListData.get(i);
			unreturnedQty.put(item.get(BorrowFieldKeys.DETAIL_ID).toString(),
					Double.parseDouble(item.get(BorrowFieldKeys.UNRETURNED_COUNT).toString()));
		}

		TitleBarView myTitleBar = (TitleBarView) findViewById(R.id.titleBar);
		myTitleBar.setTitle("借入转进货");

		// Its reply ("ACT_Config_Sn" in handle) either redraws the rows at once or first loads the
		// serial list for sourceBillId and redraws after that.
		queryIsOpenSn();

		((Button) findViewById(R.id.btnSave)).setOnClickListener(this);
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(this);
		myTitleBar.backLayout
				.setOnClickListener(new TitleBackListener(this));
		
		// Every edit of the other costs recomputes the totals through updateTotals.
		otherAmtView.addTextWatcher(new OtherAmtChangeListener(this));
		
		// 请求数据
		requestInitData();

		String userName = AppSession.getInstance().getUserName();
		((FormEditText) this.findViewById(R.id.createUser)).setText(userName);// 开单人
		((FormEditText) this.findViewById(R.id.createTime)).setText(DateUtil
				.getNowDateTime());// 开单时间
		((FormEditText) this.findViewById(R.id.export_warehouse))
				.setText(getIntent().getStringExtra(BorrowFieldKeys.WAREHOUSE_NAME));// 进货仓库
		((FormEditText) this.findViewById(R.id.supplierId)).setText(supplierId);// 供应商

		((Button) findViewById(R.id.more_btn)).setOnClickListener(this);
		// Seeds the working tax rate with the default when purchase tax is on. buildItemList
		// forces it to "0" when tax is off.
		if (isOpenPurchaseTaxRate == 1)
			taxRate = defaultPurchaseTaxRate;
		refreshItemList();
	}

	// 构建商品列表项
	private void buildItemList() {
		// Drops every old row view and inflates a fresh one per line, so any value typed but not
		// confirmed in a row is lost on each rebuild.
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();

		// A new list replaces the old one. The listener factories below index into it, so each row
		// must be added before they are called.
		itemViews = new ArrayList();
		int count = BorrowListData.size();
		for (int i = 0; i < count; i++) {
			View itemView = this.getLayoutInflater().inflate(
					R.layout.sale_save_merchandise_list_item, null);

			itemViews.add(itemView);

			Map item = BorrowListData.get(i);

			((TextView) itemView.findViewById(R.id.productName)).setText(String
					.valueOf(item.get(ProductKeys.PRODUCT_NAME)));
			((TextView) itemView.findViewById(R.id.product_id)).setText(item
					.get(ProductKeys.PRODUCT_ID).toString());
			((TextView) itemView.findViewById(R.id.buyPriceItem))
					.setText(StringUtils.toDisplayText(StringUtils
									.formatAmount(item.get(BorrowKeys.BUY_PRICE)) + "元"));
			((TextView) itemView.findViewById(R.id.buyCountItem))
					.setText(StringUtils
									.toDisplayText(StringUtils.formatAmount(item.get(BorrowKeys.BUY_COUNT)))
									+ StringUtils.toDisplayText((String) item
											.get(ProductKeys.UNIT_NAME)));

			EditText unitPrice = ((EditText) itemView.findViewById(R.id.price));
			unitPrice.setText(StringUtils.formatAmount(item.get(BorrowKeys.BUY_PRICE)));

			EditText qtyView = ((EditText) itemView.findViewById(R.id.amount));
			qtyView.setText(StringUtils.formatAmount(item.get(BorrowKeys.BUY_COUNT)));

			LinearLayout item_main = (LinearLayout) itemView
					.findViewById(R.id.list_main);

			LinearLayout taxRateGroup = (LinearLayout) itemView
					.findViewById(R.id.taxRateGroup);
			EditText taxRate = (EditText) itemView.findViewById(R.id.taxRate);
			TextView amountItem = (TextView) itemView
					.findViewById(R.id.buyAmtItem);

			String amtValue = item.get(BorrowKeys.BUY_AMT).toString(); // 金额
			String rateValue = item.get(BorrowKeys.TAX_RATE).toString(); // 税率

			// Amount after tax is amount plus amount times rate / 100; for example, 200 at rate 6
			// gives 200 + 12 = 212.
			afterTaxAmt = StringUtils.formatAmount(StringUtils.toDouble(amtValue)
					+ StringUtils.toDouble(amtValue) * StringUtils.toDouble(rateValue) / 100);

			LinearLayout taxamt_group = (LinearLayout) itemView
					.findViewById(R.id.taxamt_group);

			amountItem.setText(StringUtils.toDisplayText(StringUtils.formatAmount(amtValue)) + "元");

			// The local EditText named taxRate hides the field of the same name, which is why the
			// field is written through this.taxRate.
			if (isOpenPurchaseTaxRate == 1) {
				// 开启
				taxamt_group.setVisibility(View.VISIBLE);
				taxRateGroup.setVisibility(View.VISIBLE);

			} else {
				// 关闭
				taxRateGroup.setVisibility(View.GONE);
				taxamt_group.setVisibility(View.GONE);
				this.taxRate = "0";
			}

			taxRate.setText(BorrowListData.get(i).get(BorrowKeys.TAX_RATE).toString());

			EditText afterTaxAtmt = (EditText) itemView
					.findViewById(R.id.afterTaxAmt);

			// Tax shown for the row is quantity × price × rate / 100, read back from the fields
			// just filled; for example, 2 × 50 × 6 / 100 = 6.
			afterTaxAtmt.setText(afterTaxAmt);
			((TextView) itemView.findViewById(R.id.taxamt_value))
					.setText(StringUtils.formatAmount(StringUtils.toDouble(
							qtyView.getText().toString()).doubleValue()
							* StringUtils.toDouble(unitPrice.getText().toString())
									.doubleValue()
							* StringUtils.toDouble(taxRate.getText().toString())
									.doubleValue() / 100));

			// The watchers are attached after the initial setText calls, so filling the row does
			// not trigger them.
			unitPrice.addTextChangedListener(createItemWatcher("price", i));
			qtyView.addTextChangedListener(createItemWatcher("amount", i));
			taxRate.addTextChangedListener(createItemWatcher("taxRate", i));

			item_main.setOnClickListener(new ItemClickListener(this, i));

			Button btnSub = (Button) itemView.findViewById(R.id.short_btn);
			Button btnAdd = (Button) itemView.findViewById(R.id.plus_btn);

			btnSub.setOnClickListener(createItemButtonListener("short_btn", i));
			btnAdd.setOnClickListener(createItemButtonListener("plus_btn", i));
			((Button) itemView.findViewById(R.id.submit)).setOnClickListener(createItemButtonListener(
							"submit", i));

			// Holds the row view itself, not its index, so the delete dialog can look up the row's
			// current position when confirmed.
			item_main.setOnLongClickListener(new ItemLongClickListener(this,
					listView, itemView, qtyView, unitPrice));

			// 更新序列号按钮
			snType = StringUtils.toInt((item.get(ProductKeys.SN_MANAGE_TYPE).toString()));
			// snType was set from this row just above; updateSnButtons reads the field, so the
			// order of these two lines matters.
			updateSnButtons(i);
			listView.addView(itemView);
		}
	}

	/**
	 * 校验并更新当前编辑的商品项
	 */
	final void validateAndAdd() {
		// Checks run in this order: field formats, the unreturned cap, integer precision, then
		// serial numbers. The first failure shows an alert and stops before the line is changed.
		JSONArray data = new JSONArray();
		try {
			data.put(new JSONObject().put(FieldValidator.FIELD_NAME, "单价")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, price)
					.put(FieldValidator.NUMBER_TYPE, 4));
			data.put(new JSONObject().put(FieldValidator.FIELD_NAME, "数量")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, quantity)
					.put(FieldValidator.NUMBER_TYPE, 14));

			if (isOpenPurchaseTaxRate == 1) {
				data.put(new JSONObject().put(FieldValidator.FIELD_NAME, "税率")
						.put(FieldValidator.REQUIRED, true)
						.put(FieldValidator.VALUE, taxRate)
						.put(FieldValidator.NUMBER_TYPE, 5));
			}

			JSONObject validateObj = FieldValidator.validate(data);
			if (!validateObj.getBoolean(FieldValidator.IS_VALID)) {
				alert(validateObj.getString(FieldValidator.MESSAGE));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Compares against the unreturned count stored for the line's "Id"; for example, 5 typed
		// with 3 unreturned is rejected.
		if (Double.parseDouble(quantity) > (Double) unreturnedQty
				.get(productIdKey)) {
			alert("转进货数量不能超过未归还数量");
			return;
		}

		// Defaults to "1". If several lines share the product, the last match in the list wins. A
		// precision of "0" means the quantity must be whole, so "2.5" is rejected.
		String precision = "1";
		int count = BorrowListData.size();
		for (int i = 0; i < count; i++) {
			precision = productKey.equals(BorrowListData.get(i)
					.get(PurchasedProductFieldKeys.PRODUCT_ID).toString()) ? (BorrowListData
					.get(i)).get(PurchasedProductFieldKeys.COUNT_PRECISION).toString() : precision;
		}

		if ("0".equals(precision) && (!DateUtil.isInteger(quantity))) {
			alert("该商品数量必须输入整数");
			return;
		}

		// Only when serials are on. A passing check merges the pending selection into snList, and
		// the pending selection is then cleared so it is not merged again.
		try {
			if (isOpenSn) {
				if (!checkSnCount(productKey)) {
					return;
				}
				// Cleared only after checkSnCount passes, so a failed check keeps the selection
				// for the next try.
				perSelectedSerialIds = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		updateBorrowItem();
		return;
	}

	/**
	 * Writes the confirmed values into the selected line and rebuilds the whole list, which also
	 * refreshes the totals.
	 */
	private void updateBorrowItem() {
		BorrowListData.get(selectedIndex).put(BorrowKeys.BUY_COUNT, quantity);
		BorrowListData.get(selectedIndex).put(BorrowKeys.BUY_PRICE, price);
		// Amount before tax is count × price; for example, 3 × 20 gives 60.
		BorrowListData.get(selectedIndex)
				.put(BorrowKeys.BUY_AMT,
						StringUtils.toDouble(""
								+ BorrowListData.get(selectedIndex)
										.get(BorrowKeys.BUY_COUNT))
								* StringUtils.toDouble(""
										+ (BorrowListData
												.get(selectedIndex))
												.get(BorrowKeys.BUY_PRICE)));
		BorrowListData.get(selectedIndex).put(ProductKeys.TAX_RATE, taxRate);
		BorrowListData.get(selectedIndex).put(ProductKeys.AFTER_TAX_AMT,
				afterTaxAmt);
		BorrowListData.get(selectedIndex).put(ProductKeys.TAX_AMT, taxAmt);
		// Rebuilds every row from the list, so fields typed in other rows but not yet confirmed
		// are reset to their stored values.
		refreshItemList();
	}

	/**
	 * Every button of a row shares the row's amount field. The action name picks the behaviour:
	 * "short_btn", "plus_btn" or "submit".
	 */
	public View.OnClickListener createItemButtonListener(String strTxt, int idx) {
		View itemView = (View) itemViews.get(idx);
		EditText edt;

		edt = (EditText) itemView.findViewById(R.id.amount);
		return new ItemButtonClickListener(this, strTxt, edt, idx, itemView);
	}

	public void requestInitData() {
		// Sets today's date and asks for a new purchase bill number for the session's business
		// type. The reply fills the number field in onBuyNoLoaded.
		try {
			// 开单日期
			String date = DateUtil.getToday();
			((FromDataPicker) findViewById(R.id.buyDate)).setText(date);
			// 获取进货单编号
			String busiType = AppSession.getInstance().getBusiType();
			String specNo = AppSession.getInstance().getSpecNo();
			borrowInService.queryBuyNo(ActionConstants.BILL_TYPE_BUY, busiType, specNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the serial buttons for the row from snType. 0 keeps the normal quantity controls. 1
	 * forces a serial choice and locks the amount, because its value comes from the chosen serials
	 * in onRestart. 2 allows both.
	 */
	public void updateSnButtons(int idx) {
		View itemView = (View) itemViews.get(idx);
		Button btnSub = (Button) itemView.findViewById(R.id.short_btn);
		Button btnAdd = (Button) itemView.findViewById(R.id.plus_btn);
		EditText edt = (EditText) itemView.findViewById(R.id.amount);
		Button btnSelectSn = (Button) itemView
				.findViewById(R.id.select_sn_btn);
		Button btnMustSelectSn = (Button) itemView
				.findViewById(R.id.must_select_sn_btn);

		// With serials off, both serial buttons are hidden and the quantity controls keep their
		// layout state.
		if (!isOpenSn) {
			btnSelectSn.setVisibility(View.GONE);
			btnMustSelectSn.setVisibility(View.GONE);
		} else {
			switch (snType) {
			case 0:
				btnSelectSn.setVisibility(View.GONE);
				btnMustSelectSn.setVisibility(View.GONE);
				btnSub.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
				edt.setFocusable(true);
				break;
			case 1: // 启用
				btnSelectSn.setVisibility(View.GONE);
				btnMustSelectSn.setVisibility(View.VISIBLE);
				btnSub.setVisibility(View.GONE);
				btnAdd.setVisibility(View.GONE);
				edt.setFocusable(false);
				break;
			case 2: // 选填
				btnSelectSn.setVisibility(View.VISIBLE);
				btnMustSelectSn.setVisibility(View.GONE);
				btnSub.setVisibility(View.VISIBLE);
				btnAdd.setVisibility(View.VISIBLE);
				edt.setFocusable(true);
				break;
			// Any other mode leaves the views as the layout set them, but the listeners below are
			// still attached.
			default:
				break;
			}
			btnSelectSn
					.setOnClickListener(new SelectSnClickListener(this, idx,
							edt));
			btnMustSelectSn.setOnClickListener(new MustSelectSnClickListener(
					this, idx, edt));
		}
	}

	/**
	 * Expects the reply's Data object to carry the bill number under "BillNo"; a missing key
	 * throws JSONException up to handle.
	 */
	public void onBuyNoLoaded(ServerResponse sr) throws JSONException {
		JSONObject respObj = sr.getResult();
		String buyNo = respObj.getJSONObject(ServerResponse.DATA).getString(
				"BillNo");

		((FormEditText) findViewById(R.id.buyNo)).setText(buyNo);
	}

	/**
	 * Rebuilds snList from the pending selection for this product and line, then checks the count
	 * against the quantity. Mode 1 needs an exact match and mode 2 needs no more serials than the
	 * quantity; for example, quantity 3 with 2 serials fails in mode 1 but passes in mode 2.
	 */
	public boolean checkSnCount(String productId) throws JSONException {
		// Starts an empty list so the counting below can run before any serials were loaded.
		if (snList == null) {
			snList = new JSONArray();
		}

		if (perSelectedSerialIds != null) {
			if (perSelectedSerialIds != null) {
				if (snType == 2
						&& perSelectedSerialIds.size() != 0
						&& perSelectedSerialIds.get(0)
								.get(CommonFieldKeys.PRODUCT_ID).toString()
								.equals(productId)
						&& perSelectedSerialIds.get(0)
								.get(CommonFieldKeys.BUSI_DETAIL_ID).toString()
								.equals(busiDetailId)
						&& StringUtils.toInt(quantity) < perSelectedSerialIds
								.size()) {
					alert("序列号数量不能超过商品数量");
					return false;
				}

				// Keeps every entry that belongs to another product, or to another line of the
				// same product, so only this line's entries get replaced.
				JSONArray tempJsonArray = new JSONArray();
				for (int i = 0; i < snList.length(); i++) {
					JSONObject temp = snList.getJSONObject(i);
					if (!productId.equals(temp.getString(CommonFieldKeys.PRODUCT_ID))) {
						tempJsonArray.put(temp);
					} else if (productId.equals(temp
							.getString(CommonFieldKeys.PRODUCT_ID))) {
						if (!temp.getString("BusiDetailId").equals(busiDetailId)) {
							tempJsonArray.put(temp);
						}
					}
				}

				// The pending selection is applied only when its first entry belongs to this
				// product and line; a selection made for another row leaves this line's old
				// entries out.
				if (perSelectedSerialIds.size() != 0
						&& perSelectedSerialIds.get(0)
								.get(CommonFieldKeys.PRODUCT_ID).toString()
								.equals(productId)
						&& perSelectedSerialIds.get(0)
								.get(CommonFieldKeys.BUSI_DETAIL_ID).toString()
								.equals(busiDetailId)) {
					for (int i = 0; i < perSelectedSerialIds.size(); i++) {
						JSONObject tempJsonObject = new JSONObject();
						tempJsonObject.put("SerialId",
								perSelectedSerialIds.get(i)
										.get("serialId"));
						tempJsonObject.put("ProductId",
								perSelectedSerialIds.get(i)
										.get("ProductId"));
						tempJsonObject.put("BusiDetailId",
								perSelectedSerialIds.get(i)
										.get("BusiDetailId"));
						tempJsonArray.put(tempJsonObject);
					}
				}

				// Replaces the shared list. This line's previous serials are gone whether or not
				// new ones were added.
				snList = tempJsonArray;
			}
		}

		if (snList == null && snType == 1
				&& (!quantity.equals("0"))) {
			alert("商品序列号启用必填，商品数量需和序列号数量保持一致");
			return false;
		} else {
			// Counts the entries that match both the product and the line's detail id.
			int count = 0;
			int snCount = snList.length();

			for (int i = 0; i < snCount; i++) {
				JSONObject tempJsonObject = snList.getJSONObject(i);
				if (tempJsonObject.getString(CommonFieldKeys.PRODUCT_ID).equals(
						productId)
						&& tempJsonObject.getString(CommonFieldKeys.BUSI_DETAIL_ID)
								.equals(busiDetailId)) {
					count++;
				}
			}

			// toInt on the quantity means a typed "2.0" is compared as whatever StringUtils.toInt
			// returns for it.
			if (snType == 1 && count != StringUtils.toInt(quantity)) {
				alert("商品序列号启用必填，商品数量需和序列号数量保持一致");
				return false;
			} else if (snType == 2 && count > StringUtils.toInt(quantity)) {
				alert("商品序列号启用选填，序列号数量不能大于商品数量");
				return false;
			}
		}

		return true;
	}

	/**
	 * Gathers the row's tax, amount, price and result views into one watcher. The field name tells
	 * which input the watcher sits on, but its computation reads all three.
	 */
	public TextWatcher createItemWatcher(final String strTxt, final int idx) {
		View itemView = (View) itemViews.get(idx);

		EditText taxRateEdt = (EditText) itemView.findViewById(R.id.taxRate);

		EditText afterTaxEdt = (EditText) itemView
				.findViewById(R.id.afterTaxAmt);
		
		EditText amount = (EditText) itemView.findViewById(R.id.amount);
		
		EditText price = (EditText) itemView.findViewById(R.id.price);

		TextView item_taxamt = (TextView) itemView
				.findViewById(R.id.taxamt_value);

		return new ItemTextWatcher(this, strTxt, taxRateEdt, amount, price, afterTaxEdt, item_taxamt, itemView);
	}

	/**
	 * Clears the shared serial state so a later opening of this screen does not start with this
	 * bill's choices.
	 */
	public void cancelAndExit() {
		snList = null;
		perSelectedSerialIds = null;
		finish();
	}

	/**
	 * Stores the state for canChangeStore and the checks below. With isSaveClicked set it sends
	 * the bill; otherwise it either blocks the screen or builds the form.
	 */
	public void onStateResponse(ServerResponse sr) throws JSONException {
		JSONObject respObj = sr.getResult();
		state = respObj.getInt(ServerResponse.DATA);

		// True only after the save button passed header validation, so this path runs after
		// saveBill, not on the first load.
		if (isSaveClicked) {
			// The true argument and the checks inside canChangeStore decide whether saving may go
			// on.
			if (canChangeStore(this, true)) {
				String date = ((FromDataPicker) findViewById(R.id.buyDate))
						.getText();
				String userId = AppSession.getInstance().getUserId();
				// each line's borrowed numbers bought (SNList), as the purchase's save reads them
				for (Map line : BorrowListData) {
					// Collects the snList entries whose "BusiDetailId" equals the line's "Id". A
					// line with no serials gets an empty array, and a null snList gives every line
					// an empty array.
					JSONArray sns = new JSONArray();
					for (int i = 0; snList != null && i < snList.length(); i++)
						if (snList.getJSONObject(i).getString("BusiDetailId").equals(PermissionUtil.getMapValue(line, "Id"))) sns.put(snList.getJSONObject(i));
					line.put("SNList", sns);
				}
				// The amounts are sent as the text of their fields, so they are whatever
				// updateTotals or the user last wrote there. The success reply comes back to
				// handle as "SaleAndStorageBusiness.saveBuyBill".
				borrowInService.saveBuyBill("", warehouseId, "", shouldPayAmtView.getText(), otherAmtView.getText(),
						((FormEditText) findViewById(R.id.buyNo)).getText(), date, supplierId, userId, userId, totalAmt,
						realPayAmtView.getText(), "", AppSession.getInstance().getContactId(), AppSession.getInstance().getSobId(),
						BorrowListData, sourceBillId, "0", isOpenPurchaseTaxRate, ((FormEditText) findViewById(R.id.rateAmt)).getText());
				// Cleared as soon as the request is sent; the serials already travel inside
				// BorrowListData as SNList.
				perSelectedSerialIds = null;
			}
		} else {
			// States 0, 2 and 3 each show an alert whose listener closes the screen, so the form
			// is never built for them.
			if (state == 0) {
				alert("当前账套为期初状态，请先进行开账操作！",
						"确定", new BillOpenNoticeListener(BorrowPurchasedAddActivity.this));
				return;
			} else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能",
						new BillClosedNoticeListener(BorrowPurchasedAddActivity.this));
				return;
			} else if (3 == state) {
				// Users allowed to unlock get a choice to go and unlock; others only get a notice.
				// Either way the screen closes afterwards.
				if (PermissionUtil.canUnlockSob()) {
					confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。",
							"去解锁", "取消", new UnlockConfirmListener(
									BorrowPurchasedAddActivity.this),
							new UnlockCancelListener(
									BorrowPurchasedAddActivity.this));
				} else {
					alert("当前账套为锁定状态，不能进行该操作",
							new BillLockedNoticeListener(
									BorrowPurchasedAddActivity.this));
				}
				return;
			} else {
				// Any other state, such as the 1 set after opening the account set, builds the
				// form.
				initForm();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by view id; only these three views register this activity as their
		// listener.
		switch (v.getId()) {
		case R.id.more_btn:
			Button moreBtn = (Button) findViewById(R.id.more_btn);
			LinearLayout moreInfo = (LinearLayout) findViewById(R.id.more_infor);
			moreInfo.setVisibility(View.VISIBLE);
			moreBtn.setVisibility(View.GONE);

			break;
		case R.id.btnSave:
			// Set before validation, so a later state reply takes the saving branch even if
			// validation fails here.
			isSaveClicked = true;
			// 校验表单
			saveBill();
			break;
		case R.id.btnCancel:
			cancelAndExit();
			break;
		}
	}

	/**
	 * Marks the list screens for reload before closing, so the new bill shows up there.
	 */
	public void exitAfterSave() {
		// 设置进货单列表需更新
		BaseListActivity.needReload = true;
		this.finish();
	}

	/**
	 * Validates the bill number, date and payment. If they pass, it asks for the account-set state
	 * again; the actual send happens in onStateResponse because isSaveClicked is set. Any
	 * exception is printed and nothing is sent.
	 */
	public void saveBill() {
		try {
			String date = ((FromDataPicker) findViewById(R.id.buyDate))
					.getText(); // 进货日期
			String realPay_dou = ((FormEditText) findViewById(R.id.realPayAmt)).getText(); // 本次付款金额
			String buyNo = ((FormEditText) findViewById(R.id.buyNo))
					.getText();

			JSONArray data = new JSONArray();
			data.put(new JSONObject().put(FieldValidator.FIELD_NAME,
					"进货编号").put(FieldValidator.REQUIRED,
					true).put(FieldValidator.VALUE, buyNo).put(
					FieldValidator.STRING_TYPE, 4));
			data.put(new JSONObject().put(FieldValidator.FIELD_NAME,
					"进货日期").put(FieldValidator.REQUIRED,
					true).put(FieldValidator.VALUE, date).put(
					FieldValidator.STRING_TYPE, 2));
			data.put(new JSONObject().put(FieldValidator.FIELD_NAME, "本次付款金额")
					.put(FieldValidator.REQUIRED, true).put(
							FieldValidator.VALUE, realPay_dou).put(
							FieldValidator.NUMBER_TYPE, 4));

			// The account entry is marked required only when the payment is above zero; for
			// example, a payment of 0 leaves it optional.
			data.put(new JSONObject().put(FieldValidator.FIELD_NAME, "付款账户")
					.put(FieldValidator.REQUIRED, StringUtils.toDouble(realPay_dou) > 0).put(FieldValidator.VALUE, "")
					.put(FieldValidator.STRING_TYPE, 2));

			JSONObject validateObj = FieldValidator.validate(data);
			if (!validateObj.getBoolean(FieldValidator.IS_VALID)) {
				alert(validateObj.getString(FieldValidator.MESSAGE));
			} else {
				// Re-checks the state before saving, since it may have changed while the form was
				// open.
				querySOBState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新商品列表，如果无可用于售商品 则隐藏商品列表
	 */
	public void refreshItemList() {
		// Both branches recompute the totals and hide the soft keyboard; only a non-empty list is
		// redrawn. For an empty list, the list and the button bar are hidden.
		if (BorrowListData.size() > 0) {
			// 显示列表
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			buildItemList();
			updateTotals();
		} else {
			// 隐藏列表
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			updateTotals();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * 更新金额
	 */
	public void updateTotals() {
		// Sums each line's stored amount before tax, and that amount plus its tax, then derives
		// the payable amounts from those sums plus the other costs.
		int count = BorrowListData.size();
		Map item;
		double 累计未含税 = 0;
		double 累计含税 = 0;

		for (int i = 0; i < count; i++) {
			item = BorrowListData.get(i);
			String taxRate = String.valueOf(item.get(BorrowKeys.TAX_RATE));
			double 未含税金额 = StringUtils.toDouble(String.valueOf(item
					.get(BorrowKeys.BUY_AMT)));

			累计未含税 += 未含税金额;
			// For example, a line amount of 100 at rate 13 adds 100 to the net sum and 113 to the
			// gross sum.
			累计含税 += (未含税金额 + 未含税金额 * StringUtils.toDouble(taxRate) / 100);
		}

		String otherAmtStr = ((FormEditText) findViewById(R.id.otherAmt))
				.getText().toString();

		totalWithTax = StringUtils.formatAmount(累计含税);
		totalAmt = StringUtils.formatAmount(累计未含税);
		((FormEditText) this.findViewById(R.id.buyAmt)).setText(StringUtils
				.formatAmount(累计未含税));
		shouldPayAmtView = (FormEditText) findViewById(R.id.purchased_shouldPayAmt);
		realPayAmtView = (FormEditText) this.findViewById(R.id.realPayAmt);
		// With tax on, the payable is the gross sum plus other costs; for example, 113 + 5 = 118.
		// With tax off, the net sum is used instead. Both modes copy the payable into the paid
		// field, overwriting any payment the user typed.
		if (isOpenPurchaseTaxRate == 1) {
			// 开启
			((FormEditText) this.findViewById(R.id.buyAmt))
					.setText(totalAmt);
			double shouldPayAmtDou = StringUtils.toDouble(otherAmtStr)
					+ 累计含税;
			shouldPayAmtView.setText(StringUtils.formatAmount(shouldPayAmtDou));
			realPayAmtView.setText(StringUtils.formatAmount(shouldPayAmtDou));
		} else {
			// 关闭
			((FormEditText) this.findViewById(R.id.buyAmt))
					.setText(StringUtils.formatAmount(累计未含税));
			String shouldPayAmtStr = StringUtils.formatAmount(StringUtils
					.toDouble(otherAmtStr).doubleValue() + 累计未含税);
			shouldPayAmtView.setText(shouldPayAmtStr);
			realPayAmtView.setText(shouldPayAmtStr);
		}

		// The tax total is the gross sum minus the net sum; for example, 113 − 100 = 13.
		if (1 == isOpenPurchaseTaxRate) {
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt))
					.setText(StringUtils.formatAmount(累计含税 - 累计未含税));
		} else {
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
		}
	}

	/**
	 * 切换展开或隐藏商品详细信息
	 */
	public void toggleItemDetail() {
		// Keeps at most one row open. Tapping another row closes the open one and opens the new
		// one. Tapping the open row closes it, and tapping with none open opens it.
		View itemView = (View) itemViews.get(selectedIndex);
		ImageView arrowIcon = (ImageView) itemView
				.findViewById(R.id.arrow_icon);
		LinearLayout infoPanel = (LinearLayout) itemView
				.findViewById(R.id.more_info);
		EditText qtyView = (EditText) itemView.findViewById(R.id.amount);
		// Switching rows drops the pending serial selection, so it cannot be merged into the newly
		// chosen line.
		if (expandedView != null && !expandedView.equals(itemView)) {
			perSelectedSerialIds = null;
			ImageView expandedArrow = (ImageView) expandedView
					.findViewById(R.id.arrow_icon);
			LinearLayout expandedPanel = (LinearLayout) expandedView
					.findViewById(R.id.more_info);
			expandedPanel.setVisibility(View.GONE);
			expandedArrow
					.setImageResource(R.drawable.list_item_arrow_black_down);
		} else if (expandedView != null && expandedView.equals(itemView)) {
			perSelectedSerialIds = null;
			infoPanel.setVisibility(View.GONE);
			arrowIcon
					.setImageResource(R.drawable.list_item_arrow_black_down);
			expandedView = null;
			return;
		}
		// Opens the panel and moves focus to the amount field of the row just opened.
		if (infoPanel.getVisibility() == View.GONE) {
			infoPanel.setVisibility(View.VISIBLE);
			arrowIcon.setImageResource(R.drawable.list_item_arrow_black_up);
			expandedView = itemView;
			qtyView.requestFocus();
		}
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			// Dispatches successful replies by their action name. Failed replies show their
			// message in a dialog, and JSON errors are printed and otherwise ignored.
			if (data instanceof ServerResponse) {
				ServerResponse sr = (ServerResponse) data;
				JSONObject respObj = sr.getResult();
				if (respObj.getBoolean(ServerResponse.IS_SUCCESS)) {
					// The state reply handles both the first load and the save.
					if (BorrowInService.ACT_QUERY_SOB_STATE.equals(sr.getAction())) {
						onStateResponse(sr);
					} else if (BorrowInService.ACT_GET_BUY_NO.equals(sr.getAction())) {
						onBuyNoLoaded(sr);
					} else if (ActionConstants.ACT_OPEN_SOB.equals(sr.getAction())) {
						sendMessageToActivity(respObj
								.getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);
						// After the account set is opened, the state is set to 1 locally and in
						// the session without asking the server again.
						state = 1;
						AppSession.getInstance().setSobState(state);
					} else if (("SaleAndStorageBusiness.saveBuyBill")
							.equals(sr.getAction())) {
						Toast.makeText(this,
								respObj.getString(ServerResponse.MESSAGE),
								Toast.LENGTH_LONG).show();
						exitAfterSave();
					} else if (("ACT_Config_Sn").equals(sr.getAction())) {

						// Reads the serial setting. 0 turns serials off and redraws at once; 1
						// turns them on and loads this bill's serials before redrawing. Any other
						// value changes nothing.
						int result = respObj.getJSONObject("Data").getInt(
								"ConfigValue");
						if (result == 0) {
							isOpenSn = false;
							refreshItemList();
						} else if (result == 1) {
							isOpenSn = true;
							borrowInService
									.querySnList(sourceBillId);
						}
					} else if (("ACT_Product_QueryBorrowInSnList").equals(sr
							.getAction())) {
						// Replaces the shared list with the serials loaded for the bill, then
						// redraws so each row's serial buttons match.
						snList = respObj.getJSONArray(ServerResponse.DATA);
						refreshItemList();
					}
				} else {
					// The server's message is shown in a dialog, and the form state stays as it
					// was.
					sendMessageToActivity(respObj
							.getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新加载序列号选中数量
	 */
	@Override
	protected void onRestart() {
		// After the serial picker returns, copies the selection count into the selected row. In
		// mode 1 it always sets the count. In mode 2 it only raises a lower amount; for example,
		// amount 1 with 3 serials becomes 3, while 5 stays 5.
		if (snReturned) {
			if (perSelectedSerialIds != null && BorrowListData.size() != 0) {
				View view = (View) itemViews.get(selectedIndex);
				EditText edt = (EditText) view.findViewById(R.id.amount);

				// Uses snType as last set by the serial button of this row.
				switch (snType) {
				case 1:
					edt.setText("" + perSelectedSerialIds.size());
					break;
				case 2:
					if (StringUtils.toInt(edt.getText().toString()) < perSelectedSerialIds
							.size()) {
						edt.setText("" + perSelectedSerialIds.size());
					}
				}
			}
			snReturned = false;
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** OK of "数据未保存，确定离开?": drops the rows and leaves. */
	static class LeaveConfirmListener implements DialogInterface.OnClickListener {
		/**
		 * Each listener keeps the activity it acts on and is static, so it reaches the screen only
		 * through this reference.
		 */
		final BorrowPurchasedAddActivity a;

		LeaveConfirmListener(BorrowPurchasedAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The shared static list is cleared before leaving, so the next screen that reads it
			// starts empty.
			BorrowListData.clear();
			a.cancelAndExit();
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class LeaveCancelListener implements DialogInterface.OnClickListener {
		final BorrowPurchasedAddActivity a;

		LeaveCancelListener(BorrowPurchasedAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** The back button: asks before leaving unsaved rows. */
	static class TitleBackListener implements View.OnClickListener {
		final BorrowPurchasedAddActivity a;

		TitleBackListener(BorrowPurchasedAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// Routes through onKeyDown so the title back button follows the same confirm-or-leave
			// rule as the hardware key.
			a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		}
	}

	/** The other costs: the totals follow them. */
	static class OtherAmtChangeListener implements android.text.TextWatcher {
		final BorrowPurchasedAddActivity a;

		OtherAmtChangeListener(BorrowPurchasedAddActivity a) {
			this.a = a;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Runs after each edit, so the payable amounts follow the other costs as they are typed.
		 */
		public void afterTextChanged(android.text.Editable s) {
			a.updateTotals();
		}
	}

	/** A product row: shows or hides its amount, price and tax. */
	static class ItemClickListener implements View.OnClickListener {
		final BorrowPurchasedAddActivity a;
		final int position;

		ItemClickListener(BorrowPurchasedAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		/**
		 * Records which row was tapped before toggling, since toggleItemDetail reads
		 * selectedIndex.
		 */
		public void onClick(View v) {
			a.selectedIndex = position;
			a.toggleItemDetail();
		}
	}

	/** A long press on a row: asks whether to leave the product out of the purchase. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final BorrowPurchasedAddActivity a;
		final LinearLayout list;
		final View row;
		final EditText amount;
		final EditText price;

		ItemLongClickListener(BorrowPurchasedAddActivity a, LinearLayout list, View row, EditText amount, EditText price) {
			this.a = a;
			this.list = list;
			this.row = row;
			this.amount = amount;
			this.price = price;
		}

		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Looks up the row's current position. A row from an older rebuild is no
					// longer in itemViews, so the -1 guard then removes nothing.
					int index = a.itemViews.indexOf(row);
					if (index >= 0) {
						BorrowListData.remove(index);
						a.refreshItemList();
					}
				}
			});
			return true;
		}
	}

	/** The minus, plus and "确定" buttons of a row. */
	static class ItemButtonClickListener implements View.OnClickListener {
		final BorrowPurchasedAddActivity a;
		final String action;
		final EditText amount;
		final int position;
		final View row;

		ItemButtonClickListener(BorrowPurchasedAddActivity a, String action, EditText amount, int position, View row) {
			this.a = a;
			this.action = action;
			this.amount = amount;
			this.position = position;
			this.row = row;
		}

		/**
		 * The minus and plus buttons only change the amount text, and the row's watcher updates
		 * its tax. The stored line changes only through the confirm button.
		 */
		public void onClick(View v) {
			double count = StringUtils.toDouble(amount.getText().toString());
			if ("short_btn".equals(action)) {
				// Minus never goes below 1; for example, 3 becomes 2 and 1.5 becomes 1.
				amount.setText(StringUtils.formatNumber(count - 1 < 1 ? 1 : count - 1));
			} else if ("plus_btn".equals(action)) {
				amount.setText(StringUtils.formatNumber(count + 1));
			} else {
				// Copies the row's inputs into the activity fields that validateAndAdd,
				// checkSnCount and updateBorrowItem read.
				a.selectedIndex = position;
				a.quantity = amount.getText().toString();
				a.price = ((EditText) row.findViewById(R.id.price)).getText().toString();
				a.taxRate = ((EditText) row.findViewById(R.id.taxRate)).getText().toString();
				a.afterTaxAmt = ((EditText) row.findViewById(R.id.afterTaxAmt)).getText().toString();
				a.taxAmt = ((TextView) row.findViewById(R.id.taxamt_value)).getText().toString();
				// the line's product and its borrowing line (Id), as validateAndAdd and checkSnCount read them
				a.productKey = PermissionUtil.getMapValue(BorrowListData.get(position), "ProductId");
				a.productIdKey = a.busiDetailId = PermissionUtil.getMapValue(BorrowListData.get(position), "Id");
				// Reloads the row's serial mode, because snType may still hold another row's value
				// from the last rebuild.
				a.snType = StringUtils.toInt(BorrowListData.get(position).get(ProductKeys.SN_MANAGE_TYPE).toString());
				a.validateAndAdd();
			}
		}
	}

	/** "选择序列号": picks the borrowed serial numbers that are bought. */
	static class SelectSnClickListener implements View.OnClickListener {
		final BorrowPurchasedAddActivity a;
		final int position;
		final EditText amount;

		SelectSnClickListener(BorrowPurchasedAddActivity a, int position, EditText amount) {
			this.a = a;
			this.position = position;
			this.amount = amount;
		}

		/**
		 * Opens the serial picker with the product, the line id and the current amount. On return,
		 * onRestart copies the selected count into this row.
		 */
		public void onClick(View v) {
			a.selectedIndex = position;
			Map item = BorrowListData.get(position);
			a.snType = StringUtils.toInt(item.get(ProductKeys.SN_MANAGE_TYPE).toString());
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "BorrowPurchase");
			intent.putExtra("ProductId", PermissionUtil.getMapValue(item, "ProductId"));
			intent.putExtra("BusiDetailId", PermissionUtil.getMapValue(item, "Id"));
			intent.putExtra("IONCount", amount.getText().toString());
			a.startActivity(intent);
		}
	}

	/**
	 * Behaves the same as the optional serial button; only which of the two is visible depends on
	 * the row's serial mode.
	 */
	static class MustSelectSnClickListener extends SelectSnClickListener {

		MustSelectSnClickListener(BorrowPurchasedAddActivity a, int position, EditText amount) {
			super(a, position, amount);
		}
	}

	/** The amount, price and tax rate of a row: the tax and the amount after tax follow them. */
	static class ItemTextWatcher implements android.text.TextWatcher {
		final BorrowPurchasedAddActivity a;
		final String field;
		final EditText taxRate;
		final EditText amount;
		final EditText price;
		final EditText afterTax;
		final TextView taxAmt;
		final View row;

		ItemTextWatcher(BorrowPurchasedAddActivity a, String field, EditText taxRate, EditText amount, EditText price, EditText afterTax, TextView taxAmt, View row) {
			this.a = a;
			this.field = field;
			this.taxRate = taxRate;
			this.amount = amount;
			this.price = price;
			this.afterTax = afterTax;
			this.taxAmt = taxAmt;
			this.row = row;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Recomputes from all three fields whatever field changed; for example, amount 2, price 50
		 * and rate 10 give a tax of 10 and 110 after tax.
		 */
		public void afterTextChanged(android.text.Editable s) {
			double money = StringUtils.toDouble(amount.getText().toString()) * StringUtils.toDouble(price.getText().toString());
			double tax = money * StringUtils.toDouble(taxRate.getText().toString()) / 100.0;
			taxAmt.setText(StringUtils.formatNumber(tax));
			// Skips the after-tax field while it has focus, so a value being typed there is not
			// replaced.
			if (!afterTax.hasFocus())
				afterTax.setText(StringUtils.formatNumber(money + tax));
		}
	}

	/** OK of the account-state alerts: the screen cannot be used. */
	static class BillOpenNoticeListener implements DialogInterface.OnClickListener {
		final BorrowPurchasedAddActivity a;

		BillOpenNoticeListener(BorrowPurchasedAddActivity a) {
			this.a = a;
		}

		/**
		 * Every notice built on this class closes the screen once dismissed.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.finish();
		}
	}

	/**
	 * Same behaviour as its parent; only the name differs by notice.
	 */
	static class BillClosedNoticeListener extends BillOpenNoticeListener {

		BillClosedNoticeListener(BorrowPurchasedAddActivity a) {
			super(a);
		}
	}

	/** "去解锁": opens the stock count list, where the account set is unlocked. */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		final BorrowPurchasedAddActivity a;

		UnlockConfirmListener(BorrowPurchasedAddActivity a) {
			this.a = a;
		}

		/**
		 * Opens the unlock screen and closes this one, so after unlocking the bill has to be
		 * started again.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			a.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			a.finish();
		}
	}

	/**
	 * Declining to unlock also closes the screen, since nothing can be done while the account set
	 * is locked.
	 */
	static class UnlockCancelListener extends BillOpenNoticeListener {

		UnlockCancelListener(BorrowPurchasedAddActivity a) {
			super(a);
		}
	}

	/**
	 * Shown to users who cannot unlock; dismissing it closes the screen.
	 */
	static class BillLockedNoticeListener extends BillOpenNoticeListener {

		BillLockedNoticeListener(BorrowPurchasedAddActivity a) {
			super(a);
		}
	}
}
