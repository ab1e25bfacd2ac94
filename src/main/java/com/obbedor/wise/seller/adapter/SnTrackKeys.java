package com.obbedor.wise.seller.adapter;

/**
 * Keys of the serial number track rows.
 */
public class SnTrackKeys {

	public static final String BUSI_DATE = "BusiDate";
	public static final String BUSI_ID = "BusiId";
	public static final String BUSI_NO = "BusiNo";
	public static final String BUSI_TYPE = "BusiType";
	public static final String BUSI_TYPE_NAME = "BusiName";
	public static final String CONTACT_NAME = "CSName";
	public static final String CREATE_DATE = "CreateDate";
	public static final String IS_CAN_VIEW = "CanOperate";
	public static final String OPERATOR_NAME = "OperatorName";
	public static final String PRODUCT_FORM = "ProductForm";
	public static final String PRODUCT_IMG = "ProductImg";
	public static final String PRODUCT_NAME = "ProductName";
	public static final String PRODUCT_PROPERTY = "PropertyText";
	public static final String REMARK = "SerialRemark";
	public static final String SN_STATE = "SerialState";
	public static final String TRACK_ID = "SerialId";
	public static final String UNIT_NAME = "UnitName";
	public static final String WAREHOUSE_NAME = "WarehouseName";
}
