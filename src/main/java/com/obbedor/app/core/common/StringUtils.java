package com.obbedor.app.core.common;

import android.icu.text.Transliterator;

import com.obbedor.app.core.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Text helpers: emptiness, numbers read from text, numbers and dates formatted for display,
 * receipt layout and input checks.
 *
 * Empty means null, JSONObject.NULL, blank text, the text "null", or an empty collection, map or
 * JSON array. Numbers are read leniently: spaces, thousands separators, currency signs and a
 * trailing "%" are ignored, and text that is no number counts as 0. Amounts, money and prices are
 * shown with BaseActivity.MoneyDecimalDigits decimals (the price-digits setting, at least 2);
 * counts and other numbers are shown with up to 4 decimals and no trailing zeros. A non-empty
 * value that is no number is shown as it is.
 */
public class StringUtils {

	/** The picture URL of the product being edited, kept for the picture screens. */
	public static String imgUrl = "";

	/** Most decimals a count or plain number is shown with. */
	private static final int COUNT_DIGITS = 4;

	private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?$");
	private static final Pattern MONEY = Pattern.compile("^\\d{1,9}(\\.\\d{1,2})?$");
	private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9_-]+$");
	private static final Pattern BAR_CODE = Pattern.compile("^[A-Za-z0-9_.-]+$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern TEL = Pattern.compile("^[0-9+()\\- ]{7,20}$");

	private static Transliterator pinyin;

	// ---------------------------------------------------------------- emptiness

	public static boolean isStringEmpty(Object value) {
		return isEmpty(value);
	}

	public static boolean isEmpty(Object value) {
		if (value == null || value == JSONObject.NULL)
			return true;
		if (value instanceof Collection)
			return ((Collection) value).isEmpty();
		if (value instanceof Map)
			return ((Map) value).isEmpty();
		if (value instanceof JSONArray)
			return ((JSONArray) value).length() == 0;
		String text = value.toString().trim();
		return text.length() == 0 || "null".equals(text);
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	public static boolean isStringNotEmpty(Object value) {
		return !isEmpty(value);
	}

	// ---------------------------------------------------------------- object to text

	/** The value as text; "" for null, JSONObject.NULL and the text "null". */
	public static String nullToEmpty(Object value) {
		if (value == null || value == JSONObject.NULL)
			return "";
		String text = value.toString();
		return "null".equals(text) ? "" : text;
	}

	public static String filterNull(Object value) {
		return nullToEmpty(value);
	}

	public static String emptyIfNull(Object value) {
		return nullToEmpty(value);
	}

	public static String toSafeString(Object value) {
		return nullToEmpty(value);
	}

	public static String toStr(Object value) {
		return nullToEmpty(value);
	}

	public static String stringOf(Object value) {
		return nullToEmpty(value);
	}

	public static String objToString(Object value) {
		return nullToEmpty(value);
	}

	public static String objectToString(Object value) {
		return nullToEmpty(value);
	}

	public static String toStringValue(Object value) {
		return nullToEmpty(value);
	}

	public static String valueToString(Object value) {
		return nullToEmpty(value);
	}

	public static String convertValue(Object value) {
		return nullToEmpty(value);
	}

	public static String normalizeValue(Object value) {
		return nullToEmpty(value);
	}

	public static String formatValue(Object value) {
		return nullToEmpty(value);
	}

	public static String toText(Object value) {
		return nullToEmpty(value);
	}

	public static String toDisplayText(Object value) {
		return nullToEmpty(value);
	}

	public static String toDisplayString(Object value) {
		return nullToEmpty(value);
	}

	public static String formatDisplay(Object value) {
		return nullToEmpty(value);
	}

	public static String formatDisplayText(Object value) {
		return nullToEmpty(value);
	}

	public static String formatForDisplay(Object value) {
		return nullToEmpty(value);
	}

	public static String formatText(Object value) {
		return nullToEmpty(value);
	}

	/** text with part emphasised (see emphasizedText). */
	public static String formatText(Object text, Object part) {
		return emphasizedText(text, part);
	}

	public static String formatRemark(Object value) {
		return nullToEmpty(value);
	}

	/** A unit name written after a count; "" when there is none. */
	public static String formatUnit(Object unitName) {
		return nullToEmpty(unitName);
	}

	public static String getUnit(Object unitName) {
		return nullToEmpty(unitName);
	}

	public static String formatUnitName(Object unitName) {
		return nullToEmpty(unitName);
	}

	/** The value as text, or defaultText when the value is empty. */
	public static String toDisplayTextOrDefault(Object value, String defaultText) {
		return isEmpty(value) ? defaultText : nullToEmpty(value);
	}

	public static String defaultIfEmpty(Object value, String defaultText) {
		return toDisplayTextOrDefault(value, defaultText);
	}

	public static String ifEmpty(Object value, String defaultText) {
		return toDisplayTextOrDefault(value, defaultText);
	}

	public static String defaultString(Object value, String defaultText) {
		return toDisplayTextOrDefault(value, defaultText);
	}

	/** The map as JSON object text. */
	public static String mapToString(Map map) {
		return map == null ? "{}" : new JSONObject(map).toString();
	}

	/** All of the stream as UTF-8 text; what was read up to a read error. The stream is closed. */
	public static String streamToString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(in);
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	/**
	 * The index-th part of text split at spaces and "T": truncate("2024-05-01 08:00:00", 0) is
	 * "2024-05-01". "" when there is no such part.
	 */
	public static String truncate(String text, int index) {
		String[] parts = nullToEmpty(text).trim().split("[ T]+");
		return index >= 0 && index < parts.length ? parts[index] : "";
	}

	/** Text with its spaces trimmed and its line breaks turned into spaces. */
	public static String normalizeText(Object value) {
		return nullToEmpty(value).replace("\r", "").replace('\n', ' ').trim();
	}

	// ---------------------------------------------------------------- reading numbers

	/**
	 * The value as a number, or null when it is empty or no number. Spaces, thousands separators,
	 * currency signs and a trailing "%" are ignored.
	 */
	static BigDecimal decimal(Object value) {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return null;
			return new BigDecimal(String.valueOf(value));
		}
		if (isEmpty(value))
			return null;
		String text = value.toString().replace(",", "").replace("¥", "").replace("￥", "").replace(" ", "").trim();
		if (text.endsWith("%"))
			text = text.substring(0, text.length() - 1);
		if (text.startsWith("+"))
			text = text.substring(1);
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static BigDecimal decimalOrZero(Object value) {
		BigDecimal d = decimal(value);
		return d == null ? BigDecimal.ZERO : d;
	}

	public static Double toDouble(Object value) {
		return decimalOrZero(value).doubleValue();
	}

	public static Double parseDouble(Object value) {
		return toDouble(value);
	}

	public static Double parseAmount(Object value) {
		return toDouble(value);
	}

	public static Double parseNumber(Object value) {
		return toDouble(value);
	}

	public static Double parseCount(Object value) {
		return toDouble(value);
	}

	public static BigDecimal toDecimal(Object value) {
		return decimalOrZero(value);
	}

	public static BigDecimal parseDecimal(Object value) {
		return decimalOrZero(value);
	}

	public static BigDecimal parseDecimalCount(Object value) {
		return decimalOrZero(value);
	}

	/** The value's whole part: "12.7" gives 12; 0 for no number. */
	public static int toInt(Object value) {
		return decimalOrZero(value).intValue();
	}

	public static int parseInt(Object value) {
		return toInt(value);
	}

	public static int parseInteger(Object value) {
		return toInt(value);
	}

	public static int toCount(Object value) {
		return toInt(value);
	}

	// ---------------------------------------------------------------- arithmetic

	public static double add(Object a, Object b) {
		return decimalOrZero(a).add(decimalOrZero(b)).doubleValue();
	}

	public static double subtract(Object a, Object b) {
		return decimalOrZero(a).subtract(decimalOrZero(b)).doubleValue();
	}

	public static double multiply(Object a, Object b) {
		return decimalOrZero(a).multiply(decimalOrZero(b)).doubleValue();
	}

	public static double mul(Object a, Object b) {
		return multiply(a, b);
	}

	/** a divided by b, 10 decimals; 0 when b is 0. */
	public static double divide(Object a, Object b) {
		BigDecimal divisor = decimalOrZero(b);
		if (divisor.signum() == 0)
			return 0;
		return decimalOrZero(a).divide(divisor, 10, RoundingMode.HALF_UP).doubleValue();
	}

	public static double div(Object a, Object b) {
		return divide(a, b);
	}

	/**
	 * The tax held in an amount that includes it: amount * rate / base, base being 100 + rate. For
	 * example 113 at rate 13 holds 13.
	 */
	public static double calcTaxAmount(double amount, double base, double rate) {
		if (base == 0)
			return 0;
		return decimalOrZero(amount).multiply(decimalOrZero(rate))
				.divide(decimalOrZero(base), 10, RoundingMode.HALF_UP).doubleValue();
	}

	/** A serial number one higher, the width kept: "A009" gives "A010", "B" gives "B1". */
	public static String increment(Object serial) {
		String text = nullToEmpty(serial);
		int start = text.length();
		while (start > 0 && Character.isDigit(text.charAt(start - 1))) {
			start--;
		}
		String digits = text.substring(start);
		if (digits.length() == 0)
			return text + "1";
		String next = new java.math.BigInteger(digits).add(java.math.BigInteger.ONE).toString();
		StringBuilder padded = new StringBuilder();
		for (int i = next.length(); i < digits.length(); i++) {
			padded.append('0');
		}
		return text.substring(0, start) + padded + next;
	}

	public static String incrementNumber(Object number) {
		return increment(number);
	}

	// ---------------------------------------------------------------- formatting numbers

	private static int moneyDigits() {
		return Math.max(2, BaseActivity.MoneyDecimalDigits);
	}

	/** value with exactly digits decimals; "0.00"-style zero for empty, unchanged when no number. */
	private static String fixed(Object value, int digits) {
		BigDecimal d = decimal(value);
		if (d == null)
			d = isEmpty(value) ? BigDecimal.ZERO : null;
		if (d == null)
			return nullToEmpty(value);
		return d.setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}

	/** value with at most digits decimals and no trailing zeros; "0" for empty, unchanged when no number. */
	private static String trimmed(Object value, int digits) {
		BigDecimal d = decimal(value);
		if (d == null)
			d = isEmpty(value) ? BigDecimal.ZERO : null;
		if (d == null)
			return nullToEmpty(value);
		BigDecimal r = d.setScale(digits, RoundingMode.HALF_UP);
		if (r.signum() == 0)
			return "0";
		return r.stripTrailingZeros().toPlainString();
	}

	/** An amount with the money decimals, e.g. "12.50". */
	public static String formatAmount(Object value) {
		return fixed(value, moneyDigits());
	}

	public static String formatMoney(Object value) {
		return fixed(value, moneyDigits());
	}

	public static String formatPrice(Object value) {
		return fixed(value, moneyDigits());
	}

	public static String formatCurrency(Object value) {
		return formatMoney(value);
	}

	public static String formatDisplayAmount(Object value) {
		return formatAmount(value);
	}

	public static String formatDisplayPrice(Object value) {
		return formatPrice(value);
	}

	public static String formatInputAmount(Object value) {
		return formatAmount(value);
	}

	public static String formatTotal(Object value) {
		return formatAmount(value);
	}

	public static String formatTaxAmount(Object value) {
		return formatAmount(value);
	}

	public static String formatFee(Object value) {
		return formatAmount(value);
	}

	public static String toAmountString(Object value) {
		return formatAmount(value);
	}

	public static String toMoney(Object value) {
		return formatMoney(value);
	}

	public static String toPriceString(Object value) {
		return formatPrice(value);
	}

	/** A price, or "" when there is none. */
	public static String toPriceStringOrEmpty(Object value) {
		return isEmpty(value) ? "" : formatPrice(value);
	}

	public static String toPriceText(Object value) {
		return toPriceStringOrEmpty(value);
	}

	/** An optional amount: "" when there is none. */
	public static String formatOptionalAmount(Object value) {
		return isEmpty(value) ? "" : formatAmount(value);
	}

	/** A money value as an input field holds it: no trailing zeros, "" when there is none. */
	public static String formatMoneyInput(Object value) {
		return isEmpty(value) ? "" : trimmed(value, moneyDigits());
	}

	/** A money value rounded to whole units. */
	public static String formatMoneyRound(Object value) {
		return fixed(value, 0);
	}

	/** An amount sent to a payment service: always 2 decimals. */
	public static String formatTradeAmount(Object value) {
		return fixed(removeCurrencySymbol(value), 2);
	}

	/** The text without currency signs, thousands separators and spaces. */
	public static String removeCurrencySymbol(Object value) {
		return nullToEmpty(value).replace("¥", "").replace("￥", "").replace(",", "").replace(" ", "").trim();
	}

	/** Exactly 2 decimals, e.g. "1234.50". */
	public static String formatDecimal(Object value) {
		return fixed(value, 2);
	}

	/** A count: up to 4 decimals, no trailing zeros, e.g. "2.5". */
	public static String formatCount(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	public static String formatQuantity(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	public static String formatDecimalCount(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	public static String formatDouble(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	public static String format(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	public static String doubleToString(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	/** A plain number: up to 2 decimals, no trailing zeros, e.g. "37.5". */
	public static String formatNumber(Object value) {
		return trimmed(value, 2);
	}

	public static String formatNumberText(Object value) {
		return formatNumber(value);
	}

	/** A rate without its "%": "13%" gives "13". */
	public static String formatRate(Object value) {
		return trimmed(value, COUNT_DIGITS);
	}

	public static String normalizePercent(Object value) {
		return formatRate(value);
	}

	/** A percentage number for display (the caller adds "%"); "" when there is none. */
	public static String toPercent(Object value) {
		return isEmpty(value) ? "" : formatNumber(value);
	}

	public static String toRate(Object value) {
		return toPercent(value);
	}

	/** A whole number, rounded: "2.6" gives "3". */
	public static String formatInteger(Object value) {
		return fixed(value, 0);
	}

	public static String toIntegerString(Object value) {
		return fixed(value, 0);
	}

	public static String toIntegerText(Object value) {
		return fixed(value, 0);
	}

	// ---------------------------------------------------------------- dates

	/** "yyyy-MM-dd" of a Date, a time in milliseconds or a date text; "" for none. */
	public static String formatDate(Object value) {
		return DateUtil.formatDate(value);
	}

	/** "yyyy-MM-dd HH:mm:ss" of a Date, a time in milliseconds or a date text; "" for none. */
	public static String formatDateTime(Object value) {
		return DateUtil.formatDateTime(value);
	}

	/** formatDateTime cut to its first length characters. */
	public static String formatDateTime(Object value, int length) {
		String text = formatDateTime(value);
		return length >= 0 && length < text.length() ? text.substring(0, length) : text;
	}

	// ---------------------------------------------------------------- receipts

	/** Printed width of text: a character outside ASCII takes two columns (its GBK length). */
	private static int width(String text) {
		try {
			return text.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			return text.length();
		}
	}

	private static String spaces(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** text followed by spaces up to width columns; never cut. */
	public static String padRight(Object text, int width) {
		String value = nullToEmpty(text);
		return value + spaces(width - width(value));
	}

	/**
	 * text in a field of width columns: left-aligned when left, else centred. Never cut.
	 */
	public static String align(Object text, int width, boolean left) {
		String value = nullToEmpty(text);
		int free = width - width(value);
		if (free <= 0)
			return value;
		if (left)
			return value + spaces(free);
		return spaces(free / 2) + value + spaces(free - free / 2);
	}

	/** A line of count copies of symbol, ending with a line break. */
	public static String repeatLine(String symbol, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(symbol);
		}
		return sb.append('\n').toString();
	}

	// ---------------------------------------------------------------- styled text for dialogs

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String wrap(Object text, Object part, String open, String close) {
		String value = nullToEmpty(text);
		String mark = nullToEmpty(part);
		if (mark.length() == 0 || value.indexOf(mark) < 0)
			return html(value);
		int at = value.indexOf(mark);
		return html(value.substring(0, at)) + open + html(mark) + close + html(value.substring(at + mark.length()));
	}

	/**
	 * text with part in colour (an ARGB int), as dialog markup; ToastUtil and DialogUtil dialogs
	 * show it coloured.
	 */
	public static String colorText(Object text, Object part, int color) {
		String hex = String.format("#%06X", color & 0xFFFFFF);
		return wrap(text, part, "<font color=\"" + hex + "\">", "</font>");
	}

	public static String coloredText(Object text, Object part, int color) {
		return colorText(text, part, color);
	}

	/** text with part in bold red, as dialog markup. */
	public static String emphasizedText(Object text, Object part) {
		return wrap(text, part, "<font color=\"#FF0000\"><b>", "</b></font>");
	}

	public static String styledText(Object text, Object part) {
		return emphasizedText(text, part);
	}

	// ---------------------------------------------------------------- pinyin

	/** The text with Chinese characters in pinyin, one word per character, lower case. */
	static synchronized String toPinyinWords(String text) {
		if (isEmpty(text))
			return "";
		if (pinyin == null)
			pinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		return pinyin.transliterate(text);
	}

	/** The text's pinyin without spaces, e.g. "库存" gives "kucun". */
	public static String toPinyin(String text) {
		return toPinyinWords(text).replace(" ", "");
	}

	// ---------------------------------------------------------------- checks

	/** A decimal number such as "12", "-3" or "2.50". */
	public static boolean isNumeric(Object value) {
		return !isEmpty(value) && NUMBER.matcher(value.toString().trim()).matches();
	}

	public static boolean isNumber(Object value) {
		return isNumeric(value);
	}

	public static boolean isValidNumber(Object value) {
		return isNumeric(removeCurrencySymbol(value));
	}

	/** An amount such as "2" or "2.00": at most 2 decimals and below one billion. */
	public static boolean isMoney(Object value) {
		return !isEmpty(value) && MONEY.matcher(value.toString().trim()).matches();
	}

	public static boolean isValidAmount(Object value) {
		return isMoney(value);
	}

	/** "0", "1", "2" ...: digits only. */
	public static boolean isNonNegativeInteger(Object value) {
		return !isEmpty(value) && value.toString().trim().matches("\\d+");
	}

	/** "1", "2" ...: digits only, not zero. */
	public static boolean isPositiveInteger(Object value) {
		return isNonNegativeInteger(value) && new java.math.BigInteger(value.toString().trim()).signum() > 0;
	}

	/** Letters, digits, underscores and dashes. */
	public static boolean isValidCode(Object value) {
		return !isEmpty(value) && CODE.matcher(value.toString().trim()).matches();
	}

	public static boolean isAlphanumericDash(Object value) {
		return isValidCode(value);
	}

	/** Letters, digits, underscores, dashes and dots. */
	public static boolean isValidBarCode(Object value) {
		return !isEmpty(value) && BAR_CODE.matcher(value.toString().trim()).matches();
	}

	public static boolean isBarCode(Object value) {
		return isValidBarCode(value);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isMobile(Object value) {
		return !isEmpty(value) && MOBILE.matcher(value.toString().trim()).matches();
	}

	/** A telephone number: 7 to 20 digits, spaces, "+", "-" or brackets. */
	public static boolean isValidTel(Object value) {
		return !isEmpty(value) && TEL.matcher(value.toString().trim()).matches();
	}

	/** An id is given: not empty and not "0". */
	public static boolean isValidId(Object value) {
		return !isEmpty(value) && !"0".equals(value.toString().trim());
	}
}
