package com.melbeno.forza.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melbeno.forza.ForzaApp;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helper class for working with string values.
 */
public class StringHelper {

    private static final String TAG = "StringHelper";
    public static final String NOT_SET = "Not Set";
    private static final String LAYOUT = "lay_";
    private static final String CONTAINER = "cont_";

    private static final String TRUE_BOOL = "Y";
    private static final String FALSE_BOOL = "N";

    public static String[] concat(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        String[] c= new String[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }


    /**
     * Populate the various database textview objects
     * @param viewParent
     * @param textViewTag
     * @param msg
     */
    public static void populateViewData(View viewParent, String textViewTag, String msg) {
        // A null msg hides only the container; the text view and layout keep their state.
        if(msg != null)
        {
            // Tags containing TIME hold epoch values: "-1" shows NOT_SET and other values except
            // "0" are formatted; non-numeric text throws NumberFormatException.
            if (textViewTag.toUpperCase().contains("TIME") && !msg.equals("0")) {
                TextView tv = viewParent.findViewWithTag(textViewTag);
                if (tv != null) {
                    if (msg.equals("-1")) {
                        tv.setText(NOT_SET);
                    } else {
                        tv.setText(TimeHelper.getDateAndTimeDisplayString(Long.parseLong(msg)));
                    }
                    tv.setVisibility(View.VISIBLE);
                }
                LinearLayout layout = viewParent.findViewWithTag(LAYOUT + textViewTag);
                // The layout is shown only when its text view exists.
                if (layout != null && tv != null) {
                    layout.setVisibility(View.VISIBLE);
                }

                LinearLayout container = viewParent.findViewWithTag(CONTAINER + textViewTag);
                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Empty values and TIME tags with "0" fall to the hide branch below.
                if (!TextUtils.isEmpty(msg) && !textViewTag.toUpperCase().contains("TIME")) {
                    TextView tv = viewParent.findViewWithTag(textViewTag);
                    if (tv != null) {
                        String display = msg.equals("-1") ? NOT_SET : msg;
                        tv.setText(display);
                        tv.setVisibility(View.VISIBLE);
                    }
                    LinearLayout layout = viewParent.findViewWithTag(LAYOUT + textViewTag);
                    if (layout != null && tv != null) {
                        layout.setVisibility(View.VISIBLE);
                    }

                    LinearLayout container = viewParent.findViewWithTag(CONTAINER + textViewTag);
                    if (container != null) {
                        container.setVisibility(View.VISIBLE);
                    }
                } else {
                    TextView tv = viewParent.findViewWithTag(textViewTag);
                    if (tv != null) {
                        tv.setText(msg);
                        tv.setVisibility(View.GONE);
                    }
                    LinearLayout layout = viewParent.findViewWithTag(LAYOUT + textViewTag);
                    if (layout != null && tv != null) {
                        layout.setVisibility(View.GONE);
                    }

                    LinearLayout container = viewParent.findViewWithTag(CONTAINER + textViewTag);
                    if (container != null) {
                        container.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            LinearLayout container = viewParent.findViewWithTag(CONTAINER + textViewTag);
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }



    /**
     * This will create a valid in clause from a string array.
     *
     * @param _inClauseIds
     * @return
     */
    public static String createSQLInFromArray(int[] _inClauseIds)
    {
        // An empty array yields "()", which SQLite rejects in an IN clause.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("(");

        for (int i = 0; i < _inClauseIds.length; i++)
        {
            stringBuilder.append(_inClauseIds[i]);
            if (i < _inClauseIds.length - 1)
            {
                stringBuilder.append(",");
            }
        }

        stringBuilder.append(")");

        return stringBuilder.toString();
    }



    /**
     * Get an integer from a string.
     * @param _value
     * @return
     */
    public static int getIntFromString(String _value) {
        // Returns -1 for unparseable input, the same as a parsed -1; a null input also throws
        // NumberFormatException and gives -1.
        try {
            return Integer.parseInt(_value);
        }
        catch(NumberFormatException ex) {
            return -1;
        }
    }



    /**
     * Get a float from a string.
     * @param _value
     * @return
     */
    public static float getFloatFromString(String _value) {
        try {
            return Float.parseFloat(_value);
        }
        catch(NumberFormatException ex) {
            return -1;
        }
    }



    /**
     * Get a double from a string.
     * @param _value
     * @return
     */
    public static double getDoubleFromString(String _value) {
        try {
            return Double.parseDouble(_value);
        }
        catch(NumberFormatException ex) {
            return -1;
        }
    }



    /**
     * Returns a long value from a string.
     * @param _value
     * @return
     */
    public static long getLongFromString(String _value) {
        try {
            return Long.parseLong(_value);
        }
        catch(NumberFormatException ex) {
            return -1;
        }
    }



    /**
     * Returns a boolean value from a string.
     * @param _value
     * @return
     */
    public static boolean getBoolFromString(String _value) {

        if (_value == null) {
            return false;
        }

        // Only an exact "Y" is true; "y" and anything else are false.
        return _value.equals(TRUE_BOOL) ? true : false;
    }



    /**
     * Check to make sure the edit text is filled in
     * @return true/false
     */
    public static boolean validateInput(EditText editText, int minLength, String errMsg) {
        String input = editText.getText().toString();

        boolean success = !TextUtils.isEmpty(input);

        // The length check only applies above 1, since non-empty already covers a minimum of 1.
        if (minLength > 1) {
            if (input.length() < minLength) {
                success = false;
            }
        }

        if (success) {
            editText.setError(null);
        }
        else {
            editText.setError(errMsg);
        }

        return success;
    }



    /**
     * Return a currency string from a double value based on the default locale.
     *
     * @param _value
     * @return
     */
    public static String getCurrencyFromDouble(double _value) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            return format.format(_value);
        }
        catch(Exception ex) {
            SystemLog.LogException("StringHelper", "Currency Formatter", ex);
        }

        return "";
    }



    /**
     * Get the last character of the string
     * @param _string
     * @return
     */
    public static String getLastCharacter(String _string) {

        if (TextUtils.isEmpty(_string)) {
            return "";
        }

        return _string.substring(_string.length() - 1);
    }



    /**
     * Parse the string to format the phone number.
     *
     * @param phoneNumber
     * @return
     */
    public static String formatPhoneNumber(String phoneNumber)
    {
        // Numbers under 10 characters give "N/A"; any dash means the input is returned as is.
        if (phoneNumber == null || phoneNumber.length() == 0 || phoneNumber.length() < 10)
        {
            return "N/A";
        }
        else if (phoneNumber.contains("-"))
        {
            return phoneNumber;
        }
        else if(phoneNumber.length() == 11)
        {
            //NANP Format
            return String.format(String.format("" + phoneNumber.charAt(0)) + "-" + phoneNumber.substring(1, 4) + "-" + phoneNumber.substring(4, 7) + "-" + phoneNumber.substring(7, 11));
        }
        else
        {
            // Only the first ten characters are used, so longer numbers are cut off.
            return String.format(phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, 10));
        }
    }



    /**
     *
     * Escape text for XML
     *
     * @param xml
     * @return
     */
    public static String getEscapedXmlString(String xml){
        // Strings are immutable and these results are discarded; only htmlEncode changes the
        // returned text.
        xml.replaceAll("<", "&lt;");
        xml.replaceAll(">", "&gt;");
        xml.replaceAll("\"", "&quot;");
        xml.replaceAll("\'", "&apos;");
        xml.replaceAll("&", "&amp;");

        return TextUtils.htmlEncode(xml);
    }



    /**
     * Get Google API directions Url
     * @param origin
     * @param dest
     * @return
     */
    public static String getDirectionsUrl(LatLng origin, LatLng dest){

        // Origin of route
        String str_origin = "origin="+origin.latitude+","+origin.longitude;

        // Destination of route
        String str_dest = "destination="+dest.latitude+","+dest.longitude;

        // Sensor parameter
        String sensor = "sensor=false";

        // Travel by car
        String car = "mode=driving";

        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+sensor+"&"+ car;

        // Output format
        String output = "json";

        // Getting the API Key
        PreferenceHelper prefs = new PreferenceHelper(ForzaApp.getAppContext());
        String key = prefs.getGoogleMapsDirectionAPIKey();

        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters+"&key="+key;

        return url;
    }




    /**
     * Hide the password used in url
     * @param _url
     */
    public static String hidePasswordWithinUrlString(String _url) {
        // Masks only the first enc_pwd value and keeps any parameters after it.
        String url = _url;

        if (url.contains("enc_pwd=")) {
            try {
                int passwordNode1 = url.indexOf("enc_pwd=");
                String urlPart1 = url.substring(0, passwordNode1); // get first part of url
                // 8 is the length of "enc_pwd=".
                String urlPart2 = url.substring(passwordNode1 + 8); // get last part of url.
                int passwordNode2 = urlPart2.indexOf("&");
                if (passwordNode2 < 0) {
                    // password is the last parameter
                    url = urlPart1 + "enc_pwd=*****";
                } else {
                    url = urlPart1 + "enc_pwd=*****" + urlPart2.substring(passwordNode2);
                }
            }
            catch(Exception ex) {
                SystemLog.LogException(TAG, "Unable to parse info within url.", ex);
            }
        }

        return url;
    }




    /**
     * Get the string value for the boolean
     * @param _value
     * @return
     */
    public static String getStringFromBool(boolean _value) {
        return _value ? TRUE_BOOL : FALSE_BOOL;
    }


    /**
     * Joins two parts with the separator, leaving out an empty (or null) part; "" when both are
     * empty. Used to build addresses from their parts.
     */
    public static String joinNonEmpty(String separator, String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return TextUtils.isEmpty(second) ? "" : second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }



}
