package com.obbedor.wise.seller.activity.goods.sale;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.ActionConstants;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.IntentActions;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.StringUtils;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.ServerResponse;
import com.obbedor.app.core.codec.Codec;
import com.obbedor.app.core.validation.FieldValidator;
import com.obbedor.app.core.views.ContinueScanDialog;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.PayPopupWindow;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.print.PrintPreviewActivity;
import com.obbedor.wise.seller.adapter.BillFieldKeys;
import com.obbedor.wise.seller.adapter.BorrowKeys;
import com.obbedor.wise.seller.adapter.CommonFieldKeys;
import com.obbedor.wise.seller.adapter.PackageKeys;
import com.obbedor.wise.seller.adapter.ProductKeys;
import com.obbedor.wise.seller.adapter.UnitKeys;
import com.obbedor.wise.seller.service.AppRecommendService;
import com.obbedor.wise.seller.service.BorrowInService;
import com.obbedor.wise.seller.service.MobilePayService;
import com.obbedor.wise.seller.service.SaleOrderService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Shared bill rows. Each map carries fields such as ProductId, ProductUnit, SalePrice,
	 * SaleCount, SaleAmt, TaxRate, TaxAmt and AfterTaxAmt, plus SNList as a JSONArray for serial
	 * rows. Because it is static it outlives this screen, so initViews, a finished save and the
	 * exit paths clear it, and addProductMap can reach it without an instance.
	 */
	public static List<Map> productList = new ArrayList<Map>();//商品列表
	/**
	 * Tax rate given to rows being added. It is set back to defaultSaleTaxRate whenever a row is
	 * added or the product picker opens, and findItemIndex compares it with each row's TaxRate, so
	 * rows with a different rate never merge.
	 */
	public static String taxRate = "";//启用税率时商品的税率
	PayPopupWindow payPopup;
	private final String sendKeyName = "IsOpenSendKey";
	/**
	 * Prefix of the preference that remembers retail or wholesale; userKey is appended so each
	 * user and account set keeps its own choice.
	 */
	private String saleTypeSaveKey = "saletypesavekey";
	/**
	 * Menu id checked in onCreate for the add permission; without that permission the client field
	 * cannot be edited.
	 */
	private String saleTypeId = "120101"; // 销售单模块ID
	BorrowInService saleService = null;
	ActionConstants commonBusiness = null;
	/**
	 * Set only by the save button. handleSobState sends the bill only while it is true, and the
	 * reminder cancel buttons and the failed mobile-pay checks in submitSale clear it.
	 */
	boolean payRequested = false;
	FormEditText shouldPayAmt = null; // 应收金额
	private FormEditText otherAmtField = null; // 其他费用
	FormEditText realPayAmt = null; // 实收金额
	private DropDownView warehouseView = null;
	private DropDownView saleUserView = null;
	private DropDownView accountView = null;
	FormCanEditSaleSpinner clientSpinner = null;
	private TitleBarView titleBarView = null;
	private FormEditText billNoField = null;
	/**
	 * Tax-included goods total written by calcTotal; calcShouldPay applies the discount to it.
	 */
	private String saleTotal = "";//含税总金额
	private String taxAmt = "";//税额
	boolean initialized = true;
	private String afterTaxAmt = "";//含税金额
	/**
	 * Pre-tax goods total written by calcTotal; in amount-discount mode it is the denominator of
	 * the discount ratio in calcShouldPay and updateTaxAmt.
	 */
	String saleAmt = "";// 商品不含税总金额
	private JSONObject scanResponse = null;
	String warehouseId = "";
	private String accountId = "";// 账户Id
	String accountType = "";// 账户类型
	private String saleUserId = "";//经手人Id
	private String branchName = "";
	boolean canAddProduct = true;
	/**
	 * Selects how the discountRate field is read everywhere: as a percentage, where 100 means no
	 * discount, or as money taken off the pre-tax total.
	 */
	boolean isDiscountRate = true; //默认为折扣率,否则为折扣金额
	/**
	 * Retail uses each product's SalePrice and wholesale its PFPrice. The choice is stored per
	 * user after a successful save and restored for new sales.
	 */
	boolean isRetail = true;
	/**
	 * As the code uses it, 0 stops a sale that would oversell (a question in the scan dialog,
	 * checkStock on save). Any other value only warns in the scan dialog and skips checkStock.
	 */
	int oweState = 0;//1 表示禁止负库存销售
	/**
	 * 1 turns on the low-price checks: a toast when adding, a question in the scan dialog and red
	 * prices in the list.
	 */
	int isCheckSalePrice = 0;//是否开启销售时核价
	/**
	 * Product waiting in the scan dialog or for serial selection. It is set to null once the
	 * product has been added or dropped, so addFromScanDialog does nothing on a second call.
	 */
	JSONObject currentProduct = null;
	private String saleId = "";
	private String warehouseName = "";
	String branchId = "";
	/**
	 * Becomes true on the first client-debt answer; printAfterSave passes the running debt to
	 * printing only then.
	 */
	boolean hasCreditInfo = false;
	/**
	 * Amount the client already owed, from the debt answer. The debt shown is the amount due minus
	 * the amount received plus this.
	 */
	String receiveAmt = "0";
	/**
	 * Accumulated debt of the previous account period, from the debt answer; submitSale adds it to
	 * the amount due when testing the credit limit.
	 */
	private String lastPeriodAmt = "0"; // 上期累计欠款
	AutoCompleteTextView clientInput = null;
	boolean isQueryingDebt = false;
	JSONObject saleDetail = null;
	private boolean baseInfoShown = false;
	/**
	 * onRestart redraws the rows only when this is true. Picker launches whose results need no
	 * redraw clear it before starting, and onActivityResult clears it first, except that a scan
	 * result (request 12, result 20) sets it again.
	 */
	boolean needRefresh = true;
	/**
	 * Suffix for per-user preferences: the user id plus the account-set id, passed through
	 * Codec.encrypt. It is set only in the new-sale branch of initViews, so copy and order screens
	 * use the empty suffix.
	 */
	private String userKey = "";
	/**
	 * Whether the delivery section is on. When true, validateAndSave checks the delivery date and
	 * handleSobState sends the delivery fields; otherwise they go as empty strings.
	 */
	private boolean sendEnabled = false;
	ContinueScanDialog dialog = null;
	private boolean isEmployee = true; // 是否经手人为员工
	/**
	 * Taken from the AutoCompleteSaleReceAmt config, where 1 means on. While on, the amount
	 * received follows the amount due for non-mobile accounts.
	 */
	private boolean autoFillReceAmt = true;
	/**
	 * Guards against a double save. It is set just before saveSale and cleared only when the save
	 * or print-setting answer fails. While it is set, a new attempt only shows a toast, and
	 * validateAndSave skips its client and product presence alerts.
	 */
	private boolean submitting = false;
	private int lowPriceCount = 0;//低于最低售价的商品数量
	/**
	 * A non-empty value marks order conversion: rows come from the order, product adding is
	 * hidden, and warehouse changes refresh stock for the order's products.
	 */
	String saleOrderId = "";// 要转入的订单Id
	private String printIp = "";//打印机IP
	/**
	 * The pay popup's choice. It picks the payment screen in startPayment and the PayRecordType
	 * remembered after a success.
	 */
	boolean isMobilePay = false;
	SharedPreferences prefs = null;
	private MobilePayService mMobilePayService = null;
	/**
	 * True from sending a scanned payment until its answer arrives. Meanwhile the back key asks
	 * before leaving, and SaleTimerTask gives up after a minute.
	 */
	private boolean payWaiting = false;
	/**
	 * This field and the next two hold the selected client's credit data from the debt answer;
	 * ClientTextWatcher resets them whenever the client text changes.
	 */
	private boolean hasOverdue = false;
	private String accountPeriodDate = "";//对应客户账期
	private String creditLimit = "";//客户信用额度
	/**
	 * The timer runs the task every 500 ms from onCreate; every path that finishes the screen
	 * cancels it.
	 */
	Timer timer = new Timer();
	TimerTask task = new SaleTimerTask(this);
	/**
	 * Per-product demand in base units, built by checkStock. The stock figure stored for each
	 * product is taken from its first row.
	 */
	private JSONArray debtList = null;
	/**
	 * Set by the "当前账期不再提醒" boxes. After a successful save they store a preference keyed by
	 * account set, client name and period date, so submitSale skips that reminder for the rest of
	 * the period.
	 */
	boolean needCreditNotice = false;
	boolean needOverdueNotice = false;
	Dialog noticeDialog = null;
	/**
	 * These three flags are set when rows are dropped while copying a sale or converting an order;
	 * refreshProductList reports them in one toast and resets them.
	 */
	private boolean hasDisabledProduct = false;//过滤掉已停用的商品
	private boolean hasDisabledPackage = false;//过滤掉包含停用商品的套餐
	private boolean hasDeletedProduct = false;//过滤掉已删除的商品
	/**
	 * ProductId list of the converted order plus the chosen WarehouseId. It is sent to
	 * queryProductStock so the rows' CurStoreCount follows the warehouse.
	 */
	private JSONObject orderJson = null;
	private boolean canSubmit = true;
	private boolean canSaveDraft = true;

	/**
	 * Finds the row to merge into. A match needs the same ProductId, the same unit, the same price
	 * after formatAmount (so "8" matches "8.00") and a TaxRate equal to the current static
	 * taxRate. Returns the first match or -1. Every row must carry SalePrice and TaxRate.
	 */
	private static int findItemIndex(String productId, String productUnit, String sPrice) {
		int i;
		for (i = 0; i < productList.size(); i++) {
			Map map = productList.get(i);
			if (productId.equals(map.get("ProductId"))
					&& productUnit.equals(map.get("ProductUnit"))
					&& StringUtils.formatAmount(sPrice).equals(StringUtils.formatAmount(map.get("SalePrice").toString()))
					&& StringUtils.formatAmount(taxRate).equals(StringUtils.formatAmount(map.get("TaxRate").toString()))) {
				return i;
			}
		}
		i = -1;
		return i;
	}

	/**
	 * Reads a value as text, giving an empty string when the key is absent or the read fails.
	 */
	private String getStringOrEmpty(JSONObject json, String key) {
		String value = "";
		if (json.has(key)) {
			try {
				value = json.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * 获取序列号商品没有绑定的序列号
	 * @param productId 商品ID
	 * @param SNList 已选的序列号
	 * @return 未被选中的序列号
	 */
	public static JSONArray getUnboundSerials(String productId, JSONArray SNList) {
		// Collects the records kept in allSnMap for the product whose SerialId is not in SNList;
		// with a null SNList it returns all of them. handleScanResult passes the result to the
		// serial screen as OtherSelectedSn. A record that fails to parse is skipped.
		JSONArray options = new JSONArray();
		if (allSnMap != null && allSnMap.containsKey(productId)) {
			List productSnRecordList = (List) allSnMap.get(productId);
			for (int intRecord = 0; intRecord < productSnRecordList.size(); intRecord++) {
				JSONObject ob = (JSONObject) productSnRecordList.get(intRecord);
				try {
					String serialnoId = ob.getString("SerialId");
					boolean isExits = false;
					if (SNList != null) {
						for (int j = 0; j < SNList.length(); j++) {
							if (SNList.getJSONObject(j).getString("SerialId").equals(serialnoId)) {
								isExits = true;
								break;
							}
						}
					}
					if (!isExits) {
						options.put(ob);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return options;
	}

	/**
	 * 拼接商品选取的序列号
	 * @param scanProductInfo 商品信息
	 * @param map	商品信息的MAP表
	 */
	private JSONArray mergeSerialList(JSONObject scanProductInfo, Map map) {
		// Appends the scanned product's serials to the row's own SNList array, which is changed in
		// place and returned. A row without an array gets a new one.
		JSONArray snList;
		if (map.containsKey("SNList")) {
			snList = (JSONArray) map.get("SNList");
			if (snList == null) {
				snList = new JSONArray();
			}
		} else {
			snList = new JSONArray();
		}
		if (scanProductInfo.has("SNList")) {
			try {
				JSONArray newSnList = scanProductInfo.getJSONArray("SNList");
				if (newSnList != null) {
					for (int n = 0; n < newSnList.length(); n++) {
						snList.put(newSnList.get(n));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return snList;
	}

	/**
	 * Before a row is deleted, each of its serials that allSnMap records for the product is taken
	 * out of allSnMap. The caller must do this before removing the row, while the index still
	 * points at it.
	 */
	private void releaseSerials(int index) {
		Map map = productList.get(index);
		String productId = map.get("ProductId").toString();
		if (map.containsKey("SNList")) {
			JSONArray snList = (JSONArray) map.get("SNList");
			if (snList != null) {
				for (int i = 0; i < snList.length(); i++) {
					try {
						String serialnoId = snList.getJSONObject(i).getString("SerialId");
						boolean isExist = false;
						if (allSnMap != null && allSnMap.containsKey(productId)) {
							List productSnRecordList = (List) allSnMap.get(productId);
							for (int intRecord = 0; intRecord < productSnRecordList.size(); intRecord++) {
								if (((JSONObject) productSnRecordList.get(intRecord)).getString("SerialId").equals(serialnoId)) {
									isExist = true;
									break;
								}
							}
						}
						if (isExist) {
							removeSerialFromPool(productId, serialnoId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Removes every record of the product with that SerialId. The index steps back after each
	 * removal so the element shifted into its place is also checked: removing B from [A, B, B]
	 * leaves [A].
	 */
	public static void removeSerialFromPool(String productId, String serialnoId) {
		if (allSnMap != null) {
			List productSnRecordList = (List) allSnMap.get(productId);
			if (productSnRecordList != null) {
				for (int intRecord = 0; intRecord < productSnRecordList.size(); intRecord++) {
					JSONObject ob = (JSONObject) productSnRecordList.get(intRecord);
					try {
						if (ob.getString("SerialId").equals(serialnoId)) {
							productSnRecordList.remove(intRecord);
							intRecord--;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Merges a finished row map into productList. A row with the same product, unit, price and tax
	 * rate gets the counts added, its amounts recomputed at defaultSaleTaxRate and the serials
	 * appended; otherwise the map is added unchanged. Example: 2 already at 5.00 plus 3 more, at
	 * 13 %, gives SaleCount 5, SaleAmt 25.00, TaxAmt 3.25 and AfterTaxAmt 28.25.
	 */
	public static void addProductMap(Map map) {
		if (productList == null) {
			productList = new ArrayList();
		}
		// An empty price is treated as 0.00 so it can match rows stored at zero.
		String salePrice = (String) map.get("SalePrice");
		double count = StringUtils.toDouble((String) map.get("SaleCount"));
		if (StringUtils.isEmpty(salePrice)) {
			salePrice = "0.00";
		}
		int index = findItemIndex((String) map.get("ProductId"), (String) map.get("ProductUnit"), salePrice);
		if (index != -1) {
			Map oldMap = productList.get(index);
			double newCount = StringUtils.add(StringUtils.toDouble((String) oldMap.get("SaleCount")).doubleValue(), count);
			oldMap.put("SaleCount", StringUtils.formatCount(Double.valueOf(newCount)));
			double tempCount = StringUtils.multiply(newCount, StringUtils.toDouble(salePrice).doubleValue());
			taxRate = defaultSaleTaxRate;
			double taxamt = StringUtils.multiply(tempCount,
					StringUtils.divide(StringUtils.toDouble(taxRate).doubleValue(), 100.0));
			oldMap.put("TaxAmt", StringUtils.formatAmount("" + taxamt));
			oldMap.put("AfterTaxAmt", StringUtils.formatAmount("" + (taxamt + tempCount)));
			oldMap.put("SaleAmt", StringUtils.formatAmount("" + tempCount));
			// Serials are appended only when the existing row is serial-managed and already holds
			// a list; the incoming map must then carry SNList.
			if (oldMap.get("SNManage").equals("1") && oldMap.containsKey("SNList")) {
				JSONArray snlist = (JSONArray) map.get("SNList");
				JSONArray snlistOne = (JSONArray) oldMap.get("SNList");
				for (int i = 0; i < snlist.length(); i++) {
					try {
						snlistOne.put(snlist.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			productList.add(map);
		}
	}

	/**
	 * Adds each product returned by serial scanning, using its serial count as the quantity and
	 * its retail or wholesale price (0 when absent), and redraws after each one. A product without
	 * an SNList throws and ends the loop.
	 */
	private void addProductsFromArray(JSONArray array) throws JSONException {
		int length = array.length();
		for (int j = 0; j < length; j++) {
			currentProduct = array.getJSONObject(j);
			int sncount = currentProduct.getJSONArray("SNList").length();
			String price = "0";
			if (currentProduct.has(isRetail ? "SalePrice" : "PFPrice")) {
				price = currentProduct.getString(isRetail ? "SalePrice" : "PFPrice");
			}
			addOrUpdateItem(currentProduct, sncount, price, StringUtils.toDouble(price).doubleValue(), "");
			refreshProductList();
			currentProduct = null;
		}
	}

	/**
	 * Appends the given serial records to the product's list in allSnMap, creating the map and the
	 * list as needed. An empty array adds nothing.
	 */
	private void cacheSerials(JSONArray array, String productId) {
		int j = 0;
		if (allSnMap == null) {
			allSnMap = new HashMap<>();
		}
		if (array.length() != 0) {
			if (allSnMap.containsKey(productId)) {
				List productSnRecordList = (List) allSnMap.get(productId);
				for (; j < array.length(); j++) {
					try {
						productSnRecordList.add(array.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(productId, productSnRecordList);
			} else {
				List productSnRecordList = new ArrayList<>();
				for (; j < array.length(); j++) {
					try {
						productSnRecordList.add(array.getJSONObject(j));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				allSnMap.put(productId, productSnRecordList);
			}
		}
	}

	/**
	 * 根据默认设置填充仓库、客户和结算账户
	 * @param json
	 */
	private void applyDefaultSettings(JSONObject json) {
		try {
			// The current user's branch is used only when none is set yet; after copying or
			// converting an order, branchId already holds the bill's branch.
			if (StringUtils.isEmpty(branchId)) {
				branchId = AppSession.getInstance().getBranchId();
				branchName = AppSession.getInstance().getBranchName();
				clientSpinner.setBranchId(branchId);
				clientSpinner.setIsSelectContact(true);
			}

			//获取默认仓库
			if (json.has("DefaulstWarehouseList")) {
				JSONArray warehouseArray = json.getJSONArray("DefaulstWarehouseList");
				// The default warehouse is applied only while none is chosen. An answer that
				// follows a warehouse change or a copied bill therefore keeps the existing
				// warehouse.
				if (warehouseArray.length() > 0 && StringUtils.isEmpty(warehouseId)) {
					JSONObject defaultWarehouse = warehouseArray.getJSONObject(0);
					warehouseId = PermissionUtil.getJsonString(defaultWarehouse, "WarehouseId");
					warehouseName = PermissionUtil.getJsonString(defaultWarehouse, "WarehouseName");
					branchName = PermissionUtil.getJsonString(defaultWarehouse, "BranchName");
					warehouseView.setValueAndText(warehouseId, PermissionUtil.joinName(branchName, warehouseName));
					clientSpinner.setWarehouseId(warehouseId);
					saleUserId = saleUserView.getSelectValue();
					// When converting an order, the handler's right to this warehouse is checked
					// (checkWarehousePerm clears the handler if refused) and order stock is read
					// again for it.
					if (StringUtils.isNotEmpty(saleOrderId)) {
						if (StringUtils.isNotEmpty(saleUserId)) {
							SaleOrderService saleOrderService = new SaleOrderService(this);
							try {
								saleOrderService.checkUserWarehousePerm(saleUserId, warehouseId);//当经手人有值并且仓库有值时
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						orderJson.put("WarehouseId", warehouseId);
						saleService.queryProductStock(orderJson);
					}
				}
			}

			// The client can be typed only once a warehouse exists. The default client also starts
			// a debt query and fills the delivery contact fields.
			if (StringUtils.isEmpty(saleOrderId)) {//不是销售订单转入
				if (StringUtils.isNotEmpty(warehouseId)) {
					clientSpinner.setClickable(true);
					clientInput.setFocusable(true);
					clientInput.setFocusableInTouchMode(true);
					if (json.has("DefaulstClientList")) {
						JSONArray clientArray = json.getJSONArray("DefaulstClientList");
						if (clientArray.length() > 0) {
							JSONObject client = clientArray.getJSONObject(0);
							clientSpinner.setClient(client.getString("ClientId"), client.getString("ClientName"));
							commonBusiness.queryClientDebt(client.getString("ClientName"));
							String ClientLink = PermissionUtil.getJsonString(client, "ClientLink");
							String ClientTel = PermissionUtil.getJsonString(client, "ClientTel");
							String ClientAddress = PermissionUtil.getJsonString(client, "ClientAddress");
							FormEditText linkman = (FormEditText) findViewById(R.id.link_man);
							FormEditText linktel = (FormEditText) findViewById(R.id.link_tel);
							FormRemarkEditText sendaddress = (FormRemarkEditText) findViewById(R.id.send_address);
							sendaddress.setMaxLength(100);
							linkman.setText(ClientLink);
							linktel.setText(ClientTel);
							sendaddress.setText(ClientAddress);
						} else {
							clientSpinner.setClient("", "");
						}
					} else {
						clientSpinner.setClient("", "");
					}
				} else {// 未选仓库，则默认展示值为空
					clientSpinner.setClient("", "");
					clientInput.setFocusable(false);
					clientInput.setFocusableInTouchMode(false);
				}
			}

			// The settlement account is reset from the branch default on every default-data
			// answer, including the one after each warehouse change. With no branch or no default,
			// the account is cleared.
			if (StringUtils.isNotEmpty(branchId)) {
				if (json.has("DefaulstAccountList")) {
					JSONArray accountArray = json.getJSONArray("DefaulstAccountList");
					if (accountArray.length() > 0) {
						accountId = accountArray.getJSONObject(0).getString("AccountId");
						accountType = accountArray.getJSONObject(0).getString("AccountType");
						accountView.setValueAndText(accountId, accountArray.getJSONObject(0).getString("AccountName"));
					} else {
						accountId = "";
						accountView.setValueAndText(accountId, "");
					}
				} else {
					accountId = "";
					accountView.setValueAndText(accountId, "");
				}
			} else {
				accountId = "";
				accountView.setValueAndText(accountId, "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 商品已存在时更新商品数量及金额
	 * @param responseObj
	 * @param count
	 * @param productId
	 */
	private void updateItemQuantity(JSONObject responseObj, double count, String productId) {
		// Adds count to the row with the same product id and unit, ignoring price and tax rate. If
		// no row matches, the product is added as a new row at its sale-type price.
		boolean hasData = false;
		if (productList != null && productList.size() != 0) {
			String unitId;
			try {
				unitId = responseObj.getString("UnitId");
			} catch (JSONException e) {
				e.printStackTrace();
				unitId = "";
			}
			int listSize = productList.size();
			int m;
			for (m = 0; m < listSize; m++) {
				String productIdListAdd = productList.get(m).get("ProductId").toString();
				String productUnitListAdd = productList.get(m).get("ProductUnit").toString();
				if (productIdListAdd.equals(productId) && unitId.equals(productUnitListAdd)) {
					hasData = true;
					break;
				}
			}
			if (hasData) {
				Map obj = productList.get(m);
				String price = obj.get(ProductKeys.SALE_PRICE).toString();
				double newCount = StringUtils.add(StringUtils.toDouble(obj.get(ProductKeys.SALE_COUNT).toString()).doubleValue(), count);
				// Count, SaleAmt, TaxAmt and AfterTaxAmt follow the new count at the row's tax
				// rate. Example: price 8.00 and a count of 3 plus 1 gives SaleAmt 32.00.
				double amount = StringUtils.toDouble(price) * newCount;
				productList.get(m).put(ProductKeys.SALE_COUNT, StringUtils.formatCount(Double.valueOf(newCount)));
				productList.get(m).put(ProductKeys.SALE_AMT, StringUtils.formatAmount("" + amount));
				double rowTaxAmt = amount * StringUtils.toDouble(StringUtils.toText(obj.get(ProductKeys.TAX_RATE))) / 100.0;
				productList.get(m).put(ProductKeys.TAX_AMT, StringUtils.formatAmount("" + rowTaxAmt));
				productList.get(m).put(ProductKeys.AFTER_TAX_AMT, StringUtils.formatAmount("" + (rowTaxAmt + amount)));
				String IsSnManage = obj.get(ProductKeys.SN_MANAGE).toString();
				// Serials are merged only when serial management is on, IsOpenIO is 0 and the
				// product is serial-managed; mergeSerialList appends the response's SNList to the
				// row's array.
				if (isOpenSn && IsOpenIO == 0 && !IsSnManage.equals("0")) {
					JSONArray Snlist = mergeSerialList(responseObj, obj);
					productList.get(m).put("SNList", Snlist);
				}
			}
		}
		if (!hasData) {
			// A missing price comes back empty, and addOrUpdateItem then stores 0.00.
			String price = PermissionUtil.getJsonString(responseObj, isRetail ? "SalePrice" : "PFPrice");
			addOrUpdateItem(responseObj, count, price, StringUtils.toDouble(price).doubleValue(), "");
		}
		refreshProductList();
	}

	/**
	 * 将指定的商品置入商品列表内
	 * @param responseObj
	 * @param count
	 * @param salePrice
	 */
	private void addOrUpdateItem(JSONObject responseObj, double count, String salePrice, double aftertaxAmt, String priceType) {
		if (productList == null) {
			productList = new ArrayList();
		}
		try {
			String price;
			// An empty price becomes 0.00, so free items still merge with each other and compute
			// zero amounts.
			if (StringUtils.isEmpty(salePrice)) {
				price = "0.00";
			} else {
				price = salePrice;
			}
			String productId = responseObj.getString("ProductId");
			String unitId = responseObj.getString("UnitId");
			if ("0".equals(PermissionUtil.getJsonString(responseObj, "IsMain"))) {
				unitId = responseObj.getString("curUnitId");
			}
			// A matching row gets its count raised and its amounts recomputed from the new count
			// and the given price, with tax at defaultSaleTaxRate. Example: 3 plus 2 at 10.00 with
			// 13 % gives SaleAmt 50.00, TaxAmt 6.50 and AfterTaxAmt 56.50.
			int index = findItemIndex(productId, unitId, price);
			if (index != -1) {
				Map map = productList.get(index);
				double newCount = StringUtils.add(StringUtils.toDouble((String) map.get("SaleCount")).doubleValue(), count);
				map.put("SaleCount", StringUtils.formatCount(Double.valueOf(newCount)));
				double tempCount = StringUtils.multiply(newCount, StringUtils.toDouble(price).doubleValue());
				//更新商品金额
				taxRate = defaultSaleTaxRate;
				double taxamt = StringUtils.multiply(tempCount,
						StringUtils.divide(StringUtils.toDouble(taxRate).doubleValue(), 100.0));
				// The activity's taxAmt and afterTaxAmt fields are overwritten with this row's
				// figures as well.
				taxAmt = StringUtils.formatAmount("" + taxamt);
				map.put("TaxAmt", taxAmt);
				afterTaxAmt = StringUtils.formatAmount("" + (taxamt + tempCount));
				map.put("AfterTaxAmt", afterTaxAmt);
				map.put("SaleAmt", StringUtils.formatAmount("" + tempCount));
				// For a serial row that already holds a list, the new serials are appended and
				// also recorded in allSnMap; the response must then carry SNList.
				if (map.get("SNManage").equals("1") && map.containsKey("SNList")) {
					JSONArray snlist = responseObj.getJSONArray("SNList");
					JSONArray snlistOne = (JSONArray) map.get("SNList");
					for (int i = 0; i < snlist.length(); i++) {
						snlistOne.put(snlist.get(i));
					}
					cacheSerials(snlist, productId);
				}
			} else {
				Map map = new HashMap<>();
				// This value is the row amount, count times price: 3 at 8.00 gives 24.00, and at
				// 13 % the tax is 3.12 and the amount after tax 27.12.
				double realCount = StringUtils.multiply(count, StringUtils.toDouble(price).doubleValue());
				// Each of these keys must be present. A missing one throws JSONException, which is
				// caught at the end, and the product is not added.
				int sn = responseObj.getInt("SNManage");
				String code = responseObj.getString("ProductCode");
				String name = responseObj.getString("ProductName");
				String lowerPrice = responseObj.getString("LowerPrice");
				double lowPrice = StringUtils.toDouble(lowerPrice);
				String pfPrice = responseObj.getString("PFPrice");
				String productForm = responseObj.getString("ProductForm");
				String barCode;
				String unitName;
				String unitRatio;
				// IsMain "0" marks a non-main unit. Its barcode, unit name, ratio and unit id come
				// from the cur-prefixed fields, so the new row is keyed by curUnitId, as the lookup
				// is.
				if ("0".equals(PermissionUtil.getJsonString(responseObj, "IsMain"))) {
					barCode = responseObj.getString("curBarCode");
					unitName = responseObj.getString("curUnitName");
					unitRatio = responseObj.getString("curUnitRatio");
					unitId = responseObj.getString("curUnitId");
				} else {
					barCode = responseObj.getString("BarCode");
					unitName = responseObj.getString("UnitName");
					unitRatio = responseObj.getString("UnitRatio");
				}
				if (StringUtils.isEmpty(price)) {
					price = "0.00";
				}
				String isDecimal = responseObj.getString("IsDecimal");
				String contactId = AppSession.getInstance().getContactId();
				String sobid = AppSession.getInstance().getSobId();
				String CurStoreCount = responseObj.getString("CurStoreCount");
				double SalePrice = StringUtils.toDouble(price);
				//更新商品金额
				taxRate = defaultSaleTaxRate;
				double newtaxAmt = StringUtils.toDouble(taxRate) * realCount / 100.0;
				taxAmt = StringUtils.formatAmount(newtaxAmt + "");
				afterTaxAmt = StringUtils.formatAmount((newtaxAmt + realCount) + "");

				map.put("SNManage", sn + "");
				map.put("TaxRate", taxRate);
				map.put("TaxAmt", taxAmt);
				map.put("AfterTaxAmt", afterTaxAmt);
				map.put("ProductCode", code);
				map.put("ProductUnit", unitId);
				map.put("BarCode", barCode);
				map.put("PFPrice", pfPrice);
				map.put("ProductName", name);
				// PriceType is stored only when the scan dialog supplied one.
				if (StringUtils.isNotEmpty(priceType)) {
					map.put("PriceType", priceType);
				}
				map.put("ProductForm", productForm);
				map.put("ProductUnitName", unitName);
				map.put("UnitRatio", unitRatio);
				map.put("ProductId", productId);
				map.put("SaleAmt", StringUtils.formatAmount("" + realCount));
				map.put("SalePrice", StringUtils.formatAmount(price));
				map.put("SaleCount", StringUtils.formatCount(Double.valueOf(count)));
				map.put("ContactId", contactId);
				map.put("IsDecimal", isDecimal);
				map.put("CurStoreCount", CurStoreCount);
				map.put("LowSalePrice", lowerPrice);
				// Serials chosen for a new row are also recorded in allSnMap, where
				// getUnboundSerials and releaseSerials look them up.
				if (responseObj.has("SNList")) {
					map.put("SNList", responseObj.getJSONArray("SNList"));
					cacheSerials(responseObj.getJSONArray("SNList"), productId);
				}
				map.put("SOBId", sobid);
				// RefPrice is the given price for a retail sale and the product's PFPrice for
				// wholesale.
				if (isRetail) {
					map.put("RefPrice", price);
				} else {
					map.put("RefPrice", pfPrice);
				}
				//开启了核价，并且商品单价低于最低售价的时候提示
				if (isCheckSalePrice == 1 && SalePrice < lowPrice) {
					ToastUtil.show(this, "当前商品单价低于最低销售价", Toast.LENGTH_LONG);
				}
				productList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理扫码结果
	 * @param response
	 */
	private void handleScanResult(JSONObject response) {
		try {
			// The scanned product is kept in currentProduct until it is added; HasData false means
			// the code matched nothing.
			currentProduct = response.getJSONObject(ServerResponse.DATA);
			if (currentProduct.getBoolean("HasData")) {
				int sncount = currentProduct.getInt("SNManage");
				String productId = currentProduct.getString("ProductId");
				String curStoreCount = currentProduct.getString(CommonFieldKeys.CUR_STORE_COUNT);
				// A serial-managed product opens serial selection (request 21) and stays in
				// currentProduct until the result comes back. Any other product adds one unit to a
				// matching row, or as a new row when none matches.
				if (isOpenSn && sncount != 0 && IsOpenIO == 0) {
					//商品存在并且开启了序列号
					Intent it = new Intent();
					it.setAction(IntentActions.SELECT_SN);
					it.putExtra("CurStoreCount", curStoreCount);
					it.putExtra("ProductId", productId);
					it.putExtra("UnitName", currentProduct.getString(ProductKeys.UNIT_NAME));
					it.putExtra("classType", "addSaleScanProduct");
					it.putExtra("WarehouseId", warehouseId);
					//获取未被选中的序列号
					JSONArray snlist = getUnboundSerials(productId, (JSONArray) null);
					if (snlist != null) {
						it.putExtra("OtherSelectedSn", snlist.toString());
					}
					startActivityForResult(it, 21);
				} else {
					updateItemQuantity(currentProduct, 1.0, productId);
					currentProduct = null;
				}
			} else {
				ToastUtil.show(this, "未扫描到商品", Toast.LENGTH_LONG);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 校验扫码弹窗中输入的商品信息
	 * @param continueScan
	 */
	private boolean validateScanProduct(boolean continueScan) {
		try {
			// Checks run in order, and the first failure returns false and leaves the dialog open:
			// required and length rules, a positive count, whole counts when IsDecimal is "0",
			// stock, then the low price. A JSON error falls through to true.
			JSONArray keysJson = new JSONArray();
			keysJson.put(new JSONObject().put(FieldValidator.LABEL, "单价")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, dialog.getPrice())
					.put(FieldValidator.LENGTH, 4));
			keysJson.put(new JSONObject().put(FieldValidator.LABEL, "数量")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, dialog.getCount())
					.put(FieldValidator.LENGTH, 16));
			keysJson.put(new JSONObject().put(FieldValidator.LABEL, "总价")
					.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, dialog.getTotal())
					.put(FieldValidator.LENGTH, 4));
			JSONObject result = FieldValidator.validate(keysJson);
			if (!result.getBoolean(FieldValidator.IS_VALID)) {
				alert(result.getString(FieldValidator.MESSAGE));
				return false;
			}
			if (StringUtils.toDouble(dialog.getCount()) <= 0.0) {
				alert("数量必须大于0。");
				return false;
			}
			String isDecimal = PermissionUtil.getJsonString(currentProduct, "IsDecimal");
			String unitName = PermissionUtil.getJsonString(currentProduct, "UnitName");
			if ("0".equals(isDecimal) && !DateUtil.isInteger(dialog.getCount())) {
				alert("单位为 " + unitName + " 时，商品数量不能为小数。");
				return false;
			}
			String storeCount = PermissionUtil.getJsonString(currentProduct, BillFieldKeys.CUR_STORE_COUNT);
			// Stock is compared in base units: the count times the ratio of the scanned unit
			// (UnitRatio for the main unit, curUnitRatio otherwise), with a ratio of "0" counted
			// as 1. Example: 2 of a unit with ratio 12 need 24, so a stock of 20 is short.
			String unitRatio = PermissionUtil.getJsonString(currentProduct,
					PermissionUtil.getJsonString(currentProduct, "IsMain").equals("1") ? "UnitRatio" : "curUnitRatio");
			String ratio = "0".equals(unitRatio) ? "1" : unitRatio;
			Double saleCount = StringUtils.toDouble(dialog.getCount()) * StringUtils.toDouble(ratio);
			LogUtil.debug("scanProductInforscanProductInfor", currentProduct.toString());
			if (StringUtils.toDouble(storeCount) < saleCount) {
				// With oweState 0 the user must adjust the count or drop the product. Otherwise
				// the add goes on, with a warning except in branch mode 2.
				if (oweState == 0) {
					confirm("当前库存不足，请调整销售数量", "调整数量", "取消添加",
							new StockAdjustListener(this), new StockCancelListener(this, continueScan));
					return false;
				}
				if (PermissionUtil.getBranchMode() != 2) {
					ToastUtil.show(this, "库存不足，继续销售将会导致负库存", Toast.LENGTH_LONG);
				}
			}
			String lowerPrice = PermissionUtil.getJsonString(currentProduct, "LowerPrice");
			// A price under LowerPrice returns false after asking. LowPriceOkListener then adds
			// the product anyway, and LowPriceCancelListener leaves the dialog open for editing.
			if (isCheckSalePrice == 1) {
				double lowPrice = StringUtils.toDouble(lowerPrice);
				if (StringUtils.toDouble(dialog.getPrice()) < lowPrice) {
					confirm("当前商品单价低于最低销售价", "确定", "取消",
							new LowPriceOkListener(this, continueScan), new LowPriceCancelListener(this));
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * An empty bill closes at once; otherwise the user confirms before the rows are dropped.
	 */
	private void confirmExit(boolean isPay) {
		if (productList.size() <= 0) {
			finish();
			timer.cancel();//取消定时任务
			productList.clear();
		} else {
			confirm("您的数据未保存，确定离开?", "确定", "取消",
					new ExitOkListener(this, isPay), new ExitCancelListener(this));
		}
	}

	/**
	 * Handles the print-setting answer after a save. It prints only when settings exist with
	 * NowPrint "1" and the user may print. Direct printing goes to PrintImmediatelyActivity when a
	 * default printer IP is known and to the print settings otherwise; without direct printing the
	 * preview opens. Returning from request 90 closes the screen; when nothing is printed, the
	 * screen closes now.
	 */
	private void printAfterSave(ServerResponse response) throws JSONException {
		JSONObject dataObject = response.getData().getJSONObject(ServerResponse.DATA);
		if ("1".equals(dataObject.getBoolean("HasData") ? dataObject.getJSONObject("SettingData").getString("NowPrint") : "0")
				&& PermissionUtil.hasMenuPermission(saleMenuId, PermissionUtil.PERM_PRINT)) {
			Intent it;
			if (AppSession.getInstance().isPrintDirect()) {
				if (StringUtils.isNotEmpty(printIp)) {
					it = new Intent("com.obbedor.wise.seller.action.PrintImmediatelyActivity");
					it.putExtra("PrintIP", printIp);
				} else {
					it = new Intent(IntentActions.PRINT_SETTING);
				}
			} else {
				it = new Intent(this, PrintPreviewActivity.class);
				it.putExtra("PrintIP", printIp);
			}
			it.putExtra("classType", SaleDetailActivity.class.getName());
			it.putExtra("BusiId", saleId);
			it.putExtra("Type", "1");
			// The debt passed is the amount due minus the amount received plus the earlier debt:
			// 100 due, 60 received and 40 owed before give 80.
			if (hasCreditInfo) {
				double dateAmt = StringUtils.toDouble(shouldPayAmt.getText())
						- StringUtils.toDouble(realPayAmt.getText()) + StringUtils.toDouble(receiveAmt);
				it.putExtra(ProductKeys.HISTORY_DEBT, "" + dateAmt);
			}
			it.putExtra("AccountType", accountType);
			startActivityForResult(it, 90);
		} else {
			finish();
			timer.cancel();//取消定时任务
		}
	}

	/**
	 * Answer to the handler's warehouse permission check. A false Data clears the handler so it
	 * must be chosen again.
	 */
	private void checkWarehousePerm(ServerResponse response) throws JSONException {
		if (!response.getData().getBoolean("Data")) {
			saleUserId = "";
			saleUserView.setValueAndText("", "");
		}
	}

	private void loadBaseData() {
		try {
			saleService.querySystemConfig();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from an empty bill because productList is static and may still hold rows from an
	 * earlier screen.
	 */
	private void initViews() {
		productList.clear();
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		if (getIntent().hasExtra("SaleId")) {
			saleId = getIntent().getStringExtra("SaleId");
		}
		titleBarView.setBtnRight(R.drawable.title_finish_btn, new SaveButtonListener(this), "保存");
		titleBarView.setBtnRightFirst(false);
		titleBarView.setBtnLeftOnClickListener(new BackButtonListener(this));
		shouldPayAmt = (FormEditText) findViewById(R.id.sale_shouldPayAmt);
		realPayAmt = (FormEditText) findViewById(R.id.realPayAmt);
		warehouseView = (DropDownView) findViewById(R.id.warehouse);
		warehouseView.setOnClickListener(this);
		accountView = (DropDownView) findViewById(R.id.account);
		accountView.setOnClickListener(this);
		saleUserView = (DropDownView) findViewById(R.id.saleUser);
		saleUserView.setOnClickListener(this);
		// clientSpinner is looked up in onCreate before this runs.
		clientSpinner.setOnClickListener(this);
		((LinearLayout) findViewById(R.id.code_btn)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.product_model_btn)).setOnClickListener(this);
		billNoField = (FormEditText) findViewById(R.id.BillNo);
		((LinearLayout) findViewById(R.id.add_product)).setOnClickListener(this);
		otherAmtField = (FormEditText) findViewById(R.id.otherAmt);
		// The watchers keep totals live: other fees recompute the amount due, the amount received
		// recomputes the debt shown, and the discount recomputes all totals.
		otherAmtField.addTextWatcher(new InputWatchListener(this));
		realPayAmt.addTextWatcher(new ReceAmtWatchListener(this));
		FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
		discountRate.addTextWatcher(new DiscountWatchListener(this, discountRate));
		initFormData();
		String userName = AppSession.getInstance().getUserName();
		// The current user is the default handler, with the employee suffix unless branch mode is
		// 2.
		if (2 != PermissionUtil.getBranchMode()) {
			saleUserView.setValueAndText(AppSession.getInstance().getUserId(), userName + "（员工）");
		} else {
			saleUserView.setValueAndText(AppSession.getInstance().getUserId(), userName);
		}
		findViewById(R.id.show_base_data).setOnClickListener(this);
		findViewById(R.id.discount_type_img).setOnClickListener(this);
		findViewById(R.id.sale_type_img).setOnClickListener(this);
		clientInput = clientSpinner.getValueView();
		// The client field stays locked until a warehouse is chosen.
		clientInput.setFocusable(false);
		clientInput.setFocusableInTouchMode(false);
		clientInput.addTextChangedListener(new ClientTextWatcher(this));
		clientInput.setOnFocusChangeListener(new ClientFocusListener(this));
		clientInput.setOnClickListener(new ClientClickListener(this));
		clientInput.setOnItemClickListener(new ClientItemClickListener(this));
		FormRemarkEditText sendAddress = (FormRemarkEditText) findViewById(R.id.send_address);
		sendAddress.setMaxLength(100);

		// There are three modes. A SaleId copies a sale; a SaleOrderId converts an order, hiding
		// product adding and setting the date to now; neither starts a new sale, which asks for
		// branch defaults and restores the remembered sale type and delivery switch.
		if (StringUtils.isNotEmpty(saleId)) {
			titleBarView.setTitle("复制新增销售");
			if (getIntent().hasExtra("SaleDetail")) {
				String saleDetailStr = getIntent().getStringExtra("SaleDetail");
				if (StringUtils.isNotEmpty(saleDetailStr)) {
					try {
						saleDetail = new JSONObject(saleDetailStr);
						LogUtil.info("SaleAddActivity", "销售单详情数据:" + saleDetailStr);
						loadCopyData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (getIntent().hasExtra("SaleOrderId")) {
			saleOrderId = getIntent().getStringExtra("SaleOrderId");
			titleBarView.setTitle("新增订单转销售");
			findViewById(R.id.add_product_btn_ll).setVisibility(View.GONE);
			if (getIntent().hasExtra("SaleDetail")) {
				String saleDetailStr = getIntent().getStringExtra("SaleDetail");
				if (StringUtils.isNotEmpty(saleDetailStr)) {
					try {
						saleDetail = new JSONObject(saleDetailStr);
						loadOrderData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			((DropDownView) findViewById(R.id.saleDate)).setText(DateUtil.getNowDateTime());
		} else {
			titleBarView.setTitle("新增销售");
			try {
				saleService.queryDefaultData(AppSession.getInstance().getBranchId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			userKey = AppSession.getInstance().getUserId() + AppSession.getInstance().getSobId();
			try {
				userKey = Codec.encrypt(userKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//加载缓存的销售方式
			SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
			if (sp.contains(saleTypeSaveKey + userKey)) {
				isRetail = sp.getBoolean(saleTypeSaveKey + userKey, true);
				ImageView saleTypeImg = (ImageView) findViewById(R.id.sale_type_img);
				if (isRetail) {
					saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
				} else {
					saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
				}
				((TextView) findViewById(R.id.sale_type_str)).setText(isRetail ? "零售" : "批发");
			}
			SharedPreferences sp1 = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
			if (sp1.contains("IsOpenSendKey" + userKey)) {
				sendEnabled = sp1.getBoolean("IsOpenSendKey" + userKey, false);
			}
			ImageView sendImageView = (ImageView) findViewById(R.id.send_image);
			if (sendEnabled) {
				sendImageView.setImageResource(R.drawable.able);
				findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
				((DropDownView) findViewById(R.id.send_date)).setText(DateUtil.getNowDate());
			} else {
				sendImageView.setImageResource(R.drawable.unable);
				findViewById(R.id.send_info_ll).setVisibility(View.GONE);
				findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			}
		}
		//是否开启展示送货信息
		findViewById(R.id.send_image).setOnClickListener(this);
		sendAddress.setTextHint("填写送货地址");
		sendAddress.setMinLines(3);
		loadInitInfo();
		findViewById(R.id.et_empty).requestFocus();
	}

	/**
	 * Shows the mobile-pay choice at the bottom with the background dimmed to half. The back key
	 * restores it, and a choice goes through PayDialogListener to querySOBState.
	 */
	final void showPayPopup() {
		payPopup = new PayPopupWindow(this, new PayDialogListener(this), accountType, realPayAmt.getText());
		payPopup.showAtLocation((View) findViewById(R.id.rl_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, -10, -10);
		setBackgroundAlpha(0.5f);
	}

	/**
	 * Asks for initial info; a JSON error while building the request is ignored.
	 */
	private void loadInitInfo() {
		try {
			saleService.queryInitInfo();
		} catch (JSONException e) {}
	}

	/**
	 * Opens a fresh sale screen after clearing the rows, since the new screen shares productList.
	 */
	final void startNewSale() {
		productList.clear();
		Intent it = new Intent();
		it.setAction(IntentActions.SALE_ADD);
		startActivity(it);
	}

	/**
	 * Adds the scan dialog's product with its entered price, count and price type; a null
	 * currentProduct makes this a no-op.
	 */
	final void addFromScanDialog() {
		if (currentProduct != null) {
			String price = dialog.getPrice();
			double count = StringUtils.toDouble(dialog.getCount());
			double aftertaxAmt = StringUtils.toDouble(dialog.getTotal());
			String priceType = dialog.getPriceType();
			addOrUpdateItem(currentProduct, count, price, aftertaxAmt, priceType);
			refreshProductList();
			currentProduct = null;
		}
	}

	/**
	 * 销售时库存判定
	 */
	private boolean checkStock() {
		try {
			// Demand is summed per product id, compared without case and in base units, across
			// plain rows and the components of package rows. A product sold alone and inside a
			// package is therefore counted once.
			debtList = new JSONArray();
			int listLength = productList.size();
			for (int i = 0; i < listLength; i++) {
				Map map = productList.get(i);
				Double count = StringUtils.toDouble(map.get(ProductKeys.SALE_COUNT).toString());
				// A plain row needs its count times its unit ratio: 2 boxes of 12 need 24.
				if (!map.containsKey(PackageKeys.PACKAGE_PRODUCT_LIST)) {
					String productId = map.get(ProductKeys.PRODUCT_ID).toString().toLowerCase();
					Double productUnitRatio = StringUtils.toDouble(map.get(CommonFieldKeys.UNIT_RATIO).toString());
					String productName = map.get(CommonFieldKeys.PRODUCT_NAME).toString();
					Double CurStoreCount = StringUtils.toDouble(map.get(CommonFieldKeys.CUR_STORE_COUNT).toString());
					LogUtil.info("dddddd", "当前库存" + CurStoreCount + "----单位换算比例:" + productUnitRatio);
					boolean hasData = false;
					int debtListLength = debtList.length();
					for (int a = 0; a < debtListLength; a++) {
						JSONObject debtObject = debtList.getJSONObject(a);
						if (debtObject.getString(ProductKeys.PRODUCT_ID).toLowerCase().equals(productId)) {
							hasData = true;
							Double oldCount = StringUtils.toDouble(debtObject.getString(ProductKeys.SALE_COUNT));
							debtList.getJSONObject(a).put(ProductKeys.SALE_COUNT,
									oldCount.doubleValue() + productUnitRatio.doubleValue() * count.doubleValue());
							break;
						}
					}
					if (!hasData) {
						JSONObject debt = new JSONObject();
						debt.put(ProductKeys.PRODUCT_NAME, productName);
						debt.put(ProductKeys.SALE_COUNT, count.doubleValue() * productUnitRatio.doubleValue());
						debt.put(ProductKeys.PRODUCT_ID, productId);
						debt.put(CommonFieldKeys.CUR_STORE_COUNT, CurStoreCount);
						debtList.put(debt);
					}
				} else {
					// A package row needs, for each component, the package count times the
					// component count times the ratio of the component's unit found in its
					// UnitList (1 when not found). Example: 2 packages holding 3 pieces each need
					// 6.
					JSONArray packageProducts = new JSONArray(map.get(PackageKeys.PACKAGE_PRODUCT_LIST).toString());
					int packageProductLength = packageProducts.length();
					for (int b = 0; b < packageProductLength; b++) {
						JSONObject packageProduct = packageProducts.getJSONObject(b);
						String productId = packageProduct.getString(ProductKeys.PRODUCT_ID).toLowerCase();
						String packageUnit = packageProduct.getString(ProductKeys.PRODUCT_UNIT).toLowerCase();
						Double packageProductCount = StringUtils.toDouble(packageProduct.getString(PackageKeys.PACKAGE_COUNT));
						Double productUnitRatio = 1.0;
						int productUnitLength = packageProduct.getJSONArray("UnitList").length();
						for (int c = 0; c < productUnitLength; c++) {
							JSONObject productUnit = packageProduct.getJSONArray("UnitList").getJSONObject(c);
							if (packageUnit.equals(productUnit.getString(UnitKeys.UNIT_ID).toLowerCase())) {
								productUnitRatio = StringUtils.toDouble(productUnit.getString(CommonFieldKeys.UNIT_RATIO));
								break;
							}
						}
						String name = packageProduct.getString(CommonFieldKeys.PRODUCT_NAME);
						Double CurStoreCount = StringUtils.toDouble(packageProduct.getString(CommonFieldKeys.CUR_STORE_COUNT));
						boolean hasData = false;
						int debtListLength = debtList.length();
						for (int a = 0; a < debtListLength; a++) {
							JSONObject debt = debtList.getJSONObject(a);
							if (debt.getString(ProductKeys.PRODUCT_ID).toLowerCase().equals(productId)) {
								hasData = true;
								Double oldCount = StringUtils.toDouble(debt.getString(ProductKeys.SALE_COUNT));
								debtList.getJSONObject(a).put(ProductKeys.SALE_COUNT,
										oldCount.doubleValue() + productUnitRatio.doubleValue() * count.doubleValue() * packageProductCount.doubleValue());
								break;
							}
						}
						if (!hasData) {
							JSONObject debt = new JSONObject();
							debt.put(ProductKeys.PRODUCT_NAME, name);
							debt.put(ProductKeys.SALE_COUNT,
									productUnitRatio.doubleValue() * count.doubleValue() * packageProductCount.doubleValue());
							debt.put(ProductKeys.PRODUCT_ID, productId);
							debt.put(CommonFieldKeys.CUR_STORE_COUNT, CurStoreCount);
							debtList.put(debt);
						}
					}
				}
			}

			// Builds a comma list of the products whose demand exceeds stock. With A short, B
			// covered and C short it ends as "A,C", and any name stops the save with an alert.
			String temName = "";
			int debtListLength = debtList.length();
			int a = 0;
			while (a < debtListLength) {
				JSONObject debt = debtList.getJSONObject(a);
				String name = debt.getString(BillFieldKeys.PRODUCT_NAME);
				Double CurStoreCount = StringUtils.toDouble(debt.getString(CommonFieldKeys.CUR_STORE_COUNT));
				if (StringUtils.toDouble(debt.getString(ProductKeys.SALE_COUNT)) > CurStoreCount) {
					if (!StringUtils.isEmpty(temName)) {
						name = temName + "," + name;
					}
				} else {
					name = temName;
				}
				a++;
				temName = name;
			}
			if (StringUtils.isNotEmpty(temName)) {
				alert("新增销售失败,{" + temName + "}库存不足");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 保存销售单前校验信用额度、逾期欠款和移动支付
	 */
	final void submitSale() {
		// Reminder choices start unchecked on each attempt.
		needCreditNotice = false;
		needOverdueNotice = false;
		String realPay = realPayAmt.getText();
		// Debt after this sale is the amount due plus the last period's debt minus the amount
		// received. Example: 500 due, 1200 owed and 100 received give 1600, which with a limit of
		// 1500 shows the credit reminder.
		double debtAmt = StringUtils.toDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString())
				+ StringUtils.toDouble(lastPeriodAmt) - StringUtils.toDouble(realPay);
		// Each reminder needs credit control on, a known period date and no saved skip preference
		// for this account set, client and period; the credit reminder also needs a limit.
		if (StringUtils.isNotEmpty(creditLimit) && StringUtils.isNotEmpty(accountPeriodDate)
				&& AppSession.getInstance().isCreditControl()
				&& !PermissionUtil.getBoolean(baseContext,
						AppSession.getInstance().getSobId() + clientSpinner.getText() + accountPeriodDate, false)
				&& debtAmt > 0.0 && debtAmt > StringUtils.toDouble(creditLimit)) {
			//欠款超出了信用额度
			noticeDialog = initDialogLocation("友情提醒",
					"客户\"" + clientSpinner.getText() + "\"欠款已超出其信用额度，是否继续开单？",
					"当前账期不再提醒", "取消", "继续开单", false,
					new CreditNoticeCancelListener(this), new CreditNoticeContinueListener(this), new CreditNoticeSkipListener(this));
			noticeDialog.show();
		} else if (debtAmt > 0.0 && hasOverdue && AppSession.getInstance().isCreditControl()
				&& StringUtils.isNotEmpty(accountPeriodDate)
				&& !PermissionUtil.getBoolean(baseContext,
						AppSession.getInstance().getSobId() + clientSpinner.getText() + accountPeriodDate + "_HasOverdue", false)) {
			noticeDialog = initDialogLocation("友情提醒",
					"客户\"" + clientSpinner.getText() + "\"往期欠款逾期未还，是否继续开单？？",
					"当前账期不再提醒", "取消", "继续开单", false,
					new OverdueNoticeCancelListener(this), new OverdueNoticeContinueListener(this), new OverdueNoticeSkipListener(this));
			noticeDialog.show();
		} else if (!accountType.equals("1") && !accountType.equals("2")) {
			querySOBState();//不是移动支付
		} else if (!JoyinWiseApplication.isNetworkAvailable()) {
			alert("网络出现异常，无法使用移动支付,请使用其它支付方式或检查网络.");
			payRequested = false;
		} else if (StringUtils.toDouble(realPayAmt.getText()) <= 0.0) {
			ToastUtil.show(baseContext, "结算账户为微信/支付宝时,实收金额必须大于零.", Toast.LENGTH_LONG);
			payRequested = false;
		} else if (realPayAmt.getText().startsWith("0.00")) {
			alert("支付系统仅支持2位小数。系统自动抹去多余小数位之后，支付页面实收金额为0.00，无法使用移动支付。");
			payRequested = false;
		} else if (prefs.getBoolean("HasPayRecore", false)) {
			querySOBState();
		} else {
			showPayPopup();
		}
	}

	/**
	 * Returns the discount as a percentage for the save request. In rate mode it is the field with
	 * any % removed, and empty means 100. In amount mode it is (total − amount) / total × 100, so
	 * 20 off 200 gives 90; a zero total gives 100, and an empty field gives an empty string, which
	 * handleSobState turns into 100.
	 */
	private String getDiscountPercent() {
		String productTotal = ((FormEditText) findViewById(R.id.saleAmt)).getText();
		String discount;
		if (isDiscountRate) {// 是折扣率
			discount = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			if (discount.contains("%")) {
				discount = discount.replace("%", "");
			}
			if (StringUtils.isEmpty(discount)) {
				discount = "100";
			}
		} else {// 折扣额
			String discountMoney = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			if (StringUtils.isNotEmpty(discountMoney)) {
				double productTotalDouble = StringUtils.toDouble(productTotal);
				double discountMoneyDouble = StringUtils.toDouble(discountMoney);
				// 防止出现除0的情况
				if (productTotalDouble != 0.0) {
					discount = StringUtils.formatDecimal(Double.valueOf((productTotalDouble - discountMoneyDouble)
							/ productTotalDouble * 100.0));
				} else {
					discount = "100";
				}
			} else {
				discount = "";
			}
		}
		return discount;
	}

	/**
	 * Returns the money taken off the pre-tax total. In rate mode it is total × (1 − rate / 100),
	 * so 90 % of 200 gives 20; in amount mode it is the field itself. Empty becomes "0".
	 */
	private String getDiscountValue() {
		String productTotal = ((FormEditText) findViewById(R.id.saleAmt)).getText();
		String discountValue;
		if (isDiscountRate) {// 是折扣率
			String rate = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			if (StringUtils.isNotEmpty(rate)) {
				discountValue = StringUtils.formatDecimal(Double.valueOf(StringUtils.toDouble(productTotal).doubleValue()
						* (1.0 - StringUtils.toDouble(rate).doubleValue() / 100.0)));
			} else {
				discountValue = "";
			}
		} else {// 折扣额
			discountValue = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
		}
		return StringUtils.isEmpty(discountValue) ? "0" : discountValue;
	}

	/**
	 * 返回折扣后的实际金额
	 */
	private String getDiscountAmount() {
		String productTotal = ((FormEditText) findViewById(R.id.saleAmt)).getText();
		double productTotalDouble = StringUtils.toDouble(productTotal);
		String discountAmount;
		if (isDiscountRate) {// 是折扣率
			String discountStr = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			discountAmount = StringUtils.isNotEmpty(discountStr)
					? StringUtils.formatAmount("" + StringUtils.toDouble(discountStr).doubleValue() / 100.0 * productTotalDouble)
					: productTotal;
		} else {// 折扣额
			discountAmount = StringUtils.formatAmount("" + (productTotalDouble
					- StringUtils.toDouble(((FormEditText) findViewById(R.id.discountRate)).getText().toString())));
		}
		return discountAmount;
	}

	/**
	 * Opens the payment screen for the saved bill as request 9. A remembered PayRecordType 1 opens
	 * the QR page, and any other remembered type opens the mobile-pay screen. Without a remembered
	 * mode, the popup's isMobilePay choice decides.
	 */
	private void startPayment() {
		if (prefs.getBoolean("HasPayRecore", false)) {//之前已经选择过支付方式了
			if (1 == prefs.getInt("PayRecordType", 1)) {
				Intent it = new Intent();
				it.setAction(IntentActions.PAY_QRCODE);
				it.putExtra("SaleId", saleId);
				it.putExtra("AccountType", accountType);
				it.putExtra("BusinessType", "1");
				it.putExtra("Amount", realPayAmt.getText());
				startActivityForResult(it, 9);
			} else {
				Intent it = new Intent("com.obbedor.wise.seller.action.MobilePayAction");
				it.putExtra("AccountType", "" + accountType);
				it.putExtra("SaleId", saleId);
				startActivityForResult(it, 9);
			}
		} else if (isMobilePay) {
			Intent it = new Intent("com.obbedor.wise.seller.action.MobilePayAction");
			it.putExtra("AccountType", "" + accountType);
			it.putExtra("SaleId", saleId);
			startActivityForResult(it, 9);
		} else {
			Intent it = new Intent();
			it.setAction(IntentActions.PAY_QRCODE);
			it.putExtra("SaleId", saleId);
			it.putExtra("AccountType", accountType);
			it.putExtra("BusinessType", "1");
			it.putExtra("Amount", realPayAmt.getText());
			startActivityForResult(it, 9);
		}
	}

	/**
	 * Stores isRetail under saleTypeSaveKey plus userKey; initViews reads it back for new sales.
	 */
	private void savePayMode() {
		//保存销售方式
		getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit()
				.putBoolean(saleTypeSaveKey + userKey, isRetail).commit();
	}

	/**
	 * Redraws the bill after any change to productList. With rows, it shows the list and totals,
	 * collapses the header once for non-order bills, recomputes the totals and then rebuilds the
	 * row views. Without rows, it hides them.
	 */
	final void refreshProductList() {
		if (productList.size() > 0) {
			findViewById(R.id.listView).setVisibility(View.VISIBLE);
			findViewById(R.id.info).setVisibility(View.VISIBLE);
			findViewById(R.id.llBtn).setVisibility(View.VISIBLE);
			// The product count text and the header collapse apply only outside order conversion,
			// where loadOrderData lays out the header itself.
			if (StringUtils.isEmpty(saleOrderId)) {
				((TextView) findViewById(R.id.txt_product_tip)).setText("共选择了" + productList.size() + "商品");
				if (!baseInfoShown) {
					findViewById(R.id.show_base_data).setVisibility(View.VISIBLE);
					findViewById(R.id.sale_type_line).setVisibility(View.GONE);
					findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
					if (warehouseView != null) {
						warehouseView.setFirstLineVisiable(true);
					}
					findViewById(R.id.base_info).setVisibility(View.GONE);
					baseInfoShown = true;
				}
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			calcTotal();
			renderProductList();
			findViewById(R.id.has_product_line).setVisibility(View.VISIBLE);
			titleBarView.setBtnRightFirst(true);
		} else {
			findViewById(R.id.listView).setVisibility(View.GONE);
			findViewById(R.id.info).setVisibility(View.GONE);
			findViewById(R.id.llBtn).setVisibility(View.GONE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			((TextView) findViewById(R.id.txt_product_tip)).setText("请选择商品");
			findViewById(R.id.has_product_line).setVisibility(View.GONE);
			titleBarView.setBtnRightFirst(false);
		}
		// 复制或订单转入时提示已过滤的商品
		if (StringUtils.isNotEmpty(saleId) || StringUtils.isNotEmpty(saleOrderId)) {
			// The flags are reset after the toast, so the toast appears once per load.
			if (!hasDisabledProduct && !hasDeletedProduct) {
				if (hasDisabledPackage) {
					ToastUtil.show(this, "已为您过滤原单据中包含停用商品的套餐。", Toast.LENGTH_LONG);
				}
			} else if (hasDisabledPackage) {
				ToastUtil.show(this, "已为您过滤原单据中停用的商品以及包含停用商品的套餐。", Toast.LENGTH_LONG);
			} else {
				ToastUtil.show(this, "已为您过滤原单据中删除/停用的商品。", Toast.LENGTH_LONG);
			}
			hasDisabledProduct = false;
			hasDeletedProduct = false;
			hasDisabledPackage = false;
		}
	}

	/**
	 * Rebuilds one view per row from scratch and sums SaleCount across rows for the total count
	 * field. When the price check is on, prices under the row's minimum are shown in red. A tap
	 * opens the row editor, and a long press offers deletion.
	 */
	private void renderProductList() {
		double productTotalCount = 0.0;
		lowPriceCount = 0;
		LinearLayout listView = (LinearLayout) findViewById(R.id.listView);
		listView.removeAllViews();
		int productSize = productList.size();
		for (int i = 0; i < productSize; i++) {
			View convertView = getLayoutInflater().inflate(R.layout.bill_product_list_item, null);
			Map map = productList.get(i);
			if (i == 0) {
				convertView.findViewById(R.id.top_line).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
			}
			((TextView) convertView.findViewById(R.id.productName))
					.setText(String.valueOf(map.get(ProductKeys.PRODUCT_NAME)));
			TextView productIdTxt = (TextView) convertView.findViewById(R.id.product_id);
			String productId = map.get(ProductKeys.PRODUCT_ID).toString();
			productIdTxt.setText(productId);
			((TextView) convertView.findViewById(R.id.totalAmt))
					.setText(StringUtils.formatDisplayAmount(map.get(ProductKeys.SALE_AMT).toString()));
			((TextView) convertView.findViewById(R.id.price))
					.setText(StringUtils.formatDisplayPrice(map.get(ProductKeys.SALE_PRICE).toString()));
			double count = StringUtils.toDouble(map.get(ProductKeys.SALE_COUNT).toString());
			productTotalCount += count;
			map.get(ProductKeys.SALE_COUNT).toString();
			// Counts of units that do not allow decimals are shown as whole numbers.
			String countStr = map.get(ProductKeys.IS_DECIMAL).equals("1")
					? StringUtils.formatCount(Double.valueOf(count))
					: StringUtils.toIntegerString(StringUtils.formatCount(Double.valueOf(count)));
			String unitName = PermissionUtil.getMapString(map, ProductKeys.PRODUCT_UNIT_NAME);
			// The unit name falls back to UnitName when ProductUnitName is empty.
			String unitText = StringUtils.isEmpty(unitName) && map.containsKey("UnitName")
					? map.get("UnitName").toString() : unitName;
			// A PTId marks a package row, which gets the package badge and opens the package
			// editor.
			String packageId = PermissionUtil.getMapString(map, "PTId");
			//展示当前商品是否为套餐
			if (StringUtils.isNotEmpty(packageId)) {
				convertView.findViewById(R.id.is_package_state).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.is_package_state).setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.count)).setText(countStr + StringUtils.formatUnit(unitText));
			convertView.findViewById(R.id.item_main)
					.setOnClickListener(new ProductItemClickListener(this, packageId, map, i, productId));
			convertView.findViewById(R.id.item_main)
					.setOnLongClickListener(new ProductItemLongClickListener(this, map, i));
			//当前商品的单价对比最低限价
			if (isCheckSalePrice == 1) {
				double lowPrice = Double.MAX_VALUE;
				if (map.containsKey("LowerPrice")) {
					lowPrice = StringUtils.toDouble(map.get("LowerPrice").toString());
				} else if (map.containsKey("LowSalePrice")) {
					lowPrice = StringUtils.toDouble(map.get("LowSalePrice").toString());
				}
				if (StringUtils.toDouble(map.get("SalePrice").toString()) < lowPrice) {
					//低于最低售价标记为红色
					((TextView) convertView.findViewById(R.id.price)).setTextColor(Color.RED);
					lowPriceCount++;
				}
			}
			listView.addView(convertView);
		}
		//提示低于最低售价的商品
		if (lowPriceCount > 0) {
			ToastUtil.show(this, "单价标红的商品，低于最低销售价。", Toast.LENGTH_LONG);
		}
		((FormEditText) findViewById(R.id.total_product_count))
				.setText(StringUtils.formatCount(Double.valueOf(productTotalCount)));
	}

	/**
	 * The tax line is shown only when sale tax is on. Each row's tax is SaleAmt × TaxRate / 100,
	 * scaled by the discount: by rate / 100 in rate mode, or by (pre-tax total − amount) / pre-tax
	 * total in amount mode. Example: 100 at 13 % with a 90 % rate gives 11.70.
	 */
	final void updateTaxAmt() {
		if (1 == isOpenSaleTaxRate) {
			double taxamt = 0.0;
			String discount = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
			int size = productList.size();
			for (int i = 0; i < size; i++) {
				Map map = productList.get(i);
				String amt = StringUtils.toText(map.get(ProductKeys.SALE_AMT));
				String rate = StringUtils.toText(map.get(ProductKeys.TAX_RATE));
				double tempTaxAmt = StringUtils.toDouble(amt) * StringUtils.toDouble(rate) / 100.0;
				if (isDiscountRate) {
					taxamt = StringUtils.isNumeric(discount)
							? taxamt + tempTaxAmt * StringUtils.toDouble(discount).doubleValue() / 100.0 : taxamt + tempTaxAmt;
				} else if (StringUtils.isNumeric(discount)) {
					double total = StringUtils.toDouble(saleAmt);
					if (total != 0.0) {//避免除数为0的情况
						taxamt += tempTaxAmt * ((total - StringUtils.toDouble(discount)) / total);
					}
				} else if (StringUtils.toDouble(saleAmt).doubleValue() != 0.0) {
					taxamt += tempTaxAmt;
				}
			}
			findViewById(R.id.rateAmt).setVisibility(View.VISIBLE);
			findViewById(R.id.rateAmt_line).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(StringUtils.formatAmount("" + taxamt));
		} else {
			findViewById(R.id.rateAmt).setVisibility(View.GONE);
			findViewById(R.id.rateAmt_line).setVisibility(View.GONE);
		}
	}

	/**
	 * Gate for adding products: a warehouse is asked for first, then a client name.
	 */
	final boolean checkWarehouseAndClient() {
		boolean can = true;
		if (!StringUtils.isNotEmpty(warehouseId) || !StringUtils.isNotEmpty(clientSpinner.getText())) {
			if (StringUtils.isEmpty(warehouseId)) {
				Toast.makeText(baseAct, "请先选择出库仓库", Toast.LENGTH_LONG).show();
				can = false;
			} else {
				Toast.makeText(baseAct, "请先输入/选择客户信息", Toast.LENGTH_LONG).show();
				can = false;
			}
		}
		return can;
	}

	/**
	 * 切换零售/批发后重新计算商品价格
	 */
	private void resetPrices() {
		if (productList != null && productList.size() > 0) {
			int count = productList.size();
			for (int i = 0; i < count; i++) {
				Map map = productList.get(i);
				double productCount = StringUtils.toDouble(PermissionUtil.getMapString(map, "SaleCount"));
				double price;
				int priceType;
				if (map.containsKey("NearPrice")) {
					price = StringUtils.toDouble(PermissionUtil.getMapString(map, "NearPrice"));
					priceType = 3;
				} else if (isRetail) {
					price = StringUtils.toDouble(PermissionUtil.getMapString(map, "ProductSalePrice"));
					priceType = 1;
				} else {
					price = StringUtils.toDouble(PermissionUtil.getMapString(map, "PFPrice"));
					priceType = 2;
				}
				String refPrice = isRetail ? PermissionUtil.getMapString(map, "ProductSalePrice")
						: PermissionUtil.getMapString(map, "PFPrice");
				double amt = StringUtils.multiply(productCount, price);
				double taxamt = StringUtils.multiply(amt,
						StringUtils.divide(StringUtils.toDouble(PermissionUtil.getMapString(map, "TaxRate")).doubleValue(), 100.0));
				double afteramt = StringUtils.add(amt, taxamt);
				map.put("PriceType", "" + priceType);
				map.put("SalePrice", "" + price);
				map.put("RefPrice", "" + refPrice);
				map.put("SaleAmt", "" + amt);
				map.put("TaxAmt", "" + taxamt);
				map.put("AfterTaxAmt", "" + afteramt);
			}
		}
	}

	/**
	 * Expands the collapsed header: the warehouse is fixed, the bill number is shown read-only,
	 * and the sale type appears as text instead of the toggle icon.
	 */
	private void showBaseInfo() {
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		warehouseView.setDisable(false);
		warehouseView.setClickable(false);
		clientSpinner.setBtnVisible(true);
		billNoField.setEditable(false, false);
		billNoField.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.GONE);
		TextView saleTypeText = (TextView) findViewById(R.id.sale_type_str);
		saleTypeText.setVisibility(View.VISIBLE);
		TextView saleTypeTxt = (TextView) findViewById(R.id.sale_type);
		saleTypeText.setTextColor(getResources().getColor(R.color.detail_content));
		saleTypeTxt.setTextColor(getResources().getColor(R.color.detail_label));
		if (isRetail) {
			saleTypeText.setText("零售");
		} else {
			saleTypeText.setText("批发");
		}
	}

	/**
	 * 开启序列号的商品，数量需和序列号数量一致
	 */
	private boolean checkSnCount() {
		boolean is_true = false;
		if (productList != null && productList.size() != 0) {
			for (int i = 0; i < productList.size(); i++) {
				Map map = productList.get(i);
				String IsSnManage = map.get(ProductKeys.SN_MANAGE).toString();
				double count = StringUtils.toDouble(map.get(ProductKeys.SALE_COUNT).toString());
				if (isOpenSn && IsOpenIO == 0 && !"0".equals(IsSnManage) && !StringUtils.isEmpty(IsSnManage)) {
					if (!map.containsKey("SNList")) {
						return is_true;
					}
					JSONArray snlist = (JSONArray) map.get("SNList");
					if ((snlist != null ? snlist.length() : 0) != count) {
						return is_true;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets the sale date, with time, and the delivery date to now, then asks for a new bill number
	 * and the client list. The client list is limited to the user's branch only in branch mode 1
	 * when switching branches is not allowed.
	 */
	public void initFormData() {
		try {
			//显示销售日期，增加时分秒
			((DropDownView) findViewById(R.id.saleDate)).setText(DateUtil.getNowDateTime());
			((DropDownView) findViewById(R.id.saleDate)).setShowHMS(true);
			((DropDownView) findViewById(R.id.send_date)).setText(DateUtil.getNowDate());
			String contactId = AppSession.getInstance().getContactId();
			String sobId = AppSession.getInstance().getSobId();
			saleService.queryBillNo(ActionConstants.BILL_TYPE_SALE, contactId, sobId);
			//启用分仓并且不允许切换店铺的时候才使用用户的所属店铺id
			String customBranchId = 1 == PermissionUtil.getBranchMode() && !AppSession.getInstance().canSwitchBranch()
					? AppSession.getInstance().getBranchId() : "";
			saleService.queryClientList(customBranchId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills both the header text and the bill-number field from the bill-number answer.
	 */
	public void setBillNo(ServerResponse response) throws JSONException {
		String billNo = response.getData().getJSONObject(ServerResponse.DATA).getString(BorrowKeys.BILL_NO);
		((TextView) findViewById(R.id.billNo_txt)).setText(billNo);
		((FormEditText) findViewById(R.id.BillNo)).setText(billNo);
	}

	/**
	 * Ends a saved bill: the rows are cleared and BaseListActivity.needReload is set. After a
	 * payment or a non-mobile save (isPay true), the print setting is requested and printAfterSave
	 * decides what follows. After a failed payment, the sale's detail opens with CanPay and the
	 * screen closes.
	 */
	public void onSaveFinished(boolean isPay) {
		productList.clear();
		BaseListActivity.needReload = true;
		if (isPay) {
			try {
				saleService.queryPrintSetting("1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Intent it = new Intent();
			it.setAction(IntentActions.SALE_DETAIL);
			it.putExtra("SaleId", saleId);
			it.putExtra("CanPay", true);
			startActivity(it);
			finish();
			timer.cancel();//取消定时任务
		}
	}

	/**
	 * Runs the save checks in order: client and rows present (skipped while submitting), field
	 * rules, serial counts, a delivery date not before the sale day, stock unless oweState allows
	 * overselling, and a question when more is received than due. Passing them all leads to
	 * submitSale.
	 */
	public void validateAndSave() {
		try {
			String receAmt = realPayAmt.getText();
			String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
			String accountId = accountView.getSelectValue();
			String saleDate = ((DropDownView) findViewById(R.id.saleDate)).getText();
			//如果正在提交，就跳过校验操作
			if (StringUtils.isEmpty(clientSpinner.getText()) && !submitting) {
				alert("请输入/选择客户");
			} else if (productList.size() == 0 && !submitting) {
				alert("请选择商品");
			} else {
				JSONArray keysJson = new JSONArray();
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "单号")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, billNo)
						.put(FieldValidator.TYPE, 4));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "出库仓库")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, warehouseView.getText()));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "客户")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, clientSpinner.getText()));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "其他费用")
						.put(FieldValidator.REQUIRED, false).put(FieldValidator.VALUE, otherAmtField.getText())
						.put(FieldValidator.LENGTH, 10));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "业务时间")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, saleDate)
						.put(FieldValidator.TYPE, 2));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "结算账户")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, accountId)
						.put(FieldValidator.TYPE, 2));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "经手人")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, saleUserView.getSelectValue())
						.put(FieldValidator.TYPE, 2));
				keysJson.put(new JSONObject().put(FieldValidator.LABEL, "实收金额")
						.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, receAmt)
						.put(FieldValidator.LENGTH, 10));
				String discountRateText = ((FormEditText) findViewById(R.id.discountRate)).getText().toString();
				if (isDiscountRate) {
					keysJson.put(new JSONObject().put(FieldValidator.LABEL, "折扣率")
							.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, discountRateText)
							.put(FieldValidator.LENGTH, 15));
				} else {
					keysJson.put(new JSONObject().put(FieldValidator.LABEL, "折扣额")
							.put(FieldValidator.REQUIRED, true).put(FieldValidator.VALUE, discountRateText)
							.put(FieldValidator.LENGTH, 4));
				}
				JSONObject result = FieldValidator.validate(keysJson);
				if (!result.getBoolean(FieldValidator.IS_VALID)) {
					alert(result.getString(FieldValidator.MESSAGE));
				} else if (!checkSnCount()) {
					alert("商品开启序列号，则商品数量和序列号数量需一致");
				} else {
					if (sendEnabled) {
						//校验送货日期和业务日期
						String sendDate = ((DropDownView) findViewById(R.id.send_date)).getText();
						// Only the day part of the sale date is compared, as text: a sale day
						// later than the delivery day is refused, and the same day passes.
						if (StringUtils.isNotEmpty(sendDate) && StringUtils.isNotEmpty(saleDate)
								&& saleDate.substring(0, 10).compareTo(sendDate) >= 1) {
							alert("送货日期不能小于业务日期");
							return;
						}
					}
					// checkStock runs only when oweState is 0.
					if (oweState != 0 || checkStock()) {
						double shouldPay = StringUtils.toDouble(((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText().toString());
						if (StringUtils.toDouble(receAmt) > shouldPay) {
							confirm("实收金额已大于总计金额,确认保存?", new SaveConfirmListener(this));
						} else {
							submitSale();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the client-list answer to the client field.
	 */
	public void setClientData(ServerResponse response) throws JSONException {
		JSONArray array = response.getData().getJSONArray(ServerResponse.DATA);
		clientSpinner.setDataArray(array);
	}

	/**
	 * 复制新增时加载原销售单数据
	 */
	public void loadCopyData() throws JSONException {
		JSONArray productArray = saleDetail.getJSONArray(ProductKeys.PRODUCT_LIST);
		String IsOpenTaxRate;
		if (saleDetail.has("IsOpenTaxRate")) {
			IsOpenTaxRate = saleDetail.getString("IsOpenTaxRate");
		} else {
			IsOpenTaxRate = "";
		}
		for (int i = 0; i < productArray.length(); i++) {
			JSONObject jsonObject = productArray.getJSONObject(i);
			// Stopped products are dropped, and flagged as a package when PTId is set; deleted
			// products are dropped too. Every other row is copied field by field as text, except
			// SNList, so copied serial rows start without serials.
			if (jsonObject.getInt("ProductState") == 0) {
				//判定是否是套餐
				if (StringUtils.isEmpty(jsonObject.getString("PTId"))) {
					hasDisabledProduct = true;//商品已停用
				} else {
					hasDisabledPackage = true;//套餐内包含已停用商品
				}
			} else if (jsonObject.has("ProductIsDel") && 1 == jsonObject.getInt("ProductIsDel")) {
				hasDeletedProduct = true;//商品已删除
			} else {
				Map map = new HashMap<>();
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					// A package's product list is kept as a JSONArray, and checkStock parses it
					// from its text.
					if (key.equals(PackageKeys.PACKAGE_PRODUCT_LIST)) {
						JSONArray packageProductList = new JSONArray(PermissionUtil.getJsonString(jsonObject,
								PackageKeys.PACKAGE_PRODUCT_LIST));
						JSONArray temppackageProductList = new JSONArray();
						if (packageProductList != null) {
							for (int j = 0; j < packageProductList.length(); j++) {
								temppackageProductList.put(packageProductList.getJSONObject(j));
							}
						}
						map.put(key, temppackageProductList);
						continue;
					}
					if (!key.equals("SNList")) {
						map.put(key, StringUtils.toText(jsonObject.get(key)));
					}
				}
				// Tax is adapted when the setting has changed. It is cleared if the old bill had
				// tax and sales now have none, or applied at the current taxRate in the opposite
				// case: 100 at 13 gives 13.0 and 113.0.
				if ("1".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 0) {//原单据启用税率，当前单据不启用税率，则清空商品的税率及税额
					map.put(ProductKeys.TAX_RATE, "0");
					map.put(ProductKeys.TAX_AMT, "0");
					map.put(ProductKeys.AFTER_TAX_AMT, map.get(ProductKeys.SALE_AMT).toString());
				} else if ("0".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 1) {//原单据不启用税率，当前单据启用税率，则按税率重新计算税额
					Double taxrate = StringUtils.toDouble(taxRate);
					Double amt = StringUtils.toDouble(map.get(ProductKeys.SALE_AMT).toString());
					map.put(ProductKeys.TAX_RATE, taxRate);
					map.put(ProductKeys.TAX_AMT, "" + amt * taxrate / 100.0);
					map.put(ProductKeys.AFTER_TAX_AMT, "" + (amt * taxrate / 100.0 + amt));
				}
				productList.add(map);
			}
		}
		// Header fields follow. The warehouse and client come from the old bill, and the client's
		// debt is read again.
		warehouseId = getStringOrEmpty(saleDetail, ProductKeys.WAREHOUSE_ID);
		LogUtil.info("SaleAddActivity", "销售详情的WarehouseId=" + warehouseId);
		clientSpinner.setWarehouseId(warehouseId);
		branchId = getStringOrEmpty(saleDetail, "BranchId");
		String BranchName = getStringOrEmpty(saleDetail, ProductKeys.BRANCH_NAME);
		warehouseName = getStringOrEmpty(saleDetail, ProductKeys.WAREHOUSE_NAME);
		warehouseView.setValueAndText(warehouseId, PermissionUtil.joinName(BranchName, warehouseName));
		String clientId = getStringOrEmpty(saleDetail, ProductKeys.CLIENT_ID);
		clientSpinner.setClient(clientId, getStringOrEmpty(saleDetail, ProductKeys.CLIENT_NAME));
		commonBusiness.queryClientDebt(getStringOrEmpty(saleDetail, ProductKeys.CLIENT_NAME));
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		int sType;
		if (saleDetail.has(ProductKeys.SALE_TYPE)) {
			sType = saleDetail.getInt(ProductKeys.SALE_TYPE);
		} else {
			sType = 0;
		}
		((TextView) findViewById(R.id.sale_type_str)).setText(sType == 0 ? "销售" : "批发");
		isRetail = sType == 0 ? true : false;
		((FormEditText) findViewById(R.id.saleAmt)).setText(getStringOrEmpty(saleDetail, ProductKeys.SALE_AMT));
		if (1 == isOpenSaleTaxRate) {
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(getStringOrEmpty(saleDetail, ProductKeys.TAX_AMT));
		} else {
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtField.setText(getStringOrEmpty(saleDetail, ProductKeys.OTHER_AMT));
		shouldPayAmt.setText(getStringOrEmpty(saleDetail, ProductKeys.SHOULD_PAY_AMT));
		accountType = getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_TYPE);
		// A mobile account is dropped in branch mode 2 when payEndState is 3. Otherwise the
		// account is copied only when AccountIsStop is "0".
		if (("1".equals(accountType) || "2".equals(accountType)) && PermissionUtil.getBranchMode() == 2 && 3 == payEndState) {
			alert("您的移动支付功能已经到期，不能继续使用。请选择其它结算方式进行结算。");
			accountType = "0";
		} else {
			if ("0".equals(getStringOrEmpty(saleDetail, "AccountIsStop"))) {
				accountId = getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_ID);
				accountType = getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_TYPE);
				accountView.setValueAndText(accountId, getStringOrEmpty(saleDetail, ProductKeys.ACCOUNT_NAME));
			}
		}
		// A mobile account fixes the amount received at the amount due; other accounts copy
		// RECE_AMT when auto-fill is on.
		if ("1".equals(accountType) || "2".equals(accountType)) {
			realPayAmt.setText(shouldPayAmt.getText());
			realPayAmt.setEditable(false, true);
		} else {
			if (autoFillReceAmt) {
				realPayAmt.setText(getStringOrEmpty(saleDetail, ProductKeys.RECE_AMT));
			}
		}
		((DropDownView) findViewById(R.id.saleDate)).setText(getStringOrEmpty(saleDetail, ProductKeys.SALE_DATE));
		if ("0".equals(getStringOrEmpty(saleDetail, "SaleUserDel"))) {
			// 经手人所属店铺与当前店铺不一致时清空经手人
			if (1 == PermissionUtil.getBranchMode() && (1 != PermissionUtil.getBranchMode()
					|| !PermissionUtil.getJsonString(saleDetail, "SaleUserBranchId").equals(branchId))) {
				((DropDownView) findViewById(R.id.saleUser)).setText("");
			} else {
				// A SaleUserType that is empty or "0" adds the employee suffix and "1" adds the
				// guide suffix; branch mode 2 shows the bare name.
				saleUserId = getStringOrEmpty(saleDetail, ProductKeys.SALE_USER_ID);
				String receUserName = getStringOrEmpty(saleDetail, ProductKeys.SALE_USER_NAME);
				//员工需要添加标识
				if (PermissionUtil.getBranchMode() != 2) {
					String userType = getStringOrEmpty(saleDetail, "SaleUserType");
					if (StringUtils.isEmpty(userType) || "0".equals(userType)) {
						receUserName = receUserName + "（员工）";
						isEmployee = true;
					} else if ("1".equals(userType)) {
						receUserName = receUserName + "（导购员）";
						isEmployee = false;
					}
				}
				((DropDownView) findViewById(R.id.saleUser)).setValueAndText(saleUserId, receUserName);
			}
		} else {
			((DropDownView) findViewById(R.id.saleUser)).setText("");
		}
		((FormRemarkEditText) findViewById(R.id.saleRemark)).setText(getStringOrEmpty(saleDetail, ProductKeys.SALE_REMARK));
		// Rows are drawn before the discount is set; setting the discount field then fires
		// DiscountWatchListener, which recomputes the totals with it.
		refreshProductList();
		FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
		int discount = saleDetail.getInt(ProductKeys.DISCOUNT_TYPE);
		ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
		if (discount == 0) {
			isDiscountRate = true;
			discountRate.setIsInputMoney(false);
			discountRate.setLabel("折扣率");
			discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText(getStringOrEmpty(saleDetail, ProductKeys.DISCOUNT_RATE));
		} else {
			isDiscountRate = false;
			discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setLabel("折扣额");
			discountRate.setIsInputMoney(true);
			discountRate.setText(getStringOrEmpty(saleDetail, ProductKeys.DISCOUNT_AMT));
		}
		String ReceDate = PermissionUtil.getJsonString(saleDetail, "ReceDate");
		String ClientLinkMan = PermissionUtil.getJsonString(saleDetail, "ClientLink");
		String ClientLinkPhone = PermissionUtil.getJsonString(saleDetail, "ClientTel");
		String ClientAddress = PermissionUtil.getJsonString(saleDetail, "ReceAddress");
		ImageView sendImage = (ImageView) findViewById(R.id.send_image);
		DropDownView sendtime = (DropDownView) findViewById(R.id.send_date);
		FormEditText linkman = (FormEditText) findViewById(R.id.link_man);
		FormEditText linktel = (FormEditText) findViewById(R.id.link_tel);
		FormRemarkEditText sendaddress = (FormRemarkEditText) findViewById(R.id.send_address);
		// When the old bill has no delivery data, the delivery section is off and the fields are
		// prefilled from the client's stored contact.
		if (StringUtils.isEmpty(ReceDate) && StringUtils.isEmpty(ClientLinkMan)
				&& StringUtils.isEmpty(ClientLinkPhone) && StringUtils.isEmpty(ClientAddress)) {
			sendEnabled = false;
			sendImage.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			//填入客户原有的联系信息
			String OldClientLink = PermissionUtil.getJsonString(saleDetail, "OldClientLink");
			String OldClientTel = PermissionUtil.getJsonString(saleDetail, "OldClientTel");
			String OldClientAddress = PermissionUtil.getJsonString(saleDetail, "OldClientAddress");
			sendtime.setText(DateUtil.getNowDate());
			linkman.setText(OldClientLink);
			linktel.setText(OldClientTel);
			sendaddress.setText(OldClientAddress);
		} else {
			sendEnabled = true;
			sendImage.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			sendtime.setText(ReceDate);
			linkman.setText(ClientLinkMan);
			linktel.setText(ClientLinkPhone);
			sendaddress.setText(ClientAddress);
		}
	}

	/**
	 * Handles the account-set state answer. With payRequested set, the bill is gathered from the
	 * form and sent once by saveSale. Otherwise, state 0 builds the screen unless canChangeStore
	 * intervenes, states 2 (closed) and 3 (locked) close the screen or offer unlocking, and any
	 * other state builds the screen.
	 */
	public void handleSobState(ServerResponse response) throws JSONException {
		state = response.getData().getInt(ServerResponse.DATA);
		if (payRequested) {
			if (canChangeStore(this, true)) {
				String billNo = ((FormEditText) findViewById(R.id.BillNo)).getText().toString();
				String clientName = clientSpinner.getText();
				String saleDate = ((DropDownView) findViewById(R.id.saleDate)).getText();
				String productTotal = ((FormEditText) findViewById(R.id.saleAmt)).getText();
				String discount = getDiscountPercent();
				String discountAmt = getDiscountValue();
				String totalRealAmt = getDiscountAmount();
				String realAmt = realPayAmt.getText();// 实收金额
				String saleRemark = ((FormRemarkEditText) findViewById(R.id.saleRemark)).getText().toString();
				String saleUser = saleUserView.getSelectValue();
				String accountPeriodAmt = ((FormEditText) findViewById(R.id.txt_shouldPayAmt)).getText();
				String accountId = accountView.getSelectValue();
				String otherAmt = otherAmtField.getText();
				String rateAmt = isOpenSaleTaxRate == 1 ? ((FormEditText) findViewById(R.id.rateAmt)).getText() : "0";
				// An empty percentage means no discount.
				if (discount.equals("")) {
					discount = "100";
				}
				String ReceDate = "";
				String SyncToClientInfo = "";
				String ClientLinkMan = "";
				String ClientLinkPhone = "";
				String ClientAddress = "";
				if (sendEnabled) {
					ReceDate = ((DropDownView) findViewById(R.id.send_date)).getText();
					String syncValue = ((DropDownView) findViewById(R.id.sync_to_client_info)).getSelectValue();
					// A selected value of "0" is sent as empty.
					SyncToClientInfo = "0".equals(syncValue) ? "" : syncValue;//0 表示不同步
					ClientLinkMan = ((FormEditText) findViewById(R.id.link_man)).getText();
					ClientLinkPhone = ((FormEditText) findViewById(R.id.link_tel)).getText();
					ClientAddress = ((FormRemarkEditText) findViewById(R.id.send_address)).getText();
				}
				// Set to 1 when the bill was copied or converted.
				int isOrderTurn = 0;//是不是复制或订单转入
				if (StringUtils.isNotEmpty(saleId) || StringUtils.isNotEmpty(saleOrderId)) {
					isOrderTurn = 1;
				}
				if (!submitting) {
					submitting = true;
					saleService.saveSale(saleOrderId, rateAmt, branchId, "" + isOpenSaleTaxRate, billNo, clientName, warehouseId,
							"" + IsOpenIO, saleDate, productTotal, discount, totalRealAmt, realAmt, saleRemark,
							saleUser, isRetail, isDiscountRate, discountAmt, otherAmt, accountId, accountPeriodAmt,
							productList, ReceDate, SyncToClientInfo, ClientLinkMan, ClientLinkPhone, ClientAddress,
							isOrderTurn, accountType);
				} else {
					ToastUtil.show(this, getResources().getString(R.string.same_submit_tip), Toast.LENGTH_LONG);
				}
			}
		} else if (state == 0) {
			if (!canChangeStore()) {
				initViews();
			}
		} else if (state == 2) {
			alert("当前账套为封账状态，不能使用该功能", new SaleOverListener(this));
		} else if (3 == state) {
			if (PermissionUtil.canUnlock()) {
				confirm("盘点单元锁定了帐套，无法进行该业务操作，请先解锁。", "去解锁", "取消",
						new UnlockListener(this), new UnlockCancelListener(this));
			} else {
				alert("当前账套为锁定状态，不能进行该操作", new LockedAlertListener(this));
			}
		} else {
			initViews();
		}
	}

	/**
	 * 订单转销售时加载订单数据
	 */
	public void loadOrderData() throws JSONException {
		// orderJson collects each product id of the order once, compared without case and
		// including rows skipped later, for the stock query made when a warehouse is set.
		orderJson = new JSONObject();
		orderJson.put("OrderProductList", new JSONArray());
		JSONArray productArray = saleDetail.getJSONArray(ProductKeys.PRODUCT_LIST);
		String IsOpenTaxRate;
		if (saleDetail.has("IsOpenTaxRate")) {
			IsOpenTaxRate = saleDetail.getString("IsOpenTaxRate");
		} else {
			IsOpenTaxRate = "";
		}
		for (int i = 0; i < productArray.length(); i++) {
			JSONObject jsonObject = productArray.getJSONObject(i);
			boolean isExit = false;
			JSONArray orderProductList = orderJson.getJSONArray("OrderProductList");
			int length = orderProductList.length();
			for (int j = 0; j < length; j++) {
				JSONObject orderObj = orderProductList.getJSONObject(j);
				if (jsonObject.getString(BillFieldKeys.PRODUCT_ID).toLowerCase()
						.equals(orderObj.getString(BillFieldKeys.PRODUCT_ID).toLowerCase())) {
					isExit = true;
					break;
				}
			}
			if (!isExit) {
				orderJson.getJSONArray("OrderProductList")
						.put(new JSONObject().put("ProductId", jsonObject.getString(BillFieldKeys.PRODUCT_ID)));
			}
			// Only lines with an unconverted count above 0 become rows, with that count as
			// SaleCount.
			double uncount = StringUtils.toDouble(jsonObject.get(BorrowKeys.UNCONVERTED_COUNT).toString());
			if (uncount > 0.0) {//未转数量大于0才加入
				if (jsonObject.getInt("ProductState") == 0) {
					hasDisabledProduct = true;//商品已停用
				} else if (jsonObject.has("ProductIsDel") && 1 == jsonObject.getInt("ProductIsDel")) {
					hasDeletedProduct = true;//商品已删除
				} else {
					Map map = new HashMap<>();
					Iterator<String> it = jsonObject.keys();
					while (it.hasNext()) {
						String key = it.next();
						// The order line's Id is kept as OrderDetailId; other values are copied as
						// they are, not as text.
						if (key.equals("Id")) {
							map.put("OrderDetailId", jsonObject.get(key));//订单详情的ID
							continue;
						}
						map.put(key, jsonObject.get(key));
					}
					// Amounts are recomputed for the unconverted count: 3 left at 10.00 with 13 %
					// gives 30.0, 3.9 and 33.9.
					double amt = StringUtils.multiply(uncount,
							StringUtils.toDouble(PermissionUtil.getMapString(map, "SalePrice")).doubleValue());
					double rate = StringUtils.toDouble(PermissionUtil.getJsonString(jsonObject, ProductKeys.TAX_RATE).toString());
					double afterAmt = StringUtils.add(amt, StringUtils.multiply(amt, StringUtils.divide(rate, 100.0)));
					double taxamt = StringUtils.multiply(amt, StringUtils.divide(rate, 100.0));
					map.put(ProductKeys.SALE_COUNT, StringUtils.formatCount(uncount));
					map.put(ProductKeys.SALE_AMT, "" + amt);
					map.put(ProductKeys.AFTER_TAX_AMT, "" + afterAmt);
					map.put(ProductKeys.TAX_AMT, "" + taxamt);
					if ("1".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 0) {//原单据启用税率，当前单据不启用税率，则清空商品的税率及税额
						map.put(ProductKeys.TAX_RATE, "0");
						map.put(ProductKeys.TAX_AMT, "0");
						map.put(ProductKeys.AFTER_TAX_AMT, map.get(ProductKeys.SALE_AMT).toString());
					} else if ("0".equals(IsOpenTaxRate) && isOpenSaleTaxRate == 1) {//原单据不启用税率，当前单据启用税率，则按税率重新计算税额
						Double taxrate = StringUtils.toDouble(taxRate);
						Double saleAmtt = StringUtils.toDouble(map.get(ProductKeys.SALE_AMT).toString());
						map.put(ProductKeys.TAX_RATE, taxRate);
						map.put(ProductKeys.TAX_AMT, "" + saleAmtt * StringUtils.divide(taxrate.doubleValue(), 100.0));
						map.put(ProductKeys.AFTER_TAX_AMT, "" + (saleAmtt * taxrate / 100.0 + saleAmtt));
					}
					productList.add(map);
				}
			}
		}
		// The order's branch is used and its defaults are requested; applyDefaultSettings then
		// sets the warehouse and account and reads the order stock again.
		branchId = getStringOrEmpty(saleDetail, "BranchId");
		branchName = getStringOrEmpty(saleDetail, "BranchName");
		if (StringUtils.isNotEmpty(branchId)) {
			saleService.queryDefaultData(branchId);
		}
		String clientId = getStringOrEmpty(saleDetail, ProductKeys.CLIENT_ID);
		clientSpinner.setClient(clientId, getStringOrEmpty(saleDetail, ProductKeys.CLIENT_NAME));
		commonBusiness.queryClientDebt(getStringOrEmpty(saleDetail, ProductKeys.CLIENT_NAME));
		clientInput.setFocusable(true);
		clientInput.setFocusableInTouchMode(true);
		int sType;
		if (saleDetail.has(ProductKeys.SALE_TYPE)) {
			sType = saleDetail.getInt(ProductKeys.SALE_TYPE);
		} else {
			sType = 0;
		}
		ImageView saleTypeImg = (ImageView) findViewById(R.id.sale_type_img);
		if (sType == 0) {
			isRetail = true;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
		} else {
			isRetail = false;
			saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
		}
		((TextView) findViewById(R.id.sale_type_str)).setText(sType == 0 ? "销售" : "批发");
		isRetail = sType == 0 ? true : false;
		((FormEditText) findViewById(R.id.saleAmt)).setText(getStringOrEmpty(saleDetail, ProductKeys.SALE_AMT));
		if (1 == isOpenSaleTaxRate) {
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.VISIBLE);
			((FormEditText) findViewById(R.id.rateAmt)).setText(getStringOrEmpty(saleDetail, ProductKeys.TAX_AMT));
		} else {
			((FormEditText) findViewById(R.id.rateAmt)).setVisibility(View.GONE);
		}
		otherAmtField.setText(getStringOrEmpty(saleDetail, ProductKeys.OTHER_AMT));
		shouldPayAmt.setText(getStringOrEmpty(saleDetail, ProductKeys.SHOULD_PAY_AMT));
		// The amount received starts at the order's amount due when auto-fill is on, and the sale
		// date is now.
		if (autoFillReceAmt) {
			realPayAmt.setText(getStringOrEmpty(saleDetail, ProductKeys.SHOULD_PAY_AMT));
		}
		((DropDownView) findViewById(R.id.saleDate)).setText(DateUtil.getNowDateTime());
		if ("0".equals(getStringOrEmpty(saleDetail, "SaleUserDel"))) {
			// 经手人所属店铺与当前店铺不一致时清空经手人
			if (1 == PermissionUtil.getBranchMode() && (1 != PermissionUtil.getBranchMode()
					|| !PermissionUtil.getJsonString(saleDetail, "SaleUserBranchId").equals(branchId))) {
				saleUserView.setValueAndText("", "");
			} else {
				saleUserId = getStringOrEmpty(saleDetail, ProductKeys.SALE_USER_ID);
				String receUserName = getStringOrEmpty(saleDetail, ProductKeys.SALE_USER_NAME);
				//员工需要添加标识
				if (PermissionUtil.getBranchMode() != 2) {
					String userType = getStringOrEmpty(saleDetail, "SaleUserType");
					if (StringUtils.isEmpty(userType) || "0".equals(userType)) {
						receUserName = receUserName + "（员工）";
						isEmployee = true;
					} else if ("1".equals(userType)) {
						receUserName = receUserName + "（导购员）";
						isEmployee = false;
					}
				}
				saleUserView.setValueAndText(saleUserId, receUserName);
			}
		} else {
			saleUserView.setValueAndText("", "");
		}
		((FormRemarkEditText) findViewById(R.id.saleRemark)).setText(getStringOrEmpty(saleDetail, ProductKeys.SALE_REMARK));
		refreshProductList();
		FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
		int discount = saleDetail.getInt(ProductKeys.DISCOUNT_TYPE);
		ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
		if (discount == 0) {
			isDiscountRate = true;
			discountRate.setIsInputMoney(false);
			discountRate.setLabel("折扣率");
			discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
			discountRate.setText(getStringOrEmpty(saleDetail, ProductKeys.DISCOUNT_RATE));
		} else {
			isDiscountRate = false;
			discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
			discountRate.setLabel("折扣额");
			discountRate.setIsInputMoney(true);
			discountRate.setText(getStringOrEmpty(saleDetail, ProductKeys.DISCOUNT_AMT));
		}
		String ReceDate = PermissionUtil.getJsonString(saleDetail, "ReceDate");
		String ClientLinkMan = PermissionUtil.getJsonString(saleDetail, "ClientLink");
		String ClientLinkPhone = PermissionUtil.getJsonString(saleDetail, "ClientTel");
		String ClientAddress = PermissionUtil.getJsonString(saleDetail, "ReceAddress");
		DropDownView sendtime = (DropDownView) findViewById(R.id.send_date);
		FormEditText linkman = (FormEditText) findViewById(R.id.link_man);
		FormEditText linktel = (FormEditText) findViewById(R.id.link_tel);
		FormRemarkEditText sendaddress = (FormRemarkEditText) findViewById(R.id.send_address);
		ImageView sendImage = (ImageView) findViewById(R.id.send_image);
		if (StringUtils.isEmpty(ReceDate) && StringUtils.isEmpty(ClientLinkMan)
				&& StringUtils.isEmpty(ClientLinkPhone) && StringUtils.isEmpty(ClientAddress)) {
			sendEnabled = false;
			sendImage.setImageResource(R.drawable.unable);
			findViewById(R.id.send_info_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
			//填入客户原有的联系信息
			String OldClientLink = PermissionUtil.getJsonString(saleDetail, "OldClientLink");
			String OldClientTel = PermissionUtil.getJsonString(saleDetail, "OldClientTel");
			String OldClientAddress = PermissionUtil.getJsonString(saleDetail, "OldClientAddress");
			sendtime.setText(DateUtil.getNowDate());
			linkman.setText(OldClientLink);
			linktel.setText(OldClientTel);
			sendaddress.setText(OldClientAddress);
		} else {
			sendEnabled = true;
			sendImage.setImageResource(R.drawable.able);
			findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
			sendtime.setText(ReceDate);
			linkman.setText(ClientLinkMan);
			linktel.setText(ClientLinkPhone);
			sendaddress.setText(ClientAddress);
		}
		// The header is shown expanded, and the client field is locked to the order's client.
		clientSpinner.setInputEditable(false, false);
		warehouseView.setViewState(true, false);
		findViewById(R.id.show_base_data).setVisibility(View.GONE);
		clientSpinner.setBtnVisible(true);
		billNoField.setEditable(false, false);
		billNoField.setVisibility(View.VISIBLE);
		findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
		findViewById(R.id.base_info).setVisibility(View.VISIBLE);
		findViewById(R.id.sale_type_img).setVisibility(View.VISIBLE);
		TextView saleTypeStr = (TextView) findViewById(R.id.sale_type_str);
		saleTypeStr.setVisibility(View.GONE);
		TextView saleTypeText = (TextView) findViewById(R.id.sale_type);
		saleTypeStr.setTextColor(getResources().getColor(R.color.detail_content));
		saleTypeText.setTextColor(getResources().getColor(R.color.detail_label));
		findViewById(R.id.sale_type_line).setVisibility(View.GONE);
		findViewById(R.id.warehouse_top_line).setVisibility(View.GONE);
		warehouseView.setFirstLineVisiable(true);
		if (isRetail) {
			saleTypeStr.setText("零售");
		} else {
			saleTypeStr.setText("批发");
		}
	}

	/**
	 * Sums each row's SaleAmt into saleAmt and SaleAmt × (1 + TaxRate / 100) into saleTotal: 100
	 * at 13 % and 50 at 0 give 150.00 and 163.00. It then refreshes the tax line and the amount
	 * due.
	 */
	public void calcTotal() {
		Double saleAmtTotal = 0.0;//商品的总不含税金额
		Double taxAmtTotal = 0.0;//商品的总含税金额
		for (int i = 0; i < productList.size(); i++) {
			Map map = productList.get(i);
			String realAmt = String.valueOf(map.get(ProductKeys.SALE_AMT));
			// This local taxRate holds the row's rate and hides the static field.
			String taxRate = String.valueOf(map.get(ProductKeys.TAX_RATE));
			taxAmtTotal = taxAmtTotal + (StringUtils.toDouble(realAmt)
					+ StringUtils.toDouble(realAmt) * StringUtils.toDouble(taxRate) / 100.0);
			saleAmtTotal = StringUtils.toDouble(realAmt) + saleAmtTotal;
		}
		saleTotal = StringUtils.formatAmount("" + taxAmtTotal);//含税金额
		saleAmt = StringUtils.formatAmount("" + saleAmtTotal);//不含税金额
		((FormEditText) findViewById(R.id.saleAmt)).setText(saleAmt);
		updateTaxAmt();//更新税额
		calcShouldPay();
	}

	/**
	 * The amount due is the discounted tax-included total plus other fees. Rate mode takes rate %
	 * of saleTotal; amount mode scales saleTotal by (saleAmt − amount) / saleAmt, or by 1 when
	 * saleAmt is 0. Example: 150 pre-tax, 163 with tax and 15 off give 146.70, and 5 in fees make
	 * 151.70. A non-numeric discount means no discount.
	 */
	public void calcShouldPay() {
		String discount = ((FormEditText) findViewById(R.id.discountRate)).getText();
		if (StringUtils.isNumeric(discount)) {
			Double discountPrice;//折扣后的含税金额
			if (isDiscountRate) {//按照折扣率计算
				discountPrice = StringUtils.toDouble(discount) * StringUtils.toDouble(saleTotal) / 100.0;
			} else {
				//折扣的比例（不含税折扣后金额/不含税总金额）
				double discountRate;
				if (StringUtils.toDouble(saleAmt).doubleValue() != 0.0) {
					discountRate = (StringUtils.toDouble(saleAmt).doubleValue() - StringUtils.toDouble(discount).doubleValue())
							/ StringUtils.toDouble(saleAmt).doubleValue();
				} else {
					discountRate = 1.0;//避免除数为0的情况
				}
				discountPrice = discountRate * StringUtils.toDouble(saleTotal);
			}
			String lastTotal = StringUtils.formatAmount("" + (discountPrice + StringUtils.toDouble(otherAmtField.getText())));//应收金额
			shouldPayAmt.setText(lastTotal);
			// Mobile accounts always copy the amount due into the amount received; other accounts
			// do so only with auto-fill on.
			if ("1".equals(accountType) || "2".equals(accountType)) {
				realPayAmt.setText(lastTotal);
			} else {
				if (autoFillReceAmt) {
					realPayAmt.setText(lastTotal);
				}
			}
			((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(lastTotal);
		} else {
			String lastTotal = StringUtils.formatAmount("" + (StringUtils.toDouble(saleTotal) + StringUtils.toDouble(otherAmtField.getText())));
			shouldPayAmt.setText(lastTotal);
			if ("1".equals(accountType) || "2".equals(accountType)) {
				realPayAmt.setText(lastTotal);
			} else {
				if (autoFillReceAmt) {
					realPayAmt.setText(lastTotal);
				}
			}
			((FormEditText) findViewById(R.id.txt_shouldPayAmt)).setText(lastTotal);
		}
	}

	/**
	 * Routes every server answer by action name. Successful answers update config fields, fill the
	 * form, or advance the save and payment flow. Failures are shown in a dialog, except for the
	 * debt and stock queries.
	 */
	@Override
	public void handle(Object message, MessageType callBackType) {
		try {
			if (message instanceof ServerResponse) {
				ServerResponse response = (ServerResponse) message;
				if (response.getData().getBoolean(ServerResponse.SUCCESS)) {
					if (BorrowInService.ACTION_SOB_STATE.equals(response.getAction())) {
						handleSobState(response);
					} else if ("SystemConfig.SysConfig".equals(response.getAction())) {
						// Config answers: SysConfig sets oweState, SysConfigValue sets
						// isCheckSalePrice, and the receipt auto-fill flag follows in its own
						// branch.
						oweState = response.getData().getJSONObject("Data").getInt("ConfigValue");
					} else if ("SystemConfig.SysConfigValue".equals(response.getAction())) {
						isCheckSalePrice = response.getData().getJSONObject("Data").getInt("ConfigValue");
					} else if (BorrowInService.ACTION_CLIENT_LIST.equals(response.getAction())) {
						setClientData(response);
					} else if (BorrowInService.ACTION_BILL_NO.equals(response.getAction())) {
						setBillNo(response);
					} else if ("SystemConfig.SysConfigValueAutoCompleteSaleReceAmt".equals(response.getAction())) {
						autoFillReceAmt = 1 == response.getData().getJSONObject("Data").getInt("ConfigValue");
					} else if (BorrowInService.ACTION_DEFAULT_DATA.equals(response.getAction())) {
						applyDefaultSettings(response.getData().getJSONObject("Data"));
					} else if (ActionConstants.ACTION_SET_STATE.equals(response.getAction())) {
						ToastUtil.show(this, response.getData().getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG);
						state = 1;
						AppSession.getInstance().setState(state);
					} else if ("SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(response.getAction())) {
						JSONObject saleResponse = response.getData();
						Toast.makeText(this, saleResponse.getString(ServerResponse.MESSAGE), Toast.LENGTH_LONG).show();
						if (needCreditNotice) {
							PermissionUtil.putBoolean(baseContext,
									AppSession.getInstance().getSobId() + clientSpinner.getText() + accountPeriodDate, true);
						}
						if (needOverdueNotice) {
							PermissionUtil.putBoolean(baseContext,
									AppSession.getInstance().getSobId() + clientSpinner.getText() + accountPeriodDate + "_HasOverdue", true);
						}
						if (allSnMap != null) {
							allSnMap.clear();
						}
						saleId = saleResponse.getString("Data");
						savePayMode();//保存销售方式
						if (!"1".equals(accountType) && !"2".equals(accountType)) {
							onSaveFinished(true);
						} else {
							mMobilePayService.prepareSalePay(JoyinWiseApplication.salePayUrl, realPayAmt.getText(), saleId, "1");
							startPayment();
						}
					} else if ("ACT_Config_TaxRate_Sale".equals(response.getAction())) {
						JSONObject obj = response.getData();
						// With sale tax off, the default rate becomes "0", so new rows carry no
						// tax.
						isOpenSaleTaxRate = obj.getJSONObject("Data").getInt("ConfigValue");
						if (isOpenSaleTaxRate == 1) {
							defaultSaleTaxRate = obj.getJSONObject("Data").getString("TaxRate");
							taxRate = defaultSaleTaxRate;
						} else {
							defaultSaleTaxRate = "0";
						}
					} else if ("ACT_Config_Sn".equals(response.getAction())) {
						int snConfig = response.getData().getJSONObject("Data").getInt("ConfigValue");
						// Values other than 0 and 1 leave isOpenSn unchanged.
						if (snConfig == 0) {
							isOpenSn = false;
						} else if (snConfig == 1) {
							isOpenSn = true;
						}
					} else if (BorrowInService.ACTION_SCAN_PRODUCT.equals(response.getAction())) {
						scanResponse = response.getData();
						handleScanResult(scanResponse);
					} else if (BorrowInService.ACTION_SYSTEM_CONFIG.equals(response.getAction())) {
						// Reads IsOpenIO from the system config list, then calls querySOBState.
						JSONArray systemConfigValues = response.getData().getJSONArray("Data");
						if (systemConfigValues.length() > 0) {
							int len = systemConfigValues.length();
							for (int i = 0; i < len; i++) {
								JSONObject systemConfigValue = systemConfigValues.getJSONObject(i);
								if (systemConfigValue.getString("ConfigCode").equals("IsOpenIO")) {
									IsOpenIO = systemConfigValue.getInt("ConfigValue");
								}
							}
						}
						querySOBState();
					} else if ("ACT_getSettingByUserIdAndType".equals(response.getAction())) {
						printAfterSave(response);
					} else if ("ACT_SaleOder_isUserHasWarehousePerm".equals(response.getAction())) {
						checkWarehousePerm(response);
					} else if ("ACT_getDefaultPrintDeviceByUserId".equals(response.getAction())) {
						JSONObject deviceObject = response.getData().getJSONObject("Data");
						if (deviceObject.getBoolean("HasData")) {
							printIp = deviceObject.getString("PrintIP");
						} else {
							printIp = "";
						}
					} else if (MobilePayService.ACTION_SCAN_PAY.equals(response.getAction())) {
						// Scanned-payment answer. A missing TradeStatus or a TradeStatus of 2
						// opens the waiting QR page with WaitUrl as request 9, and -1 is a
						// failure. Any other value records the payment and remembers mobile pay
						// (type 2) when the popup's remember box was checked or no popup was used.
						JSONObject obj = response.getData().getJSONObject("Data");
						payWaiting = false;
						findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
						if (obj.has("TradeStatus") && 2 != obj.getInt("TradeStatus")) {
							if (-1 != obj.getInt("TradeStatus")) {
								saleService.savePayRecord(saleId, obj.getString("TradeNo"), obj.getString("TradeTime"));
								ToastUtil.show(baseContext, "支付成功", Toast.LENGTH_LONG);
								if (payPopup != null && payPopup.isRememberChecked() || payPopup == null) {
									//记录结算方式默认为移动支付
									prefs.edit().putBoolean("HasPayRecore", true).commit();
									prefs.edit().putInt("PayRecordType", 2).commit();
								}
							} else {
								ToastUtil.show(baseContext, "支付失败", Toast.LENGTH_LONG);
							}
							// Either way the bill is finished; only a success goes on to printing.
							onSaveFinished(-1 != obj.getInt("TradeStatus"));
						} else {
							String WaitUrl = obj.getString("WaitUrl");
							Intent it = new Intent();
							it.setAction(IntentActions.PAY_QRCODE);
							it.putExtra("WaitUrl", WaitUrl);
							startActivityForResult(it, 9);
						}
					} else if (ActionConstants.ACTION_CLIENT_DEBT.equals(response.getAction())) {
						// Debt answer: stores the client's credit data, then shows the debt as the
						// amount due minus the amount received plus ReceiveAmt, or ReceiveAmt
						// alone when the amount received is not a number.
						JSONObject obj = response.getData().getJSONObject("Data");
						if (obj.has("ReceiveAmt")) {
							receiveAmt = obj.getString("ReceiveAmt");
						}
						hasCreditInfo = true;
						if (obj.has("AccountPeriodDate")) {
							accountPeriodDate = obj.getString("AccountPeriodDate");
						}
						if (obj.has("HasOverdue")) {
							hasOverdue = obj.getBoolean("HasOverdue");
						}
						if (obj.has("CreditLimit")) {
							creditLimit = obj.getString("CreditLimit");
						}
						if (obj.has("LastAccountPeriodAmt")) {
							lastPeriodAmt = obj.getString("LastAccountPeriodAmt");
						}
						TextView tv = (TextView) findViewById(R.id.debt_history);
						if (StringUtils.isValidNumber(realPayAmt.getText())) {
							tv.setText(StringUtils.formatDisplayAmount("" + (StringUtils.toDouble(shouldPayAmt.getText()).doubleValue()
									- StringUtils.toDouble(realPayAmt.getText()).doubleValue()
									+ StringUtils.toDouble(receiveAmt).doubleValue())));
						} else {
							tv.setText(StringUtils.formatDisplayAmount("" + receiveAmt));
						}
						isQueryingDebt = false;
						clientInput.clearFocus();
						realPayAmt.requestLayout();
					} else if ("ACT_queryProductStockByWarehouseId".equals(response.getAction())) {
						// Stock answer: each row takes the CurStoreCount of the product with the
						// same id, compared without case.
						JSONArray stockList = response.getData().getJSONArray(ServerResponse.DATA);
						int productlistCount = productList.size();
						for (int i = 0; i < productlistCount; i++) {
							Map mapadd = productList.get(i);
							int stockListcount = stockList.length();
							for (int a = 0; a < stockListcount; a++) {
								String PID = stockList.getJSONObject(a).getString(BillFieldKeys.PRODUCT_ID);
								String curPS = stockList.getJSONObject(a).getString(BillFieldKeys.CUR_STORE_COUNT);
								if (PID.toLowerCase().equals(mapadd.get(BillFieldKeys.PRODUCT_ID).toString().toLowerCase())) {
									productList.get(i).put(BillFieldKeys.CUR_STORE_COUNT, curPS);
									break;
								}
							}
						}
					}
				} else {
					// Failures: a failed save or print-setting answer clears submitting so the
					// user can retry. A failed scanned payment closes the waiting page and, on OK,
					// finishes the bill unpaid.
					if (!"SaleAndStorageBusiness.ACT_Sale_SaveSale".equals(response.getAction())
							&& !"ACT_getSettingByUserIdAndType".equals(response.getAction())) {
						if (MobilePayService.ACTION_SCAN_PAY.equals(response.getAction())) {
							payWaiting = false;
							findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
							alert(response.getData().getString(ServerResponse.MESSAGE), new PayFailListener(this));
							return;
						}
					} else {
						submitting = false;
					}
					if (!ActionConstants.ACTION_CLIENT_DEBT.equals(response.getAction())
							&& !"ACT_queryProductStockByWarehouseId".equals(response.getAction())) {
						sendMessageToActivity(response.getData().getString(ServerResponse.MESSAGE), MessageType.SHOW_DIALOG);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles results by request code: 9 from the payment screens, 90 from printing, 4, 1000 and
	 * 150 for redraws, 12 from scanning, 1 warehouse, 10 client, 2 account, 3 handler and 21
	 * serials. needRefresh is cleared first so onRestart does not redraw again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		needRefresh = false;
		// Result 999 carries the customer's payment code. The waiting page shows, and scanPay is
		// sent with alipay for account type "1" and wxpay otherwise.
		if (requestCode == 9 && resultCode == 999) {
			String scanResult = data.getStringExtra("SCAN_RESULT");
			try {
				payWaiting = true;
				findViewById(R.id.rl_wating_page).setVisibility(View.VISIBLE);
				//去掉货币符号后进行支付
				String amt = StringUtils.removeCurrencySymbol(realPayAmt.getText());
				mMobilePayService.scanPay(JoyinWiseApplication.salePayUrl, amt, saleId,
						"1".equals(accountType) ? "alipay" : "wxpay", "1", scanResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestCode == 90) {
			finish();
			timer.cancel();//取消定时任务
		} else if (9 == requestCode && 99 == resultCode) { // 结算方式选择
			int codeType = data.getIntExtra("CodeType", 0);
			if (2 == codeType) {
				Intent it = new Intent("com.obbedor.wise.seller.action.MobilePayAction");
				it.putExtra("AccountType", accountType);
				it.putExtra("SaleId", saleId);
				startActivityForResult(it, 9);
			} else if (1 == codeType) {
				Intent it = new Intent();
				it.setAction(IntentActions.PAY_QRCODE);
				it.putExtra("SaleId", saleId);
				it.putExtra("AccountType", accountType);
				it.putExtra("BusinessType", "1");
				it.putExtra("Amount", realPayAmt.getText());
				startActivityForResult(it, 9);
			} else {
				boolean isPaySuccess;
				if (data.hasExtra("IsPaySuccess")) {
					isPaySuccess = data.getBooleanExtra("IsPaySuccess", false);
				} else {
					isPaySuccess = false;
				}
				if (isPaySuccess) {
					try {
						saleService.savePayRecord(saleId, data.getStringExtra("TradeNo"), data.getStringExtra("TradeTime"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ToastUtil.show(baseContext, "支付成功", Toast.LENGTH_LONG);
					if (payPopup != null && payPopup.isRememberChecked() || payPopup == null) {
						prefs.edit().putBoolean("HasPayRecore", true).commit();
						prefs.edit().putInt("PayRecordType", isMobilePay ? 2 : 1).commit();
					}
				} else {
					ToastUtil.show(baseContext, "支付失败", Toast.LENGTH_LONG);
				}
				onSaveFinished(isPaySuccess);
			}
		}

		// Request 4 or 1000 with result 1, and request 150 with any other result, only need a
		// redraw; request 150 with result 1 closes the screen.
		if ((4 == requestCode && resultCode == 1) || (requestCode == 150 && resultCode != 1)) {
			refreshProductList();
		} else if (requestCode == 1000 && resultCode == 1) {
			refreshProductList();
		} else {
			if (requestCode == 150 && resultCode == 1) {
				finish();
				timer.cancel();//取消定时任务
			}
			if (data != null) {
				// Continuous scanning returned a product. Serial products picked on that screen
				// are added first; then the scanned product opens in the scan dialog, which is
				// created once and reused while its buttons are rebound each time.
				if (requestCode == 12 && resultCode == 20) {
					needRefresh = true;
					if (data.hasExtra("HasSelectedProductBySerialList")) {
						try {
							String productlist = data.getStringExtra("HasSelectedProductBySerialList");
							if (StringUtils.isNotEmpty(productlist)) {
								addProductsFromArray(new JSONArray(productlist));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					String proinfo = data.getStringExtra("ProInfo");
					String barCode = data.getStringExtra("BarCode");
					if (dialog == null) {
						dialog = ContinueScanDialog.create(this);
						dialog.setCheckSalePrice(isCheckSalePrice);
					}
					if (StringUtils.isNotEmpty(proinfo)) {
						try {
							currentProduct = new JSONObject(proinfo);
							dialog.bindProduct(currentProduct, isRetail, barCode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					((Button) dialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(new ContinueScanListener(this));
					((Button) dialog.findViewById(R.id.btn_done)).setOnClickListener(new ScanDoneListener(this));
					((Button) dialog.findViewById(R.id.sn_btn)).setOnClickListener(new SnButtonListener(this));
					dialog.show();
				} else if (requestCode == 12 && resultCode == 21) {
					try {
						String productlist = data.getStringExtra("HasSelectedProductBySerialList");
						if (StringUtils.isNotEmpty(productlist)) {
							addProductsFromArray(new JSONArray(productlist));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (1 == requestCode) {//仓库
					String oldWarehouseId = warehouseId;
					warehouseId = data.getStringExtra("Id");
					if (StringUtils.isNotEmpty(saleOrderId)) {
						try {
							orderJson.put("WarehouseId", warehouseId);
							saleService.queryProductStock(orderJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					branchName = data.getStringExtra("BranchName");
					clientInput.setFocusable(true);
					clientInput.setFocusableInTouchMode(true);
					clientSpinner.setWarehouseId(warehouseId);
					warehouseView.setDisplayText(PermissionUtil.joinName(branchName, data.getStringExtra("Name")), true);
					if (!branchId.equals(data.getStringExtra("BranchId"))) {
						branchId = data.getStringExtra("BranchId");
						if (!branchId.equals(AppSession.getInstance().getBranchId())) {
							saleUserView.setValueAndText("", "");
						} else {
							String userName = AppSession.getInstance().getUserName();
							if (2 != PermissionUtil.getBranchMode()) {
								saleUserView.setValueAndText(AppSession.getInstance().getUserId(), userName + "（员工）");
							} else {
								saleUserView.setValueAndText(AppSession.getInstance().getUserId(), userName);
							}
						}
						if (AppSession.getInstance().canSwitchBranch() && 1 == PermissionUtil.getBranchMode()) {
							try {
								if (branchId.equals(AppSession.getInstance().getBranchId())) {
									saleService.queryClientList("");
								} else {
									saleService.queryClientList(branchId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					saleUserId = saleUserView.getSelectValue();
					// For an order, a changed warehouse rechecks the handler's permission on it.
					if (StringUtils.isNotEmpty(saleOrderId) && !oldWarehouseId.equals(warehouseId)
							&& StringUtils.isNotEmpty(saleUserId)) {
						SaleOrderService saleOrderService = new SaleOrderService(this);
						try {
							saleOrderService.checkUserWarehousePerm(saleUserId, warehouseId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The branch defaults are then requested, which also resets the settlement
					// account.
					clientSpinner.setBranchId(StringUtils.isEmpty(data.getStringExtra("BranchId"))
							? AppSession.getInstance().getBranchId() : data.getStringExtra("BranchId"));
					clientSpinner.setIsSelectContact(true);
					try {
						saleService.queryDefaultData(branchId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (10 == requestCode) {
					// A client was picked: it is set while the field cannot take focus, then its
					// debt is read and the delivery contact fields are filled.
					if (data.hasExtra("RelateId")) {
						clientInput.setFocusable(false);
						clientInput.setFocusableInTouchMode(false);
						clientSpinner.setClient(data.getStringExtra("RelateId"), data.getStringExtra("RelateName"));
						clientInput.setFocusable(true);
						clientInput.setFocusableInTouchMode(true);
						String clientName = clientSpinner.getText();
						try {
							commonBusiness.queryClientDebt(clientName);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String ClientLink = data.getStringExtra("ClientLink");
						String ClientTel = data.getStringExtra("ClientTel");
						String ClientAddress = data.getStringExtra("ReceAddress");
						FormEditText linkman = (FormEditText) findViewById(R.id.link_man);
						FormEditText linktel = (FormEditText) findViewById(R.id.link_tel);
						FormRemarkEditText sendaddress = (FormRemarkEditText) findViewById(R.id.send_address);
						sendaddress.setMaxLength(100);
						linkman.setText(ClientLink);
						linktel.setText(ClientTel);
						sendaddress.setText(ClientAddress);
					}
				} else if (2 == requestCode) {
					// An account was picked. A mobile account (type 1 or 2) locks the amount
					// received at the amount due; other accounts unlock it, filled or cleared
					// according to auto-fill.
					accountId = data.getStringExtra("Id");
					accountType = data.getStringExtra("AccountType");
					accountView.setValueAndText(accountId, data.getStringExtra("Name"));
					if ("1".equals(accountType) || "2".equals(accountType)) {
						realPayAmt.setText(shouldPayAmt.getText());
						realPayAmt.setEditable(false, true);
					} else {
						if (autoFillReceAmt) {
							realPayAmt.setText(shouldPayAmt.getText());
						} else {
							realPayAmt.setText("");
						}
						realPayAmt.setEditable(true, true);
					}
				} else if (3 == requestCode) {
					// A handler was picked; outside branch mode 2 the name gets the employee or
					// guide suffix from IsEmployee.
					saleUserId = data.getStringExtra("Id");
					isEmployee = data.getBooleanExtra("IsEmployee", true);
					String saleuserName = data.getStringExtra("Name");
					if (2 != PermissionUtil.getBranchMode()) {
						if (isEmployee) {
							saleuserName = saleuserName + "（员工）";
						} else {
							saleuserName = saleuserName + "（导购员）";
						}
					}
					saleUserView.setValueAndText(saleUserId, saleuserName);
				} else if (21 == requestCode && resultCode == 1 && data != null && data.hasExtra("SNList")) {
					String productSNListStr = data.getStringExtra("SNList");
					JSONArray snlist;
					if (StringUtils.isNotEmpty(productSNListStr)) {
						snlist = null;
						try {
							snlist = new JSONArray(productSNListStr);
							currentProduct.put("SNList", snlist);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						snlist = null;
					}
					if (snlist != null && snlist.length() != 0) {
						dialog.setSnCount("" + snlist.length());
					}
				}
			}
		}
	}

	/**
	 * Routes header and toolbar taps; the pickers return through onActivityResult with the request
	 * codes used here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.warehouse: {
				Intent it = new Intent();
				it.putExtra("SelectedId", warehouseId);
				it.putExtra("ActionType", "1");
				// When an order is converted in branch mode 1, the warehouse list is limited to
				// the order's branch.
				if (PermissionUtil.getBranchMode() == 1 && StringUtils.isNotEmpty(saleOrderId)) {
					it.putExtra("BranchId", branchId);
				}
				it.putExtra("ClassType", IntentActions.CLASS_TYPE_SALE);
				it.setAction(IntentActions.SELECT_DATA);
				startActivityForResult(it, 1);
				needRefresh = false;
				break;
			}
			case R.id.add_product:// 添加商品
				if (checkWarehouseAndClient()) {
					// Opening the product picker resets snJSONArrayPerMerchandise and the static
					// taxRate and passes the sale type, the stock rule and the price check; a
					// result 1 from request 4 redraws the rows.
					snJSONArrayPerMerchandise = null;
					taxRate = defaultSaleTaxRate;
					Intent it = new Intent();
					it.setAction(IntentActions.SELECT_PRODUCT);
					it.putExtra("product_state", "1");
					it.putExtra("class", SaleAddActivity.class.getName());
					it.putExtra("WarehouseId", warehouseId);
					it.putExtra("WarehouseName", warehouseView.getText());
					it.putExtra("BranchId", branchId);
					it.putExtra("BranchName", branchName);
					it.putExtra("taxRateStr", taxRate);
					//零售/批发
					it.putExtra("IsSaleType", isRetail);
					//负库存
					it.putExtra("OweState", oweState);
					it.putExtra("IsCheckSalePrice", isCheckSalePrice);
					it.putExtra("ContactName", clientSpinner.getText());
					startActivityForResult(it, 4);
				}
				break;
			case R.id.code_btn:
				if (checkWarehouseAndClient()) {
					// IsOpenIO chooses between the continuous scanner with warehouse stock and the
					// one without; both return as request 12.
					if (IsOpenIO != 0) {
						Intent it = new Intent(IntentActions.CONTINUOUS_SCAN);
						it.putExtra("IsBusiContinuousScan", true);
						it.putExtra("WarehouseId", warehouseId);
						it.putExtra("BillType", 1);
						//销售类型0(零售)，1(批发)
						it.putExtra("SaleType", isRetail ? 0 : 1);
						it.putExtra("ContactName", clientSpinner.getText());
						startActivityForResult(it, 12);
					} else {
						Intent it = new Intent(IntentActions.CONTINUOUS_SCAN_NO_WAREHOUSE);
						it.putExtra("IsBusiContinuousScan", true);
						it.putExtra("IsNoWarehouseScan", true);
						it.putExtra("isSaleType", isRetail);
						it.putExtra("IsCheckSalePrice", isCheckSalePrice);
						it.putExtra("WarehouseId", warehouseId);
						it.putExtra("IsSale", isRetail);
						it.putExtra("BillType", 1);
						it.putExtra("SaleType", !isRetail ? 1 : 0);
						it.putExtra("ContactName", clientSpinner.getText());
						startActivityForResult(it, 12);
					}
				}
				needRefresh = true;
				break;
			case R.id.account: {
				Intent it = new Intent();
				it.putExtra("SelectedId", accountId);
				it.putExtra("SelectType", "1");
				it.putExtra("BranchId", branchId);
				it.putExtra("ActionType", "2");
				// IsPayEndDate is true when payEndState is 3.
				it.putExtra("IsPayEndDate", payEndState == 3);
				it.putExtra("ClassType", IntentActions.CLASS_TYPE_SALE);
				it.setAction(IntentActions.SELECT_DATA);
				startActivityForResult(it, 2);
				needRefresh = false;
				break;
			}
			case R.id.more_btn: {
				Button btn = (Button) findViewById(R.id.more_btn);
				((LinearLayout) findViewById(R.id.more_infor)).setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				break;
			}
			case R.id.saleUser: {
				Intent it = new Intent();
				it.putExtra("SelectedId", saleUserView.getSelectValue());
				it.putExtra("ActionType", "3");
				it.putExtra("SelectType", "1");
				it.putExtra("BranchId", branchId);
				it.putExtra("WarehouseId", warehouseId);
				it.putExtra("IsEmployee", isEmployee);
				it.putExtra("VerifyWarehousePerm", saleUserView.getVerifyWarehousePerm());
				it.putExtra("ClassType", IntentActions.CLASS_TYPE_SALE);
				// Branch mode 2 uses the generic picker; other modes use the handler picker, which
				// offers employees and guides.
				if (2 == PermissionUtil.getBranchMode()) {
					it.setAction(IntentActions.SELECT_DATA);
				} else {//可以选择员工和导购员
					it.setAction(IntentActions.SELECT_SALE_USER);
				}
				startActivityForResult(it, 3);
				needRefresh = false;
				break;
			}
			case R.id.show_base_data:
				showBaseInfo();
				break;
			case R.id.sale_type_img: {
				ImageView saleTypeImg = (ImageView) findViewById(R.id.sale_type_img);
				if (isRetail) {
					isRetail = false;
					saleTypeImg.setImageResource(R.drawable.icon_sale_type_pf);
				} else {
					isRetail = true;
					saleTypeImg.setImageResource(R.drawable.icon_sale_type_sale);
				}
				((TextView) findViewById(R.id.sale_type_str)).setText(isRetail ? "零售" : "批发");
				// Prices change only with permission for the new price type. For an order, the
				// rows are repriced and redrawn; otherwise only the amount due is recomputed, and
				// existing rows keep their prices.
				if (isRetail && PermissionUtil.hasPermission(PermissionUtil.PERM_SALE_PRICE)
						|| !isRetail && PermissionUtil.hasPermission(PermissionUtil.PERM_PF_PRICE)) {
					if (StringUtils.isNotEmpty(saleOrderId)) {
						resetPrices();
						refreshProductList();
						break;
					}
					calcShouldPay();
				}
				break;
			}
			case R.id.product_model_btn:
				if (checkWarehouseAndClient()) {
					Intent it = new Intent();
					it.putExtra("Type", "1");
					it.putExtra("OweState", oweState);//是否允许负库存销售
					it.putExtra("WarehouseId", warehouseId);
					it.putExtra("IsSaleType", isRetail);//是否是零售/批发
					it.setAction(IntentActions.PRODUCT_MODEL);
					startActivityForResult(it, 1000);
				}
				break;
			case R.id.discount_type_img: {
				ImageView discountTypeImg = (ImageView) findViewById(R.id.discount_type_img);
				FormEditText discountRate = (FormEditText) findViewById(R.id.discountRate);
				// Switching the discount mode resets the field to no discount: 0.00 off, or 100 %.
				if (isDiscountRate) {
					discountRate.setLabel("折扣额（元）");
					discountRate.setIsInputMoney(true);
					isDiscountRate = false;
					discountTypeImg.setImageResource(R.drawable.icon_discount_amt);
					discountRate.setText("0.00");
				} else {
					discountRate.setLabel("折扣率（%）");
					isDiscountRate = true;
					discountRate.setText("100");
					discountRate.setIsInputMoney(false);
					discountTypeImg.setImageResource(R.drawable.icon_discount_rate);
					discountRate.setText("100");
				}
				calcShouldPay();
				updateTaxAmt();
				break;
			}
			case R.id.send_image: {
				ImageView sendImage = (ImageView) findViewById(R.id.send_image);
				if (sendEnabled) {
					sendEnabled = false;
					sendImage.setImageResource(R.drawable.unable);
					findViewById(R.id.send_info_ll).setVisibility(View.GONE);
					findViewById(R.id.send_address_ll).setVisibility(View.GONE);
				} else {
					sendEnabled = true;
					sendImage.setImageResource(R.drawable.able);
					findViewById(R.id.send_info_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.send_address_ll).setVisibility(View.VISIBLE);
				}
				//更新配置信息
				getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).edit()
						.putBoolean("IsOpenSendKey" + userKey, sendEnabled).commit();
				calcShouldPay();
				updateTaxAmt();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Starts the payment timer and binds the layout and services. In branch mode 2 it hides the
	 * warehouse, product-model and delivery parts. It then asks for config (price check, receipt
	 * auto-fill, default printer, serial mode, sale tax, system config), whose answers arrive in
	 * handle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timer.schedule(task, 0L, 500L);
		setContentView(R.layout.sale_save);
		clientSpinner = (FormCanEditSaleSpinner) findViewById(R.id.clientId);
		prefs = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE);
		clientSpinner.setShowTip(true);
		clientSpinner.setTip("请先选择出库仓库");
		clientSpinner.setBtnEnabled(true);
		//支付
		mMobilePayService = new MobilePayService(this);
		commonBusiness = new ActionConstants(this);
		if (2 == PermissionUtil.getBranchMode()) {
			findViewById(R.id.product_model_btn).setVisibility(View.GONE);
			findViewById(R.id.split_line).setVisibility(View.GONE);
			findViewById(R.id.warehouse).setVisibility(View.GONE);
			clientSpinner.setBtnVisible(false);
			findViewById(R.id.main_send_ll).setVisibility(View.GONE);
			findViewById(R.id.send_address_ll).setVisibility(View.GONE);
		} else if (AppSession.getInstance().isTimeout()) {
			showTimeoutDialog();
		}
		if (!PermissionUtil.hasMenuPermission(saleTypeId, PermissionUtil.PERM_ADD)) {
			clientSpinner.setCanEdit(false);
		}
		saleService = new BorrowInService(this);
		commonBusiness = new ActionConstants(this);
		AppRecommendService configService = new AppRecommendService(this);
		try {
			configService.queryConfig(AppSession.getInstance().getContactId());
			configService.queryConfigValue("IsCheckSalePrice");
			configService.queryConfigValueByCode("AutoCompleteSaleReceAmt");
			saleService.queryDefaultPrintDevice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		queryIsOpenSn();
		querySaleTaxRateIsOpenAndValue();
		loadBaseData();
	}

	/**
	 * Back closes an open pay popup first, asks for confirmation while a payment is pending, and
	 * otherwise goes through confirmExit; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (payPopup != null && payPopup.isShowing()) {
				setBackgroundAlpha(1.0f);
				payPopup.dismiss();
			} else if (payWaiting) {
				confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？", new PayWaitingExitListener(this));
			} else {
				confirmExit(false);//退出页面
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Redraws the rows on return unless a picker launch or result handler cleared needRefresh,
	 * which is set again for the next return.
	 */
	@Override
	protected void onRestart() {
		if (needRefresh) {
			refreshProductList();
		} else {
			needRefresh = true;
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Every half second: a mobile payment that waits longer than a minute for its status stops
	 * waiting (the waiting page closes; the sale can be looked up in the sale list later).
	 */
	static class SaleTimerTask extends TimerTask {
		private final SaleAddActivity activity;
		/**
		 * Counts ticks spent waiting; any tick without a pending payment starts the count over.
		 */
		private int waited = 0;

		SaleTimerTask(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (!activity.payWaiting) {
				waited = 0;
				return;
			}
			// 120 ticks of 500 ms make the minute.
			if (++waited < 120)
				return;
			waited = 0;
			// The timer thread must not touch views, so the reset runs on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.payWaiting = false;
					activity.findViewById(R.id.rl_wating_page).setVisibility(View.GONE);
					ToastUtil.show(activity, "尚未获取到支付状态，可在销售历史中查询", Toast.LENGTH_LONG);
				}
			});
		}
	}

	/** "调整数量": back to the scan dialog to change the count. */
	static class StockAdjustListener implements android.content.DialogInterface.OnClickListener {
		StockAdjustListener(SaleAddActivity activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "取消添加": drops the scanned product; while scanning on, the next scan starts. */
	static class StockCancelListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;
		private final boolean continueScan;

		StockCancelListener(SaleAddActivity activity, boolean continueScan) {
			this.activity = activity;
			this.continueScan = continueScan;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The product is dropped and the dialog closed; with continueScan the scanner reopens
			// through the code button.
			activity.currentProduct = null;
			if (activity.dialog != null)
				activity.dialog.dismiss();
			if (continueScan)
				activity.onClick(activity.findViewById(R.id.code_btn));
		}
	}

	/** "当前商品单价低于最低销售价" OK: adds the product at that price anyway. */
	static class LowPriceOkListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;
		private final boolean continueScan;

		LowPriceOkListener(SaleAddActivity activity, boolean continueScan) {
			this.activity = activity;
			this.continueScan = continueScan;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Stock was already checked before the price question, so the product is added at
			// once.
			activity.addFromScanDialog();
			if (activity.dialog != null)
				activity.dialog.dismiss();
			if (continueScan)
				activity.onClick(activity.findViewById(R.id.code_btn));
		}
	}

	/** "取消": back to the scan dialog to change the price. */
	static class LowPriceCancelListener implements android.content.DialogInterface.OnClickListener {
		LowPriceCancelListener(SaleAddActivity activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "您的数据未保存，确定离开?" OK: leaves without the sale. */
	static class ExitOkListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		ExitOkListener(SaleAddActivity activity, boolean isPay) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			productList.clear();
			activity.timer.cancel();
			activity.finish();
		}
	}

	/** "取消": stays on the sale. */
	static class ExitCancelListener implements android.content.DialogInterface.OnClickListener {
		ExitCancelListener(SaleAddActivity activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** "保存": a save attempt (payRequested), checked by validateAndSave. */
	static class SaveButtonListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		SaveButtonListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.payRequested = true;
			activity.validateAndSave();
		}
	}

	/** The title bar's back button: asks before dropping an unsaved sale. */
	static class BackButtonListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		BackButtonListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.confirmExit(false);
		}
	}

	/** Other fees changed: the totals follow. */
	static class InputWatchListener implements android.text.TextWatcher {
		private final SaleAddActivity activity;

		InputWatchListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			activity.calcShouldPay();
		}
	}

	/** The amount received changed: what is left owed follows. */
	static class ReceAmtWatchListener implements android.text.TextWatcher {
		private final SaleAddActivity activity;

		ReceAmtWatchListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// the debt shown: should-pay minus received plus what the client owed before
			if (StringUtils.isValidNumber(activity.realPayAmt.getText()))
				((TextView) activity.findViewById(R.id.debt_history)).setText(StringUtils.formatDisplayAmount(""
						+ (StringUtils.toDouble(activity.shouldPayAmt.getText()).doubleValue()
						- StringUtils.toDouble(activity.realPayAmt.getText()).doubleValue() + StringUtils.toDouble(activity.receiveAmt).doubleValue())));
		}
	}

	/** The discount rate changed (0 to 100 %): the totals follow. */
	static class DiscountWatchListener implements android.text.TextWatcher {
		private final SaleAddActivity activity;
		private final FormEditText discountRate;

		DiscountWatchListener(SaleAddActivity activity, FormEditText discountRate) {
			this.activity = activity;
			this.discountRate = discountRate;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// A rate over 100 is replaced by 100, which fires this watcher again and recomputes
			// the totals; 120 becomes 100.
			if (activity.isDiscountRate && StringUtils.toDouble(discountRate.getText()) > 100)
				discountRate.setText("100");
			else
				activity.calcTotal();
		}
	}

	/** A new client: its credit information is read again (commonBusiness answers it). */
	static class ClientTextWatcher implements android.text.TextWatcher {
		private final SaleAddActivity activity;

		ClientTextWatcher(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// Credit data is cleared on every change so the old client's limit and overdue state
			// are not used before the new debt answer arrives.
			activity.creditLimit = "";
			activity.accountPeriodDate = "";
			activity.lastPeriodAmt = "0";
			activity.hasOverdue = false;
		}
	}

	/** Leaving a client name typed in: its debt is read. */
	static class ClientFocusListener implements View.OnFocusChangeListener {
		private final SaleAddActivity activity;

		ClientFocusListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Reads the debt only when the field loses focus with a name in it.
			if (hasFocus || StringUtils.isEmpty(activity.clientSpinner.getText()))
				return;
			try {
				activity.commonBusiness.queryClientDebt(activity.clientSpinner.getText());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The client field: picks a client (request 10). */
	static class ClientClickListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		ClientClickListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(IntentActions.ACTION_SELECT_CONTACT);
			intent.putExtra("BranchId", activity.branchId);
			activity.startActivityForResult(intent, 10);
		}
	}

	/** A client chosen from the name's suggestions: its debt is read. */
	static class ClientItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final SaleAddActivity activity;

		ClientItemClickListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			try {
				activity.commonBusiness.queryClientDebt(activity.clientSpinner.getText());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The pay popup's choice: the customer's code is scanned (pay_scan) or the customer scans a code; then the sale is saved. */
	static class PayDialogListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		PayDialogListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.isMobilePay = v.getId() == R.id.pay_scan;
			activity.querySOBState();
		}
	}

	/** The credit reminder's "取消": nothing is saved. */
	static class CreditNoticeCancelListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		CreditNoticeCancelListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.needCreditNotice = false;
			activity.payRequested = false;
			activity.noticeDialog.dismiss();
		}
	}

	/** The credit reminder's "继续开单": goes on saving (through the pay popup for a mobile account). */
	static class CreditNoticeContinueListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		CreditNoticeContinueListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.noticeDialog.dismiss();
			continueSave(activity);
		}

		static void continueSave(SaleAddActivity activity) {
			// Continues from a reminder: non-mobile accounts and a remembered payment mode go to
			// querySOBState; otherwise the pay popup opens.
			if (!"1".equals(activity.accountType) && !"2".equals(activity.accountType))
				activity.querySOBState();
			else if (activity.prefs.getBoolean("HasPayRecore", false))
				activity.querySOBState();
			else
				activity.showPayPopup();
		}
	}

	/** "当前账期不再提醒" on the credit reminder (the check box's tag holds its state). */
	static class CreditNoticeSkipListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		CreditNoticeSkipListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The box's tag decides: Boolean.TRUE sets the flag, and anything else clears it.
			activity.needCreditNotice = Boolean.TRUE.equals(v.getTag());
		}
	}

	/** The overdue reminder's "取消". */
	static class OverdueNoticeCancelListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		OverdueNoticeCancelListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.needOverdueNotice = false;
			activity.payRequested = false;
			activity.noticeDialog.dismiss();
		}
	}

	/** The overdue reminder's "继续开单". */
	static class OverdueNoticeContinueListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		OverdueNoticeContinueListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.noticeDialog.dismiss();
			CreditNoticeContinueListener.continueSave(activity);
		}
	}

	/** "当前账期不再提醒" on the overdue reminder. */
	static class OverdueNoticeSkipListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		OverdueNoticeSkipListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.needOverdueNotice = Boolean.TRUE.equals(v.getTag());
		}
	}

	/** A product line: opens it for editing (a package line in the package screen). */
	static class ProductItemClickListener implements View.OnClickListener {
		private final SaleAddActivity activity;
		private final String packageId;
		private final Map row;
		private final int position;
		private final String productId;

		ProductItemClickListener(SaleAddActivity activity, String packageId, Map row, int position, String productId) {
			this.activity = activity;
			this.packageId = packageId;
			this.row = row;
			this.position = position;
			this.productId = productId;
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			// Both editors receive the position, id, count, price, tax and the bill's context;
			// SNList is passed as its JSON text.
			if (StringUtils.isNotEmpty(packageId)) {
				intent = new Intent(IntentActions.SALE_PRODUCT_PACKAGE_EDIT);
				intent.putExtra("PTId", packageId);
				intent.putExtra("ProductName", PermissionUtil.getMapValue(row, "ProductName"));
				intent.putExtra("PackageDetail", PermissionUtil.getMapValue(row, PackageKeys.PACKAGE_DETAIL));
				intent.putExtra("SaleAmt", PermissionUtil.getMapValue(row, "SaleAmt"));
				intent.putExtra("ActionType", IntentActions.SaleAction);
			} else {
				intent = new Intent("com.obbedor.wise.seller.action.saleProductEditActivity");
				intent.putExtra("ActionType", IntentActions.EDIT);
				intent.putExtra("UnitId", PermissionUtil.getMapValue(row, "ProductUnit"));
				intent.putExtra("UnitName", PermissionUtil.getMapValue(row, "ProductUnitName"));
				intent.putExtra("UnitRatio", PermissionUtil.getMapValue(row, "UnitRatio"));
				intent.putExtra("IsDecimal", PermissionUtil.getMapValue(row, "IsDecimal"));
				intent.putExtra("LowerPrice", PermissionUtil.getMapValue(row, "LowSalePrice"));
				intent.putExtra("PriceType", PermissionUtil.getMapValue(row, "PriceType"));
				if (row.get("SNList") != null)
					intent.putExtra("SNList", row.get("SNList").toString());
			}
			intent.putExtra("Position", position);
			intent.putExtra("ProductId", productId);
			intent.putExtra("SaleCount", PermissionUtil.getMapValue(row, "SaleCount"));
			intent.putExtra("SalePrice", PermissionUtil.getMapValue(row, "SalePrice"));
			intent.putExtra("TaxRate", PermissionUtil.getMapValue(row, "TaxRate"));
			intent.putExtra("TaxAmt", PermissionUtil.getMapValue(row, "TaxAmt"));
			intent.putExtra("RefPrice", PermissionUtil.getMapValue(row, "RefPrice"));
			intent.putExtra("WarehouseId", activity.warehouseId);
			intent.putExtra("BranchId", activity.branchId);
			intent.putExtra("ContactName", activity.clientSpinner.getText());
			intent.putExtra("IsSaleType", activity.isRetail);
			intent.putExtra("OweState", activity.oweState);
			intent.putExtra("IsCheckSalePrice", activity.isCheckSalePrice);
			intent.putExtra("IsOpenTaxRate", "" + activity.isOpenSaleTaxRate);
			intent.putExtra("IsFromOrder", StringUtils.isNotEmpty(activity.saleOrderId));
			activity.startActivity(intent);
		}
	}

	/** A long press on a product line: asks, then takes it out of the sale. */
	static class ProductItemLongClickListener implements View.OnLongClickListener {
		private final SaleAddActivity activity;
		private final int position;

		ProductItemLongClickListener(SaleAddActivity activity, Map row, int position) {
			this.activity = activity;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			activity.confirm("是否删除该商品?", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					// The position is checked against the current size because rows may have
					// changed since the view was built; the serials are released before the row is
					// removed.
					if (position < productList.size()) {
						activity.releaseSerials(position);
						productList.remove(position);
					}
					activity.refreshProductList();
				}
			});
			return true;
		}
	}

	/** "实收金额已大于总计金额,确认保存?" OK: saves. */
	static class SaveConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		SaveConfirmListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.submitSale();
		}
	}

	/** OK on "当前账套为封账状态": closes the screen. */
	static class SaleOverListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		SaleOverListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.timer.cancel();
			activity.finish();
		}
	}

	/** "去解锁": opens the stock counts that lock the account set. */
	static class UnlockListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		UnlockListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.startActivity(new Intent(IntentActions.ACTION_UNLOCK));
			activity.timer.cancel();
			activity.finish();
		}
	}

	/** "取消" on the lock question: closes the screen. */
	static class UnlockCancelListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		UnlockCancelListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.timer.cancel();
			activity.finish();
		}
	}

	/** OK on "当前账套为锁定状态": closes the screen. */
	static class LockedAlertListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		LockedAlertListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.timer.cancel();
			activity.finish();
		}
	}

	/** OK on a failed mobile payment: the sale is saved unpaid; its detail opens to pay it later. */
	static class PayFailListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		PayFailListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.onSaveFinished(false);
		}
	}

	/** The scan dialog's "继续扫描": adds the product and scans the next one. */
	static class ContinueScanListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		ContinueScanListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The product is added only after validateScanProduct passes; otherwise its questions
			// handle the rest.
			if (!activity.validateScanProduct(true))
				return;
			activity.addFromScanDialog();
			activity.dialog.dismiss();
			activity.onClick(activity.findViewById(R.id.code_btn));
		}
	}

	/** The scan dialog's "完成": adds the product. */
	static class ScanDoneListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		ScanDoneListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (!activity.validateScanProduct(false))
				return;
			activity.addFromScanDialog();
			activity.dialog.dismiss();
		}
	}

	/** The scan dialog's serial button: picks the scanned product's serials (request 21 of the serial screen). */
	static class SnButtonListener implements View.OnClickListener {
		private final SaleAddActivity activity;

		SnButtonListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Without a scanned product there is nothing to pick serials for.
			if (activity.currentProduct == null)
				return;
			Intent intent = new Intent(IntentActions.SELECT_SN);
			intent.putExtra("ProductId", PermissionUtil.getJsonString(activity.currentProduct, "ProductId"));
			intent.putExtra("WarehouseId", activity.warehouseId);
			activity.startActivityForResult(intent, 21);
		}
	}

	/** "尚未获取到支付状态…确定返回？" OK: leaves; the sale is in the sale list. */
	static class PayWaitingExitListener implements android.content.DialogInterface.OnClickListener {
		private final SaleAddActivity activity;

		PayWaitingExitListener(SaleAddActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Leaving drops the pending state and the rows; the sale had already been saved before
			// the payment started.
			activity.payWaiting = false;
			productList.clear();
			activity.timer.cancel();
			activity.finish();
		}
	}
}
