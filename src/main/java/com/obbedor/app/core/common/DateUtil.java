package com.obbedor.app.core.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Dates as the screens show and store them ("yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss"), date
 * arithmetic, and a few input checks.
 */
public class DateUtil {
	public static final String DATE_PATTERN = "yyyy-MM-dd";
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** The earliest date a statement may start from. */
	private static final String EARLIEST_DATE = "2010-01-01";

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	// ---------------------------------------------------------------- now

	public static String getCurrentDate() {
		return formatDate(new Date());
	}

	public static String getToday() {
		return formatDate(new Date());
	}

	public static String today() {
		return formatDate(new Date());
	}

	public static String getNowDate() {
		return formatDate(new Date());
	}

	public static String getNowDateTime() {
		return formatDateTime(new Date());
	}

	public static String getCurrentDateTime() {
		return formatDateTime(new Date());
	}

	public static String getEarliestDate() {
		return EARLIEST_DATE;
	}

	// ---------------------------------------------------------------- formatting

	/**
	 * "yyyy-MM-dd" of a Date, of a time in milliseconds (a Number or a text of digits), or of a
	 * date text (its date part). "" for null or text that is no date.
	 */
	public static String formatDate(Object value) {
		Date date = toDate(value);
		return date == null ? "" : new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
	}

	public static String format(Object value) {
		return formatDate(value);
	}

	/** "yyyy-MM-dd HH:mm:ss" of the value; the same inputs as formatDate. */
	public static String formatDateTime(Object value) {
		Date date = toDate(value);
		return date == null ? "" : new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(date);
	}

	/** "yyyy-MM-dd" of the day days after date. */
	public static String formatAfterDays(Date date, int days) {
		return formatDate(addDays(date, days));
	}

	// ---------------------------------------------------------------- parsing

	/**
	 * Reads "yyyy-MM-dd", "yyyy/MM/dd", "yyyy-MM-dd HH:mm[:ss]" or "yyyy-MM-ddTHH:mm:ss[.SSS]".
	 * Null when text is empty or none of these.
	 */
	public static Date parseDate(String text) {
		if (StringUtils.isEmpty(text))
			return null;
		String value = text.trim().replace('T', ' ').replace('/', '-');
		int dot = value.indexOf('.');
		if (dot > 0)
			value = value.substring(0, dot);
		String[] patterns = { DATE_TIME_PATTERN, "yyyy-MM-dd HH:mm", DATE_PATTERN };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	static Date toDate(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date)
			return (Date) value;
		if (value instanceof Calendar)
			return ((Calendar) value).getTime();
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		String text = value.toString().trim();
		if (text.matches("\\d{9,}"))
			return new Date(Long.parseLong(text));
		return parseDate(text);
	}

	// ---------------------------------------------------------------- arithmetic

	/** date moved by days days (negative moves back); null stays null. */
	public static Date offsetDate(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	/** The end of an account period of months months that starts on start. */
	public static Date addPeriod(Date start, int months) {
		return add(start, Calendar.MONTH, months);
	}

	/**
	 * date (a Date or a date text) moved by days days. Null when date is no date.
	 */
	public static Date shiftDate(Object date, int days) {
		return add(toDate(date), Calendar.DAY_OF_MONTH, days);
	}

	private static Date add(Date date, int field, int amount) {
		if (date == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/**
	 * The first settlement day on or after date, the settlement day being the day of month of
	 * accountDate. In a month shorter than that day, its last day counts. For example date
	 * 2024-03-20 with accountDate 2024-01-15 gives 2024-04-15.
	 */
	public static Date getAccountDate(Date date, Date accountDate) {
		if (date == null || accountDate == null)
			return date;
		Calendar account = Calendar.getInstance();
		account.setTime(accountDate);
		int day = account.get(Calendar.DAY_OF_MONTH);

		Calendar result = Calendar.getInstance();
		result.setTime(startOfDay(date));
		result.set(Calendar.DAY_OF_MONTH, Math.min(day, result.getActualMaximum(Calendar.DAY_OF_MONTH)));
		if (result.getTime().before(startOfDay(date))) {
			result.set(Calendar.DAY_OF_MONTH, 1);
			result.add(Calendar.MONTH, 1);
			result.set(Calendar.DAY_OF_MONTH, Math.min(day, result.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
		return result.getTime();
	}

	/** Whole days from from to to, counted on calendar days (negative when to is earlier). */
	public static int daysBetween(Date from, Date to) {
		if (from == null || to == null)
			return 0;
		Calendar a = Calendar.getInstance();
		a.setTime(startOfDay(from));
		Calendar b = Calendar.getInstance();
		b.setTime(startOfDay(to));
		long offsetA = a.get(Calendar.ZONE_OFFSET) + a.get(Calendar.DST_OFFSET);
		long offsetB = b.get(Calendar.ZONE_OFFSET) + b.get(Calendar.DST_OFFSET);
		long diff = (b.getTimeInMillis() + offsetB) - (a.getTimeInMillis() + offsetA);
		return (int) (diff / (24L * 60 * 60 * 1000));
	}

	private static Date startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	// ---------------------------------------------------------------- checks

	/** True when value is a number without a fractional part, such as "3", "-2" or "3.00". */
	public static boolean isInteger(Object value) {
		String text = value == null ? "" : value.toString().trim();
		if (!text.matches("-?\\d+(\\.\\d*)?"))
			return false;
		return new BigDecimal(text).stripTrailingZeros().scale() <= 0;
	}

	public static boolean isWholeNumber(Object value) {
		return isInteger(value);
	}

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isMobileNo(String text) {
		return text != null && MOBILE.matcher(text.trim()).matches();
	}

	public static boolean isMobile(String text) {
		return isMobileNo(text);
	}

	/** False for null and for an empty collection, map, array or text. */
	public static boolean isNotEmpty(Object value) {
		if (value == null)
			return false;
		if (value instanceof Collection)
			return !((Collection) value).isEmpty();
		if (value instanceof Map)
			return !((Map) value).isEmpty();
		if (value instanceof JSONArray)
			return ((JSONArray) value).length() > 0;
		return StringUtils.isNotEmpty(value);
	}

	// ---------------------------------------------------------------- other

	/**
	 * Asks the system installer to install the package file fileName of folder.
	 */
	public static void installPackage(String fileName, Context context, String folder) {
		File file = new File(folder, new File(fileName).getName());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
