/*
 * Turns timestamps into display text: relative labels such as just now, minutes or hours ago,
 * yesterday or a weekday name, date-time ranges for activities, and ended, in-progress or
 * upcoming-start labels, plus checks for whether a date shifted by an offset has passed. All
 * formatting goes through static SimpleDateFormat instances built once with the default locale and
 * time zone, and visible words come from string resources through the passed Context. The two
 * relative formatters decide first by year difference, then by a day count anchored to this week's
 * Saturday, and use minutesFromNow and hoursFromNow only for today. Any branch that yields no text
 * falls back to a dotted date.
 */
package com.zebra.android.util;

import android.content.Context;
import android.text.TextUtils;

import app.data.session.Language;
import com.zebra.android.bo.ActivityObject;
import com.zebra.paoyou.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MatchTextFormatter {
	/**
	 * The Cn variants place Chinese year, month and day markers in the pattern; the others use
	 * slashes, dots or dashes.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat dateTimeCnFormat = new SimpleDateFormat("MM月dd日 HH:mm");
	private static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM/dd HH:mm");

	private static final SimpleDateFormat fullDateTimeCnFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	private static final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	private static final SimpleDateFormat dottedDateFormat = new SimpleDateFormat("yyyy.MM.dd");
	private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private static final SimpleDateFormat cnMonthDayFormat = new SimpleDateFormat("MM月dd日");
	private static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to the _7 resource and Saturday
	 * (7) to _6; nextWeekDayNames follows the same order.
	 */
	private static final int[] thisWeekDayNames = {R.string.this_date_7, R.string.this_date_1, R.string.this_date_2, R.string.this_date_3, R.string.this_date_4, R.string.this_date_5, R.string.this_date_6};
	private static final int[] nextWeekDayNames = {R.string.next_date_7, R.string.next_date_1, R.string.next_date_2, R.string.next_date_3, R.string.next_date_4, R.string.next_date_5, R.string.next_date_6};

	/**
	 * 两个日期相差的分钟数（去掉整天和整小时后的部分）
	 */
	private static long minutesBetween(String datetimeString1, String datetimeString2) {
		// Returns -1 when either string cannot be parsed by the Date(String) constructor;
		// isGapBeyondLimit treats -1 as no gap.
		long minutes = -1;
		
	    try {
		    Date d1 = new Date(datetimeString1);   //定义起始日期	 
		    Date d2 = new Date(datetimeString2);	    //定义结束日期	 
		    long i1 = d1.getTime();	 
		    long i2 = d2.getTime();	 
		    // Milliseconds per day; l / 24 is one hour and l / 24 / 60 one minute.
		    long l=(1000 * 60 * 60 * 24);
		    long i3 = i1 < i2 ? (i2 - i1) : (i1 - i2);
		    long d3 = i3 / l;
		    long t3 = i3 / (l / 24) - (d3 * 24);
		    // Keeps only the minute remainder after whole days and hours: 1 day 2 h 35 min apart
		    // gives 1595 total minutes minus 1440 minus 120, so 35.
		    long m3 = i3 / (l / 24 / 60) - (d3 * 24 * 60) - (t3 * 60);
		    minutes = m3;
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return minutes;
	} 
	
	/**
	 * 距离当前时间的分钟数
	 */
	private static long minutesFromNow(Date date) {
		// Same remainder arithmetic as minutesBetween but against the current time; a null date
		// throws inside the try and gives 0.
		Date now = new Date();	 
	    long l=(1000 * 60 * 60 * 24);
		long mins = 0L;
	    try {
		    long i1 = now.getTime();	 
		    long i2 = date.getTime();	 
		    long i3 = i1 < i2 ? (i2 - i1) : (i1 - i2);
		    long d3 = i3 / l;
		    long t3 = i3 / (l / 24) - (d3 * 24);
		    mins = i3 / (l / 24 / 60) - (d3 * 24 * 60) - (t3 * 60);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return Math.abs(mins);
	}
	
	/**
	 * 距离当前时间的小时数
	 */
	private static long hoursFromNow(Date date) {
		// Hour remainder after whole days, e.g. 27 hours apart gives 27 - 24 = 3; a null date
		// gives 0.
		long hours = 0;
	    try {
	    	Date now = new Date();
		    long i1 = now.getTime();	 
		    long i2 = date.getTime();	 
		    long l=(1000 * 60 * 60 * 24);
		    long i3 = i1 < i2 ? (i2 - i1) : (i1 - i2);
		    long d3 = i3 / l;
		    long h3 = i3 / (l / 24);
		    hours = h3 - (d3 * 24);
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return Math.abs(hours);
	}
	
	public static String formatRelativeTime(Context context, long ms) {
		// The millisecond overload routes to the short form, not to formatRelativeTime(Context,
		// Date).
		return formatRelativeTimeShort(context, new Date(ms));
	}

	public static String formatRelativeTime(Context context, Date date) {
		// Null date gives null; otherwise a label that includes the time of day, or the dotted
		// fallback.
		String dateString = null;
		if(date != null) {
			try {
				// Weekday names indexed by DAY_OF_WEEK minus 1, Sunday first.
				String[] cweek = new String[]{
					context.getString(R.string.date_7),
					context.getString(R.string.date_1),
					context.getString(R.string.date_2),
					context.getString(R.string.date_3),
					context.getString(R.string.date_4),
					context.getString(R.string.date_5),
					context.getString(R.string.date_6)
				};
				Calendar cDate = Calendar.getInstance();
				Calendar pDate = Calendar.getInstance();
				pDate.setTime(date);
				// A date from last year shows full year, month, day and time; any year gap other
				// than 0 or 1 leaves dateString null for the fallback below.
				if((cDate.get(Calendar.YEAR) - (date.getYear() + 1900)) == 1) {
					dateString = fullDateTimeCnFormat.format(date);	
				} else if((cDate.get(Calendar.YEAR) - (date.getYear() + 1900)) == 0) {
		    		int curWeek = cDate.get(Calendar.DAY_OF_WEEK);
		    		// dayDiffs counts days from this week's Saturday (DAY_OF_WEEK 7) back to the
		    		// date. For example, on a Wednesday (4) a
		    		// Monday date gives dayDiffs 5 and dateDiffs 7-5-4 = -2. Today always gives 0,
		    		// and yesterday gives -1.
		    		int dayDiffs = cDate.get(Calendar.DAY_OF_YEAR) + (7 - curWeek) - pDate.get(Calendar.DAY_OF_YEAR);
		    		if(dayDiffs <= 7) {
		    			int dateDiffs = 7 - dayDiffs - curWeek;
		    			
		    			// 今天
		    			if(dateDiffs == 0) {
		    				// Today: any whole-hour remainder shows the clock time, under an hour
		    				// shows minutes ago, under a minute the just-now text; 40 minutes ago
		    				// gives hours 0 and mins 40.
		    				int hours = (int)hoursFromNow(date);
		    				if (hours > 0) {
		    					dateString = timeFormat.format(date);
		    				} else {
		        				int mins = (int)minutesFromNow(date);
		        				if(mins > 0) {
			    					dateString = context.getString(R.string.minute_before, Integer.valueOf(mins));
		        				} else {
			    					dateString = context.getString(R.string.right_now);
		        				}
		    				}
		    			} else if(dateDiffs == -1) {
		    				// 昨天
		    				dateString = context.getString(R.string.date_yes) + " " + timeFormat.format(date);
		    			} else {
		    				// 一周内的非今天、昨天为星期命名
		    				int dateIndex = pDate.get(Calendar.DAY_OF_WEEK) - 1;
			        		// Other days in the window show weekday name and time, e.g. a Sunday
			        		// date uses index 0, the date_7 string.
			        		dateString = cweek[dateIndex] + " " + timeFormat.format(date);
		    			}
		    		} else {
	    				// 一周以前直接显示日期
		    			dateString = cnMonthDayFormat.format(date) + "  " + timeFormat.format(date);
		    		}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Fallback for years other than this one and last, or when a branch threw:
			// year.month.day plus time.
			if(TextUtils.isEmpty(dateString)) {
    			try {
    				dateString = dottedDateFormat.format(date) + " " + timeFormat.format(date);
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
			}
		}
		return dateString;
	}
	
	public static String formatRelativeTimeShort(Context context, Date date) {
		// Same decision tree as formatRelativeTime, but today shows hours ago instead of the clock
		// time and the other branches drop the time of day.
		String dateString = null;
		if(date != null) {
			try {
				String[] cweek = new String[]{
					context.getString(R.string.date_7),
					context.getString(R.string.date_1),
					context.getString(R.string.date_2),
					context.getString(R.string.date_3),
					context.getString(R.string.date_4),
					context.getString(R.string.date_5),
					context.getString(R.string.date_6)
				};
				Calendar cDate = Calendar.getInstance();
				Calendar pDate = Calendar.getInstance();
				pDate.setTime(date);
				// Last year shows only the dotted date.
				if((cDate.get(Calendar.YEAR) - (date.getYear() + 1900)) == 1) {
					dateString = dottedDateFormat.format(date);	
				} else if((cDate.get(Calendar.YEAR) - (date.getYear() + 1900)) == 0) {
		    		int curWeek = cDate.get(Calendar.DAY_OF_WEEK);
		    		int dayDiffs = cDate.get(Calendar.DAY_OF_YEAR) + (7 - curWeek) - pDate.get(Calendar.DAY_OF_YEAR);
		    		if(dayDiffs <= 7) {
		    			int dateDiffs = 7 - dayDiffs - curWeek;
		    			
		    			// 今天
		    			if(dateDiffs == 0) {
		    				int hours = (int)hoursFromNow(date);
		    				if (hours > 0) {
		    					// Example: 3 h 20 min ago gives hours 3 and the hour_before text
		    					// with 3.
		    					dateString = context.getString(R.string.hour_before, Integer.valueOf(hours));
		    				} else {
		        				int mins = (int)minutesFromNow(date);
		        				if(mins > 0) {
			    					dateString = context.getString(R.string.minute_before, Integer.valueOf(mins));
		        				} else {
			    					dateString = context.getString(R.string.right_now);
		        				}
		    				}
		    			} else if(dateDiffs == -1) {
		    				// 昨天
		    				dateString = context.getString(R.string.date_yes);
		    			} else {
		    				// 一周内的非今天、昨天为星期命名
		    				int dateIndex = pDate.get(Calendar.DAY_OF_WEEK) - 1;
			        		// Weekday name alone for other days in the window; older dates this
			        		// year get month and day only.
			        		dateString = cweek[dateIndex];
		    			}
		    		} else {
	    				// 一周以前直接显示日期
		    			dateString = cnMonthDayFormat.format(date);
		    		}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Other years, or a thrown branch, end as the dotted date.
			if(TextUtils.isEmpty(dateString)) {
    			try {
    				dateString = dottedDateFormat.format(date);
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
			}
		}
		return dateString;
	}
	
	public static boolean isGapBeyondLimit(String startTime, String pushTime, String beginW) {
		// Both gaps are minute remainders from minutesBetween, so 1 h 3 min counts as 3 and
		// exactly 2 h as 0; a null argument or unparseable string gives -1, which fails both
		// tests.
		long signupTimeSpan = pushTime != null ? minutesBetween(startTime, pushTime) : -1;
		long beginWithSpan = beginW != null ? minutesBetween(startTime, beginW) : -1;
		// True when the push gap is at least 1 or the begin gap at least 5.
		return signupTimeSpan >= 1 || beginWithSpan >= 5;
	}
	
	public static boolean isMinutesOffsetPast(Date date, int offsets) {
		// A null date counts as past.
		boolean isPast = true;
		
		if(date != null) {
    		Calendar calendar = Calendar.getInstance();
    		Calendar cDate = Calendar.getInstance();
    		calendar.setTime(date);
    		calendar.add(Calendar.MINUTE, offsets);
    		// Not past only when date plus offsets minutes is strictly later than now: 10:00 plus
    		// 30 against a 10:20 clock gives false, and a negative offset moves the date earlier.
    		int ms = calendar.compareTo(cDate);
    		if(ms > 0) {
    			isPast = false;
    		}
		}
		
		return isPast;
	}
	
	public static boolean isDayOffsetPast(Date date, int offsets) {
		boolean isPast = true;
		
		if(date != null) {
    		Calendar calendar = Calendar.getInstance();
    		Calendar cDate = Calendar.getInstance();
    		calendar.setTime(date);
    		// Same test with the offset in calendar days.
    		calendar.add(Calendar.DAY_OF_YEAR, offsets);
    		int ms = calendar.compareTo(cDate);
    		if(ms > 0) {
    			isPast = false;
    		}
		}
		
		return isPast;
	}
	
	public static boolean isSecondOffsetPast(Date date, int offsets) {
		boolean isPast = true;
		
		if(date != null) {
    		Calendar calendar = Calendar.getInstance();
    		Calendar cDate = Calendar.getInstance();
    		calendar.setTime(date);
    		// Same test with the offset in seconds.
    		calendar.add(Calendar.SECOND, offsets);
    		int ms = calendar.compareTo(cDate);
    		if(ms > 0) {
    			isPast = false;
    		}
		}
		
		return isPast;
	}
	
	public static String formatActivityTime(Context context, ActivityObject activity) {
		// Passes the activity's start and end times; activity must be non-null.
		return formatTimeRange(context, activity.getStartingTime(), activity.getEndTime());
	}
	
	public static String formatTimeRange(Context context, long start, long end) {
		// Empty string unless both times are positive.
		String time = "";
		if(start > 0 && end > 0) {
    		String startTime;
    		String endTime;
    		Date aDate = new Date(start);
    		Date eDate = new Date(end);
    		Date cDate = new Date();
    		// Either endpoint outside the current year switches both ends to the form with year,
    		// month, day and time.
    		boolean nextYear = aDate.getYear() != cDate.getYear() || eDate.getYear() != cDate.getYear();
    		
    		// 不在今年的时间
    		if(nextYear) {
    			time = context.getString(R.string.i_none_one_day_format, fullDateTimeFormat.format(start), fullDateTimeFormat.format(end));
    		} else {
        		startTime = shortDateTimeFormat.format(start);
        		// Splits the MM/dd HH:mm text into its date and time parts at the space.
        		String[] startStrings = startTime.split(" ");
        		endTime = shortDateTimeFormat.format(end);
        		String[] endStrings = endTime.split(" ");
        		
        		// 同一天的时间
        		if(startStrings[0].equals(endStrings[0])) {
        			// Same calendar day, e.g. 03/05 09:00 to 03/05 11:30, passes 03/05, 09:00 and
        			// 11:30 to the one-day template; different days pass both short strings whole.
        			time = context.getString(R.string.i_one_day_format, startStrings[0], startStrings[1], endStrings[1]);
        		} else {
        			time = context.getString(R.string.i_none_one_day_format, shortDateTimeFormat.format(start), shortDateTimeFormat.format(end));
        		}
    		}
		}
		
		return time;
	}
	
	public static String formatTimeRangeAlt(Context context, long start, long end) {
		String time = "";
		if(start > 0 && end > 0) {
    		String startTime;
    		String endTime;
    		Date aDate = new Date(start);
    		Date eDate = new Date(end);
    		Date cDate = new Date();
    		boolean nextYear = aDate.getYear() != cDate.getYear() || eDate.getYear() != cDate.getYear();
    		
    		// 不在今年的时间
    		if(nextYear) {
    			// Unlike formatTimeRange, the other-year case shows dates only, without times.
    			time = context.getString(R.string.i_none_one_day_format, slashDateFormat.format(start), slashDateFormat.format(end));
    		} else {
        		startTime = shortDateTimeFormat.format(start);
        		String[] startStrings = startTime.split(" ");
        		endTime = shortDateTimeFormat.format(end);
        		String[] endStrings = endTime.split(" ");
        		
        		// 同一天的时间
        		if(startStrings[0].equals(endStrings[0])) {
        			time = context.getString(R.string.i_one_day_format, startStrings[0], startStrings[1], endStrings[1]);
        		} else {
        			time = context.getString(R.string.i_none_one_day_format, shortDateTimeFormat.format(start), shortDateTimeFormat.format(end));
        		}
    		}

		}
		
		return time;
	}
	
	public static String formatTimeRangeByMode(Context context, long start, long end, boolean pre) {
		// pre selects the Chinese form with the year, otherwise month, day and time only; empty
		// unless both times are positive.
		String time = "";
		if(start > 0 && end > 0) {
    		if(pre) {
    			time = context.getString(R.string.i_none_one_day_format, fullDateTimeCnFormat.format(start), fullDateTimeCnFormat.format(end));
    		} else {
    			time = context.getString(R.string.i_none_one_day_format, dateTimeCnFormat.format(start), dateTimeCnFormat.format(end));
    		}
		}
		
		return time;
	}

	public static String formatActivityEndTime(ActivityObject activity) {
		// Formats the activity's close time, choosing whether to show the year from its start, end
		// and close times.
		return formatEventTime(activity.getStartingTime(), activity.getEndTime(), activity.getCloseTime());
	}
	
	public static String formatEventTime(long startingTime, long endTime, long closeTme) {
		// Null when closeTme is not positive.
		String dateString = null;
		
		if(closeTme > 0) {
    		// Month, day and time when DateUtils.isSameYear holds for all three times, otherwise
    		// the form with the year.
    		if(DateUtils.isSameYear(startingTime) && DateUtils.isSameYear(endTime) && DateUtils.isSameYear(closeTme)) {
        		dateString = shortDateTimeFormat.format(closeTme);
    		} else {
    			dateString = fullDateTimeFormat.format(closeTme);
    		}
		}
		
		return dateString;
	}
	
	public static String formatFullDateTime(long value) {
		// Null for non-positive values.
		String dateString = null;
		
		if(value > 0) {
    		dateString = fullDateTimeCnFormat.format(value);
		}
		
		return dateString;
	}
	
	public static String formatDottedDate(long value) {
		// Null for non-positive values.
		String dateString = null;
		
		if(value > 0) {
    		dateString = dottedDateFormat.format(value);		
		}
		
		return dateString;
	}
	
	public static String formatSlashDateTime(long value) {
		// Formats any value, including zero or negative, with year, month, day and time.
		return fullDateTimeFormat.format(value);
	}
	
	public static String formatCnDateTime(long value) {
		return fullDateTimeCnFormat.format(value);
	}
	
	public static String formatCnDateTime(Date date) {
		return fullDateTimeCnFormat.format(date);
	}
	
	public static boolean isSameDay(long iDate, long iTarget) {
		// Compares year-to-minute strings, so the result is true only when both instants fall in
		// the same minute of the default time zone.
		return fullDateTimeCnFormat.format(iDate).equals(fullDateTimeCnFormat.format(iTarget));
	}
	
	public static String getMovementDateLabel(Context context, long startingTime, long endingTime) {
		// Ended when now is at or after the end, in progress when at or after the start; otherwise
		// a label for an upcoming start.
		long timeNow = System.currentTimeMillis();
		
		if(timeNow >= endingTime) {
			return context.getString(R.string.movement_date_end);
		} else if(timeNow >= startingTime) {
			return context.getString(R.string.movement_date_progress);
		} else {
			Calendar cDate = Calendar.getInstance();
			Calendar aDate = Calendar.getInstance();
			aDate.setTimeInMillis(startingTime);
			Calendar eDate = Calendar.getInstance();
			eDate.setTimeInMillis(endingTime);
			
			int sDay = aDate.get(Calendar.DAY_OF_MONTH);
			int eDay = eDate.get(Calendar.DAY_OF_MONTH);
			int tDay = cDate.get(Calendar.DAY_OF_MONTH);
			String startLabel = null;
			// English puts a space between the date text and the start label.
			if(Language.fromContext(context) == Language.EN) {
				startLabel = " " + context.getString(R.string.movement_date_start);
			} else {
				startLabel = context.getString(R.string.movement_date_start);
			}
			// A start outside the current year, per DateUtils.isSameYear, gets the full
			// year/month/day date.
			if(!DateUtils.isSameYear(startingTime)) {
				return slashDateFormat.format(startingTime) + startLabel;
			} else {
				Calendar sDate = Calendar.getInstance();
				sDate.setTimeInMillis(startingTime);
				int cWeek = cDate.get(Calendar.WEEK_OF_YEAR);
				int sWeek = sDate.get(Calendar.WEEK_OF_YEAR);
				
				// Moves a Sunday (DAY_OF_WEEK 1) back one week number, for both now and the start,
				// so Sunday groups with the days before it; with Sunday-first weeks, a Sunday in
				// week 11 becomes 10 and shares a week with the preceding Wednesday.
				if(cDate.get(Calendar.DAY_OF_WEEK) == 1) {
					--cWeek;
				}
				
				if(sDate.get(Calendar.DAY_OF_WEEK) == 1) {
					--sWeek;
				}
				
				// Same week: the same day of month shows the today label, other days the this-week
				// weekday name.
				if(cWeek == sWeek) {
					if(tDay == sDay) {
						return context.getString(R.string.movement_date_start_today);
					} else {
						return context.getString(thisWeekDayNames[sDate.get(Calendar.DAY_OF_WEEK) - 1]) + startLabel;
					}
				} else if((sWeek - cWeek) == 1) {
					return context.getString(nextWeekDayNames[sDate.get(Calendar.DAY_OF_WEEK) - 1]) + startLabel;
				} else {
					return monthDayFormat.format(startingTime) + startLabel;
				}
			}
		}
	}
}
