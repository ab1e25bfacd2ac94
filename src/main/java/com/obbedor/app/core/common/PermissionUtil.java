package com.obbedor.app.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.model.AppSession;
import com.obbedor.app.core.model.LocalUser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's rights and the account's login mode, and the small readers the screens use on
 * JSON objects, maps, intents and the application's preferences.
 *
 * Rights. An administrator (AppSession.isAdmin) may do everything. Any other user holds the rights
 * listed for him in the system database table local_user_right (UserId, MenuId, RightCode): a row
 * grants the action RightCode (one of the action codes below: "View", "Add" ...) on the menu MenuId
 * ("100101" the sale menu ...). A right that belongs to no menu (seeing sale prices, seeing
 * profit, seeing other users' bills ...) is a row whose MenuId is the right's own code
 * ("SalePrice", "Profit", "OthersBill" ...) and whose RightCode is "View"; the one-argument
 * checks ask for those.
 *
 * Login mode. The account's edition (its branch mode) is 1 when it runs several branches
 * (AppSession.isMultiBranch), else 0, a single shop; the "mode", "type", "version" and
 * "edition" getters below, getPayState and getPermissionLevel answer it, the role getters
 * (getUserRole, getUserMode, getRole, getRoleType, getLoginRole, getLoginType) the user's role.
 * getLoginMode answers how the session logged in (LocalUser.getLoginType).
 */
public class PermissionUtil {

	// ---------------------------------------------------------------- action codes

	private static final String ACTION_VIEW = "View";
	private static final String ACTION_ADD_CODE = "Add";
	private static final String ACTION_EDIT = "Edit";
	private static final String ACTION_DELETE = "Delete";
	private static final String ACTION_PRINT = "Print";
	private static final String ACTION_CANCEL = "Cancel";
	private static final String ACTION_SHARE = "Share";
	private static final String ACTION_AUDIT = "Audit";
	private static final String ACTION_LOCK = "Lock";

	public static final String PERM_VIEW = ACTION_VIEW;
	public static final String VIEW = ACTION_VIEW;
	public static final String VIEW_PERMISSION = ACTION_VIEW;
	public static final String PERMISSION_VIEW = ACTION_VIEW;
	public static final String VIEW_PERM = ACTION_VIEW;
	public static final String MENU_VIEW = ACTION_VIEW;
	public static final String PERM_QUERY = ACTION_VIEW;

	public static final String PERM_ADD = ACTION_ADD_CODE;
	public static final String ADD = ACTION_ADD_CODE;
	public static final String PERMISSION_ADD = ACTION_ADD_CODE;
	public static final String ADD_PERMISSION = ACTION_ADD_CODE;
	public static final String ADD_PERM = ACTION_ADD_CODE;
	public static final String ACTION_ADD = ACTION_ADD_CODE;
	public static final String RIGHT_ADD = ACTION_ADD_CODE;
	public static final String OPERATE_ADD = ACTION_ADD_CODE;
	public static final String MENU_ADD = ACTION_ADD_CODE;
	public static final String PERM_COPY_ADD = ACTION_ADD_CODE;
	public static final String PERM_RECEIVE_ADD = ACTION_ADD_CODE;
	public static final String PERM_PAY_ADD = ACTION_ADD_CODE;
	public static final String PERMISSION_ADD_RECEIVE = ACTION_ADD_CODE;
	public static final String PERMISSION_ADD_PAY = ACTION_ADD_CODE;
	public static final String PERMISSION_SAVE = ACTION_ADD_CODE;
	public static final String PERMISSION_SUBMIT = ACTION_ADD_CODE;

	public static final String PERM_EDIT = ACTION_EDIT;
	public static final String EDIT = ACTION_EDIT;
	public static final String EDIT_PERMISSION = ACTION_EDIT;
	public static final String EDIT_PERM = ACTION_EDIT;
	public static final String PERMISSION_EDIT = ACTION_EDIT;

	public static final String PERM_DELETE = ACTION_DELETE;
	public static final String DELETE = ACTION_DELETE;
	public static final String DELETE_PERM = ACTION_DELETE;
	public static final String DELETE_PERMISSION = ACTION_DELETE;
	public static final String MENU_DELETE = ACTION_DELETE;
	public static final String deletePermission = ACTION_DELETE;

	public static final String PERM_PRINT = ACTION_PRINT;
	public static final String PRINT = ACTION_PRINT;
	public static final String PRINT_PERMISSION = ACTION_PRINT;
	public static final String PERMISSION_PRINT = ACTION_PRINT;
	public static final String PRINT_PERM = ACTION_PRINT;

	/** Cancelling (voiding) a bill. */
	public static final String PERM_CANCEL = ACTION_CANCEL;
	public static final String PERM_VOID = ACTION_CANCEL;
	public static final String CANCEL_PERM = ACTION_CANCEL;
	public static final String PERM_INVALID = ACTION_CANCEL;

	public static final String PERM_SHARE = ACTION_SHARE;
	public static final String SHARE_PERMISSION = ACTION_SHARE;
	public static final String PERMISSION_SHARE = ACTION_SHARE;

	public static final String PERM_AUDIT = ACTION_AUDIT;

	/** Locking and unlocking the account set, a right on the stock-take menu. */
	public static final String LOCK_FLAG = ACTION_LOCK;

	public static final String PERM_INIT_STOCK = "InitStock";
	public static final String PERM_INIT_AMOUNT = "InitAmount";
	public static final String EDIT_INIT_AMOUNT = PERM_INIT_AMOUNT;

	/** Stocking in and out on the in and out menus. */
	public static final String PERM_IO_IN = "In";
	public static final String PERM_OUT = "Out";

	// ---------------------------------------------------------------- rights of no menu

	/** Seeing retail (sale) prices. */
	public static final String SALE_PRICE = "SalePrice";
	public static final String SALE_PRICE_PERM = SALE_PRICE;
	public static final String SALE_PRICE_PERMISSION = SALE_PRICE;
	public static final String SALE_PRICE_RIGHT = SALE_PRICE;
	public static final String SALE_PRICE_FIELD = SALE_PRICE;
	public static final String VIEW_SALE_PRICE = SALE_PRICE;
	public static final String VIEW_RETAIL_PRICE = SALE_PRICE;
	public static final String RETAIL_PRICE_PERM = SALE_PRICE;
	public static final String PERM_SALE_PRICE = SALE_PRICE;

	/** Seeing wholesale prices. */
	public static final String PF_PRICE = "PFPrice";
	public static final String PF_PRICE_PERM = PF_PRICE;
	public static final String PF_PRICE_PERMISSION = PF_PRICE;
	public static final String PF_PRICE_FIELD = PF_PRICE;
	public static final String VIEW_PF_PRICE = PF_PRICE;
	public static final String WHOLESALE_PRICE_RIGHT = PF_PRICE;
	public static final String WHOLESALE_PRICE_PERM = PF_PRICE;
	public static final String VIEW_WHOLESALE_PRICE = PF_PRICE;
	public static final String PERM_PF_PRICE = PF_PRICE;

	/** Seeing the lowest sale price. */
	public static final String LOW_PRICE_PERM = "LowerPrice";

	/** Seeing cost prices. */
	public static final String COST_PERMISSION = "CostPrice";
	public static final String VIEW_COST_PRICE = COST_PERMISSION;
	public static final String COST_PRICE_PERM = COST_PERMISSION;
	public static final String PERM_VIEW_COST_PRICE = COST_PERMISSION;
	public static final String PERM_COST_PRICE = COST_PERMISSION;
	public static final String COST_PRICE_SALE = COST_PERMISSION;
	public static final String COST_PRICE_PURCHASE = COST_PERMISSION;
	public static final String RETAIL_COST_PRICE = COST_PERMISSION;
	public static final String WHOLESALE_COST_PRICE = COST_PERMISSION;

	/** Seeing purchase prices. */
	public static final String VIEW_BUY_PRICE = "BuyPrice";
	public static final String ViewPurchasePrice = VIEW_BUY_PRICE;
	public static final String VIEW_REFERENCE_PURCHASE_PRICE = VIEW_BUY_PRICE;

	/** Seeing profit. */
	public static final String VIEW_PROFIT = "Profit";
	public static final String PERMISSION_VIEW_PROFIT = VIEW_PROFIT;
	public static final String PROFIT_PERMISSION = VIEW_PROFIT;
	public static final String SALE_PROFIT_PERMISSION = VIEW_PROFIT;

	/** Seeing amounts of reports. */
	public static final String AMOUNT_PERMISSION = "Amount";

	/** Working with every branch's data. */
	public static final String ALL_BRANCH = "AllBranch";
	public static final String BRANCH_PERMISSION = ALL_BRANCH;
	public static final String MULTI_BRANCH_PERMISSION = ALL_BRANCH;

	/** Managing branches. */
	public static final String BRANCH_MANAGE = "BranchManage";

	/** Seeing other users' bills. */
	public static final String VIEW_OTHERS_BILL = "OthersBill";
	public static final String CREATE_USER_QUERY_PERM = VIEW_OTHERS_BILL;

	/** Picking users of every branch. */
	public static final String SUB_USER_PERMISSION = "AllUser";
	public static final String SHOW_ALL_BRANCH_USERS = SUB_USER_PERMISSION;

	/** Changing a bill's seller. */
	public static final String SELLER_CHANGE = "SellerChange";

	/** Bill type codes of the overall search, with the menu that guards each. */
	private static final String[][] BUSI_TYPE_MENUS = {
			{ "1", "100101" }, { "11", "100100" }, { "2", "100102" }, { "3", "100201" }, { "33", "100200" },
			{ "4", "100202" }, { "5", "100301" }, { "7", "100302" }, { "12", "100308" }, { "13", "100307" },
			{ "14", "110101" }, { "18", "110201" }, { "16", "110202" } };

	/** Names of business types, by the codes the bills use. */
	private static final String[][] BUSI_TYPE_NAMES = {
			{ "1", "销售" }, { "2", "销售退货" }, { "3", "进货" }, { "4", "进货退货" }, { "5", "盘点" },
			{ "6", "调拨" }, { "7", "借货" }, { "8", "客户借货" }, { "9", "供应商借货" } };

	// ---------------------------------------------------------------- rights

	/**
	 * True when the logged-in user may do action on the menu menuId: an administrator always may,
	 * another user when local_user_right holds the row.
	 */
	public static boolean hasPermission(String menuId, String action) {
		AppSession session = AppSession.getInstance();
		if (session.isAdmin())
			return true;
		if (StringUtils.isEmpty(menuId) || StringUtils.isEmpty(action))
			return false;
		try {
			JSONObject row = DbConfig.queryFirstRow(
					"select count(*) as Count from local_user_right where UserId = ? and MenuId = ? and RightCode = ?",
					new String[] { StringUtils.nullToEmpty(session.getUserId()), menuId, action });
			return row != null && row.optInt("Count", 0) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The right code, or the menu code, may be viewed. */
	public static boolean hasPermission(String code) {
		return hasPermission(code, ACTION_VIEW);
	}

	/**
	 * True when the logged-in user may see a bill: one of the given ids (its creator, operator,
	 * seller ...) is the user's, or the user may see other users' bills.
	 */
	public static boolean hasPermission(String id1, String id2, String id3) {
		String userId = StringUtils.nullToEmpty(AppSession.getInstance().getUserId());
		if (userId.length() > 0 && (userId.equals(id1) || userId.equals(id2) || userId.equals(id3)))
			return true;
		return hasPermission(VIEW_OTHERS_BILL);
	}

	public static boolean hasMenuPermission(String menuId, String action) {
		return hasPermission(menuId, action);
	}

	public static boolean checkPermission(String menuId, String action) {
		return hasPermission(menuId, action);
	}

	public static boolean checkPermission(String id1, String id2, String id3) {
		return hasPermission(id1, id2, id3);
	}

	public static boolean canViewBill(String id1, String id2, String id3) {
		return hasPermission(id1, id2, id3);
	}

	public static boolean checkViewPermission(String id1, String id2, String id3) {
		return hasPermission(id1, id2, id3);
	}

	public static boolean hasFieldPermission(String code) {
		return hasPermission(code);
	}

	public static boolean canViewField(String code) {
		return hasPermission(code);
	}

	public static boolean isAllowed(String code) {
		return hasPermission(code);
	}

	public static boolean hasFunction(String code) {
		return hasPermission(code);
	}

	/** True when the user holds flag on the menu (LOCK_FLAG: may lock and unlock the account set). */
	public static boolean isMenuLocked(String menuId, String flag) {
		return hasPermission(menuId, flag);
	}

	/** True when the user may unlock the account set, which the stock-take menu locks. */
	public static boolean canUnlock() {
		return hasPermission(BaseActivity.inv_menu_id, LOCK_FLAG);
	}

	public static boolean hasUnlockPermission() {
		return canUnlock();
	}

	public static boolean canUnlockSob() {
		return canUnlock();
	}

	public static boolean canUnlockInventory() {
		return canUnlock();
	}

	public static boolean isStockTakeLocked() {
		return canUnlock();
	}

	public static boolean isInventoryLocked() {
		return canUnlock();
	}

	public static boolean hasLockPermission() {
		return canUnlock();
	}

	/** The overall search's bill type codes whose bills the user may view, as a JSON array of text. */
	public static JSONArray getBusiTypes() {
		JSONArray types = new JSONArray();
		for (String[] type : BUSI_TYPE_MENUS) {
			if (hasPermission(type[1], ACTION_VIEW))
				types.put(type[0]);
		}
		return types;
	}

	/**
	 * The overall search's modules that search by code as well as by name: "1" products (stock
	 * query menu) and "2" bills, joined by ","; "" when the user may use neither.
	 */
	public static String getOverallSearchScope() {
		StringBuilder scope = new StringBuilder();
		if (hasPermission("100305", ACTION_VIEW))
			scope.append("1");
		if (getBusiTypes().length() > 0)
			scope.append(scope.length() > 0 ? ",2" : "2");
		return scope.toString();
	}

	// ---------------------------------------------------------------- login and branch mode

	/** The account's edition: 1 with several branches, 0 a single shop (2, the free edition, is never answered: each account has its deadline). */
	private static int edition() {
		return AppSession.getInstance().isMultiBranch() ? 1 : 0;
	}

	/** The user's role: 2 a cashier (neither admin nor branch admin), else 1 with several branches, 0 in a single shop. */
	private static int userRole() {
		AppSession session = AppSession.getInstance();
		if (!session.isAdmin() && !session.isBranchAdmin())
			return 2;
		return session.isMultiBranch() ? 1 : 0;
	}

	/** How the session logged in: the local user's login type (LocalUser.getLoginType). */
	public static int getLoginMode() {
		return LocalUser.getInstance().getLoginType();
	}

	public static int getBranchMode() {
		return edition();
	}

	public static int getVersionType() {
		return edition();
	}

	public static int getEditionType() {
		return edition();
	}

	public static int getEdition() {
		return edition();
	}

	public static int getAppEdition() {
		return edition();
	}

	public static int getAppType() {
		return edition();
	}

	public static int getProductType() {
		return edition();
	}

	public static int getProductVersion() {
		return edition();
	}

	public static int getUserType() {
		return edition();
	}

	public static int getUserRole() {
		return userRole();
	}

	public static int getUserMode() {
		return userRole();
	}

	public static int getRole() {
		return userRole();
	}

	public static int getRoleType() {
		return userRole();
	}

	public static int getLoginRole() {
		return userRole();
	}

	public static int getLoginType() {
		return userRole();
	}

	public static int getAccountType() {
		return edition();
	}

	public static int getAccountMode() {
		return edition();
	}

	public static int getShopType() {
		return edition();
	}

	public static int getStoreType() {
		return edition();
	}

	public static int getBranchType() {
		return edition();
	}

	public static int getBusinessMode() {
		return edition();
	}

	public static int getBusiMode() {
		return edition();
	}

	public static int getWarehouseMode() {
		return edition();
	}

	public static int getAttributeMode() {
		return edition();
	}

	public static int getMode() {
		return edition();
	}

	public static int getClientType() {
		return edition();
	}

	public static int getPlatformType() {
		return edition();
	}

	public static int getPayState() {
		return edition();
	}

	public static int getPermissionLevel() {
		return edition();
	}

	public static int getPermissionType() {
		return edition();
	}

	public static int getDataPermissionType() {
		return edition();
	}

	/** first in branch mode 1, else second: selectByVersion("总部", "默认仓库"). */
	public static String selectByVersion(String first, String second) {
		return edition() == 1 ? first : second;
	}

	/** The client kind sent with the splash request. */
	public static String getClientInfo() {
		return "Android";
	}

	/** True when no local account of loginName is stored on this device. */
	public static boolean isNewUser(String loginName) {
		try {
			JSONObject row = DbConfig.queryFirstRow("select count(*) as Count from sys_local_user where login_name = ?",
					new String[] { StringUtils.nullToEmpty(loginName) });
			return row == null || row.optInt("Count", 0) == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	// ---------------------------------------------------------------- reading values

	/**
	 * The value under key of a JSONObject, Map, Intent (its extras), Bundle or, for a Context, the
	 * application's preferences; as text, "" when absent or null.
	 */
	private static String read(Object source, String key) {
		if (source == null || key == null)
			return "";
		Object value = null;
		if (source instanceof JSONObject)
			value = ((JSONObject) source).opt(key);
		else if (source instanceof Map)
			value = ((Map) source).get(key);
		else if (source instanceof Intent)
			value = ((Intent) source).getExtras() == null ? null : ((Intent) source).getExtras().get(key);
		else if (source instanceof Bundle)
			value = ((Bundle) source).get(key);
		else if (source instanceof Context)
			value = prefs((Context) source).getAll().get(key);
		return StringUtils.nullToEmpty(value);
	}

	public static String getJsonValue(Object json, String key) {
		return read(json, key);
	}

	public static String getJsonString(Object json, String key) {
		return read(json, key);
	}

	public static String getMapValue(Object map, String key) {
		return read(map, key);
	}

	public static String getMapString(Object map, String key) {
		return read(map, key);
	}

	public static String getValue(Object source, String key) {
		return read(source, key);
	}

	public static String getString(Object source, String key) {
		return read(source, key);
	}

	public static String getStringSafe(Object source, String key) {
		return read(source, key);
	}

	public static String optString(Object source, String key) {
		return read(source, key);
	}

	/** The value as text, "" for null. */
	public static String getString(Object value) {
		return StringUtils.nullToEmpty(value);
	}

	/** The JSON object's value under key as it is stored; "" when absent or null. */
	public static Object optValue(JSONObject json, String key) {
		Object value = json == null ? null : json.opt(key);
		return value == null || value == JSONObject.NULL ? "" : value;
	}

	public static String getIntentString(Intent intent, String key) {
		return read(intent, key);
	}

	public static String getIntentExtra(Intent intent, String key) {
		return read(intent, key);
	}

	public static String getIntentValue(Intent intent, String key) {
		return read(intent, key);
	}

	public static String getExtra(Intent intent, String key) {
		return read(intent, key);
	}

	public static String getExtraString(Intent intent, String key) {
		return read(intent, key);
	}

	public static String getStringExtra(Intent intent, String key) {
		return read(intent, key);
	}

	// ---------------------------------------------------------------- preferences

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
		return getBoolean(context, key, defaultValue);
	}

	public static boolean getBooleanFlag(Context context, String key, boolean defaultValue) {
		return getBoolean(context, key, defaultValue);
	}

	public static boolean isMarked(Context context, String key, boolean defaultValue) {
		return getBoolean(context, key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void savePrefBoolean(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void saveBoolean(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void saveBooleanPreference(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void saveFlag(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void saveDownloadFlag(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void setMarked(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static String getPrefString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static String getSavedString(Context context, String key) {
		return getPrefString(context, key);
	}

	/** Stores value; true when the write succeeded. */
	public static boolean putString(Context context, String key, String value) {
		return prefs(context).edit().putString(key, value).commit();
	}

	/** Stores value; true when it is written (as putString answers). */
	public static boolean savePrefString(Context context, String key, String value) {
		return putString(context, key, value);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static int getPrefInt(Context context, String key, int defaultValue) {
		return getInt(context, key, defaultValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void savePrefInt(Context context, String key, int value) {
		putInt(context, key, value);
	}

	/**
	 * Puts key = value into item and keeps item in the preferences as the last product row traced
	 * from a bill ("ItemTraceOrder").
	 */
	public static void saveItemTranceOrder(JSONObject item, String key, String value) {
		try {
			item.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Context context = BaseActivity.baseContext;
		if (context != null)
			prefs(context).edit().putString("ItemTraceOrder", item.toString()).commit();
	}

	// ---------------------------------------------------------------- display texts

	/**
	 * A warehouse as the pickers show it: "branch-warehouse" in branch mode 1 when both are given,
	 * else the warehouse (or, without one, the branch). A warehouse's name given with its state
	 * (IsDel "0" or "1", as TransferDetailActivity passes them) is its name alone.
	 */
	public static String formatWarehouseName(String branchName, String warehouseName) {
		String branch = StringUtils.nullToEmpty(branchName).trim();
		String warehouse = StringUtils.nullToEmpty(warehouseName).trim();
		if ("0".equals(warehouse) || "1".equals(warehouse))
			return branch;
		if (edition() == 1 && branch.length() > 0 && warehouse.length() > 0)
			return branch + "-" + warehouse;
		return warehouse.length() > 0 ? warehouse : branch;
	}

	public static String joinBranchName(String branchName, String name) {
		return formatWarehouseName(branchName, name);
	}

	public static String joinName(String branchName, String name) {
		return formatWarehouseName(branchName, name);
	}

	public static String joinBranchWarehouseName(String branchName, String warehouseName) {
		return formatWarehouseName(branchName, warehouseName);
	}

	public static String joinBranchWarehouse(String branchName, String warehouseName) {
		return formatWarehouseName(branchName, warehouseName);
	}

	public static String combineBranchAndWarehouse(String branchName, String warehouseName) {
		return formatWarehouseName(branchName, warehouseName);
	}

	public static String combineBranchName(String branchName, String warehouseName) {
		return formatWarehouseName(branchName, warehouseName);
	}

	public static String getWarehouseDisplayName(String branchName, String warehouseName) {
		return formatWarehouseName(branchName, warehouseName);
	}

	/** The first of the two that is not empty. */
	public static String formatWarehouse(String first, String second) {
		return StringUtils.isNotEmpty(first) ? first : StringUtils.nullToEmpty(second);
	}

	/** The warehouse's name; "" when the bill has no warehouse (empty id). */
	public static String getWarehouseText(String warehouseName, String warehouseId) {
		return StringUtils.isEmpty(warehouseId) ? "" : StringUtils.nullToEmpty(warehouseName);
	}

	public static String getWarehouseName(String warehouseName, String warehouseId) {
		return getWarehouseText(warehouseName, warehouseId);
	}

	/** A bill's warehouse as IONotInDetailActivity shows it: the name; the code it passes is the warehouse's id, not shown. */
	public static String formatNameCode(String name, String code) {
		return StringUtils.nullToEmpty(name);
	}

	/**
	 * A product's attribute values for display, joined by "/". The stored form is a JSON array (of
	 * texts, or of objects holding the value under "PropertyText", "Value" or "Name") or text with
	 * the values separated by "|", "," or ";".
	 */
	public static String formatAttribute(String attribute) {
		String text = StringUtils.nullToEmpty(attribute).trim();
		List<String> values = new ArrayList<String>();
		if (text.startsWith("[")) {
			try {
				JSONArray array = new JSONArray(text);
				for (int i = 0; i < array.length(); i++) {
					Object item = array.get(i);
					if (item instanceof JSONObject) {
						JSONObject obj = (JSONObject) item;
						String value = read(obj, "PropertyText");
						if (value.length() == 0)
							value = read(obj, "Value");
						if (value.length() == 0)
							value = read(obj, "Name");
						values.add(value);
					} else {
						values.add(StringUtils.nullToEmpty(item));
					}
				}
			} catch (JSONException e) {
				values.clear();
				values.add(text);
			}
		} else {
			for (String part : text.split("[|,;，；]")) {
				values.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			String v = value.trim();
			if (v.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('/');
			sb.append(v);
		}
		return sb.toString();
	}

	public static String parseAttribute(String attribute) {
		return formatAttribute(attribute);
	}

	public static String formatProperty(String attribute) {
		return formatAttribute(attribute);
	}

	public static String formatPropertyList(String attribute) {
		return formatAttribute(attribute);
	}

	public static String toDisplayText(String attribute) {
		return formatAttribute(attribute);
	}

	/**
	 * A stock count held in the main unit, shown in the unit unitName of unitRatio main units: for
	 * ratio 12, "27" with units 箱 and 个 gives "2箱3个". Without a larger unit it is the count and
	 * the main unit. isDecimal "1" keeps decimals of the main-unit rest.
	 */
	public static String formatUnitCount(String unitRatio, String mainUnitName, String unitName, String count,
			String isDecimal) {
		BigDecimal ratio = StringUtils.toDecimal(unitRatio);
		BigDecimal value = StringUtils.toDecimal(count);
		String main = StringUtils.nullToEmpty(mainUnitName);
		String unit = StringUtils.nullToEmpty(unitName);
		boolean decimals = "1".equals(isDecimal);
		if (ratio.compareTo(BigDecimal.ONE) <= 0 || unit.length() == 0 || unit.equals(main))
			return formatMainCount(value, decimals) + main;
		String sign = value.signum() < 0 ? "-" : "";
		BigDecimal abs = value.abs();
		BigDecimal whole = abs.divide(ratio, 0, RoundingMode.DOWN);
		BigDecimal rest = abs.subtract(whole.multiply(ratio));
		StringBuilder sb = new StringBuilder(sign);
		if (whole.signum() > 0)
			sb.append(whole.toPlainString()).append(unit);
		if (rest.signum() > 0 || whole.signum() == 0)
			sb.append(formatMainCount(rest, decimals)).append(main);
		return sb.toString();
	}

	private static String formatMainCount(BigDecimal value, boolean decimals) {
		return decimals ? StringUtils.formatCount(value) : StringUtils.formatInteger(value);
	}

	public static String formatCount(String unitRatio, String mainUnitName, String unitName, String count,
			String isDecimal) {
		return formatUnitCount(unitRatio, mainUnitName, unitName, count, isDecimal);
	}

	/**
	 * The name of a stock in/out bill: the business (by busiType code) followed by "出库" for
	 * direction "1" or "入库" otherwise, e.g. "销售出库".
	 */
	public static String getIOTypeName(String direction, String busiType) {
		String name = "";
		for (String[] type : BUSI_TYPE_NAMES) {
			if (type[0].equals(busiType))
				name = type[1];
		}
		return name + ("1".equals(direction) ? "出库" : "入库");
	}

	public static String getBusiTypeName(String direction, String busiType) {
		return getIOTypeName(direction, busiType);
	}

	// ---------------------------------------------------------------- charts

	private static float toFloat(Object value) {
		return StringUtils.toDouble(value).floatValue();
	}

	/** True when every value is 0 (also for an empty or null list). */
	public static boolean isAllZero(List values) {
		if (values != null) {
			for (Object value : values) {
				if (toFloat(value) != 0f)
					return false;
			}
		}
		return true;
	}

	public static boolean hasNegativeValue(List values) {
		if (values != null) {
			for (Object value : values) {
				if (toFloat(value) < 0f)
					return true;
			}
		}
		return false;
	}

	/**
	 * Bar data of count bars: the values and the labels in order (a bar without a value is 0, a bar
	 * without a label is ""). highlightColorRes is the colour resource of a selected bar,
	 * barSpacePercent the part of each bar's slot left empty; colors, when not null, colour the bars.
	 */
	public static BarData createBarData(int count, Context context, int highlightColorRes, int barSpacePercent,
			List values, List colors, List labels) {
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();
		for (int i = 0; i < count; i++) {
			xVals.add(labels != null && i < labels.size() ? StringUtils.nullToEmpty(labels.get(i)) : "");
			yVals.add(new BarEntry(values != null && i < values.size() ? toFloat(values.get(i)) : 0f, i));
		}
		BarDataSet set = new BarDataSet(yVals, "");
		set.setBarSpacePercent(barSpacePercent);
		set.setHighLightColor(context.getResources().getColor(highlightColorRes));
		if (colors != null)
			set.setColors(toColors(colors));
		ArrayList<BarDataSet> sets = new ArrayList<BarDataSet>();
		sets.add(set);
		return new BarData(xVals, sets);
	}

	/** Pie data of the values, labelled by names, sliceSpace degrees apart, coloured by colors. */
	public static PieData createPieData(Context context, List values, List names, float sliceSpace, List colors) {
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals = new ArrayList<Entry>();
		int size = values == null ? 0 : values.size();
		for (int i = 0; i < size; i++) {
			xVals.add(names != null && i < names.size() ? StringUtils.nullToEmpty(names.get(i)) : "");
			yVals.add(new Entry(toFloat(values.get(i)), i));
		}
		PieDataSet set = new PieDataSet(yVals, "");
		set.setSliceSpace(sliceSpace);
		if (colors != null)
			set.setColors(toColors(colors));
		return new PieData(xVals, set);
	}

	private static ArrayList<Integer> toColors(List colors) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (Iterator it = colors.iterator(); it.hasNext();) {
			Object color = it.next();
			list.add(color instanceof Number ? ((Number) color).intValue() : StringUtils.toInt(color));
		}
		return list;
	}

	// ---------------------------------------------------------------- bills

	/**
	 * Opens the print preview of a bill: billType is the preview's bill type code ("2" a sale
	 * return ...), billData the bill's print data.
	 */
	public static void printBill(Activity activity, Object billType, Object billData) {
		printBill(activity, billType, billData, "");
	}

	/**
	 * The same, printed from the preview on the default printer (printIp) when there is one; with 快速打印 a sale (1)
	 * or sale order (9) skips the preview: printed on the default printer, else on a device picked from the list.
	 */
	public static void printBill(Activity activity, Object billType, Object billData, String printIp) {
		boolean quick = AppSession.getInstance().isQuickPrint() && ("1".equals(billType) || "9".equals(billType));
		Intent intent = new Intent(!quick ? IntentActions.PRINT_PREVIEW : StringUtils.isNotEmpty(printIp)
				? "com.obbedor.wise.seller.action.PrintImmediatelyActivity" : IntentActions.PRINT_DEVICE_SELECT);
		intent.putExtra("Type", StringUtils.nullToEmpty(billType));
		intent.putExtra("PrintData", StringUtils.nullToEmpty(billData));
		intent.putExtra("classType", activity.getClass().getName());
		intent.putExtra("PrintIP", printIp);
		activity.startActivity(intent);
	}

	/**
	 * Shares a bill through the system's share sheet as text: its number, date, party and total
	 * amount when billData holds them ("BillNo"/"ReturnNo", "BusiDate", "ClientName"/"SupplierName",
	 * "TotalAmt"), else the data as it is.
	 */
	public static void shareBill(Activity activity, Object billType, Object billData) {
		String text = StringUtils.nullToEmpty(billData);
		if (billData instanceof JSONObject) {
			JSONObject bill = (JSONObject) billData;
			StringBuilder sb = new StringBuilder();
			appendLine(sb, "单号", first(bill, "BillNo", "ReturnNo"));
			appendLine(sb, "日期", StringUtils.formatDate(read(bill, "BusiDate")));
			appendLine(sb, "往来单位", first(bill, "ClientName", "SupplierName"));
			String amount = read(bill, "TotalAmt");
			appendLine(sb, "金额", amount.length() == 0 ? "" : StringUtils.formatAmount(amount));
			if (sb.length() > 0)
				text = sb.toString();
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(send, "分享单据"));
	}

	private static String first(JSONObject json, String key1, String key2) {
		String value = read(json, key1);
		return value.length() > 0 ? value : read(json, key2);
	}

	private static void appendLine(StringBuilder sb, String label, String value) {
		if (value.length() > 0)
			sb.append(label).append("：").append(value).append('\n');
	}
}
