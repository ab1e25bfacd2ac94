/*
 * Turns each store Map into three row texts for BaseRowAdapter: the branch name, then the code,
 * contact and phone joined together, and an empty third text. It also holds the branch map keys
 * used by the store screens.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The rows of the store (branch) lists: name, code, contact and phone.
 */
public class BranchListAdapter extends BaseRowAdapter {

	/**
	 * The FIELD_ names and the short names below are separate constants with the same strings. For
	 * example, FIELD_BRANCH_NAME, BRANCH_NAME and NAME all read "BranchName", so changing one does
	 * not change the others.
	 */
	public static final String FIELD_BRANCH_ID = "BranchId";
	public static final String FIELD_BRANCH_NAME = "BranchName";
	public static final String FIELD_BRANCH_CODE = "BranchCode";
	public static final String FIELD_CONTACT = "LinkMan";
	public static final String FIELD_PHONE = "Tel";
	public static final String FIELD_ADDRESS = "Address";
	public static final String FIELD_REMARK = "Remark";
	public static final String FIELD_ZIP = "ZipCode";
	public static final String FIELD_EMAIL = "Email";
	public static final String FIELD_FAX = "Fax";
	public static final String FIELD_CITY = "City";
	public static final String FIELD_PROVINCE = "Province";
	public static final String FIELD_MANAGER = "Manager";
	public static final String FIELD_DESCRIPTION = "Description";
	public static final String FIELD_STATUS = "BranchState";
	public static final String FIELD_IS_DEFAULT = "IsDefault";
	public static final String FIELD_CREATE_TIME = "CreateDate";
	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String BRANCH_TYPE = "BranchType";
	public static final String NAME = "BranchName";
	public static final String CODE = "BranchCode";
	public static final String LINK = "LinkMan";
	public static final String TEL = "Tel";
	public static final String ZIP = "ZipCode";
	public static final String MAIL = "Email";
	public static final String ADDRESS = "Address";
	public static final String REMARK = "Remark";

	public BranchListAdapter(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		// Only the name, code, contact and phone keys reach the row. The address, remark and the
		// other keys are never shown by this list.
		return new String[] { value(row, BRANCH_NAME), join(value(row, CODE), value(row, LINK), value(row, TEL)), "" };
	}
}
