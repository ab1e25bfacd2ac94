/*
 * Pairs an action name with its reply JSON, and lets the reply cross process or Intent boundaries
 * by serializing that JSON as text. The constants give many names to a few key strings: each group
 * resolves to one key, so a screen may use any alias and still read the same entry. Every JSON
 * getter returns the one stored object, and every action getter returns the one stored name.
 * isSuccess and getMessage read that object with defaults, so a reply missing those keys still
 * answers.
 */
package com.obbedor.app.core.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务应答：动作名 + JSON结果
 * A service posts one of these to the activity that asked (sendMessageToActivity -> CallbackHandler
 * -> handle). The JSON is {"IsSuccess": bool, "Message": text, "Data": payload}. The key constants
 * below are the names the screens use for those same keys, or for the keys of a list row.
 */
public class ServerResponse implements Serializable {
	/**
	 * A fixed version id lets a serialized reply be read back as long as the field layout and the
	 * writeObject/readObject pair stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** 是否成功 */
	public static final String IS_SUCCESS = "IsSuccess";
	/**
	 * Each alias here holds the same string as IS_SUCCESS, so all of them read and write the one
	 * "IsSuccess" entry.
	 */
	public static final String IS_SUCCESS_KEY = IS_SUCCESS;
	public static final String IsSuccess = IS_SUCCESS;
	public static final String KEY_IS_SUCCESS = IS_SUCCESS;
	public static final String KEY_IS_SUCCESSFUL = IS_SUCCESS;
	public static final String KEY_SUCCESS = IS_SUCCESS;
	public static final String PARAM_IS_SUCCESS = IS_SUCCESS;
	public static final String PARAM_SUCCESS = IS_SUCCESS;
	public static final String SUCCESS = IS_SUCCESS;
	public static final String SUCCESS_FIELD = IS_SUCCESS;
	public static final String SUCCESS_KEY = IS_SUCCESS;
	public static final String successKey = IS_SUCCESS;
	public static final String ret = IS_SUCCESS;

	/** 提示信息 */
	public static final String MESSAGE = "Message";
	/**
	 * Each of these is the same "Message" key, so an error text and a plain message are the same
	 * entry.
	 */
	public static final String ERROR_MESSAGE = MESSAGE;
	public static final String KEY_MESSAGE = MESSAGE;
	public static final String KEY_MSG = MESSAGE;
	public static final String MESSAGE_FIELD = MESSAGE;
	public static final String MESSAGE_KEY = MESSAGE;
	public static final String MSG = MESSAGE;
	public static final String MSG_KEY = MESSAGE;
	public static final String PARAM_MESSAGE = MESSAGE;
	public static final String messageKey = MESSAGE;

	/** 数据；列表页把取出的列表放回这个键再交给onDataLoaded，账套状态等单值也放在这里 */
	public static final String DATA = "Data";
	/**
	 * All of these resolve to "Data"; a list, a single state value or any other result all sit
	 * under that one key.
	 */
	public static final String DATA_KEY = DATA;
	public static final String KEY_DATA = DATA;
	public static final String PARAM_DATA = DATA;
	public static final String dataKey = DATA;
	public static final String RESULT = DATA;
	public static final String KEY_DATA_LIST = DATA;
	public static final String KEY_LIST = DATA;
	public static final String LIST_DATA = DATA;
	public static final String STATE = DATA;
	public static final String STATE_KEY = DATA;
	public static final String KEY_STATE = DATA;
	public static final String KEY_STATUS = DATA;
	public static final String PARAM_STATE = DATA;

	/** 错误码：1 无权限 2 登录超时 3 账套变更 4 在别处登录 */
	public static final String KEY_ERROR_CODE = "ErrorCode";

	/** 单据编号应答里的编号 */
	public static final String BILL_NO = "BillNo";
	/**
	 * Same key as BILL_NO.
	 */
	public static final String BILL_NO_KEY = BILL_NO;

	/** 转单记录：单据类型、单据ID */
	public static final String BILL_TYPE_KEY = "BillType";
	public static final String BILL_ID_KEY = "BillId";
	public static final String TYPE_CODE = "TypeCode";
	public static final String TYPE_NAME = "TypeName";

	/** 列表行的公共字段 */
	public static final String ID = "Id";
	/**
	 * ID_FIELD and ID_KEY are both "Id"; the other row keys below are separate strings.
	 */
	public static final String ID_FIELD = ID;
	public static final String ID_KEY = ID;
	public static final String NAME_FIELD = "Name";
	public static final String ROW_NO = "RowNo";
	public static final String ROW_TAG = "RowTag";
	public static final String PARAM_ROW_KEY = "RowKey";
	public static final String KEY_LIST_FIELD = "ListField";
	public static final String KEY_LIST_EXTRA_FIELD = "ListExtraField";
	public static final String COMMON_COLUMN_1 = "WriteBack";
	public static final String COMMON_COLUMN_2 = "CommonColumn2";

	/** 列表分组标题行、页脚行、已删除行的标记 */
	public static final String KEY_IS_HEADER = "IsHeader";
	public static final String FOOTER_FLAG = "IsFooter";
	/** The rows a bill picker leaves out of its selection: the lists' group header rows (copies of their first row). */
	public static final String DELETED_FLAG_KEY = KEY_IS_HEADER;

	private String action;
	/**
	 * JSONObject is not Serializable, so the field is skipped by default serialization and carried
	 * as text by writeObject/readObject instead.
	 */
	private transient JSONObject json;

	public ServerResponse(String action, JSONObject json) {
		this.action = action;
		// A null reply becomes an empty object, so isSuccess gives false and getMessage gives ""
		// instead of throwing.
		this.json = json == null ? new JSONObject() : json;
	}

	/** 动作名 */
	public String getAction() {
		return action;
	}

	/**
	 * This and the other action getters below return the same name; they differ only in name.
	 */
	public String getActionName() {
		return action;
	}

	public String getActionType() {
		return action;
	}

	public String getMethod() {
		return action;
	}

	public String getTag() {
		return action;
	}

	public String getType() {
		return action;
	}

	/** 应答JSON（同一个对象，调用方的修改会保留） */
	public JSONObject getJson() {
		return json;
	}

	/**
	 * Every one of these JSON getters returns the same instance as getJson.
	 */
	public JSONObject getJsonObject() {
		return json;
	}

	public JSONObject getJsonData() {
		return json;
	}

	public JSONObject getData() {
		return json;
	}

	public JSONObject getResult() {
		return json;
	}

	public JSONObject getResultJson() {
		return json;
	}

	public JSONObject getResponse() {
		return json;
	}

	public JSONObject getResponseJson() {
		return json;
	}

	public JSONObject getBody() {
		return json;
	}

	public JSONObject getContent() {
		return json;
	}

	public boolean isSuccess() {
		// Gives false when "IsSuccess" is missing, so a reply with no flag counts as failed.
		return json.optBoolean(IS_SUCCESS, false);
	}

	public String getMessage() {
		return json.optString(MESSAGE, "");
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The action has already been written by defaultWriteObject; the JSON text follows it, and
		// readObject must read them back in that same order.
		out.writeObject(json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			// Rebuilds the object from its text. For example, a written {"IsSuccess":true} reads
			// back as an object whose isSuccess() is true.
			json = new JSONObject((String) in.readObject());
		} catch (JSONException e) {
			// A JSON parse error is turned into an IOException, so deserialization fails the way
			// any other bad stream would.
			throw new IOException(e.getMessage());
		}
	}
}
