/*
 * Holds the map keys of unit rows and, as a row adapter, turns each unit row into three texts: the
 * unit name, the remark joined with a decimals note, and a stopped mark. Several constants name
 * the same key under different names, such as UNIT_STATE, UNIT_STATUS and PARAM_IS_STOP, or
 * IS_DECIMAL and PARAM_IS_DECIMAL.
 */
package com.obbedor.wise.seller.adapter;

import android.content.Context;

import com.obbedor.app.core.common.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Keys of unit (cp_unitsetting) rows and of product unit rows.
 */
public class UnitKeys extends BaseRowAdapter {

	public static final String COPY_KEY = "UnitValue";
	public static final String CREATE_DATE = "CreateDate";
	public static final String CREATE_USER = "CreateUserName";
	public static final String IS_DECIMAL = "IsDecimal";
	public static final String IS_SYSTEM = "IsSys";
	public static final String PARAM_IS_DECIMAL = "IsDecimal";
	public static final String PARAM_IS_STOP = "IsStop";
	public static final String PARAM_REMARK = "Remark";
	public static final String PARAM_UNIT_NAME = "UnitName";
	public static final String REMARK = "Remark";
	public static final String SOURCE_KEY = "UnitId";
	public static final String UNIT_ID = "UnitId";
	public static final String UNIT_NAME = "UnitName";
	public static final String UNIT_STATE = "IsStop";
	public static final String UNIT_STATUS = "IsStop";
	public static final String UNIT_TYPE = "UnitType";

	/** Also the adapter of the unit list: the unit, its remark, and whether it is stopped. */
	public UnitKeys(Context context, List dataList) {
		super(context, dataList);
	}

	@Override
	public String[] rowTexts(Map row) {
		// IsDecimal "1" adds 允许小数 (decimals allowed) next to the remark, and IsStop "1" fills the
		// third text with 停用 (stopped); any other value leaves that part empty.
		return new String[] { value(row, UNIT_NAME), join(value(row, REMARK), "1".equals(value(row, IS_DECIMAL)) ? "允许小数" : ""),
				"1".equals(value(row, UNIT_STATE)) ? "停用" : "" };
	}
}
