package com.obbedor.app.core.common;

/**
 * Number checks.
 */
public class NumberUtil {

	/**
	 * True when value is a number without a fractional part, such as "3" or "3.00".
	 */
	public static boolean isInteger(Object value) {
		return DateUtil.isInteger(value);
	}
}
