/*
 * Limits a field to the ten digits and asks for the plain numeric keyboard, so no sign or decimal
 * point can be typed.
 */
package com.obbedor.app.core.input;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * 只允许输入整数（数字0-9）
 */
public class IntegerKeyListener extends NumberKeyListener {
	private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

	@Override
	protected char[] getAcceptedChars() {
		return DIGITS;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}
}
