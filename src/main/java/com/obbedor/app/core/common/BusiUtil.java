package com.obbedor.app.core.common;

/**
 * Business helpers of the sale-order, returned-sale and contact screens. The permission model is
 * PermissionUtil's; these names hand on to it.
 */
public class BusiUtil {
	public static final String PERM_VIEW = PermissionUtil.PERM_VIEW;
	public static final String PERM_ADD = PermissionUtil.PERM_ADD;
	public static final String PERM_DELETE = PermissionUtil.PERM_DELETE;
	public static final String PERM_PRINT = PermissionUtil.PERM_PRINT;
	public static final String PERM_CANCEL = PermissionUtil.PERM_CANCEL;
	public static final String PERM_VOID = PermissionUtil.PERM_VOID;
	public static final String PERM_AUDIT = PermissionUtil.PERM_AUDIT;
	/** Operating a receive or pay menu means adding a receipt or payment. */
	public static final String PERM_OPERATE = PermissionUtil.PERM_ADD;
	public static final String Log_Tag = "JoyinWise";

	public static int getProductType() {
		return PermissionUtil.getProductType();
	}

	/** The boolean stored under key in the app's preferences, or defaultValue. */
	public static boolean getSharedPreferencesValue(android.content.Context context, String key, boolean defaultValue) {
		return context.getSharedPreferences(AppConstants.PREFS_NAME, android.content.Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void setSharedPreferencesValue(android.content.Context context, String key, boolean value) {
		context.getSharedPreferences(AppConstants.PREFS_NAME, android.content.Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static boolean hasPermission(String menuId, String action) {
		return PermissionUtil.hasPermission(menuId, action);
	}

	/**
	 * True when currentUserId may see a bill whose sale user and creator are given: the user is its
	 * sale user or its creator, or may see other users' bills (PermissionUtil.VIEW_OTHERS_BILL,
	 * always true for an administrator).
	 */
	public static boolean hasDataPermission(String saleUserId, String createUserId, String currentUserId) {
		if (StringUtils.isNotEmpty(currentUserId)
				&& (currentUserId.equals(saleUserId) || currentUserId.equals(createUserId)))
			return true;
		return PermissionUtil.hasPermission(PermissionUtil.VIEW_OTHERS_BILL);
	}

	public static String getJsonValue(Object json, String key) {
		return PermissionUtil.getJsonValue(json, key);
	}

	public static String getMapValue(Object map, String key) {
		return PermissionUtil.getMapValue(map, key);
	}

	public static int getVersionType() {
		return PermissionUtil.getVersionType();
	}

	public static int getServerVersion() {
		return PermissionUtil.getVersionType();
	}

	public static int getBranchMode() {
		return PermissionUtil.getBranchMode();
	}
}
