/*
 * Shared data utilities: typed reads of a named column from the cursor's current row, a debug dump
 * of a cursor, a search for the row whose column matches a string, a check for a connected Wi-Fi
 * or mobile network, and an HTTP GET that returns the response body as one string. The cursor
 * readers log any failure through SystemLog and return a default value instead of throwing, so
 * callers must check for those defaults.
 */
package com.melbeno.forza.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.cursoradapter.widget.CursorAdapter;

import com.melbeno.forza.ForzaApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility functions for working with our databases / objects.
 */
public class DataHelper {



    /**
     * Reads from whatever row the cursor is on now, so the caller must position it first; any
     * exception from the lookup or the read is logged and "" is returned.
     */
    public static String getCursorStringValue(Cursor _cursor, String _columnName) {
        String value = "";

        try {
            value = _cursor.getString(_cursor.getColumnIndex(_columnName));
        }
        catch(Exception ex) {
            SystemLog.LogException("DataHelper", "Unable to get cursor string value for column: " + _columnName, ex);
        }
        return value;
    }



    /**
     * Same pattern, but -1 marks failure, so a stored -1 cannot be told apart from a failed read;
     * the double and int readers below work the same way.
     */
    public static long getCursorLongValue(Cursor _cursor, String _columnName) {
        long value = -1;

        try {
            value = _cursor.getLong(_cursor.getColumnIndex(_columnName));
        }
        catch(Exception ex) {
            SystemLog.LogException("DataHelper", "Unable to get cursor long value for column: " + _columnName, ex);
        }
        return value;
    }



    public static double getCursorDoubleValue(Cursor _cursor, String _columnName) {
        double value = -1;

        try {
            value = _cursor.getDouble(_cursor.getColumnIndex(_columnName));
        }
        catch(Exception ex) {
            SystemLog.LogException("DataHelper", "Unable to get cursor double value for column: " + _columnName, ex);
        }
        return value;
    }



    public static int getCursorIntValue(Cursor _cursor, String _columnName) {
        int value = -1;

        try {
            value = _cursor.getInt(_cursor.getColumnIndex(_columnName));
        }
        catch(Exception ex) {
            SystemLog.LogException("DataHelper", "Unable to get cursor int value for column: " + _columnName, ex);
        }
        return value;
    }



    /**
     * Print out the cursor object values to the log file.
     * @param _cursor
     */
    public static void printCursor(Cursor _cursor) {

        try {
            // Moves to the first row before the dump, which changes the caller's cursor position.
            _cursor.moveToFirst();
            Log.d("Cursor Object", DatabaseUtils.dumpCursorToString(_cursor));
        }
        catch(Exception ex) {
            SystemLog.LogException("DataHelper", "Unable to print cursor data", ex);
        }
    }



    /**
     * Return the position of the adapter value.  If value is not found, position 0 will be returned.
     * @param _cursor
     * @param _adapter
     * @param _valueToFind
     * @param _columnToFind
     * @return
     */
    public static int getAdapterPosition(Cursor _cursor, CursorAdapter _adapter, String _valueToFind, String _columnToFind) {
        // 0 is also the not-found result, so a match in the first row and no match look the same;
        // an empty or null value skips the search.
        int position = 0;

        if (!TextUtils.isEmpty(_valueToFind)) {
            for (int i = 0; i < _adapter.getCount(); i++) {
                // Assumes cursor rows and adapter rows line up one to one; the caller's cursor is
                // left on the matched row, or on the last row tried.
                _cursor.moveToPosition(i);

                // contentEquals makes this an exact, case-sensitive match; a failed read gives ""
                // and so never matches the non-empty value.
                if (getCursorStringValue(_cursor, _columnToFind).contentEquals(_valueToFind)) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }



    public static boolean isInternetWorking()
    {
        boolean netStat = false;

        ConnectivityManager connec =
                (ConnectivityManager) ForzaApp.getCurrentActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] info = connec.getAllNetworkInfo();

        boolean wifi = false;
        boolean mobile = false;

        // Only networks whose type name is WIFI or MOBILE, in any case, count; a connected network
        // of any other type leaves the result false.
        for (NetworkInfo  ni : info)
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) wifi = true;

            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) mobile = true;
        }

        if (wifi || mobile) netStat = true;

        return netStat;
    }



    /**
     * Blocking call, so it must run off the main thread; any exception while connecting or reading
     * is logged and swallowed, so failure returns "".
     */
    public static String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb  = new StringBuffer();

            String line = "";
            // readLine strips line terminators and none are added back, so a multi-line body comes
            // back as one joined line.
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }catch(Exception e){
            Log.d("Exception", e.toString());
        }finally{
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return data;
    }
}
