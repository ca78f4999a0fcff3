package com.obmevan.cattura_commons.utilities.time;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateUtils;

/**
 * Various time management operations.
 */
public class TimeManagement {


    public static final String HOUR_MINUTE_SECOND_FORMAT = "hourMinuteSecondFormat";
    
    public static final String DAY_HOUR_MINUTE_SECOND_FORMAT = "dayHourMinuteSecondFormat";
    
    public static final String WEEK_DAY_HOUR_MINUTE_SECOND_FORMAT = "weekDayHourMinuteSecondFormat";
    
    public static final String MONTH_WEEK_DAY_HOUR_MINUTE_SECOND_FORMAT = "monthWeekDayHourMinuteSecondFormat";

    public static final String YEAR_MONTH_WEEK_DAY_HOUR_MINUTE_SECOND_FORMAT = "yearMonthWeekDayHourMinuteSecondFormat";

    public static final String YEAR = "year";
    
    public static final String MONTH = "month";
    
    public static final String WEEK = "week";
    
    public static final String DAY = "day";
    
    public static final String HOUR = "hour";
    
    public static final String MINUTE = "minute";
    
    /**
     * The value is "seconds", not "second". returnFormattedStringToTimeValueOfType compares
     * against it ignoring case.
     */
    public static final String SECOND = "seconds";
    
    private static final int NUMBER_OF_SECONDS_IN_A_MINUTE = 60;
    
    private static final int NUMBER_OF_MINUTES_IN_A_HOUR = 60;
    
    private static final int NUMBER_OF_HOURS_IN_A_DAY = 24;
    
    private static final int NUMBER_OF_DAYS_IN_A_WEEK = 7;
    
    /**
     * Only the seconds totals use this 4-week month. monthsToDays counts 30 days instead.
     */
    private static final int NUMBER_OF_WEEKS_IN_A_MONTH = 4;
    
    private static final int NUMBER_OF_MONTHS_IN_A_YEAR = 12;
    
    private static final int NUMBER_OF_SECONDS_IN_A_HOUR 
        = NUMBER_OF_SECONDS_IN_A_MINUTE * NUMBER_OF_MINUTES_IN_A_HOUR;
            
    private static final int NUMBER_OF_SECONDS_IN_A_DAY
        = NUMBER_OF_SECONDS_IN_A_HOUR * NUMBER_OF_HOURS_IN_A_DAY;
    
    private static final int NUMBER_OF_SECONDS_IN_A_WEEK
        = NUMBER_OF_SECONDS_IN_A_DAY * NUMBER_OF_DAYS_IN_A_WEEK;
    
    private static final int NUMBER_OF_SECONDS_IN_A_MONTH
        = NUMBER_OF_SECONDS_IN_A_WEEK * NUMBER_OF_WEEKS_IN_A_MONTH;
    
    private static final int NUMBER_OF_SECONDS_IN_A_YEAR
        = NUMBER_OF_SECONDS_IN_A_MONTH * NUMBER_OF_MONTHS_IN_A_YEAR;

    /**
     * Every instance getter and setter shares this one calendar. Each call holds the class lock
     * and sets its time before reading or writing a field, so the result depends only on the
     * argument and on the time zone last given to setTimeZone.
     */
    private static Calendar _calendar = Calendar.getInstance();
    
    // -- Change for localization
    private static final String[] MONTHS = {
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
    };

    /**
     * The order must match MONDAY through SUNDAY, because the index is the day number returned by
     * getDay(String). Two letters are needed to tell Tuesday from Thursday and Saturday from
     * Sunday.
     */
    private static final String[] DAY_ABBREVIATIONS = {
        "m","tu", "w","th","f","sa","su"
    };
    
    /**
     * These snapshot values are written only by takeTimeSnapshot and keep their values until it
     * runs again.
     */
    private static String _year; // 2014
    
    private static String _month; // 8
    
    private static String _dayOfMonth; // 11
    
    private static String _amOrPM; // AM or PM
    
    private static String _hour; // 01
    
    private static String _minute; // 02
    
    private static String _seconds; // 54
    
    private static long _nanosecondTimestamp;
    
    /**
     * These follow this class's Monday-first numbering, not Calendar's DAY_OF_WEEK values.
     */
    public static final int MONDAY = 0;
    public static final int TUESDAY = 1;
    public static final int WEDNESDAY = 2;
    public static final int THURSDAY = 3;
    public static final int FRIDAY = 4;
    public static final int SATURDAY = 5;
    public static final int SUNDAY = 6;

    
    static {

        _nanosecondTimestamp = System.nanoTime();

        // The snapshot fields are filled at class load, so their getters return values even if
        // takeTimeSnapshot is never called. This call also resets the nanosecond baseline set just
        // above.
        takeTimeSnapshot();

    }
    
    /**
     * The hours of the current date.
     * 
     * @return the hours
     */
    public static int getHours() {
        return getHours(new Date());
    }
    
    /**
     * The hours of the given date.
     * 
     * @param $date the date
     * @return the hours
     */
    public static synchronized int getHours(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * This changes the JVM-wide default as well as _calendar. It therefore also affects
     * Calendar.getInstance in the month-boundary methods, clearClock and any new formatters. An
     * unrecognised ID resolves to GMT.
     */
    public static synchronized void setTimeZone(String $tzID) {

        TimeZone tz = TimeZone.getTimeZone($tzID);

        TimeZone.setDefault(tz);
        
        _calendar.setTimeZone(tz);

    }

    
    /**
     * Day filters use this class's numbering, 0 for Monday through 6 for Sunday. An empty $days
     * means every day. The do-while always tests $start, even when it is after $end. Each step
     * keeps the start's time of day, so a start of Monday 10:00 and an end of Wednesday 09:00
     * yield Monday and Tuesday only.
     */
    public static List<Date> getDatesBetweenRange(Date $start, Date $end, int...$days) {

        List<Integer> days = Lists.newArrayList();

        for (int day : $days) {
            days.add(day);
        }

        days = Collections.unmodifiableList(days);

        List<Date> dates = Lists.newArrayList();

        Date aDate = $start;
        
        do {

            int day = TimeManagement.getDay(aDate);

            // allow 'all days'
            if (days.isEmpty() || days.contains(day)) {
                // The first element is the $start object itself. Later elements are new Dates from
                // getDateForNextDay.
                dates.add(aDate);
            }
            
            aDate = TimeManagement.getDateForNextDay(aDate);

        } while(aDate.after($end) == false);

        return Collections.unmodifiableList(dates);

    }
    
    /**
     * Sets the hours of the date.
     * 
     * @param $date the date
     * @param $hours the hours
     * @return the date
     */
    public static synchronized Date setHours(Date $date, int $hours) {
        _calendar.setTime($date);
        // The lenient calendar carries out-of-range hours into the day, so 25 becomes 01:00 on the
        // next day. The other setters behave the same for their fields.
        _calendar.set(Calendar.HOUR_OF_DAY, $hours);
        return _calendar.getTime();
    }
    
    /**
     * The seconds of the current date.
     * 
     * @return the seconds
     */
    public static int getSeconds() {
        return getSeconds(new Date());
    }
    
    /**
     * The seconds of the given date.
     * 
     * @param $date the date
     * @return the seconds
     */
    public static synchronized int getSeconds(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.SECOND);
    }

    /**
     * Sets the seconds of the date.
     * 
     * @param $date the date
     * @param $seconds the seconds
     * @return the date
     */
    public static synchronized Date setSeconds(Date $date, int $seconds) {
        _calendar.setTime($date);
        _calendar.set(Calendar.SECOND, $seconds);
        return _calendar.getTime();
    }

    
    /**
     * The minutes of the current date.
     * 
     * @return the minutes
     */
    public static int getMinutes() {
        return getMinutes(new Date());
    }
    
    /**
     * The minutes of the given date.
     * 
     * @param $date the date
     * @return the minutes
     */
    public static synchronized int getMinutes(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.MINUTE);
    }
    
    /**
     * Sets the minutes of the given date.
     * 
     * @param $date the date
     * @param $minutes the minutes
     */
    public static synchronized Date setMinutes(Date $date, int $minutes) {
        _calendar.setTime($date);
        _calendar.set(Calendar.MINUTE, $minutes);
        return _calendar.getTime();
    }
    
    /**
     * The day of the week of the current date (0 is Monday, 6 is Sunday).
     * 
     * @return the day
     */
    public static int getDay() {
        return getDay(new Date());
    }
    
    /**
     * The day of the week of the given date (0 is Monday, 6 is Sunday).
     * 
     * @param $date the date
     * @return the day
     */
    public static synchronized int getDay(Date $date) {
        _calendar.setTime($date);
        int calVal = _calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar numbers Sunday 1 through Saturday 7. Sunday maps to 6, and Monday (2) through
        // Saturday (7) map to 0 through 5 by subtracting 2.
        if (calVal == Calendar.SUNDAY) {
            return SUNDAY;
        }

        return calVal - 2;
    }

    /**
     * Numeric input is accepted only in 0 to 6, and anything else numeric gives -1. Non-numeric
     * input is matched by prefix against the abbreviations in Monday-first order, so "Thursday"
     * gives 3 and "xyz" gives -1. A null reaches the catch, because Integer.parseInt rejects null
     * with NumberFormatException, and then fails on toLowerCase.
     */
    public static int getDay(String $day) {

        try {

            int daynum = Integer.parseInt($day);

            if (daynum < MONDAY || daynum > SUNDAY)
                return -1;

            return daynum;
        }
        catch(NumberFormatException $ex) {

            for (int i = 0; i < DAY_ABBREVIATIONS.length; i++) {
                if ($day.toLowerCase().startsWith(DAY_ABBREVIATIONS[i])) {
                    return i;
                }
            }
        }

        return -1;

    }

    /**
     * Sets the day of the week of the date.
     * 
     * @param $date the date
     * @param $day the day of the week (0 is Monday, 6 is Sunday)
     */
    public static synchronized Date setDay(Date $date, int $day) {
        _calendar.setTime($date);
        // This is the inverse of getDay's mapping: 6 becomes Calendar's 1, and 0 to 5 become 2 to
        // 7. Which week the date lands in follows the calendar's first day of week.
        if ($day == SUNDAY) $day = Calendar.SUNDAY;
        else $day += 2;
        _calendar.set(Calendar.DAY_OF_WEEK, $day);
        return _calendar.getTime();
    }
    
    /**
     * The week of the month of the current date.
     * 
     * @return the week
     */
    public static int getWeek() {
        return getWeek(new Date());
    }
    
    /**
     * The week of the month of the given date.
     * 
     * @param $date the date
     * @return the week
     */
    public static synchronized int getWeek(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.WEEK_OF_MONTH);
    }

    public static synchronized Date setWeek(Date $date, int $week) {
        _calendar.setTime($date);
        _calendar.set(Calendar.WEEK_OF_MONTH, $week);
        return _calendar.getTime();
    }

    /**
     * The day of the week of the given date as an int [1 - 7], starting on Sunday.
     * 
     * @param $date the date
     * @return the day
     */
    public static synchronized int getDayOfWeek(Date $date) {
        // This returns Calendar's raw numbering, unlike getDay, which returns 0 for Monday.
        _calendar.setTime($date);
        return _calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static Date clearClock(Date $date) {
        // This truncates to midnight in the default time zone and returns a new Date.
        return DateUtils.truncate($date, Calendar.DATE);
    }
    
    /**
     * The day of the month of the current date.
     * 
     * @return the day of the month
     */
    public static int getDayOfMonth() {
        return getDayOfMonth(new Date());
    }
    
    /**
     * The day of the month of the given date.
     * 
     * @param $date the date
     * @return the day of the month
     */
    public static synchronized int getDayOfMonth(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Sets the day of the month of the given date.
     * 
     * @param $date the date
     * @param $day the day
     * @return the date
     */
    public static synchronized Date setDayOfMonth(Date $date, int $day) {
        _calendar.setTime($date);
        _calendar.set(Calendar.DAY_OF_MONTH, $day);
        return _calendar.getTime();
    }
    
    /**
     * The month of the current date.
     * 
     * @return the month [0, 11]
     */
    public static int getMonth() {
        return getMonth(new Date());
    }
    
    /**
     * The month of the given date.
     * 
     * @param $date the date
     * @return the month [0, 11]
     */
    public static synchronized int getMonth(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.MONTH);
    }
    
    /**
     * Sets the months of the given date.
     * 
     * @param $date the date
     * @param $month the month [0, 11]
     * @return the date
     */
    public static synchronized Date setMonth(Date $date, int $month) {
        _calendar.setTime($date);
        _calendar.set(Calendar.MONTH, $month);
        return _calendar.getTime();
    }
    
    /**
     * The year of the current date.
     * 
     * @return the year
     */
    public static int getYear() {
        return getYear(new Date());
    }
    
    /**
     * The year of the given date.
     * 
     * @param $date the date
     * @return the year the date occurs
     */
    public static synchronized int getYear(Date $date) {
        _calendar.setTime($date);
        return _calendar.get(Calendar.YEAR);
    }
    
    /**
     * Sets the year of the given date.
     * 
     * @param $date the date
     * @param $year the year
     * @return the date
     */
    public static synchronized Date setYear(Date $date, int $year) {
        _calendar.setTime($date);
        _calendar.set(Calendar.YEAR, $year);
        return _calendar.getTime();
    }
    
    /**
     * Returns the date subtracting one day.
     * 
     * @param $date the date
     */
    public static synchronized Date getDateForPreviousDay(Date $date) {
        _calendar.setTime($date);
        int day = _calendar.get(Calendar.DAY_OF_MONTH);
        // Day 0 is allowed because the lenient calendar rolls it back a month. On the 1st of March
        // this gives the last day of February. The clock time is kept, so across a daylight-saving
        // change the step can be 23 or 25 hours.
        day--;
        _calendar.set(Calendar.DAY_OF_MONTH, day);
        return _calendar.getTime();        
    }
    
    /**
     * Returns the date adding one day.
     * 
     * @param $date the date
     */
    public static synchronized Date getDateForNextDay(Date $date) {
        _calendar.setTime($date);
        int day = _calendar.get(Calendar.DAY_OF_MONTH);
        // A day past the month's end rolls forward in the same way. For example, 31 January plus
        // one becomes 1 February.
        day++;
        _calendar.set(Calendar.DAY_OF_MONTH, day);
        return _calendar.getTime();        
    }
    
    /**
     * Returns seconds as milliseconds.
     * 
     * @param $seconds the seconds.
     */
    public static long secondsToMilliseconds(long $seconds) {
        return $seconds * 1000;
    }
    
    /**
     * Returns seconds as nanoseconds.
     * 
     * @param $seconds the seconds.
     */
    public static long secondsToNanoseconds(long $seconds) {
        // $seconds is a long, so the int literal is widened and the product is computed in long.
        // It overflows beyond about 9.2 billion seconds.
        return $seconds * 1000000000;
    }
    
    /**
     * Returns minutes as seconds.
     * 
     * @param $minutes the minutes.
     */
    public static long minutesToSeconds(long $minutes) {
        return $minutes * NUMBER_OF_SECONDS_IN_A_MINUTE;
    }
    
    /**
     * Returns hours as minutes.
     * 
     * @param $hours the hours.
     */
    public static long hoursToMinutes(long $hours) {
        return $hours * NUMBER_OF_MINUTES_IN_A_HOUR;
    }
    
    /**
     * Returns days as hours.
     * 
     * @param $days the days.
     */
    public static long daysToHours(long $days) {
        return $days * NUMBER_OF_HOURS_IN_A_DAY;
    }
    
    /**
     * Returns weeks as days.
     * 
     * @param $weeks the weeks.
     */
    public static long weeksToDays(long $weeks) {
        return $weeks * NUMBER_OF_DAYS_IN_A_WEEK;
    }
    
    /**
     * Returns months as days, counting 30 days per month.
     * 
     * @param $months the months.
     */
    public static long monthsToDays(long $months) {
        // One month is 30 days here, so monthsToMilliseconds(1) is 2,592,000,000.
        return $months * 30;
    }
    
    /**
     * Returns hours as milliseconds.
     * 
     * @param $hours the hours.
     */
    public static long hoursToMilliseconds(long $hours) {
        // Example: 2 hours is 2 * 60 * 60 * 1000 = 7,200,000 ms.
        return secondsToMilliseconds(minutesToSeconds(hoursToMinutes($hours)));
    }
    
    /**
     * Returns days as milliseconds.
     * 
     * @param $days the days.
     */
    public static long daysToMilliseconds(long $days) {
        return hoursToMilliseconds(daysToHours($days));
    }
    
    /**
     * Returns weeks as milliseconds.
     * 
     * @param $weeks the weeks.
     */
    public static long weeksToMilliseconds(long $weeks) {
        return daysToMilliseconds(weeksToDays($weeks));
    }
    
    /**
     * Returns months as milliseconds.
     * 
     * @param $months the months.
     */
    public static long monthsToMilliseconds(long $months) {
        return daysToMilliseconds(monthsToDays($months));
    }
    
    /**
     * Returns the seconds formatted as the string {@code hh:mm:ss}.
     * 
     * @param $value the seconds
     * @return the seconds formatted as the string
     */
    public static String formatSeconds(long $value) {
        return formatSeconds($value, "{hh}:{mm}:{ss}");
    }
    
    /**
     * Returns the seconds formatted following the specified {@code $format}.
     * <br /><br />
     * Use the following symbols to format the time.
     * <ul>
     *   <li><code>{h}</code> — hours</li>
     *   <li><code>{hh}</code> — hours with a 0 for single digit values</li>
     *   <li><code>{m}</code> — minutes</li>
     *   <li><code>{mm}</code> — minutes with a 0 for single digit values</li>
     *   <li><code>{s}</code> — seconds</li>
     *   <li><code>{ss}</code> — seconds with a 0 for single digit values</li>
     * </ul>
     * <br />
     * @param $value the time in seconds
     * @param $format the format to use to format the time
     * @return the seconds formatted as the string
     */
    public static String formatSeconds(long $value, String $format) {

        long hours = 0;
        long minutes = 0;
        long seconds = 0;

        // Integer division and remainder already truncate, so floor changes nothing. Hours are not
        // wrapped at 24: 90,061 gives 25:01:01. Negative input gives negative parts, for example
        // -61 gives 0, -1, -1.
        seconds = (long)Math.floor($value % 60);
        minutes = (long)Math.floor($value / 60);
        hours = (long)Math.floor(minutes / 60);
        minutes = minutes % 60;

        // Placeholder replacement is literal. "{hh}" does not contain "{h}" as a substring, so
        // replacing the short forms first leaves the padded forms intact.
        return $format
            .replace("{h}", String.valueOf(hours))
            .replace("{m}", String.valueOf(minutes))
            .replace("{s}", String.valueOf(seconds))
            .replace("{hh}", pad(hours))
            .replace("{mm}", pad(minutes))
            .replace("{ss}", pad(seconds));
    }
    
    /**
     * Returns the date at midnight on the first day of the current month. This
     * method is not timezone safe, meaning it will return midnight in the
     * system timezone and if a different timezone is needed, the time will have
     * to be adjusted.
     * 
     * @return the date at midnight on the first day of the current month
     */
    public static Date getBeginningOfMonth() {        
        return getBeginningOfMonthInYear(getMonth(), getYear());
    }
    
    /**
     * Returns the date at midnight precisely on midnight on the first day the 
     * specified month in the specified year. This method is not timezone safe, 
     * meaning it will return midnight in the system timezone and if a different 
     * timezone is needed, the time will have to be adjusted.
     * 
     * @param $month the month
     * @param $year the year
     * @return date represented by the month and year at midnight on the first
     * day of the month in the system timezone
     */
    public static Date getBeginningOfMonthInYear(int $month, int $year) {
        
        // The fields are set in the current default time zone. The month is 0-based, so (0, 2001)
        // gives 1 January 2001 at 00:00:00.000.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.MONTH, $month);
        calendar.set(Calendar.YEAR, $year);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));

        return calendar.getTime();
        
    }
    
    /**
     * Returns the date exactly the end of the current month.
     * 
     * @return the date at the last milliseconds of the current month
     */
    public static Date getEndOfMonth() {        
        return getEndOfMonthInYear(getMonth(), getYear());
    }
    
    /**
     * Returns the date exactly at the end the specified month in the specified 
     * year.
     * 
     * @param $month the month
     * @param $year the year
     * @return date represented by the month and year at the last millisecond
     * of the last day of the month in the system timezone
     */
    public static Date getEndOfMonthInYear(int $month, int $year) {
        
        Calendar calendar = Calendar.getInstance();

        // start from the first day so a short target month does not roll over
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, $month);
        calendar.set(Calendar.YEAR, $year);
        // The maximum is taken for the target month, so February of a leap year ends on the 29th
        // at 23:59:59.999.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));

        return calendar.getTime();
        
    }
    
    /**
     * Formatters are cached per pattern string and never evicted, so each distinct pattern adds
     * one entry. A SimpleDateFormat takes the default time zone when it is built, so setTimeZone
     * does not change formatters that are already cached.
     */
    private static final Map<String, SimpleDateFormat> _formatters = Maps.newLinkedHashMap();
    
    public static String format(String $format) {
        return format($format, new Date());
    }
    
    public static String format(String $format, Date $date) {
        
        if (_formatters.containsKey($format) == false) {
            _formatters.put($format, new SimpleDateFormat($format));
        }
        
        return _formatters.get($format).format($date);
        
    }
    
    public static Date parse(String $format, String $string) throws ParseException {
        
        // An invalid pattern throws IllegalArgumentException from the constructor, and nothing is
        // cached.
        if (_formatters.containsKey($format) == false) {
            _formatters.put($format, new SimpleDateFormat($format));
        }
        
        // The formatter is lenient by default and parses from the start of $string. It throws
        // ParseException when the start does not match.
        return _formatters.get($format).parse($string);
        
    }
    
    /**
     * Pad the number with a 0 to make the number value 2 characters long.
     * 
     * @param $number The number to pad with 0.
     * @return Padded number in the form of a string.
     */
    private static String pad(long $number) {
        // This pads to at least two characters and leaves longer values as they are: 5 gives "05"
        // and 123 gives "123".
        return pad($number, 1);
    }
    
    /**
     * Pad the number with 0s to make the number value {@code $zeroes + 1}
     * characters long.
     * 
     * @param $number The number to pad with 0.
     * @return Padded number in the form of a string.
     */
    private static String pad(long $number, int $zeroes) {
        String returnValue = String.valueOf($number);
        int returnValueLength = $zeroes + 1;
        
        while(returnValue.length() < returnValueLength) {
            returnValue = "0" + returnValue;
        }
        
        return returnValue;
    }

    /**
     * Take a snapshot of the current time. Will be RETAINED until called again.
     */
    public static void takeTimeSnapshot() {
        
        // Get calendar set to current date and time
        Calendar calendar = Calendar.getInstance();
        
        int intHour = calendar.get(Calendar.HOUR_OF_DAY);
        
        // Hours 13 to 23 become 1 to 11. Hour 0 stays 0 and is padded to "00", and hour 12 stays
        // 12. AM_PM is read separately, so noon shows as 12 PM.
        if (intHour > 12) {
            intHour = intHour - 12;
        }
        
        
        // NOTE: +1 on month to move from 0 range to 1 to 12 range 
        _year = String.valueOf(calendar.get(Calendar.YEAR));
        _month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        _dayOfMonth = String.valueOf(calendar.get(Calendar.DATE));
        _amOrPM = calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        _hour = assureNumberStringIsTwoUnitsAndReturn(String.valueOf(intHour));
        _minute = assureNumberStringIsTwoUnitsAndReturn( 
        	String.valueOf(calendar.get(Calendar.MINUTE)));
        _seconds = assureNumberStringIsTwoUnitsAndReturn( 
                String.valueOf(calendar.get(Calendar.SECOND)));

        // This resets the baseline, so the getElapsed* methods measure from this snapshot.
        _nanosecondTimestamp = System.nanoTime();
        
    }
    
    /**
     * Year as a String.
     * 
     * @return String year
     */
    public static String getYearAsString() {
        return _year;
    }

    /**
     * Attempts to parse the year as an int.
     * @return the year as an int or exception is thrown
     *
     * @throws NumberFormatException if the year is not an int or not valid for
     * some other reason
     */
    public static int getYearAsInt() {
        return Integer.parseInt(getYearAsString());
    }


    /**
     * Returns the month stored as a String. This is a number representation of
     * the month, which is one greater than what Calendar uses to represent the 
     * month (January as an example is represented in Calendar by 0).
     * 
     * @return the month between 1-12 as a String
     */
    public static String getMonthAsString() {
        return _month;
    }
    
    public static String getMonthName() {
        // The snapshot month is 1-based, so 1 is subtracted to index MONTHS.
        return MONTHS[Integer.parseInt(getMonthAsString()) - 1];
    }

    /**
     * Returns the month stored as an int. This is a number representation of
     * the month, which is one greater than what Calendar uses to represent the 
     * month (January as an example is represented in Calendar by 0).
     * 
     * @return the month between 1-12 as an int or exception is thrown
     *
     * @throws NumberFormatException if the month is not an int or not valid for
     * some other reason
     */
    public static int getMonthAsInt() {
        return Integer.parseInt(getMonthAsString());
    }

    /**
     * Returns the day of the month as a String. This is the one-based day-of-
     * the-month.
     * 
     * @return the day-of-the-month as a String
     */
    public static String getDayOfMonthAsString() {
        return _dayOfMonth;
    }

    /**
     * Returns the day of the month as an int. This is the one-based day-of-
     * the-month.
     * 
     * @return the day-of-the-month as an int
     */
    public static int getDayOfMonthAsInt() {
        return Integer.parseInt(getDayOfMonthAsString());
    }

    /**
     * Returns the am or pm marker for the last snap shot taken.
     * 
     * @return am or pm as a String
     */
    public static String getAMOrPM() {
        return _amOrPM;
    }
    
    /**
     * Returns the hour on a 12 hour clock as a two digit String.
     * <br /><br />
     * NOTE: The hour will be "00" for 12 AM and "12" for 12 PM.
     * 
     * @return String representation of the hour
     */
    public static String getHourAsString() {
        return _hour;
    }
    
    /**
     * Returns the minutes using a 2 digit unit if less than 10... and the
     * minute digit is returned exactly if greater than 10.
     * <br /><br />
     * Examples ... "01", "03", "12", "59", etc
     * 
     * @return String representation of the minutes
     */
    public static String getMinuteAsString() {
        return _minute;
    }

    /**
     * Returns the seconds using a 2 digit unit if less than 10, otherwise the
     * digit is returned exactly if greater than or equal to 10.
     * <br /><br />
     * Examples ... "01", "03", "12", "59", etc
     * @return String representation of the seconds
     */
    public static String getSecondsAsString() {
        return _seconds;
    }
    
    public static int getElapsedWholeHours() {
        return getElapsedWholeMinutes() / NUMBER_OF_MINUTES_IN_A_HOUR;
    }
    
    public static int getElapsedWholeMinutes() {
        return getElapsedWholeSeconds() / NUMBER_OF_SECONDS_IN_A_MINUTE;
    }

    public static int getElapsedWholeSeconds() {
        // The nanosecond difference is truncated to whole seconds before the int cast. Minutes and
        // hours then truncate further, for example 3,725 s gives 62 minutes and 1 hour.
        return (int) ((System.nanoTime() - _nanosecondTimestamp) / 1000000000);
    }

    /**
     * This reads the clock afresh and leaves the snapshot fields and the elapsed baseline
     * untouched. returnPrettyFormattedTitlePrefix uses the snapshot instead.
     */
    public static String getElapsedTimePrettyFormattedTitlePrefixForHourMinuteSeconds(String $title) {
        
        Calendar calendar = Calendar.getInstance();
        
        int intHour = calendar.get(Calendar.HOUR_OF_DAY);
        
        if (intHour > 12) {
            intHour = intHour - 12;
        }
        
        // NOTE: +1 on month to move from 0 range to 1 to 12 range 
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String dayOfMonth = String.valueOf(calendar.get(Calendar.DATE));
        String amOrPM = calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM";
        String hour = assureNumberStringIsTwoUnitsAndReturn(String.valueOf(intHour));
        String minute = assureNumberStringIsTwoUnitsAndReturn( 
            String.valueOf(calendar.get(Calendar.MINUTE)));
        String seconds = assureNumberStringIsTwoUnitsAndReturn( 
                String.valueOf(calendar.get(Calendar.SECOND))); 
        
        // Pretty format date string... ex: Word_at_01-02-06-PM_of_2-10-2001
        return $title + "_at_" + hour + "-" + minute + "-" + seconds + "-" + amOrPM + 
                "_of_" + dayOfMonth + "-" + month + "-" + year;
        
    }
    
    private static String assureNumberStringIsTwoUnitsAndReturn(String $numberString) {
        
        // Only single-character strings gain a leading zero. Longer strings are returned
        // unchanged.
        if ($numberString.length() <= 1) {
            // If length is 1, then we want to add a 0 at the beginning
            $numberString = "0" + $numberString;
        }
        
        return $numberString;
        
    }
    
    /**
     * Pretty formatted title prefix in the following example, where
     * _hour, _second, _minute, _amOrPM, _dayOfMonth, etc. stand for an actual 
     * time recording value.
     * <br /><br />
     * Word_at_01-02-06-PM_of_2-10-2001
     * <br /><br />
     * Notice:
     * 01 = hour
     * 02 = minute (notice the 2 units)
     * 06 = seconds (notice the 2 units)
     * PM = AM or PM
     * 2 = day of month
     * 10 = month (notice this is one higher than Java month value representation)
     * 2001 = year
     * 
     * @param $title The name of something.
     * @return A pretty time format title prefix.
     */
    public static String returnPrettyFormattedTitlePrefix(String $title) {
        // Pretty format date string... ex: Word_at_01-02-06-PM_of_2-10-2001
        return $title + "_at_" + _hour + "-" + _minute + "-" + 
            _seconds + "-" + _amOrPM + "_of_" + _dayOfMonth + "-" + _month 
                + "-" + _year;
    }
    
    /**
     * Returns number of hours from all time.
     */
    public static int returnNumberOfHoursFromSeconds(int $seconds) {
        // Integer division already truncates, so floor adds nothing. For example, 7,199 gives 1.
        return (int)
            Math.floor($seconds / NUMBER_OF_SECONDS_IN_A_HOUR); 
    }
    
    /**
     * Returns number of minutes from all time.
     */
    public static int returnNumberOfMinutesFromSeconds(int $seconds) {
        return (int)
            Math.floor($seconds / NUMBER_OF_SECONDS_IN_A_MINUTE); 
    }
    
    /**
     * Returns the total number of seconds from the components passed in.
     */
    public static int returnSecondsFromTime(
            int $seconds, int $minutes, int $hours, int $days, 
            int $weeks, int $months, int $years) {
        // All arithmetic is int. A month counts 28 days (2,419,200 s) and a year counts 12 of
        // those (29,030,400 s). For example, 73 years is 2,119,219,200, but 74 years exceeds
        // Integer.MAX_VALUE and wraps negative.
        return $seconds + 
            ($minutes * NUMBER_OF_SECONDS_IN_A_MINUTE) + 
            ($hours * NUMBER_OF_SECONDS_IN_A_HOUR) + 
            ($days * NUMBER_OF_SECONDS_IN_A_DAY) + 
            ($weeks * NUMBER_OF_SECONDS_IN_A_WEEK) + 
            ($months * NUMBER_OF_SECONDS_IN_A_MONTH) + 
            ($years * NUMBER_OF_SECONDS_IN_A_YEAR);                
    }

    /**
     * Returns the zero-based index of the given month name (January is 0,
     * December is 11), or -1 if the name is not a known month.
     */
    public static int returnMonthIndexFromString(String $month) {
        // The match is exact and case-sensitive, so "january" gives -1.
        return Arrays.asList(MONTHS).indexOf($month);
    }
    
    /**
     * Returns the month name for the zero-based month index (0 is January,
     * 11 is December).
     * <br /><br />
     * An index past the last month is clamped to December.
     */
    public static String returnStringMonthFromMonthIndex(int $monthIndex) {
        
        // Only the upper bound is clamped. A negative index still throws
        // ArrayIndexOutOfBoundsException.
        if ($monthIndex > MONTHS.length - 1) {
            $monthIndex = MONTHS.length - 1;
        }
        
        return MONTHS[$monthIndex];
        
    }
    
    /**
     * month starts at 1-12 (non-standard), day starts at 1-30+, and
     * year of course starts at normal.
     */
    public static String returnPrettyDateFormatWithDelineator(String $delineator,
            int $month, int $day, int $year) {
        
        String day = String.valueOf($day);
        String month = String.valueOf($month);
        String year = String.valueOf($year);
        
        // The output is month first, then day, then year: ("-", 3, 7, 2001) gives "03-07-2001".
        // The year is not padded.
        if (day.length() < 2) {
            day = "0" + day;
        }
        if (month.length() < 2) {
            month = "0" + month;
        }
        
        return month + $delineator + day + $delineator + year;
        
    }
    
    /**
     * Returns time value in the format hours:minutes:seconds. Seconds is 
     * expected as input.
     * <br /><br />
     * Examples: 
     * 10 becomes 00:00:10
     * 65 becomes 00:01:05
     * 125 becomes 00:02:05
     */
    public static String returnPrettyTimeWithDelineator(String $delineator, int $numberOfSeconds) {
        // These literals must equal HOUR, MINUTE and SECOND, and SECOND is "seconds". Hours are
        // total hours, so 90,061 gives "25:01:01".
        return returnFormattedStringToTimeValueOfType("hour", $numberOfSeconds) + $delineator
            + returnFormattedStringToTimeValueOfType("minute", $numberOfSeconds) + $delineator
            + returnFormattedStringToTimeValueOfType("seconds", $numberOfSeconds);
    }
    
    /**
     * Returns the hour, minute, or second of a time value represented as a
     * String of two time-units from the $numberOfSeconds.
     * <p />
     * Parameter $numberOfSeconds is expected as input, but the timeValueType
     * can be minute, hour, or seconds in order to get the proper time unit 
     * value.
     * <br /><br />
     * Examples: 
     * 10 is 00:00:10 return minute if required.
     * 65 is 00:01:05 return minute if required.
     * 125 is 00:02:05 return minute if required.
     */
    public static String returnFormattedStringToTimeValueOfType(String $timeValueType, 
                                                                int $timeValue) {
        // An unrecognised type falls through and returns the empty string.
        String returnFormattedTime = "";
        
        // Get the "seconds" (the seconds of that minute of that hour, when seconds range only from 0 to 59)
        // 1 hour and 3 minutes and 5 seconds = 3,785 total seconds.  So we need to mod the seconds by 60
        // and then floor to get only whole seconds.  Then we have the 0-59 range for just the seconds part.
        if ($timeValueType.equalsIgnoreCase(SECOND)) {
            // floor on an int is a no-op, and round then yields a long. For example, 3,785 % 60
            // gives 5, shown as "05".
            returnFormattedTime = formatSingleTimeValueToStandardRepresentation(
                String.valueOf(Math.round(Math.floor($timeValue) % NUMBER_OF_SECONDS_IN_A_MINUTE)));  
        }
        else if ($timeValueType.equalsIgnoreCase(MINUTE)) {  
            // Get the "minutes" (the minutes of that hour...)
            returnFormattedTime = formatSingleTimeValueToStandardRepresentation(
                String.valueOf(Math.round(Math.floor(($timeValue / NUMBER_OF_SECONDS_IN_A_MINUTE)
                    % NUMBER_OF_MINUTES_IN_A_HOUR))));                 
        }
        else if ($timeValueType.equalsIgnoreCase(HOUR)) {     
            // Get the total "hours from time" (the hours from all time)
            returnFormattedTime = formatSingleTimeValueToStandardRepresentation(
                String.valueOf(Math.round(Math.floor($timeValue / NUMBER_OF_SECONDS_IN_A_HOUR))));                  
        }
        
        return returnFormattedTime;
    }
    
    /**
     * Intercepts a possible number from 0-9, which are of course 1 character
     * long, and makes the number 2 characters long at a minimum. So a number
     * like 2, because it is a single character, becomes "02". A number like 10
     * is already double unit length, so it becomes "10".
     */
    private static String formatSingleTimeValueToStandardRepresentation(String $timeString) {
        if ($timeString.length() <= 1) $timeString = "0" + $timeString;
        return $timeString;
    }

}
