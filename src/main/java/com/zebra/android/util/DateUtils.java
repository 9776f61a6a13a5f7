/*
 * Classifies dates against the current date in the default time zone and picks a display format:
 * today, this year, or another year.
 */
package com.zebra.android.util;

import app.util.DateFormatUtil;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	
	public static boolean isSameYear(long time){
		Calendar currentCalendar = Calendar.getInstance();
		int currentYear = currentCalendar.get(Calendar.YEAR);
		currentCalendar.setTimeInMillis(time);
		return currentYear == currentCalendar.get(Calendar.YEAR);
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @return
	 */
	public static String formatDate(Date date){
		Calendar todayCalendar = Calendar.getInstance();
		Calendar tomorrowCalendar = Calendar.getInstance();
		tomorrowCalendar.add(Calendar.DAY_OF_MONTH, -1);
		// Date.getYear counts from 1900 and getMonth is zero-based like Calendar.MONTH, so the
		// three fields compare directly with today's.
		if((todayCalendar.get(Calendar.YEAR)==(date.getYear()+1900)) && (todayCalendar.get(Calendar.MONTH) == (date.getMonth()))
		  && todayCalendar.get(Calendar.DAY_OF_MONTH) ==(date.getDate()) ){
			//今天
			return DateFormatUtil.formatForToday(date);
		}else if(todayCalendar.get(Calendar.YEAR)==(date.getYear()+1900)){
			//今年但不是今天
			return DateFormatUtil.formatForThisYear(date);
		}else{
			//别的年份
			return DateFormatUtil.formatForOtherYear(date);
		}
	}


}
