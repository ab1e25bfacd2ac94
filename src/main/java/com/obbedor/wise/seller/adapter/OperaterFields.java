/*
 * Key names of the handler rows; OPERATER_ID and USER_ID both read UserId, and OPERATER_NAME and
 * USER_NAME both read UserName.
 */
package com.obbedor.wise.seller.adapter;

/**
 * Keys of the handler (cp_sys_user) rows.
 */
public class OperaterFields {

	public static final String BRANCH_ID = "BranchId";
	public static final String BRANCH_NAME = "BranchName";
	public static final String OPERATER_ID = "UserId";
	public static final String OPERATER_NAME = "UserName";
	public static final String TELEPHONE = "UserPhone";
	public static final String USER_ID = "UserId";
	public static final String USER_NAME = "UserName";
}
