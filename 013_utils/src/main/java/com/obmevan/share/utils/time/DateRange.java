/*
 * Holds a millisecond timestamp interval and builds one from phrases such as today, tomorrow,
 * yesterday, or last, this or next followed by month, week or year. fromString starts at midnight
 * of the current day in the default time zone. It then moves to the first day of the named unit
 * and shifts by one unit for last or next. The range ends at 23:59:59.999 on the unit's last day.
 */
package com.obmevan.share.utils.time;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class DateRange
{
	/**
	 * Shared mutable Calendar; fromString is synchronized because every call rewrites its fields.
	 */
	private static final Calendar CALENDAR = Calendar.getInstance();

	private long _from,_to;

	public DateRange(long from, long to) 
	{
		_from = from;
		_to = to;
	}

	public long getFromTimestamp()
	{
		return _from;
	}
	
	public long getToTimestamp()
	{
		return _to;
	}
	
	public Date getFromDate()
	{
		return new Date(_from);
	}

	public Date getToDate()
	{
		return new Date(_to);
	}
	
	public static synchronized DateRange fromString(String string) 
	{
		Date now = new Date();
		// Weeks start on Sunday, so setting DAY_OF_WEEK to 1 below lands on Sunday and its
		// maximum, 7, lands on Saturday.
		CALENDAR.setFirstDayOfWeek(Calendar.SUNDAY);
		CALENDAR.setTime(now);
		CALENDAR.set(Calendar.HOUR_OF_DAY,0);
		CALENDAR.set(Calendar.MINUTE,0);
		CALENDAR.set(Calendar.SECOND,0);
		CALENDAR.set(Calendar.MILLISECOND,0);

		if (string.equalsIgnoreCase("today")) 
		{
			long from =  CALENDAR.getTimeInMillis();
			
			CALENDAR.set(Calendar.HOUR_OF_DAY,23);
			CALENDAR.set(Calendar.MINUTE,59);
			CALENDAR.set(Calendar.SECOND,59);
			CALENDAR.set(Calendar.MILLISECOND,999);
			long to = CALENDAR.getTimeInMillis();
			
			return new DateRange(from, to);
		} 
		else if (string.equalsIgnoreCase("tomorrow")) 
		{
			CALENDAR.add(Calendar.DAY_OF_YEAR, 1);
			long from =  CALENDAR.getTimeInMillis();
			
			CALENDAR.set(Calendar.HOUR_OF_DAY,23);
			CALENDAR.set(Calendar.MINUTE,59);
			CALENDAR.set(Calendar.SECOND,59);
			CALENDAR.set(Calendar.MILLISECOND,999);
			long to = CALENDAR.getTimeInMillis();
			
			return new DateRange(from, to);
		}
		else if (string.equalsIgnoreCase("yesterday")) 
		{
			CALENDAR.add(Calendar.DAY_OF_YEAR, -1);
			long from =  CALENDAR.getTimeInMillis();
			
			CALENDAR.set(Calendar.HOUR_OF_DAY,23);
			CALENDAR.set(Calendar.MINUTE,59);
			CALENDAR.set(Calendar.SECOND,59);
			CALENDAR.set(Calendar.MILLISECOND,999);
			long to = CALENDAR.getTimeInMillis();
			
			return new DateRange(from, to);
		} 
		else if (string.toLowerCase().startsWith("last ") || 
				 string.toLowerCase().startsWith("this ") || 
				 string.toLowerCase().startsWith("next ")) 
		{
			// Limit 2 keeps everything after the first space as the unit; for example, "next year"
			// gives position next and unit year.
			String [] parts = string.toLowerCase().split(" ",2);

			String position = parts[0];
			String unit = parts[1];
			int field = -1;

			if (unit.equalsIgnoreCase("month")) field = Calendar.MONTH;
			else if (unit.equalsIgnoreCase("week")) field = Calendar.WEEK_OF_MONTH;
			else if (unit.equalsIgnoreCase("year")) field = Calendar.YEAR;
			

			if (unit.equals("month")) CALENDAR.set(Calendar.DAY_OF_MONTH,1);
			else if (unit.equals("week")) CALENDAR.set(Calendar.DAY_OF_WEEK,1);
			else if (unit.equals("year")) 
			{				
				CALENDAR.set(Calendar.DAY_OF_YEAR,1);
				CALENDAR.set(Calendar.MONTH,0);
			}
			 
			// Example: if today is in March, "last month" is at the first of March at midnight
			// here, and this step moves it to the first of February; the end is then set to
			// February's actual last day.
			if (position.equals("last")) CALENDAR.add(field, -1);
			else if (position.equals("next")) CALENDAR.add(field, 1);

			long from =  CALENDAR.getTimeInMillis();
			
			if (unit.equals("month")) CALENDAR.set(Calendar.DAY_OF_MONTH, CALENDAR.getActualMaximum(Calendar.DAY_OF_MONTH));
			else if (unit.equals("week")) CALENDAR.set(Calendar.DAY_OF_WEEK, CALENDAR.getActualMaximum(Calendar.DAY_OF_WEEK));
			else if (unit.equals("year")) CALENDAR.set(Calendar.DAY_OF_YEAR, CALENDAR.getActualMaximum(Calendar.DAY_OF_YEAR));
			
			CALENDAR.set(Calendar.HOUR_OF_DAY,23);
			CALENDAR.set(Calendar.MINUTE,59);
			CALENDAR.set(Calendar.SECOND,59);
			CALENDAR.set(Calendar.MILLISECOND,999);
			long to = CALENDAR.getTimeInMillis();

			System.err.println("e: " + CALENDAR.getTime());
			
			return new DateRange(from, to);
		}
		
		// Phrases not matched above are rejected.
		throw new IllegalArgumentException("don't know what do do with " + string);
	}
}
