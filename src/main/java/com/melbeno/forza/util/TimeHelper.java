/*
 * Converts between epoch milliseconds and three string forms: SAP date strings counted in seconds,
 * SAP times written as hmm or hhmm, and the display forms built from DISPLAY_TIME_FORMAT and
 * DISPLAY_DATE_FORMAT. It also checks for leap years and whether a time lies on an allowed side of
 * a reference time. Each method is static and stateless, and each call builds its own
 * SimpleDateFormat.
 */
package com.melbeno.forza.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper
{
    /**
     * Twelve-hour clock with an AM/PM marker; hours are not zero-padded, minutes are.
     */
    public static final String DISPLAY_TIME_FORMAT = "h:mm a";
    
    /**
     * Month is not padded, the day is padded to two digits and the year has four digits; combined
     * strings put the time first, then a space, then this date.
     */
    public static final String DISPLAY_DATE_FORMAT = "M-dd-yyyy";
    
    /**
     * Return the date (in ms) from the specified SAP string date (in seconds).
     */
    public static long getMillisFromSAPDate(String date)
    {
        // Strings of length 0 or 1 give 0; longer ones must be all digits or parseLong throws
        // NumberFormatException.
        if (date.length() <= 1)
        {
            return 0;
        }
        
        // Seconds times 1000 gives milliseconds, so "86400" becomes 86,400,000.
        long millis = Long.parseLong(date) * 1000;
        return millis;
    }
    
    /**
     * Return the time (in ms) from the specified SAP string time.
     */
    public static long getMillisFromSAPTime(String time)
    {
        // The result is an offset from midnight, not an epoch time; any length other than 3 or 4
        // gives 0.
        long millis = 0;
        String hours = "";
        String mins = "";
        
        // time is the format hmm or hhmm
        if (time.length() == 4)
        {
            // For "1430": 14 * 3,600,000 + 30 * 60,000 = 52,200,000.
            hours = time.substring(0, 2);
            mins = time.substring(2);
            
            millis += Long.parseLong(hours) * 60 * 60 * 1000;
            millis += Long.parseLong(mins) * 60 * 1000;
        }
        else if (time.length() == 3)
        {
            // A single hour digit: "930" gives 9 * 3,600,000 + 30 * 60,000 = 34,200,000.
            hours = time.substring(0, 1);
            mins = time.substring(1);
            
            millis += Long.parseLong(hours) * 60 * 60 * 1000;
            millis += Long.parseLong(mins) * 60 * 1000;
        }
        return millis;
        
    }
    
    /**
     * Return the time (in ms) from the specified local string
     */
    public static long getMillisFromTimeDisplayString(String time)
    {
        if (TextUtils.isEmpty(time))
        {
            return 0;
        }
        
        DateFormat df = new SimpleDateFormat(TimeHelper.DISPLAY_TIME_FORMAT);
        
        Date date = null;
        
        try
        {
            date = df.parse(time);
            
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return 0;
        }
        
        // Parsing succeeded, so date is set here.
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(date);
        
        // realCal starts at the current moment, so the result is today's date at the parsed hour
        // and minute; seconds and milliseconds stay those of now. For "2:15 PM", HOUR_OF_DAY
        // becomes 14 and MINUTE becomes 15.
        Calendar realCal = Calendar.getInstance();
        realCal.set(Calendar.MINUTE, tempCal.get(Calendar.MINUTE));
        realCal.set(Calendar.HOUR_OF_DAY, tempCal.get(Calendar.HOUR_OF_DAY));
        
        return realCal.getTimeInMillis();
        
    }
    
    /**
     * Return the date/time (in ms) from the specified local string
     */
    public static long getMillisFromDateAndTimeDisplayString(String dateAndTime)
    {
        if (TextUtils.isEmpty(dateAndTime))
        {
            return 0;
        }
        
        // The pattern must match what getDateAndTimeDisplayString writes, so its strings parse
        // back to the same minute.
        DateFormat df = new SimpleDateFormat(TimeHelper.DISPLAY_TIME_FORMAT + " "
                + TimeHelper.DISPLAY_DATE_FORMAT);
        
        Date date = null;
        
        try
        {
            date = df.parse(dateAndTime);
            
        }
        catch (ParseException e)
        {
            SystemLog.LogException("TimeHelper", "Unable to parse time from display string:"
                    + dateAndTime, e);
            e.printStackTrace();
        }
        
        Calendar tempCal = Calendar.getInstance();
        tempCal.setTime(date);
        
        return tempCal.getTimeInMillis();
        
    }
    
    public static String getDateAndTimeDisplayString(long dateAndTimeInMs)
    {
        // Formats in the default time zone; seconds and milliseconds are dropped.
        DateFormat df = new SimpleDateFormat(DISPLAY_TIME_FORMAT + " " + DISPLAY_DATE_FORMAT);
        
        Date date = new Date(dateAndTimeInMs);
        
        return df.format(date);
    }
    public static String getDateAndTimeDisplayStringForLog(long dateAndTimeInLogMs)
    {
        // The "H" field is 24-hour, so 1 AM and 1 PM print differently.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
        
        Date date = new Date(dateAndTimeInLogMs);
        
        return df.format(date);
    }
    public static boolean isLeapYear(int year)
    {
        // Only YEAR is changed, so month and day come from the current date; a year with more than
        // 365 days in this calendar counts as leap.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        return cal.getActualMaximum(Calendar.DAY_OF_YEAR) > 365;
    }
    
    /**
     * isFuture allows times after dateMilliSecs and isPast allows times before it; an equal time
     * always passes. With both false only the exact time passes; with isFuture false, 5000 against
     * 4000 fails.
     */
    public static boolean validateTime(long timeToValidate, long dateMilliSecs, boolean isFuture,
            boolean isPast)
    {
        if (!isFuture && timeToValidate > dateMilliSecs)
        {
            return false;
        }
        
        if (!isPast && timeToValidate < dateMilliSecs)
        {
            return false;
        }
        
        return true;
    }
}
