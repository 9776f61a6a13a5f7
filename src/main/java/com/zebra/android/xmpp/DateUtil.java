/*
 * Turns chat message timestamps into display labels and decides when the gap between messages is
 * big enough to show a timestamp. isTimeGapExceeded relies on minutesBetween, which parses strings
 * with the Date(String) constructor. formatRelativeDate and formatDateLabel compare calendar
 * fields of a message date with the current clock to choose a today, yesterday, weekday or date
 * form. Parse failures are caught inside each method and become -1 or null results instead of
 * exceptions.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.zebra.paoyou.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * Used only by formatRelativeDate for the yesterday case; it shows month, day and time with
	 * seconds, but no year.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");

	public static boolean isTimeGapExceeded(String curTimeStr, String pretime,
			String offlineTimestamp) {
		// 判断时间间隔是否满足记录明确时间戳的规则
		long minutes = -1;
		if (pretime != null) {
			minutes = DateUtil.minutesBetween(curTimeStr, pretime);
		}

		long pertenminutes = -1;// 离线消息的规则与普通消息不一样
		if (offlineTimestamp != null) {
			pertenminutes = DateUtil.minutesBetween(curTimeStr,
					offlineTimestamp);
		}

		// Both values are only the sub-hour minute part from minutesBetween, so a 65-minute gap
		// counts as 5. A null or unparseable time leaves its value at -1, which can never pass its
		// test.
		return (minutes >= 1 || pertenminutes >= 5);
	}

	/**
	 * 返回两个时间之差中不足一小时的分钟部分（始终为非负数），解析失败返回-1
	 */
	private static long minutesBetween(String date1, String date2) {
		// -1 comes back when either string cannot be parsed, because the exception skips every
		// assignment below.
		long mins = -1;

		try {

			Date dd1 = new Date(date1);
			Date dd2 = new Date(date2);
			long t1 = dd1.getTime();
			long t2 = dd2.getTime();
			long between_days = 0;
			if (t1 < t2) {// 始终为正数
				between_days = (t2 - t1) / (1000 * 60 * 60 * 24);
				long h1 = (t2 - t1) / (1000 * 60 * 60);
				h1 = h1 - (between_days * 24);
				long m1 = (t2 - t1) / (1000 * 60);
				// Example: a gap of 1 day 2 h 7 min 30 s gives between_days 1, h1 26 - 24 = 2, m1
				// 1567, and mins 1567 - 1440 - 120 = 7.
				mins = m1 - (between_days * 24 * 60) - (h1 * 60);
			} else {
				between_days = (t1 - t2) / (1000 * 60 * 60 * 24);
				long h1 = (t1 - t2) / (1000 * 60 * 60);
				h1 = h1 - (between_days * 24);
				long m1 = (t1 - t2) / (1000 * 60);
				mins = m1 - (between_days * 24 * 60) - (h1 * 60);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mins;
	}

	/**
	 * Returns the minutes part (below one hour) of the gap between two dates.
	 */
	static long minutesBetweenDates(Date date1, Date date2) {
		// Same arithmetic as minutesBetween, but on Date objects. A null argument throws
		// NullPointerException at getTime, which is caught, so -1 is returned.
		long mins = -1;

		try {
			long t1 = date1.getTime();
			long t2 = date2.getTime();
			long between_days = 0;
			if (t1 < t2) {
				between_days = (t2 - t1) / (1000 * 60 * 60 * 24);
				long h1 = (t2 - t1) / (1000 * 60 * 60);
				h1 = h1 - (between_days * 24);
				long m1 = (t2 - t1) / (1000 * 60);
				mins = m1 - (between_days * 24 * 60) - (h1 * 60);
			} else {
				between_days = (t1 - t2) / (1000 * 60 * 60 * 24);
				long h1 = (t1 - t2) / (1000 * 60 * 60);
				h1 = h1 - (between_days * 24);
				long m1 = (t1 - t2) / (1000 * 60);
				mins = m1 - (between_days * 24 * 60) - (h1 * 60);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mins;
	}

	/**
	 * Returns the time-only form for a date on today's calendar day, the MM-dd HH:mm:ss form for
	 * yesterday, and the full date form otherwise. A null then throws inside the try, and null is
	 * returned.
	 */
	public static String formatRelativeDate(Date then) {

		String relTime = null;

		try {
			Calendar now = Calendar.getInstance();
			Calendar nowLess1 = Calendar.getInstance();
			// Subtracting a day through Calendar rolls the month and year back, so on 1 March the
			// yesterday check matches the last day of February.
			nowLess1.add(Calendar.DAY_OF_MONTH, -1);

			// Date.getYear counts from 1900 while Calendar.YEAR is the full year; both month
			// numberings start at 0, so months compare directly.
			if (now.get(Calendar.YEAR) == then.getYear() + 1900
					&& now.get(Calendar.MONTH) == then.getMonth()
					&& now.get(Calendar.DAY_OF_MONTH) == then.getDate()) {
				relTime = app.util.DateFormatUtil.formatTime(then);
			} else if (nowLess1.get(Calendar.YEAR) == then.getYear() + 1900
					&& nowLess1.get(Calendar.MONTH) == then.getMonth()
					&& nowLess1.get(Calendar.DAY_OF_MONTH) == then.getDate()) {
				relTime = timeFormat.format(then);
			}
			else {
				relTime = app.util.DateFormatUtil.formatDate(then);
			}
		} catch (Exception e) {
			e.printStackTrace();// 没有需要明确处理
		}

		return relTime;
	}

	/**
	 * 格式化时间为星期
	 * 
	 * @param dateTime
	 *            时间戳，为空时返回 null
	 */
	public static String formatDateLabel(Context c, String dateTime) {
		String desc = null;
		if (TextUtils.isEmpty(dateTime)) {
			return desc;
		}
		try {
			// Index 0 holds date_7 so that DAY_OF_WEEK - 1 maps Sunday (value 1) to it and
			// Saturday (value 7) to date_6.
			String[] dateLabels = new String[7];
			dateLabels[0] = c.getString(R.string.date_7);
			dateLabels[1] = c.getString(R.string.date_1);
			dateLabels[2] = c.getString(R.string.date_2);
			dateLabels[3] = c.getString(R.string.date_3);
			dateLabels[4] = c.getString(R.string.date_4);
			dateLabels[5] = c.getString(R.string.date_5);
			dateLabels[6] = c.getString(R.string.date_6);
			Date msgDate = new Date(dateTime);
			Calendar nowC = Calendar.getInstance();
			Calendar msgC = Calendar.getInstance();
			msgC.setTime(msgDate);

			// timeGap is 0 for this year and 1 for last year; any other value, a future year
			// included, leaves desc null for the fallback below.
			int timeGap = nowC.get(Calendar.YEAR)
					- (msgDate.getYear() + 1900);
			if (timeGap == 1) {// 去年
				int nowDay = nowC.get(java.util.Calendar.DAY_OF_YEAR);
				nowC.add(java.util.Calendar.DAY_OF_YEAR,
						-nowC.get(java.util.Calendar.DAY_OF_YEAR) + 1);// 取年份第一天
				// nowC now points at 1 January of the current year, so dayoftheweek is that day's
				// weekday, not today's.
				int dayoftheweek = nowC.get(java.util.Calendar.DAY_OF_WEEK);
				// nowDay <= 8 - dayoftheweek holds only while today lies in the first
				// Sunday-to-Saturday week of the year; with 1 January on a Wednesday (4) it holds
				// through day 4. The second term measures last year's day number against a fixed
				// 365: with 1 January on a Monday (2), a message on day 365 gives 2 - 0 = 2 and
				// the yesterday label.
				if (nowDay <= 8 - dayoftheweek
						&& dayoftheweek - (365 - msgC.get(java.util.Calendar.DAY_OF_YEAR)) == 2) {
					desc = c.getString(R.string.date_yes);
				} else if (nowDay <= 8 - dayoftheweek
						&& dayoftheweek
						- (365 - msgC.get(java.util.Calendar.DAY_OF_YEAR)) > 1) {
					desc = dateLabels[msgC.get(Calendar.DAY_OF_WEEK) - 1];
				}
			} else if (timeGap == 0) {// 今年
				int dayoftheweek = nowC.get(java.util.Calendar.DAY_OF_WEEK);
				int nowDay = nowC.get(java.util.Calendar.DAY_OF_YEAR);
				// The offset is counted from the last day of the current week: DAY_OF_WEEK 7 is
				// Saturday.
				int offset = nowDay + 7 - dayoftheweek
						- msgC.get(java.util.Calendar.DAY_OF_YEAR);
				// Messages from the Saturday before this week onward pass. Days after this week's
				// Saturday also pass, because their offset is negative.
				if (offset <= 7) {
					// After this step offset equals the message's day of year minus today's, so 0
					// is today and -1 is yesterday. Example: today is day 100, a Wednesday (4); a
					// message on day 97 first gives 100 + 7 - 4 - 97 = 6, then 7 - 6 - 4 = -3,
					// which gives a weekday label.
					offset = 7 - offset - dayoftheweek;
					if (offset == 0) {// 今天
						desc = c.getString(R.string.date_today);
					} else if (offset == -1) {// 昨天
						desc = c.getString(R.string.date_yes);
					} else {// 其它时间星期表现
						desc = dateLabels[msgC.get(Calendar.DAY_OF_WEEK) - 1];
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 不在本周范围内或解析失败时使用日期格式
		if (desc == null) {
			// Text that does not parse as a date gives null, as an empty one does.
			try {
				desc = app.util.DateFormatUtil.formatShortDate(new Date(dateTime));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return desc;
	}
}
