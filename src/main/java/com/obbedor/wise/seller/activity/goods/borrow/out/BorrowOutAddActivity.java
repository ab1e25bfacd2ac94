/*
 * Builds and saves a lend-out bill: the user adds product rows from a picker screen or by scanning
 * a code, sets each row's count and price, can attach serial numbers, picks a customer and saves.
 * Server answers all arrive in handle, which dispatches on the action name to fill the bill number
 * or the customer spinner, store the stock and serial settings, or add a scanned product. Rows
 * live in the static borrowItems list of maps, and itemViews holds the inflated row views at the
 * same indexes. The inherited selectedSerialIdList holds every chosen serial, each tagged with its
 * row's Position. Steps pass data through shared fields such as selectedPosition, snManageMode,
 * amountText and priceText, so call order matters: a row's 确定 runs checkSerialCount, then a config
 * query whose answer reaches setStockMode and validateAndAdd, which writes the row. Saving
 * validates the header, then asks for the account-set state and sends the bill from
 * handleSobState.
 */
package com.obbedor.wise.seller.activity.goods.borrow.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FromDataPicker;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.activity.goods.borrow.MerchandiseBorrowSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the screen and handles every server answer for it in handle; the static nested
 * listeners below call back into it through its package-visible members.
 */
public class BorrowOutAddActivity extends BaseActivity implements OnClickListener {
	private String logTag = "BorrowInAddActivity";
	/**
	 * Sends this screen's server requests; it is created in onCreate before any query, so every
	 * later call can use it.
	 */
	BorrowInService requestHelper = null;
	String pendingText = "";
	/**
	 * Set by the save button; while true, a state answer in handleSobState sends the bill instead
	 * of running the page checks. Nothing here resets it.
	 */
	boolean saveRequested = false;
	/**
	 * Serial mode of whichever row was handled last (0 none, 1 required, 2 optional, as
	 * updateSnButtons and checkSerialCount use it). renderItemList, addProduct, handleScanResult
	 * and checkSerialCount overwrite it, so it only holds a given row's mode right after one of
	 * them.
	 */
	int snManageMode = 0;
	/**
	 * Rows of the bill, one map per product. It is public and static, so it outlives this instance
	 * and other classes can reach it; the exit paths in this class clear it.
	 */
	public static List borrowItems = new ArrayList();
	/**
	 * Row views at the same indexes as borrowItems; it is replaced as a whole on each
	 * renderItemList, so it is null until the first render.
	 */
	List itemViews = null;
	/**
	 * True only between opening the serial picker for a scanned product and the next onRestart.
	 */
	private boolean snJustLaunched = false;
	/**
	 * Set whenever a serial picker is opened (after a scan or from a row's select button);
	 * onRestart uses it to skip the plain list refresh, then clears it.
	 */
	public static boolean snSelectPending = false;
	/**
	 * Scan answer held until its serials are chosen; addSerialsToItem builds the row from it and
	 * then sets it back to null.
	 */
	JSONObject pendingResponse = null;
	/**
	 * Negative-stock setting from the config answer: 1 lets counts exceed stock, and any other
	 * value makes the user change settings first.
	 */
	private int sysConfigValue;
	/**
	 * Makes the next renderItemList open the last row; it is reset there after one use.
	 */
	private boolean expandNewItem = false;
	/**
	 * True until the first config answer after onCreate. That first answer only stores
	 * sysConfigValue, while later ones, triggered by a row's 确定, go on to validateAndAdd.
	 */
	private boolean configPending = false;
	/**
	 * The row view that is open, or null; toggleItemExpand keeps at most one row open.
	 */
	View expandedView = null;
	/**
	 * Count text of the row being confirmed, copied from its field by checkSerialCount and written
	 * into the row by updateItem; priceText below works the same way for the price.
	 */
	String amountText = "";
	private String priceText = "";

	/**
	 * Product id and stock text of the row in hand, set by addProduct and checkSerialCount and
	 * read by validateAndAdd.
	 */
	private String productId = "";
	private String curStoreCount = "";
	private String lastText = "";
	/**
	 * Row index the current action applies to. Listeners set it before calling in, and
	 * renderItemList leaves it at the last index.
	 */
	int selectedPosition = 0;

	/**
	 * Starts the account-set state check and the system config query. configPending is set right
	 * after, so the config answer is stored without being taken as a row confirmation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrow_out_save);
		requestHelper = new BorrowInService(BorrowOutAddActivity.this);
		querySOBState();
		configPending = true;

		try {
			AppRecommendService appRecommendService = new AppRecommendService(
					this);
			appRecommendService.queryConfig(AppSession.getInstance().getContactId());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches a server answer by its action name. The first three checks are independent ifs,
	 * and the rest form one else-if chain. A failed answer only shows its message as a dialog; a
	 * JSONException is printed and the answer dropped.
	 */
	@Override
	public void handle(Object msgObj, MessageType msgType) {
		try {
			if (msgObj instanceof ServerResponse) {
				ServerResponse serverResponse = (ServerResponse) msgObj;
				JSONObject response = serverResponse.getData();
				boolean success = response.getBoolean(ServerResponse.SUCCESS);
				if (success) {
					if (BorrowInService.ACT_QUERY_SOB_STATE.equals(serverResponse.getAction())) {
						handleSobState(serverResponse);
					}

					if (BorrowInService.ACT_GET_BORROW_NO.equals(serverResponse
							.getAction())) {
						fillBorrowNo(serverResponse);
					}

					if (BorrowInService.ACT_QUERY_CUSTOMERS
							.equals(serverResponse.getAction())) {
						fillSpinner(serverResponse);
					}

					// A bill was saved: serial lists are emptied and the screen is reopened fresh,
					// which also clears borrowItems.
					if ("ACT_BorrowOut_Save".equals(serverResponse
							.getAction())) {
						String msg = response.getString(ServerResponse.MESSAGE);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						selectedSerialIdList = null;
						perSelectedSerialIds = null;
						restartActivity();
					} else if (ActionConstants.ACT_SOB_UNLOCK.equals(serverResponse
							.getAction())) {
						sendMessageToActivity(response
								.getString(ServerResponse.MESSAGE),
								MessageType.SHOW_DIALOG);
						// The account set is recorded as state 1, both in the inherited field and
						// in the session.
						state = 1;
						AppSession.getInstance().setSobState(state);
					}

					else if ("SystemConfig.SysConfig".equals(serverResponse
							.getAction())) {
						JSONObject obj = response.getJSONObject("Data");
						int configValue = obj.getInt("ConfigValue");
						setStockMode(configValue);
					}

					else if ("ACT_Config_Sn".equals(serverResponse.getAction())) {
						JSONObject valueObj = response
								.getJSONObject("Data");
						int configValue = valueObj
								.getInt("ConfigValue");

						// Values other than 0 and 1 leave isOpenSn as it was.
						if (configValue == 0) {
							isOpenSn = false;
						} else if (configValue == 1) {
							isOpenSn = true;
						}
					}

					else if (BorrowInService.ACT_INIT_PAGE.equals(serverResponse
							.getAction())) {
						initViews();
					}

					else if (BorrowInService.ACT_SCAN_PRODUCT
							.equals(serverResponse.getAction())) {
						// Kept because a serial-managed product is added only later, from this
						// answer, in addSerialsToItem.
						pendingResponse = response;
						handleScanResult(pendingResponse);
					}

				} else {// 返回错误消息
					sendMessageToActivity(response
							.getString(ServerResponse.MESSAGE),
							MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handles the four buttons wired in initViews.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			saveRequested = true;
			saveBorrow();
			break;
		case R.id.btnCancel:
			clearAndFinish();
			// The serial lists are dropped as well, so no chosen serials remain after the screen
			// closes.
			selectedSerialIdList = null;
			perSelectedSerialIds = null;
			break;

		// Opens the product picker in lend-out mode. Its result is not read here; onRestart
		// redraws the rows from borrowItems when this screen comes back.
		case R.id.add_product:
			Intent intent = new Intent();
			intent.setClass(this, MerchandiseBorrowSelectListActivity.class);
			intent.putExtra("product_state", "1");
			intent.putExtra("class", BorrowOutAddActivity.class.getName());
			intent.putExtra("isBorrowIn", false);
			startActivity(intent);
			break;

		case R.id.code_btn:
			// 调用到扫码页面
			Intent scanIntent = new Intent(IntentActions.ACTION_SCAN);
			startActivityForResult(scanIntent, 0);
			// Picks still waiting for a row are dropped so they cannot be applied after the scan.
			perSelectedSerialIds = null;
			break;
		}
	}

	/**
	 * Three request codes: 0 is the code scanner, 10 a customer choice, and 1 or 2 the serial
	 * picker (1 from a row's select button, 2 after a scan). For 1 and 2, only resultCode 1 with
	 * data is accepted.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");

					if (StringUtils.isNotEmpty(contents)) {
						// the scanned code's product, answered under ACT_SCAN_PRODUCT (handleScanResult)
						try {
							requestHelper.queryProductByCode(contents);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if (requestCode == 10 && intent != null && intent.hasExtra("RelateId")) {
			((FormCanEditSpinner) findViewById(R.id.CSId)).setSelectedItem(intent.getStringExtra("RelateId"), intent.getStringExtra("RelateName"));
		} else if ((requestCode == 1 || requestCode == 2) && resultCode == 1 && intent != null) {
			// the line's serial numbers (SNList): its count follows them, and its 确定 keeps them with the line;
			// those of a scanned product (request 2) come with its new line
			perSelectedSerialIds = new ArrayList<Map>();
			try {
				// A malformed SNList stops the loop and keeps the serials read so far.
				JSONArray sns = new JSONArray(intent.getStringExtra("SNList"));
				for (int i = 0; i < sns.length(); i++) {
					Map sn = new HashMap();
					sn.put("ProductId", sns.getJSONObject(i).getString("ProductId"));
					sn.put("SerialId", sns.getJSONObject(i).getString("SerialId"));
					perSelectedSerialIds.add(sn);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A request-2 product has no row yet, so its serials create one instead of adjusting a
			// count.
			if (requestCode == 2) {
				try {
					addSerialsToItem();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return;
			}
			// itemViews and selectedPosition must still point at the row whose select button was
			// pressed.
			EditText amount = (EditText) ((View) itemViews.get(selectedPosition)).findViewById(R.id.amount);
			// Required serials set the count to their number; otherwise the count is only raised.
			// Example: count 2 with 3 serials becomes 3, while count 5 with 3 serials stays 5 in
			// optional mode and becomes 3 in required mode.
			if ("1".equals(PermissionUtil.getMapValue((Map) borrowItems.get(selectedPosition), ProductKeys.SN_MANAGE))
					|| StringUtils.toInt(amount.getText().toString()) < perSelectedSerialIds.size())
				amount.setText(perSelectedSerialIds.size() + "");
		}
	}

	/**
	 * Reads the account-set state into the inherited state field. When saveRequested is set, it
	 * sends the bill. Otherwise it decides whether the page may be used: 0 sets up the page unless
	 * canChangeStore() is true; 2 shows an alert that closes the screen; 3 offers unlocking to
	 * users with the unlock permission and closes the screen for others; any other value sets up
	 * the page.
	 */
	public void handleSobState(ServerResponse serverResponse) throws JSONException {
		JSONObject response = serverResponse.getData();
		state = response.getInt(ServerResponse.DATA);

		if (saveRequested) {
			// The bill is sent only when canChangeStore(this, true) allows it; otherwise nothing
			// is sent.
			if (canChangeStore(BorrowOutAddActivity.this, true)) {
				String borrowNo = ((FormEditText) findViewById(R.id.borrowNo))
						.getText();
				String businessDate = ((FromDataPicker) findViewById(R.id.businessDate))
						.getText();
				String returnDate = ((FromDataPicker) findViewById(R.id.returnDate))
						.getText();
				String CSId = ((FormCanEditSpinner) findViewById(R.id.CSId))
						.getText();
				// The return date is sent although saveBorrow does not check it; the total is the
				// text of totalAmt as last written by updateTotal.
				requestHelper.saveBorrowOut(borrowNo, businessDate, returnDate, CSId,
						((FormEditText) findViewById(R.id.totalAmt)).getText(), borrowItems, selectedSerialIdList);
			}
		} else {
			// 0: normal, 2: closed, 3: locked
			if (state == 0) {
				if (!canChangeStore())
					initViews();
			} else if (state == 2) {
				alert("当前账套为封账状态，不能使用该功能", new AlertDismissListener(this));
			} else if (3 == state) {
				if (PermissionUtil.hasUnlockPermission())
					confirm("当前账套为锁定状态，请先进行解锁操作！现在去解锁？", "解锁",
							"取消", new UnlockConfirmListener(
									BorrowOutAddActivity.this),
							new UnlockCancelListener(BorrowOutAddActivity.this));
				else
					alert("当前账套为锁定状态，不能进行该操作",
							new LockAlertDismissListener(BorrowOutAddActivity.this));
			} else {
				initViews();
			}
		}
	}

	/**
	 * Resets the rows, wires the title and buttons, shows the empty-bill image and loads defaults.
	 * It runs from handleSobState and from the ACT_INIT_PAGE answer, so the wiring may happen more
	 * than once, and each run replaces the listeners.
	 */
	final void initViews() {
		// 清除数据
		borrowItems.clear();

		((TitleBarView) findViewById(R.id.titleBar)).setTitle("新增借出");
		((TitleBarView) findViewById(R.id.titleBar))
				.setBtnLeftOnClickListener(new BackClickListener(this));

		((LinearLayout) findViewById(R.id.no_product_image))
				.setVisibility(View.VISIBLE);

		((Button) findViewById(R.id.btnSave)).setOnClickListener(this);
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(this);

		((Button) findViewById(R.id.add_product)).setOnClickListener(this);

		((ImageButton) findViewById(R.id.code_btn)).setOnClickListener(this);

		// The customer and bill-number queries start here, so their answers arrive only after the
		// page is set up.
		loadDefaults();
	}

	/**
	 * Drops the rows and opens the lend-out list; it is used when leaving is confirmed with toList
	 * set, and this screen is not finished here.
	 */
	final void goToList() {
		borrowItems.clear();
		Intent intent = new Intent();
		intent.setClass(BorrowOutAddActivity.this, BorrowOutListActivity.class);
		startActivity(intent);
	}

	/**
	 * Last step of a row's 确定, reached through the config answer. It checks price and count,
	 * requires whole numbers for non-decimal products, rejects a negative price and checks the
	 * stock limit, then writes the row with updateItem. Example: with stock 3 and count 5, the row
	 * is written only when sysConfigValue is 1; otherwise the user is asked to open settings and
	 * the row keeps its old values.
	 */
	private void validateAndAdd() {
		try {
			JSONArray list = new JSONArray();
			list.put(new JSONObject()
					.put(FieldValidator.LABEL, "单价")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, priceText)
					.put(FieldValidator.CHECK_TYPE, 4));
			list.put(new JSONObject()
					.put(FieldValidator.LABEL, "数量")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, amountText)
					.put(FieldValidator.CHECK_TYPE, 14));

			JSONObject validateRes = FieldValidator.validate(list);
			if (!validateRes.getBoolean(FieldValidator.IS_VALID)) {
				alert(validateRes.getString(FieldValidator.MESSAGE));
				return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Holds the IsDecimal flag of the matching row and defaults to "1" when no row has this
		// product; with several rows of one product, the last one wins.
		String curProductId = "1";
		for (int i = 0; i < borrowItems.size(); i++) {
			if (productId.equals(((Map) borrowItems.get(i)).get(
					CommonFieldKeys.PRODUCT_ID).toString()))
				curProductId = ((Map) borrowItems.get(i)).get(
						CommonFieldKeys.IS_DECIMAL).toString();
		}

		if ("0".equals(curProductId)) {
			if (!DateUtil.isInteger(amountText)) {
				alert("该商品数量必须输入整数");
				return;
			}
		}

		if (checkPrice()) {
			// Counts are compared as numbers, so "5" against stock "3" is over the limit.
			if (curStoreCount != null&& StringUtils.toDouble(amountText) >StringUtils.toDouble(curStoreCount)) {
                if (1 == sysConfigValue) {// 1.可进行负库存销售
                    updateItem();
                } else {
                    confirm("当前系统不允许负库存销售，现在去设置？", "确定", "取消",
                            new StockSettingListener(
                                    BorrowOutAddActivity.this),
                            new StockSettingCancelListener(
                                    BorrowOutAddActivity.this));
                }

			} else {
				updateItem();
			}
		}
	}

	/**
	 * Only a negative price fails, with an alert; zero is allowed.
	 */
	private boolean checkPrice() {
		boolean bRet = true;
		if (StringUtils.toDouble(priceText) < 0) {
			alert("单价不能小于0！");
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Rows are cleared before finishing because borrowItems is static and would otherwise carry
	 * over to the next instance.
	 */
	public void clearAndFinish() {
		borrowItems.clear();
		finish();
	}

	/**
	 * Stores the setting on every config answer. The first answer after onCreate stops here, and
	 * each later one is taken as the continuation of checkSerialCount and runs validateAndAdd.
	 */
	private void setStockMode(int stockValue) {
		// 当前库存量小于商品数量时：
		this.sysConfigValue = stockValue;

		if (configPending) {
			configPending = false;
		} else {
			validateAndAdd();
		}

	}

	/**
	 * Writes the confirmed count, the price and their product into the row at selectedPosition,
	 * then rebuilds the list and total. Example: count "2" and price "12.5" give an amount of
	 * 25.0, stored as a Double, while addProduct stores a formatted string; updateTotal reads both
	 * through String.valueOf.
	 */
	private void updateItem() {
		((Map) borrowItems.get(selectedPosition)).put(ProductKeys.SALE_COUNT,
				amountText);
		((Map) borrowItems.get(selectedPosition)).put(ProductKeys.SALE_PRICE,
				priceText);
		((Map) borrowItems.get(selectedPosition)).put(
				ProductKeys.SALE_AMT,
				StringUtils.toDouble(""
						+ ((Map) borrowItems.get(selectedPosition))
								.get(ProductKeys.SALE_COUNT))
						* StringUtils.toDouble(""
								+ ((Map) borrowItems.get(selectedPosition))
										.get(ProductKeys.SALE_PRICE)));
		refreshListVisibility();
	}

	/**
	 * Rebuilds every row view from borrowItems, so the listeners always carry current indexes
	 * after any add or removal. Each pass sets selectedPosition and snManageMode for its row
	 * before updateSnButtons reads them, which leaves selectedPosition at the last index when the
	 * loop ends; addSerialsToItem relies on this to find a newly added row.
	 */
	private void renderItemList() {
		LinearLayout listView = (LinearLayout) this.findViewById(R.id.listView);
		listView.removeAllViews();
		itemViews = new ArrayList();

		for (int i = 0, size = borrowItems.size(); i < size; i++) {
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(
					R.layout.sale_save_merchandise_list_item, null);

			// Added before createAmountListener and updateSnButtons run, because both look the row
			// up in itemViews by index.
			itemViews.add(layout);

			Map itemMap = (Map) borrowItems.get(i);

			selectedPosition = i;

			snManageMode = StringUtils.toInt(itemMap.get(
					CommonFieldKeys.SN_MANAGE).toString());

			TextView productName = (TextView) layout
					.findViewById(R.id.productName);
			TextView buyAmtItem = (TextView) layout
					.findViewById(R.id.buyAmtItem);
			TextView buyPriceItem = (TextView) layout
					.findViewById(R.id.buyPriceItem);
			TextView buyCountItem = (TextView) layout
					.findViewById(R.id.buyCountItem);

			TextView stockItem = (TextView) layout
					.findViewById(R.id.curStoreCount);
			// The stock text shown here is what checkSerialCount later reads back as the row's
			// stock.
			stockItem.setText(itemMap.get(
					CommonFieldKeys.CUR_STORE_COUNT).toString());

			EditText perPriceTxt = (EditText) layout.findViewById(R.id.price);
			perPriceTxt.setText(StringUtils.formatNumber(itemMap.get(
					ProductKeys.SALE_PRICE)));

			final EditText amount = ((EditText) layout
					.findViewById(R.id.amount));
			amount.setText(StringUtils.formatNumber(itemMap.get(
					ProductKeys.SALE_COUNT)));

			LinearLayout listMain = (LinearLayout) layout
					.findViewById(R.id.list_main);
			ImageView arrowIcon = (ImageView) layout
					.findViewById(R.id.arrow_icon);
			final LinearLayout moreInfo = (LinearLayout) layout
					.findViewById(R.id.more_info);

			// the newly added item is shown expanded
			if (borrowItems.size() - 1 == i) {
				if (expandNewItem) {
					moreInfo.setVisibility(View.VISIBLE);
					arrowIcon.setImageResource(R.drawable.list_item_arrow_black_up);
					expandNewItem = false;
					expandedView = layout;
					// Required-serial rows have a non-focusable count, so focus is not moved
					// there.
					if (snManageMode != 1) {
						amount.requestFocus();
					}
				}
			}

			listMain.setOnClickListener(new ItemClickListener(this, i));
			
			Button shortBtn = (Button) layout.findViewById(R.id.short_btn);
			Button plusBtn = (Button) layout.findViewById(R.id.plus_btn);
			Button submit = (Button) layout.findViewById(R.id.submit);

			// The steppers change only the field text; the row map is updated on 确定.
			shortBtn.setOnClickListener(createAmountListener("short_btn", i));
			plusBtn.setOnClickListener(createAmountListener("plus_btn", i));
			submit.setOnClickListener(new SubmitClickListener(this, i));

			listMain.setOnLongClickListener(new ItemLongClickListener(this, i,
					listView, layout));

			productName.setText(String.valueOf(itemMap.get(
					ProductKeys.PRODUCT_NAME)));
			buyAmtItem.setText(StringUtils.toDisplayText(StringUtils.formatNumber(itemMap.get(
					ProductKeys.SALE_AMT))
					+ "元"));
			buyPriceItem.setText(StringUtils
					.toDisplayText(StringUtils.formatNumber(itemMap
							.get(ProductKeys.SALE_PRICE))
							+ "元"));
			buyCountItem.setText(StringUtils.toDisplayText(StringUtils.formatNumber(itemMap.get(
					ProductKeys.SALE_COUNT)))
					+ StringUtils.toDisplayText((String) itemMap.get(
							ProductKeys.PRODUCT_UNIT_NAME)));

			// Relies on snManageMode having just been set for this row.
			updateSnButtons(i);

			listView.addView(layout);

		}

	}

	/**
	 * Looks up the count field of row j in itemViews, so itemViews must already hold that row.
	 */
	public OnClickListener createAmountListener(String type, int j) {
		View layout = (View) itemViews.get(j);

		EditText amount = (EditText) layout.findViewById(R.id.amount);

		return new AmountClickListener(this, type, amount);
	}

	/**
	 * Sets both dates to today and asks for the customers and a new bill number. For account type
	 * 1 outside the main branch, the branch id is passed to the number query; otherwise an empty
	 * string is passed.
	 */
	public void loadDefaults() {
		try {
			((FromDataPicker) findViewById(R.id.businessDate))
					.setText(DateUtil.getToday());
			((FromDataPicker) findViewById(R.id.returnDate))
			.setText(DateUtil.getToday());
			
			String ContactId = AppSession.getInstance().getContactId();
			String SOBId = AppSession.getInstance().getSobId();

			requestHelper.queryCustomers(ActionConstants.ACT_CUSTOMER_LIST,
					ContactId, SOBId);

			String searchLastStatus = "";

			if (1 == PermissionUtil.getAccountType()) {
				if (!AppSession.getInstance().isMainBranch())
					searchLastStatus = AppSession
							.getInstance().getBranchId();
			}

			requestHelper.queryBorrowNo(searchLastStatus);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the serials of the removed row and shifts those of later rows down by one, so they
	 * match the new indexes of borrowItems. Example: serials at positions 0, 1 and 2, with row 1
	 * removed, keep 0, drop 1 and turn 2 into 1. The maps are changed in place, and a null or
	 * empty list is left alone.
	 */
	public void removeSerialsAt(int position) {
		List list;
		if (selectedSerialIdList != null && selectedSerialIdList.size() != 0) {

			list = new ArrayList();
			for (int i = 0; i < selectedSerialIdList.size(); i++) {
				Map r = (Map) selectedSerialIdList.get(i);
				int pos = StringUtils.toInt(r
						.get("Position").toString());

				// serials after the removed row move up one position
				if (pos > position) {
					r.put("Position", pos - 1);
					list.add(r);
				} else if (pos < position) {
					list.add(r);
				}
			}
			selectedSerialIdList = list;

		}

	}

	/**
	 * Turns the customer answer into [id, name] pairs for the customer spinner, in server order;
	 * an empty array gives an empty spinner.
	 */
	public void fillSpinner(ServerResponse serverResponse) throws JSONException {
		JSONObject response = serverResponse.getData();
		JSONArray array = response.getJSONArray(ServerResponse.DATA);
		String[][] spinner = new String[array.length()][2];

		for (int i = 0; i < array.length(); i++) {
			String[] item = new String[2];
			JSONObject stringObject = array.getJSONObject(i);

			item[0] = stringObject.getString(ProductKeys.CUSTOMER_ID);
			item[1] = stringObject.getString(ProductKeys.CUSTOMER_NAME);
			spinner[i] = item;

		}

		((FormCanEditSpinner) findViewById(R.id.CSId)).setDataArray(spinner);
	}

	/**
	 * Adds a scanned product when its stock is at least one, or below one with negative stock
	 * allowed; otherwise it asks to open settings. With serials on, a required-serial product is
	 * not added yet: the serial picker opens as request 2 and the row is built later from
	 * pendingResponse. Other products are added with count 1 and shown expanded. Example: stock
	 * 0.5 with sysConfigValue 0 gives the settings question.
	 */
	public void handleScanResult(JSONObject response) {
		try {
			if (response.getJSONObject(ServerResponse.DATA).getBoolean("HasData")) {
				final JSONObject data = response
						.getJSONObject(ServerResponse.DATA);

				double CurStoreCount = StringUtils.toDouble(data.getString("CurStoreCount"));

				if (CurStoreCount >= 1 || (CurStoreCount < 1 && sysConfigValue == 1)) {// 0.不能进行负库存销售

					snManageMode = data.getInt("SNManage");
					if (isOpenSn && snManageMode == 1) {

						Intent intent = new Intent(BorrowOutAddActivity.this,
								SNSelectListActivity.class);
						intent.putExtra("ProductId",
								data.getString("ProductId"));
						intent.putExtra("snManage", snManageMode);
						intent.putExtra("classType", "addSale");
						intent.putExtra("Position", -1);
						startActivityForResult(intent, 2);

						snJustLaunched = true;
						snSelectPending = true;
					} else {
						addProduct(data, 1);
						expandNewItem = true;
						refreshListVisibility();
					}

				} else {
					confirm("当前系统不允许负库存销售，现在去设置？", "确定", "取消",
							new StockConfirmListener(BorrowOutAddActivity.this),
							new StockCancelListener(BorrowOutAddActivity.this));
				}
			} else {
				ToastUtil.show(BorrowOutAddActivity.this, "未扫描到商品",
						Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a row map from a product answer and appends it at the end of borrowItems, so its
	 * index is size-1. It also sets snManageMode, productId, priceText and curStoreCount to this
	 * product's values. The amount is price times count: price "12.50" and count 3 give 37.5,
	 * stored formatted. A missing price becomes "0.00", and a missing key throws before the row is
	 * added.
	 */
	public void addProduct(final JSONObject data, double saledCount)
			throws JSONException {
		Map itemMap = new HashMap();
		
		snManageMode = data.getInt("SNManage");
		String ProductCode = data.getString("ProductCode");
		String ProductUnitName = data.getString("ProductUnitName");
		String ProductUnit = data.getString("ProductUnit");
		String ProductName = data.getString("ProductName");

		productId = data.getString("ProductId");
		priceText = data.getString("SalePrice");
		if (StringUtils.isEmpty(priceText))
			priceText = "0.00";

		double saleAmt = StringUtils.toDouble(priceText) * saledCount;

		String CSId = AppSession.getInstance()
				.getContactId();
		String SOBId = AppSession.getInstance().getSobId();
		String IsDecimal = data.getString("IsDecimal");
		curStoreCount = data.getString("CurStoreCount");

		itemMap.put("SNManage", snManageMode);
		itemMap.put("ProductCode", ProductCode);
		itemMap.put("ProductUnitName", ProductUnitName);
		itemMap.put("ProductUnit", ProductUnit);
		itemMap.put("ProductName", ProductName);
		itemMap.put("ProductId", productId);

		itemMap.put("SaleAmt", StringUtils.formatNumber(saleAmt));
		itemMap.put("SalePrice", StringUtils
				.formatPrice(priceText));
		itemMap.put("SaleCount", StringUtils
				.formatNumber(saledCount));
		// ContactId holds the session's contact id, not the customer chosen in the spinner.
		itemMap.put("ContactId", CSId);
		itemMap.put("IsDecimal", IsDecimal);
		itemMap.put("CurStoreCount", curStoreCount);
		itemMap.put("SOBId", SOBId);

		if(borrowItems == null)
			borrowItems = new ArrayList();

		borrowItems.add(itemMap);
	}

	/**
	 * Back goes through handleBack and is consumed, so unsaved rows trigger the question instead
	 * of closing the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack(false);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Asks before leaving when rows exist; with none, it finishes at once and clears borrowItems.
	 * isFromMenu picks the target once leaving is confirmed: the list screen when true, a plain
	 * close when false. Both callers here pass false.
	 */
	private void handleBack(boolean isFromMenu) {
		if (borrowItems.size() > 0) {
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					new ExitConfirmListener(this,
							isFromMenu), new ExitCancelListener(this));
		} else {
			this.finish();
			borrowItems.clear();
		}
	}

	/**
	 * Sets a row's serial buttons and count controls from isOpenSn and the shared snManageMode.
	 * With serials off, both buttons are hidden. Mode 0 hides both buttons and shows the steppers;
	 * mode 1 shows only the must-select button, hides the steppers and makes the count
	 * non-focusable, so the count comes only from chosen serials; mode 2 shows the optional select
	 * button and the steppers. Any other mode leaves both buttons visible.
	 */
	public void updateSnButtons(int position) {
		final View layout = (View) itemViews.get(position);
		final Button shortBtn = (Button) layout.findViewById(R.id.short_btn);
		final Button plusBtn = (Button) layout.findViewById(R.id.plus_btn);
		final EditText amount = ((EditText) layout
				.findViewById(R.id.amount));

		Button select = (Button) layout.findViewById(R.id.select_sn_btn);
		Button mustSelect = (Button) layout
				.findViewById(R.id.must_select_sn_btn);

		if (!isOpenSn) {
			select.setVisibility(View.GONE);
			mustSelect.setVisibility(View.GONE);
		} else {
			select.setVisibility(View.VISIBLE);
			mustSelect.setVisibility(View.VISIBLE);

			switch (snManageMode) {
			case 0:
				select.setVisibility(View.GONE);
				mustSelect.setVisibility(View.GONE);

				shortBtn.setVisibility(View.VISIBLE);
				amount.setFocusable(true);
				plusBtn.setVisibility(View.VISIBLE);
				break;
			case 1:
				select.setVisibility(View.GONE);
				mustSelect.setVisibility(View.VISIBLE);

				shortBtn.setVisibility(View.GONE);
				amount.setFocusable(false);
				plusBtn.setVisibility(View.GONE);
				break;
			case 2:
				select.setVisibility(View.VISIBLE);
				mustSelect.setVisibility(View.GONE);

				shortBtn.setVisibility(View.VISIBLE);
				plusBtn.setVisibility(View.VISIBLE);
				amount.setFocusable(true);
				break;
			}

			// Both buttons get listeners whenever serials are on, even when hidden.
			select.setOnClickListener(new SelectSnClickListener(
					this, position, amount));
			mustSelect.setOnClickListener(new MustSelectSnClickListener(
					this, position, amount));
		}
	}

	/**
	 * Puts the bill number from the answer's data object into the number field.
	 */
	public void fillBorrowNo(ServerResponse serverResponse) throws JSONException {
		JSONObject res = serverResponse.getData();
		JSONObject dataObj = res.getJSONObject(ServerResponse.DATA);
		String borrowNo = dataObj.getString(BorrowKeys.BORROW_NO);
		((FormEditText) findViewById(R.id.borrowNo)).setText(borrowNo);
	}

	/**
	 * Opens a fresh instance before finishing this one; borrowItems is cleared first because the
	 * new instance shares it.
	 */
	public void restartActivity() {
		borrowItems.clear();
		Intent intent = new Intent(this, BorrowOutAddActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Checks the number, business date and customer, showing the validator's message and stopping
	 * on failure. On success it only asks for the account-set state; the bill itself is sent from
	 * handleSobState, since saveRequested is already set.
	 */
	public void saveBorrow() {
		try {
			String borrowNo = ((FormEditText) findViewById(R.id.borrowNo))
					.getText();

			String businessDate = ((FromDataPicker) findViewById(R.id.businessDate))
					.getText();

			String CSId = ((FormCanEditSpinner) findViewById(R.id.CSId))
					.getText();

			JSONArray list = new JSONArray();
			list.put(new JSONObject()
					.put(FieldValidator.LABEL, "编号")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, borrowNo)
					.put(FieldValidator.FORMAT_TYPE, 4));
			list.put(new JSONObject()
					.put(FieldValidator.LABEL, "业务日期")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, businessDate)
					.put(FieldValidator.FORMAT_TYPE, 2));
			list.put(new JSONObject()
					.put(FieldValidator.LABEL, "客户")
					.put(FieldValidator.REQUIRED, true)
					.put(FieldValidator.VALUE, CSId)
					.put(FieldValidator.FORMAT_TYPE, 3));

			JSONObject validateRes = FieldValidator.validate(list);
			if (!validateRes.getBoolean(FieldValidator.IS_VALID)) {
				alert(validateRes.getString(FieldValidator.MESSAGE));
				return;
			}

			querySOBState();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the row for a scanned serial product once its serials are chosen. The count is the
	 * number of serials, checked against the stock in pendingResponse as handleScanResult does; if
	 * stock is short and negative stock is off, nothing is added and nothing is shown. Example:
	 * stock 2 with 3 serials adds a row only when sysConfigValue is 1. An empty pick shows an
	 * alert, and a null pick does nothing, so a second call after the list was cleared has no
	 * effect.
	 */
	public void addSerialsToItem() throws JSONException {
		if (perSelectedSerialIds != null
				&& perSelectedSerialIds.size() != 0) {

			double count = perSelectedSerialIds.size();
			JSONObject data = pendingResponse
					.getJSONObject(ServerResponse.DATA);
			curStoreCount = data.getString("CurStoreCount");
			double CurStoreCount = StringUtils.toDouble(curStoreCount);
			if (CurStoreCount >= count
					|| (CurStoreCount < count && sysConfigValue == 1)) {// 0.不能进行负库存销售

				addProduct(
						pendingResponse.getJSONObject(ServerResponse.DATA),
						count);
				pendingResponse = null;
				expandNewItem = true;
				// Refreshing rebuilds the rows and leaves selectedPosition at the new last row,
				// and the serials are then tagged with that row.
				this.refreshListVisibility();

				if (BaseTabListActivity.selectedSerialIdList == null) {
					BaseTabListActivity.selectedSerialIdList = new ArrayList();
				}
				// With serials off, the picks are neither stored nor cleared.
				if (isOpenSn) {
					for (int i = 0; i < perSelectedSerialIds.size(); i++) {
						Map newItem = perSelectedSerialIds
								.get(i);
						newItem.put("Position", selectedPosition);
						BaseTabListActivity.selectedSerialIdList
								.add(newItem);
					}
					perSelectedSerialIds = null;
				}
			}
		} else if (perSelectedSerialIds != null
				&& perSelectedSerialIds.size() == 0) {
			alert("您未添加序列号，添加商品不成功");
		}
	}

	/**
	 * Switches between the row list and the empty-bill image, recomputes the total and rebuilds
	 * the rows when any exist. In both cases the keyboard is set to stay hidden.
	 */
	public void refreshListVisibility() {
		if (borrowItems.size() > 0) {
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.no_product_image).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);

			// The total is computed before the rows are rebuilt.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			updateTotal();
			renderItemList();
		} else {

			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.no_product_image).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);

			updateTotal();
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

	}

	/**
	 * Sums the SALE_AMT of every row into the total field. Example: rows of 25.0 and 37.5 give
	 * 62.5, and an empty list gives 0.
	 */
	public void updateTotal() {
		Double total = 0.00;
		for (Iterator i = borrowItems.iterator(); i.hasNext();) {
			Map item = (Map) i.next();
			total += StringUtils.toDouble(String.valueOf(item.get(ProductKeys.SALE_AMT)));
		}

		((FormEditText) findViewById(R.id.totalAmt)).setText(StringUtils
				.formatNumber(total));
	}

	/**
	 * Runs when the screen comes back from another one. With no serial pick pending, it redraws
	 * the rows from borrowItems. After a row's serial pick, it sets that row's count to the number
	 * of serials in required mode, or raises it to that number in optional mode when amountText is
	 * smaller; amountText holds the value from the last checkSerialCount, not the current field.
	 */
	@Override
	protected void onRestart() {
		if (!snJustLaunched && !snSelectPending) {
			refreshListVisibility();
		}

		// After a scan of a serial-managed product, the row does not exist yet. It is added from
		// pendingResponse with the chosen serials when the picker's answer comes (onActivityResult,
		// request 2, after this). Both flags are cleared so later restarts do a normal refresh.
		if (snJustLaunched) {
			snJustLaunched = false;
			snSelectPending = false;
			try {
				addSerialsToItem();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (snSelectPending) {
			// Needs both picks and rows, since itemViews is indexed by selectedPosition.
			if (perSelectedSerialIds != null
					&& borrowItems.size() != 0) {
				EditText amount = (EditText) ((View) itemViews
						.get(selectedPosition)).findViewById(R.id.amount);

				switch (snManageMode) {
				case 1:
					amount.setText(perSelectedSerialIds.size() + "");
					break;
				case 2:
					if (StringUtils.toInt(amountText) < perSelectedSerialIds
							.size())
						amount.setText(perSelectedSerialIds.size() + "");
					break;
				}

			}

			snSelectPending = false;
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles a row's 确定. It first copies the row's count, price, product id, stock and serial
	 * mode into the shared fields that validateAndAdd and updateItem read. With serials on, fresh
	 * picks for this product replace the row's stored serials, while serials of other rows and
	 * products are kept; without fresh picks, it checks the stored serials against the count. When
	 * every check passes, it ends with a config query whose answer continues in setStockMode.
	 */
	public void checkSerialCount() {
		View layout = (View) itemViews.get(selectedPosition);

		final EditText amount = ((EditText) layout
				.findViewById(R.id.amount));
		TextView curStoreCount = (TextView) layout
				.findViewById(R.id.curStoreCount);
		EditText price = (EditText) layout
				.findViewById(R.id.price);

		amountText = amount.getText().toString();
		priceText = price.getText().toString();

		productId = ((Map) borrowItems.get(selectedPosition)).get(
				ProductKeys.PRODUCT_ID).toString();
		this.curStoreCount = curStoreCount.getText().toString();

		snManageMode = StringUtils.toInt(((Map) borrowItems
				.get(selectedPosition)).get(ProductKeys.SN_MANAGE).toString());

		List list;

		if (isOpenSn) {
			if (perSelectedSerialIds != null
					&& perSelectedSerialIds.size() != 0) {
				if (selectedSerialIdList == null) {
					selectedSerialIdList = new ArrayList();
				}
				list = new ArrayList();

				// Picks of another product (only the first entry is checked) are ignored, and the
				// row is not confirmed.
				if (perSelectedSerialIds.get(0).get(
						"ProductId").equals(productId)) {
					// Optional serials may not outnumber the count. Example: count 1 with 2 picks
					// shows an alert; count 3 with 2 picks goes on.
					if (snManageMode == 2 &&
							StringUtils.toInt(amount.getText().toString()) < perSelectedSerialIds.size()) {
						alert("序列号数量不能超过商品数量");
					} else {
						// Picks are tagged with the row index so later removals and checks can
						// find them.
						for (int j = 0; j < perSelectedSerialIds.size(); j++) {
							perSelectedSerialIds.get(j).put(
									"Position", selectedPosition);
							list.add(perSelectedSerialIds.get(j));
						}

						// keep serials of other rows, replace this row's serials
						if (selectedSerialIdList.size() != 0) {
							for (int i = 0, size = selectedSerialIdList.size(); i < size; i++) {
								int Position = StringUtils
										.toInt(((Map) selectedSerialIdList
												.get(i)).get("Position")
												.toString());
								if (!((Map) selectedSerialIdList.get(i))
										.get("ProductId").equals(productId)) {
									list.add(selectedSerialIdList.get(i));
								} else {
									if (((Map) selectedSerialIdList.get(i))
											.get("ProductId").equals(productId)
											&& Position != selectedPosition) {
										list.add(selectedSerialIdList.get(i));
									}
								}
							}
						}

						selectedSerialIdList = list;
						perSelectedSerialIds = null;

						AppRecommendService appRecommendService = new AppRecommendService(
								this);
						try {
							appRecommendService.queryConfig(AppSession.getInstance()
									.getContactId());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				// An empty pick means all of this row's serials were removed, so they are dropped
				// from the stored list.
				if(perSelectedSerialIds != null && perSelectedSerialIds.size() == 0){
				list = new ArrayList();
				if (selectedSerialIdList != null && selectedSerialIdList.size() != 0) {
					for (int i = 0, size = selectedSerialIdList.size(); i < size; i++) {
						int Position = StringUtils
								.toInt(((Map) selectedSerialIdList
										.get(i)).get("Position")
										.toString());
						if (!((Map) selectedSerialIdList.get(i))
								.get("ProductId").equals(productId)) {
							list.add(selectedSerialIdList.get(i));
						} else {
							if (((Map) selectedSerialIdList.get(i))
									.get("ProductId").equals(productId)
									&& Position != selectedPosition) {
								list.add(selectedSerialIdList.get(i));
							}
						}
					}
				}
				selectedSerialIdList = list;
				}
				
				// Counts the stored serials of this product at this row.
				int selSize = 0;
				if (selectedSerialIdList != null) {
					for (int i = 0; i < selectedSerialIdList.size(); i++) {
						Map r = (Map) selectedSerialIdList.get(i);
						int Position = StringUtils
								.toInt(((Map) selectedSerialIdList
										.get(i)).get("Position")
										.toString());
						if (r.get(
								"ProductId").toString().equals(productId) && Position == selectedPosition) {
							selSize++;
						}
					}					
				}
				
				String productName = String.valueOf(((Map) borrowItems.get(selectedPosition)).get(
						ProductKeys.PRODUCT_NAME));
				
				// Required mode needs the count to equal the number of serials, and optional mode
				// needs at least as many. Example: required count 3 with 2 serials shows an alert;
				// optional count 3 with 2 passes.
				if(snManageMode == 1 && StringUtils.toInt(amount.getText().toString()) != selSize){
					alert(productName+"启用必填，商品数量需与序列号数量一致");
				}else if(snManageMode == 2 && StringUtils.toInt(amount.getText().toString()) < selSize){
					alert(productName+"启用选填，商品数量不能小于序列号数量");
				}else{
					AppRecommendService appRecommendService = new AppRecommendService(
							this);
					try {
						appRecommendService.queryConfig(AppSession.getInstance()
								.getContactId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		} else {
			// With serials off, only the config query is needed.
			AppRecommendService appRecommendService = new AppRecommendService(
					this);
			try {
				appRecommendService.queryConfig(AppSession.getInstance().getContactId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens or closes the row at selectedPosition, keeping at most one row open. Clicking the open
	 * row closes it; clicking another row closes the old one first. Both cases drop pending serial
	 * picks, so picks made for one row cannot be confirmed on another.
	 */
	public void toggleItemExpand() {
		View layout = (View) itemViews.get(selectedPosition);
		ImageView arrowIcon = (ImageView) layout
				.findViewById(R.id.arrow_icon);
		LinearLayout moreInfo = (LinearLayout) layout
				.findViewById(R.id.more_info);
		EditText amount = ((EditText) layout.findViewById(R.id.amount));

		if (expandedView != null && !expandedView.equals(layout)) {
			perSelectedSerialIds = null;
			ImageView old_arrow = (ImageView) expandedView
					.findViewById(R.id.arrow_icon);
			LinearLayout old_info = (LinearLayout) expandedView
					.findViewById(R.id.more_info);
			old_info.setVisibility(View.GONE);
			old_arrow.setImageResource(R.drawable.list_item_arrow_black_down);
		} else if (expandedView != null && expandedView.equals(layout)) {
			perSelectedSerialIds = null;
			moreInfo.setVisibility(View.GONE);
			arrowIcon.setImageResource(R.drawable.list_item_arrow_black_down);
			expandedView = null;
			return;
		}
		if (moreInfo.getVisibility() == View.GONE) {
			moreInfo.setVisibility(View.VISIBLE);
			arrowIcon.setImageResource(R.drawable.list_item_arrow_black_up);
			expandedView = layout;
			amount.requestFocus();
		}
	}

	/** OK of the account-state alerts: the screen cannot be used. */
	static class AlertDismissListener implements DialogInterface.OnClickListener {
		final BorrowOutAddActivity a;

		AlertDismissListener(BorrowOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// The screen closes; borrowItems is left as it is.
			a.finish();
		}
	}

	/** "解锁": opens the stock count list, where the account set is unlocked. */
	static class UnlockConfirmListener implements DialogInterface.OnClickListener {
		final BorrowOutAddActivity a;

		UnlockConfirmListener(BorrowOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// This screen closes after opening the unlock action, so a new instance checks the
			// state again in onCreate.
			a.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			a.finish();
		}
	}

	/**
	 * Behaves like AlertDismissListener; used as the cancel of the unlock question.
	 */
	static class UnlockCancelListener extends AlertDismissListener {

		UnlockCancelListener(BorrowOutAddActivity a) {
			super(a);
		}
	}

	/**
	 * Behaves like AlertDismissListener; used for the alert shown to users without the unlock
	 * permission.
	 */
	static class LockAlertDismissListener extends AlertDismissListener {

		LockAlertDismissListener(BorrowOutAddActivity a) {
			super(a);
		}
	}

	/** The back button: asks before leaving unsaved rows. */
	static class BackClickListener implements View.OnClickListener {
		final BorrowOutAddActivity a;

		BackClickListener(BorrowOutAddActivity a) {
			this.a = a;
		}

		public void onClick(View v) {
			// The title bar's back button follows the same path as the hardware key.
			a.handleBack(false);
		}
	}

	/** "确定" of the negative-stock question: opens the settings where negative stock is allowed. */
	static class StockSettingListener implements DialogInterface.OnClickListener {
		final BorrowOutAddActivity a;

		StockSettingListener(BorrowOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Opens settings without closing this screen. The rejected count stays only in the
			// field until 确定 is pressed again, and onRestart redraws the rows on return.
			a.startActivity(new Intent(IntentActions.SETTINGS));
		}
	}

	/** Cancel of a question: stays on the screen. */
	static class StockSettingCancelListener implements DialogInterface.OnClickListener {
		final BorrowOutAddActivity a;

		StockSettingCancelListener(BorrowOutAddActivity a) {
			this.a = a;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** A product row: shows or hides its amount and price. */
	static class ItemClickListener implements View.OnClickListener {
		final BorrowOutAddActivity a;
		final int position;

		ItemClickListener(BorrowOutAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(View v) {
			// selectedPosition is set first because toggleItemExpand reads it.
			a.selectedPosition = position;
			a.toggleItemExpand();
		}
	}

	/** "确定" of a row: checks and keeps its amount and price. */
	static class SubmitClickListener implements View.OnClickListener {
		final BorrowOutAddActivity a;
		final int position;

		SubmitClickListener(BorrowOutAddActivity a, int position) {
			this.a = a;
			this.position = position;
		}

		public void onClick(View v) {
			a.selectedPosition = position;
			// selectedPosition is set first here too, because checkSerialCount reads the row at
			// selectedPosition.
			a.checkSerialCount();
		}
	}

	/** A long press on a row: asks whether to take the product off the bill. */
	static class ItemLongClickListener implements View.OnLongClickListener {
		final BorrowOutAddActivity a;
		final int position;
		final LinearLayout list;
		final View row;

		ItemLongClickListener(BorrowOutAddActivity a, int position, LinearLayout list, View row) {
			this.a = a;
			this.position = position;
			this.list = list;
			this.row = row;
		}

		public boolean onLongClick(View v) {
			a.confirm("确定删除该商品?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The position was captured when the rows were drawn; refreshListVisibility
					// below redraws them, so the remaining rows get their new indexes.
					borrowItems.remove(position);
					// Serial positions are shifted to match the shortened list.
					a.removeSerialsAt(position);
					list.removeView(row);
					a.refreshListVisibility();
				}
			});
			return true;
		}
	}

	/** The minus and plus buttons of a row: one less (not below one) or one more. */
	static class AmountClickListener implements View.OnClickListener {
		final BorrowOutAddActivity a;
		final String type;
		final EditText amount;

		AmountClickListener(BorrowOutAddActivity a, String type, EditText amount) {
			this.a = a;
			this.type = type;
			this.amount = amount;
		}

		public void onClick(View v) {
			// One step per press, and results below 1 become 1. Example: 2 plus gives 3, and 1.5
			// minus gives 0.5, which is raised to 1. Only the field changes.
			double count = StringUtils.toDouble(amount.getText().toString()) + ("plus_btn".equals(type) ? 1 : -1);
			amount.setText(StringUtils.formatNumber(count < 1 ? 1 : count));
		}
	}

	/**
	 * Behaves like StockSettingListener; used for the question after a scan.
	 */
	static class StockConfirmListener extends StockSettingListener {

		StockConfirmListener(BorrowOutAddActivity a) {
			super(a);
		}
	}

	/**
	 * Behaves like StockSettingCancelListener; used as the cancel of the question after a scan.
	 */
	static class StockCancelListener extends StockSettingCancelListener {

		StockCancelListener(BorrowOutAddActivity a) {
			super(a);
		}
	}

	/** OK of "数据未保存，确定离开?": drops the rows and leaves. */
	static class ExitConfirmListener implements DialogInterface.OnClickListener {
		final BorrowOutAddActivity a;
		final boolean toList;

		ExitConfirmListener(BorrowOutAddActivity a, boolean toList) {
			this.a = a;
			this.toList = toList;
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// toList true opens the list screen; false clears the rows and closes.
			if (toList)
				a.goToList();
			else
				a.clearAndFinish();
		}
	}

	/**
	 * Cancel of the leave question: only the dialog closes.
	 */
	static class ExitCancelListener extends StockSettingCancelListener {

		ExitCancelListener(BorrowOutAddActivity a) {
			super(a);
		}
	}

	/** "选择序列号": picks the serial numbers lent with this row. */
	static class SelectSnClickListener implements View.OnClickListener {
		final BorrowOutAddActivity a;
		final int position;
		final EditText amount;

		SelectSnClickListener(BorrowOutAddActivity a, int position, EditText amount) {
			this.a = a;
			this.position = position;
			this.amount = amount;
		}

		public void onClick(View v) {
			// IONCount passes the row's current count text to the picker. The result comes back as
			// request 1, and the pending flag makes onRestart adjust the count.
			a.selectedPosition = position;
			Map item = (Map) borrowItems.get(position);
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("classType", "addSale");
			intent.putExtra("ProductId", PermissionUtil.getMapValue(item, "ProductId"));
			intent.putExtra("IONCount", amount.getText().toString());
			BorrowOutAddActivity.snSelectPending = true;
			a.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Behaves like SelectSnClickListener; used for the must-select button.
	 */
	static class MustSelectSnClickListener extends SelectSnClickListener {

		MustSelectSnClickListener(BorrowOutAddActivity a, int position, EditText amount) {
			super(a, position, amount);
		}
	}
}
