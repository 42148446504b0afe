package com.melbeno.forza.util;

import android.util.Log;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.LogTable;
import com.melbeno.forza.model.LogItem;

/**
 * This class performs system log activities such as info, error, etc
 */

public class SystemLog {

    /**
     * Tells LogTable the first save of this process is happening; it is static, so that is once
     * per process.
     */
    private static boolean init = true; // true until the first log item has been saved

    public static void LogInfo(String _tag, String _message) {
        BaseLog(LogItem.LOG_LEVEL_INFO, _tag, _message);
        Log.i(_tag, _message);
    }



    public static void LogDebug(String _tag, String _message) {
        BaseLog(LogItem.LOG_LEVEL_DEBUG, _tag, _message);
        Log.d(_tag, _message);
    }



    public static void LogWarn(String _tag, String _message) {
        BaseLog(LogItem.LOG_LEVEL_WARN, _tag, _message);
        // Warnings go to the debug logcat level, not the warn level.
        Log.d(_tag, _message);
    }



    public static void LogError(String _tag, String _message) {
        BaseLog(LogItem.LOG_LEVEL_ERROR, _tag, _message);
        Log.e(_tag, _message);
    }



    public static void LogException(String _tag, String _message, Exception _exception) {
        // The exception's message may be null, which is then appended as the text "null".
        BaseLog(LogItem.LOG_LEVEL_FATAL, _tag, _message + " " + _exception.getMessage());
        Log.e(_tag, _message + " " + _exception.getMessage());
    }



    /**
     * Used for each log event, saves it through LogTable
     * @param logLevel
     * @param source
     * @param message
     */
    private static void BaseLog(int logLevel, String source, String message){
        LogItem item = new LogItem(logLevel,source,message);

        // may need to initiate table
        LogTable.initiate(ForzaApp.getAppContext());
        LogTable.saveLogItem(item, init);
        init = false;
    }





}
