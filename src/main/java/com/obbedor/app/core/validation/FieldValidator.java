package com.obbedor.app.core.validation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表单字段校验
 * Each item of the array describes one field: its label, whether it is required, its value, a
 * check type and, optionally, the message to show when the type check fails. The screens name
 * these keys differently; every name below stands for one of those keys. The answer is
 * {"IsValid": bool, "Message": text} for the first field that fails.
 *
 * Check types:
 * 1 text (required check only), 2 a chosen value (date, account, person), 3 a value chosen from a
 * list (customer, supplier), 4 no special characters, 5 and 15 a rate from 0 to 100, 6 a whole
 * number, 8 a phone or fax number, 10 an amount, 14 and 16 a quantity of 0 or more, 17 a count of
 * 0 or more.
 */
public class FieldValidator {

	/** 字段名称 */
	public static final String NAME = "Name";
	public static final String FIELD_NAME = NAME;
	public static final String FIELD_LABEL = NAME;
	public static final String KEY_NAME = NAME;
	public static final String KEY_DISPLAY_NAME = NAME;
	public static final String LABEL = NAME;
	public static final String PARAM_NAME = NAME;
	public static final String NameTag = NAME;
	public static final String NotNullCheck_key = NAME;
	public static final String labelKey = NAME;

	/** 是否必填 */
	public static final String REQUIRED = "Required";
	public static final String FIELD_REQUIRED = REQUIRED;
	public static final String IS_REQUIRED = REQUIRED;
	public static final String KEY_REQUIRED = REQUIRED;
	public static final String PARAM_REQUIRED = REQUIRED;
	public static final String NeedTag = REQUIRED;
	public static final String NotNullCheck_isnotnull = REQUIRED;
	public static final String requiredKey = REQUIRED;

	/** 字段值 */
	public static final String VALUE = "Value";
	public static final String FIELD_VALUE = VALUE;
	public static final String KEY_VALUE = VALUE;
	public static final String PARAM_VALUE = VALUE;
	public static final String ValueTag = VALUE;
	public static final String NotNullCheck_value = VALUE;
	public static final String valueKey = VALUE;

	/** 校验类型 */
	public static final String TYPE = "Type";
	public static final String CHECK_TYPE = TYPE;
	public static final String CheckType = TYPE;
	public static final String DATA_TYPE = TYPE;
	public static final String FIELD_TYPE = TYPE;
	public static final String FILTER_TYPE = TYPE;
	public static final String FORMAT = TYPE;
	public static final String FORMAT_TYPE = TYPE;
	public static final String INPUT_KIND = TYPE;
	public static final String KEY_CHECK_TYPE = TYPE;
	public static final String KEY_DATA_TYPE = TYPE;
	public static final String KEY_LENGTH_TYPE = TYPE;
	public static final String KEY_LIMIT = TYPE;
	public static final String KEY_MAX_LENGTH = TYPE;
	public static final String KEY_TYPE = TYPE;
	public static final String LENGTH = TYPE;
	public static final String MAX_LENGTH = TYPE;
	public static final String NUMBER_TYPE = TYPE;
	public static final String PARAM_CHECK_TYPE = TYPE;
	public static final String PARAM_NUMBER_TYPE = TYPE;
	public static final String STRING_TYPE = TYPE;
	public static final String TypeTag = TYPE;
	public static final String VALIDATE_TYPE = TYPE;
	public static final String typeKey = TYPE;

	/** 小数位数：a key of its own, so that it does not overwrite the check type */
	public static final String scaleKey = "Scale";

	/** 结果：是否通过 */
	public static final String IS_VALID = "IsValid";
	public static final String FormVerify_Result = IS_VALID;
	public static final String KEY_RESULT = IS_VALID;
	public static final String KEY_SUCCESS = IS_VALID;
	public static final String KEY_SUCCESS_FLAG = IS_VALID;
	public static final String KEY_VALID = IS_VALID;
	public static final String PARAM_IS_PASS = IS_VALID;
	public static final String RESULT = IS_VALID;
	public static final String RESULT_IS_VALID = IS_VALID;
	public static final String RESULT_SUCCESS = IS_VALID;
	public static final String RESULT_VALID = IS_VALID;
	public static final String RightTag = IS_VALID;
	public static final String SUCCESS = IS_VALID;
	public static final String VALID = IS_VALID;
	public static final String successKey = IS_VALID;

	/** 结果提示信息；放在字段里时是该字段类型校验失败时的提示 */
	public static final String MESSAGE = "Message";
	public static final String ERROR_MESSAGE = MESSAGE;
	public static final String ERROR_MSG = MESSAGE;
	public static final String ERROR_TIP = MESSAGE;
	public static final String ErrTag = MESSAGE;
	public static final String FormVerify_Message = MESSAGE;
	public static final String KEY_ERROR_MESSAGE = MESSAGE;
	public static final String KEY_MESSAGE = MESSAGE;
	public static final String PARAM_MESSAGE = MESSAGE;
	public static final String RESULT_MESSAGE = MESSAGE;
	public static final String ToastPromptNameTag = MESSAGE;
	public static final String messageKey = MESSAGE;

	private static final String SPECIAL_CHARS = "'\"\\<>&%;";

	public static JSONObject validate(JSONArray fields) {
		JSONObject result = new JSONObject();
		String message = "";
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.optJSONObject(i);
			if (field == null)
				continue;
			String name = field.optString(NAME, "");
			String value = field.isNull(VALUE) ? "" : field.optString(VALUE, "").trim();
			int type = field.optInt(TYPE, 1);

			if (value.length() == 0) {
				if (field.optBoolean(REQUIRED, false)) {
					message = (type == 2 || type == 3 ? "请选择" : "请输入") + name;
					break;
				}
				continue;
			}

			String error = checkType(name, value, type);
			if (error != null) {
				String custom = field.optString(MESSAGE, "");
				message = custom.length() > 0 ? custom : error;
				break;
			}
		}
		try {
			result.put(IS_VALID, message.length() == 0);
			result.put(MESSAGE, message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONObject validateFields(JSONArray fields) {
		return validate(fields);
	}

	public static JSONObject verify(JSONArray fields) {
		return validate(fields);
	}

	/**
	 * Returns the message for a value that does not fit its type, or null when it fits.
	 */
	private static String checkType(String name, String value, int type) {
		switch (type) {
			case 4:
				for (int i = 0; i < value.length(); i++) {
					if (SPECIAL_CHARS.indexOf(value.charAt(i)) >= 0)
						return name + "不能包含特殊字符";
				}
				return null;
			case 5:
			case 15:
				if (!isNumber(value, false) || Double.parseDouble(value) > 100)
					return name + "必须是0到100之间的数字";
				return null;
			case 6:
				if (!value.matches("\\d+"))
					return name + "必须输入整数";
				return null;
			case 8:
				if (!value.matches("[0-9+\\-() ]+"))
					return name + "格式不正确";
				return null;
			case 10:
				if (!isNumber(value, true))
					return name + "必须是数字";
				return null;
			case 14:
			case 16:
			case 17:
				if (!isNumber(value, false))
					return name + "必须是大于等于0的数字";
				return null;
			default:
				return null;
		}
	}

	private static boolean isNumber(String value, boolean signed) {
		return value.matches(signed ? "-?(\\d+(\\.\\d*)?|\\.\\d+)" : "\\d+(\\.\\d*)?|\\.\\d+");
	}
}
