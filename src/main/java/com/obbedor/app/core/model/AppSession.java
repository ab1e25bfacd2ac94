/*
 * Holds the logged-in user's session in one lazily made shared instance. Login answer fields are
 * not copied out: each getter reads the stored Data object on demand, text through value, which
 * turns a missing key or JSON null into "", and switches through flag, which takes 1 or true.
 * setLoginData stores the answer and saves its text to shared preferences, refresh reloads it when
 * the instance holds no UserId, and clear drops both. A second set of fields mirrors the user's
 * sys_local_user row: setUserInfo fills it, setLoginName and setPassword change it, and toRecord
 * turns it back into a row.
 */
package com.obbedor.app.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AppConstants;
import com.obbedor.app.core.common.PermissionUtil;
import com.obbedor.app.core.common.ToastUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.db.DbConfig;
import com.obbedor.app.core.security.PasswordEncryptor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前登录会话
 * The one session of the logged-in user. It holds the "Data" object of the login answer and the
 * user's row of sys_local_user (id, login name, password, deadline, login type).
 *
 * Keys read from the login answer's Data:
 * UserId, UserCode, UserName, NickName, ContactId, ContactCode, CompanyName, ContactPhone,
 * ContactLogo, SOBId, SOBState, IsMainSOB, BranchId, BranchName, BranchCode, BranchMode (1: several
 * branches), IsHQ (the user's branch is the head office), IsAdmin, IsBranchAdmin, Token,
 * StartDate, DeadLineDate, IsDeadLine (the account has expired), IsFormal (paid account), UserNum,
 * UserPerm ({menuId: [permission, ...]}), QuickMenus, IsUnifiedStore, IsOpenAccountPeriod,
 * IsOpenPrepay, IsOpenClearance, IsOpenReceivePay, IsQuickPrint, IsAcceptNotification, IsMainMenu,
 * HasInventoryModule, RemoteOption, BusiType, SpecNo, CopyTo, ServiceName, ServiceCode, ServiceTel,
 * ServiceNumber (服务编号), ExclusiveService, Note.
 */
public class AppSession {
	/** 会话令牌的HTTP头 */
	public static final String TOKEN_KEY = "Token";
	/** sys_local_user的列 */
	public static final String PWD_TYPE = "pwd_type";
	public static final String DEAD_LINE = "dead_line";
	/** 菜单权限 */
	public static final String PERM_VIEW = "View";
	public static final String PERM_PRINT = "Print";

	/** 当前登录密码（明文，仅内存） */
	public static String currentPassword = "";
	public static String password = "";

	/**
	 * Preference key under which setLoginData saves the login answer's JSON text and refresh reads
	 * it back.
	 */
	private static final String LOGIN_INFO_PREF = "LastLoginInfo";
	/**
	 * The pwd_type that toRecord writes for every record, matching setPassword's encryption keyed
	 * by the password itself.
	 */
	private static final int PWD_TYPE_KEYED = 1;

	private static AppSession instance = null;

	/**
	 * Never null: setLoginInfo turns a null answer into an empty object and clear sets one, so
	 * value, flag and the opt calls need no null check.
	 */
	private JSONObject loginInfo = new JSONObject();
	private String loginTime = "";
	/**
	 * 1 when the answer has no SOBState; clear resets it to 1, and every set...State method writes
	 * it.
	 */
	private int sobState = 1;
	/**
	 * Changed only by setDemoMode and clear; both isDeadLineIgnored and isPicPasswordHidden return
	 * it.
	 */
	private boolean demoMode = false;

	// sys_local_user
	private String id = "";
	private String loginName = "";
	private String loginPassword = "";
	private String loginPic = "";
	private String deadLineDate = "";
	private int loginType = 0;
	private int isLastLogin = 0;

	public static synchronized AppSession getInstance() {
		if (instance == null)
			instance = new AppSession();
		return instance;
	}

	/** 当前已登录的会话，无人登录时为null */
	public static AppSession getCurrent() {
		AppSession session = getInstance();
		// Judged by isEmpty, that is by UserId alone.
		return session.isEmpty() ? null : session;
	}

	public static AppSession getCurrentUser() {
		return getInstance();
	}

	public static AppSession getInstances() {
		return getInstance();
	}

	/** Whether the account has opened its own app mall (login answer IsOpenAppMall). */
	public boolean getIsOpenAppMall() {
		// An answer without this key counts as false.
		return flag("IsOpenAppMall", false);
	}

	/** Whether the account has opened its public-account shop (login answer IsOpenPublicShop). */
	public boolean getIsOpenPublicShop() {
		return flag("IsOpenPublicShop", false);
	}

	/** Whether the public-account shop has expired (login answer PublicShopIsExpire). */
	public boolean getPublicShopIsExpire() {
		return flag("PublicShopIsExpire", false);
	}

	// ---------------------------------------------------------------- 登录应答

	/**
	 * Takes the login answer's Data as the session and keeps it in the login preferences, so a
	 * restarted process can take it up again (BaseActivity.onCreate).
	 */
	public void setLoginData(JSONObject data) {
		setLoginInfo(data);
		// Local time of this call in year-month-day hours:minutes:seconds form; refresh does not
		// restore it, so it stays "" after a restart.
		loginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		// commit writes before returning, so the saved answer is on disk once login returns.
		getLoginPreferences().edit().putString(LOGIN_INFO_PREF, loginInfo.toString()).commit();
	}

	/** 解析登录应答的Data */
	public void setLoginInfo(JSONObject data) {
		// The caller's object is kept, not copied, so later changes to it show in the session.
		loginInfo = data == null ? new JSONObject() : data;
		sobState = loginInfo.optInt("SOBState", 1);
		// Without DeadLineDate the earlier value stays, for example one taken from sys_local_user
		// by setUserInfo.
		if (loginInfo.has("DeadLineDate"))
			deadLineDate = loginInfo.optString("DeadLineDate");
	}

	/** 登录应答Data的副本 */
	public JSONObject getLoginInfo() {
		try {
			// The copy is made through the JSON text, so callers cannot change the session through
			// it; text that fails to parse gives an empty object.
			return new JSONObject(loginInfo.toString());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * Takes the saved login answer up again when the session is empty.
	 */
	public void refresh() {
		// A session that already has a UserId is left as it is, and the local-user fields are
		// never touched here.
		if (isEmpty()) {
			String saved = getLoginPreferences().getString(LOGIN_INFO_PREF, "");
			if (saved.length() > 0) {
				try {
					setLoginInfo(new JSONObject(saved));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isEmpty() {
		return getUserId().length() == 0;
	}

	public boolean isLoggedIn() {
		return !isEmpty();
	}

	public boolean isLogin() {
		return isLoggedIn();
	}

	/**
	 * Forgets the login answer and the local user, and the saved login answer.
	 */
	public void clear() {
		// Puts every field back to its starting value and removes the saved answer, so refresh has
		// nothing to load afterwards.
		loginInfo = new JSONObject();
		loginTime = "";
		sobState = 1;
		demoMode = false;
		id = "";
		loginName = "";
		loginPassword = "";
		loginPic = "";
		deadLineDate = "";
		loginType = 0;
		isLastLogin = 0;
		currentPassword = "";
		password = "";
		getLoginPreferences().edit().remove(LOGIN_INFO_PREF).commit();
	}

	private SharedPreferences getLoginPreferences() {
		// Needs BaseActivity.baseContext set before the first save, reload or clear.
		return BaseActivity.baseContext.getSharedPreferences(AppConstants.PREFS_LOGIN, Context.MODE_PRIVATE);
	}

	private String value(String key) {
		// isNull is true for a missing key as well as JSON null, so both give ""; a number comes
		// back as its text, e.g. UserId 12 gives "12".
		return loginInfo.isNull(key) ? "" : loginInfo.optString(key, "");
	}

	private boolean flag(String key, boolean defaultValue) {
		// The default is used only when the key is missing or null; any present value other than
		// "1" or "true" in any case, e.g. "0", "false" or "yes", is false.
		if (!loginInfo.has(key) || loginInfo.isNull(key))
			return defaultValue;
		String v = loginInfo.optString(key, "");
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	private void setFlag(String key, boolean on) {
		try {
			// A Boolean is stored, which flag reads back as "true" or "false".
			loginInfo.put(key, on);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- 用户

	public String getUserId() {
		// Every emptiness test of the session rests on this value.
		return value("UserId");
	}

	public String getCurrentUserId() {
		return getUserId();
	}

	public String getLoginUserId() {
		return getUserId();
	}

	public String getLoginId() {
		return getUserId();
	}

	public String getOperatorId() {
		return getUserId();
	}

	public String getCurrentOperatorId() {
		return getUserId();
	}

	public String getEmployeeId() {
		return getUserId();
	}

	public String getStaffId() {
		return getUserId();
	}

	/** 服务器上最后一个用户的主键 */
	public String getLastUserRemoteKey() {
		// Returns the current UserId.
		return getUserId();
	}

	public String getUserCode() {
		return value("UserCode");
	}

	public String getOperatorCode() {
		return getUserCode();
	}

	public String getUserName() {
		return value("UserName");
	}

	public String getCurrentUserName() {
		return getUserName();
	}

	public String getOperatorName() {
		return getUserName();
	}

	public String getCurrentOperatorName() {
		return getUserName();
	}

	public String getUserDisplayName() {
		return getUserName();
	}

	public String getDisplayName() {
		return getUserName();
	}

	public String getNickName() {
		return value("NickName");
	}

	/** 登录名（手机号/用户名/邮箱） */
	public String getLoginName() {
		// Comes from sys_local_user or setLoginName, never from the login answer.
		return loginName;
	}

	public String getUsername() {
		return loginName;
	}

	public String getPhone() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		// A different name clears id and loginPic, so toRecord looks the id up again by the new
		// name; a null name throws, as equals is called on it.
		if (!loginName.equals(this.loginName)) {
			id = "";
			loginPic = "";
		}
		this.loginName = loginName;
	}

	/** 按账户区分的本地设置键前缀 */
	public String getKeyPrefix() {
		return loginName;
	}

	public String getPrefix() {
		// The two ids are joined with no separator: UserId "12" and SOBId "3" give "123".
		return getUserId() + getSobId();
	}

	// ---------------------------------------------------------------- 企业（注册的客户）

	public String getContactId() {
		return value("ContactId");
	}

	public String getCompanyId() {
		return getContactId();
	}

	public String getOrgId() {
		return getContactId();
	}

	public String getOwnerId() {
		return getContactId();
	}

	public String getCuId() {
		return getContactId();
	}

	/** 服务器上企业的主键 */
	public String getCorpRemoteKey() {
		return getContactId();
	}

	public String getContactCode() {
		return value("ContactCode");
	}

	public String getCompanyCode() {
		return getContactCode();
	}

	public String getCompanyName() {
		return value("CompanyName");
	}

	public String getContactName() {
		return getCompanyName();
	}

	public String getAccountName() {
		return getCompanyName();
	}

	public String getContactPhone() {
		return value("ContactPhone");
	}

	public String getContactLogo() {
		return value("ContactLogo");
	}

	public String getLogoValue() {
		return getContactLogo();
	}

	/** 购买的用户数 */
	public String getUserNum() {
		return value("UserNum");
	}

	public String getUserCount() {
		return getUserNum();
	}

	public boolean isFormal() {
		return flag("IsFormal", false);
	}

	public boolean isOfficialUser() {
		return isFormal();
	}

	public boolean isPurchased() {
		return isFormal();
	}

	public String getServiceName() {
		return value("ServiceName");
	}

	public String getServiceCode() {
		return value("ServiceCode");
	}

	public String getServiceTel() {
		return value("ServiceTel");
	}

	public String getServiceNumber() {
		return value("ServiceNumber");
	}

	public String getExclusiveService() {
		return value("ExclusiveService");
	}

	public String getNote() {
		return value("Note");
	}

	public String getCopyTo() {
		return value("CopyTo");
	}

	// ---------------------------------------------------------------- 账套

	public String getSobId() {
		return value("SOBId");
	}

	public String getSOBId() {
		return getSobId();
	}

	public String getAccountSetCode() {
		return getSobId();
	}

	public String getAccountId() {
		return getSobId();
	}

	public String getAccountNo() {
		return getSobId();
	}

	public void setSobId(String sobId) {
		try {
			// Changes only the in-memory answer; the file names from getDbName and the rest follow
			// the new value at once.
			loginInfo.put("SOBId", sobId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getIsMainSob() {
		// The switch as text, "1" or "0".
		return flag("IsMainSOB", false) ? "1" : "0";
	}

	public String getRemoteOption() {
		return value("RemoteOption");
	}

	public String getBusiType() {
		return value("BusiType");
	}

	public String getSpecNo() {
		return value("SpecNo");
	}

	/** 账套状态 0 期初 1 启用 2 封帐 3 锁定 */
	public void setState(int state) {
		sobState = state;
	}

	public void setSobState(int state) {
		setState(state);
	}

	public void setLockState(int state) {
		setState(state);
	}

	public void setStoreState(int state) {
		setState(state);
	}

	public void saveState(int state) {
		setState(state);
	}

	public void setSyncState(int state) {
		setState(state);
	}

	public int getSyncState() {
		// Returns what the last set...State call or setLoginInfo left.
		return sobState;
	}

	public String getToken() {
		return value("Token");
	}

	public String getSessionId() {
		return getToken();
	}

	public String getVerifyCode() {
		return getToken();
	}

	/** 本机标识 */
	public String getLocalMac() {
		return ToastUtil.getDeviceId(BaseActivity.baseContext);
	}

	public String getProductId() {
		// The product type number as text.
		return "" + PermissionUtil.getProductType();
	}

	/** 账户开始日期、到期日期 */
	public String getStartDate() {
		return value("StartDate");
	}

	public String getBeginDate() {
		return getStartDate();
	}

	public String getStartTime() {
		return getStartDate();
	}

	public String getEndDate() {
		// This is the local deadLineDate field, fed by DeadLineDate in the answer or the dead_line
		// column of the local user row.
		return getDeadLineDate();
	}

	public String getEndTime() {
		return getDeadLineDate();
	}

	/** 本次登录的时间 */
	public String getQueryEndTime() {
		// "" until setLoginData runs in this process.
		return loginTime;
	}

	/** 最后一次下载同步数据的时间 */
	public String getLastSyncTime() {
		// Reads the account's own database through DBHelper; no row, or no Value column, gives "".
		JSONObject row = DBHelper.queryJSONObject("select Value from cp_sys_config_m where Key = 'DownLoadTime'", null);
		return row == null ? "" : row.optString("Value", "");
	}

	// ---------------------------------------------------------------- 到期

	public String getDeadLineDate() {
		return deadLineDate;
	}

	public void setDeadLineDate(String deadLineDate) {
		this.deadLineDate = deadLineDate == null ? "" : deadLineDate;
	}

	public boolean isDeadLineEnabled() {
		// Any non-empty date, whatever its form, counts as enabled.
		return deadLineDate.length() > 0;
	}

	public boolean isDeadLineIgnored() {
		return demoMode;
	}

	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}

	/** 账户已到期 */
	public boolean isTimeout() {
		// Taken from the server's IsDeadLine switch, not worked out from the dates held here.
		return flag("IsDeadLine", false);
	}

	public boolean isExpired() {
		return isTimeout();
	}

	public boolean isLoginTimeout() {
		return isTimeout();
	}

	public boolean isSessionTimeout() {
		return isTimeout();
	}

	// ---------------------------------------------------------------- 门店

	public String getBranchId() {
		return value("BranchId");
	}

	public String getCurrentBranchId() {
		return getBranchId();
	}

	public String getGlobalBranchId() {
		return getBranchId();
	}

	public String getSysBranchId() {
		return getBranchId();
	}

	public String getBranchName() {
		return value("BranchName");
	}

	public String getCurrentBranchName() {
		return getBranchName();
	}

	public String getCurrentBranchCode() {
		return value("BranchCode");
	}

	/** 1：多门店 */
	public static int getBranchMode() {
		// Static, so it always reads the shared instance; a missing or unparsable value gives 0,
		// and the text "1" also counts as 1, as optInt parses it.
		return getInstance().loginInfo.optInt("BranchMode", 0);
	}

	public boolean isMultiBranch() {
		return getBranchMode() == 1;
	}

	public boolean isBranchEnabled() {
		return isMultiBranch();
	}

	public boolean isBranchMode() {
		return isMultiBranch();
	}

	public boolean isChainMode() {
		return isMultiBranch();
	}

	public boolean isShowBranch() {
		return isMultiBranch();
	}

	/** 用户所在门店是总部；总部用户可查看、选择所有门店 */
	public boolean isHeadOffice() {
		// All the branch-scope checks below return this same switch.
		return flag("IsHQ", false);
	}

	public boolean isHeadquarter() {
		return isHeadOffice();
	}

	public boolean isHeadquarters() {
		return isHeadOffice();
	}

	public boolean isHeadBranch() {
		return isHeadOffice();
	}

	public boolean isMainBranch() {
		return isHeadOffice();
	}

	public boolean isMainAccount() {
		return isHeadOffice();
	}

	public String getIsMainHq() {
		return isHeadOffice() ? "1" : "0";
	}

	public boolean canViewAllBranches() {
		return isHeadOffice();
	}

	public boolean isAllBranch() {
		return isHeadOffice();
	}

	public boolean isAllBranches() {
		return isHeadOffice();
	}

	public boolean canSelectBranch() {
		return isHeadOffice();
	}

	public boolean canSwitchBranch() {
		return isHeadOffice();
	}

	public boolean isBranchUser() {
		return isHeadOffice();
	}

	public boolean isUnifiedStore() {
		// All the switches below default to false when the answer lacks them, except IsMainMenu
		// and IsAcceptNotification, which default to true.
		return flag("IsUnifiedStore", false);
	}

	// ---------------------------------------------------------------- 角色与权限

	public boolean isAdmin() {
		return flag("IsAdmin", false);
	}

	public boolean isManager() {
		return isAdmin();
	}

	public boolean isSuperUser() {
		return isAdmin();
	}

	public boolean isTotalAdmin() {
		return isAdmin();
	}

	public boolean isBranchAdmin() {
		return flag("IsBranchAdmin", false);
	}

	public boolean canClearData() {
		return isAdmin();
	}

	public boolean canInitialize() {
		return isAdmin();
	}

	public boolean canSetStockConfig() {
		return isAdmin();
	}

	public boolean canViewStore() {
		return isAdmin();
	}

	/**
	 * Whether the user holds a permission on a menu. UserPerm maps a menu id to the names of its
	 * permissions; an administrator holds every permission.
	 */
	public static boolean hasPermission(String menuId, String permission) {
		AppSession session = getInstance();
		// An administrator gets true before UserPerm is looked at, even for a menu it does not
		// list.
		if (session.isAdmin())
			return true;
		JSONObject perms = session.loginInfo.optJSONObject("UserPerm");
		JSONArray menuPerms = perms == null ? null : perms.optJSONArray(menuId);
		if (menuPerms == null)
			return false;
		// Exact, case-sensitive match: with UserPerm {"M01":["View","Print"]}, ("M01","Print") is
		// true, ("M01","print") and ("M02","View") are false, and a missing UserPerm is false.
		for (int i = 0; i < menuPerms.length(); i++) {
			if (permission.equals(menuPerms.optString(i)))
				return true;
		}
		return false;
	}

	public boolean hasReceivePayPermission() {
		return hasPermission(BaseActivity.receiveMenuId, PERM_VIEW);
	}

	public boolean isBuyEnabled() {
		return hasPermission(BaseActivity.buyMenuId, PERM_VIEW);
	}

	// ---------------------------------------------------------------- 功能开关

	public boolean isAccountPeriodOpen() {
		return flag("IsOpenAccountPeriod", false);
	}

	public boolean isCreditEnabled() {
		return isAccountPeriodOpen();
	}

	public boolean isCreditControl() {
		return isAccountPeriodOpen();
	}

	public boolean isOverdueEnabled() {
		return isAccountPeriodOpen();
	}

	public boolean isOpenPrepay() {
		return flag("IsOpenPrepay", false);
	}

	/** 核销 */
	public boolean isWriteOffEnabled() {
		return flag("IsOpenClearance", false);
	}

	public boolean isClearanceEnabled() {
		return isWriteOffEnabled();
	}

	public boolean isOffsetHidden() {
		return !isWriteOffEnabled();
	}

	public boolean isReceivePayOpen() {
		return flag("IsOpenReceivePay", false);
	}

	public boolean isReceivePayRemindEnabled() {
		return isReceivePayOpen();
	}

	public boolean hasInventoryModule() {
		return flag("HasInventoryModule", false);
	}

	public boolean isMainMenuEnabled() {
		return flag("IsMainMenu", true);
	}

	public boolean isQuickPrint() {
		return flag("IsQuickPrint", false);
	}

	public boolean isPrintDirect() {
		return isQuickPrint();
	}

	public void setQuickPrint(boolean quickPrint) {
		// Only the in-memory answer changes; the copy in the preferences is not rewritten here.
		setFlag("IsQuickPrint", quickPrint);
	}

	public boolean isAcceptNotification() {
		return flag("IsAcceptNotification", true);
	}

	public void setAcceptNotification(boolean accept) {
		setFlag("IsAcceptNotification", accept);
	}

	/** 演示账户没有手势密码 */
	public boolean isPicPasswordHidden() {
		return demoMode;
	}

	public JSONArray getQuickMenus() {
		// The session's own array, not a copy; an answer without QuickMenus gives a new empty
		// array.
		JSONArray menus = loginInfo.optJSONArray("QuickMenus");
		return menus == null ? new JSONArray() : menus;
	}

	// ---------------------------------------------------------------- 账套数据库文件

	private String getDbPrefix() {
		// SOBId and UserId joined by "_": SOBId "3" and UserId "12" give "3_12", so getDbName
		// gives "3_12_ALL_DB.db", getLocalDbFileName "3_12_ALL_DB_LOCAL.db", getTempDbName
		// "3_12_TEMP_DB.db", and the backup folder "3_12". With no session the prefix is just "_".
		return getSobId() + "_" + getUserId();
	}

	public String getDbName() {
		return getDbPrefix() + "_ALL_DB.db";
	}

	public String getDbFileName() {
		return getDbName();
	}

	public String getUploadFileName() {
		return getDbName();
	}

	public String getLocalDbFileName() {
		return getDbPrefix() + "_ALL_DB_LOCAL.db";
	}

	public String getTempDbName() {
		return getDbPrefix() + "_TEMP_DB.db";
	}

	public String getBackupFolderName() {
		return getDbPrefix();
	}

	// ---------------------------------------------------------------- 本地用户（sys_local_user）

	public void setId(String id) {
		this.id = id;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setIsLastLogin(int isLastLogin) {
		this.isLastLogin = isLastLogin;
	}

	/**
	 * No local user was stored: starts from an empty local user that logs in the given way.
	 */
	public void setLoginState(int loginType) {
		// Only loginType keeps a value; the login answer and its fields are left alone.
		id = "";
		loginName = "";
		loginPassword = "";
		loginPic = "";
		deadLineDate = "";
		isLastLogin = 0;
		this.loginType = loginType;
	}

	public void setPassword(String password) {
		setPassword(password, null);
	}

	/**
	 * Keeps the password as sys_local_user stores it: encrypted with itself as the key
	 * (pwd_type 1), and, with a gesture pattern, the gesture password as the pattern login checks
	 * it.
	 */
	public void setPassword(String password, String pic) {
		try {
			// A failure is only printed: loginPassword may already be replaced when the gesture
			// step fails, and a null pic leaves loginPic as it was.
			loginPassword = new PasswordEncryptor(password).encrypt(password);
			if (pic != null)
				loginPic = new PasswordEncryptor(pic).encrypt(LocalUser.getInstance().encryptPassword(password, pic));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 从sys_local_user的行取本地用户 */
	public void setUserInfo(JSONObject row) {
		if (row == null)
			return;
		// Missing columns give "" or 0; dead_line overwrites any deadline the login answer set.
		id = row.optString("id", "");
		loginName = row.optString("login_name", "");
		loginPassword = row.optString("login_password", "");
		loginPic = row.optString("login_pic", "");
		deadLineDate = row.optString(DEAD_LINE, "");
		loginType = row.optInt("login_type", 0);
		isLastLogin = row.optInt("is_last_login", 0);
	}

	public void setUserData(JSONObject row) {
		setUserInfo(row);
	}

	public void loadLocalUser(JSONObject row) {
		setUserInfo(row);
	}

	/**
	 * This user's row for sys_local_user. The id is the stored row's id for this login name when
	 * none is set.
	 */
	public JSONObject toRecord() throws JSONException {
		// An empty id is looked up by login name and kept in the field; when no row has this name
		// the record goes out with id "".
		if (id.length() == 0) {
			JSONObject row = DbConfig.queryFirstRow("select id from sys_local_user where login_name = ?", new String[]{loginName});
			if (row != null)
				id = row.getString("id");
		}
		JSONObject record = new JSONObject();
		record.put("id", id);
		record.put("login_name", loginName);
		record.put("login_password", loginPassword);
		// Left out when empty, so an insert or update SqlBuilder makes from this record does not
		// set login_pic.
		if (loginPic.length() > 0)
			record.put("login_pic", loginPic);
		record.put(PWD_TYPE, PWD_TYPE_KEYED);
		record.put(DEAD_LINE, deadLineDate);
		record.put("login_type", loginType);
		record.put("is_last_login", isLastLogin);
		return record;
	}
}
