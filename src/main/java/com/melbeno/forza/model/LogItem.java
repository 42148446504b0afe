package com.melbeno.forza.model;

import java.util.Calendar;

/**
 * One entry of the application log, stored in the log_data table by LogTable. SystemLog creates
 * one for every log call; the levels double as the AppLogFragment filter sub-menu indexes (0 there
 * means no filter).
 */
public class LogItem {

    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_FATAL = 5;

    private int level;
    private String tag;
    private String message;
    private long date;    // epoch millis

    public LogItem() {
    }

    /**
     * Builds a new log entry stamped with the current time.
     */
    public LogItem(int level, String tag, String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.date = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns the name of a log level, as written into the e-mailed log text.
     */
    public static String getLogCategoryString(int level) {
        switch (level) {
            case LOG_LEVEL_DEBUG:
                return "DEBUG";
            case LOG_LEVEL_INFO:
                return "INFO";
            case LOG_LEVEL_WARN:
                return "WARN";
            case LOG_LEVEL_ERROR:
                return "ERROR";
            case LOG_LEVEL_FATAL:
                return "FATAL";
            default:
                return "UNKNOWN";
        }
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
