package com.obbedor.app.core.common;

/**
 * The kinds of message an activity's callback handler receives. BaseActivity.sendMessageToActivity
 * puts getValue() into Message.what, and the handler turns it back with fromValue.
 */
public enum MessageType {
	SHOW_DIALOG(1),
	SHOW_PROGRESS_BAR(2),
	CLOSE_PROGRESS_BAR(3),
	PROGRESS_BAR(4),
	REQUST_ERROR(5),
	NO_PERMISSION(6),
	LOGIN_TIMEOUT(7),
	SOB_CHANGE(8),
	OTHER_LOGIN(9),
	ReLoginAlert(10);

	private final int value;

	private MessageType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The type whose getValue() is value, or null when no type has it.
	 */
	public static MessageType fromValue(int value) {
		for (MessageType type : values()) {
			if (type.value == value)
				return type;
		}
		return null;
	}
}
