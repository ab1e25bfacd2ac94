package com.obbedor.app.core.views;

import android.util.AttributeSet;

import com.obbedor.app.core.activity.BaseActivity;

/**
 * Reads the project's own layout attributes (attrs.xml, styleable Form, written as app:name in the
 * layouts) by name from an AttributeSet. Attributes of the android namespace are skipped, so
 * app:text and android:text stay apart.
 */
public class AttrReader {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Index of the attribute with this name outside the android namespace, or -1.
	 */
	private static int indexOf(AttributeSet attrs, String name) {
		if (attrs == null || name == null)
			return -1;
		int count = attrs.getAttributeCount();
		for (int i = 0; i < count; i++) {
			if (!name.equals(attrs.getAttributeName(i)))
				continue;
			String ns = attrs.getAttributeNamespace(i);
			if (ANDROID_NS.equals(ns))
				continue;
			return i;
		}
		return -1;
	}

	/**
	 * The attribute's text, a @string reference resolved; null when the attribute is absent.
	 */
	public static String getString(AttributeSet attrs, String name) {
		int i = indexOf(attrs, name);
		if (i < 0)
			return null;
		int resId = attrs.getAttributeResourceValue(i, 0);
		if (resId != 0 && BaseActivity.baseContext != null) {
			try {
				return BaseActivity.baseContext.getResources().getText(resId).toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return attrs.getAttributeValue(i);
	}

	public static boolean getBoolean(AttributeSet attrs, String name, boolean defaultValue) {
		int i = indexOf(attrs, name);
		if (i < 0)
			return defaultValue;
		return attrs.getAttributeBooleanValue(i, defaultValue);
	}

	public static int getInt(AttributeSet attrs, String name, int defaultValue) {
		int i = indexOf(attrs, name);
		if (i < 0)
			return defaultValue;
		return attrs.getAttributeIntValue(i, defaultValue);
	}
}
