/*
 * Holds one labor entry: start and end times, a labor type, a duration in minutes kept as text,
 * and a force-bill answer. toString joins the type, duration and force-bill answer with a
 * five-tilde separator, and getValuesFromString splits such a string back into those same three
 * fields. The two methods must therefore change together. Start and end times are not part of that
 * string.
 */
package com.melbeno.forza.model;

import com.melbeno.forza.util.SystemLog;

public class Labor {

    private long startTime, endTime;
    private String laborType, laborDurationInMinutes, forceBillResponse;
    /**
     * String.split treats this as a regular expression, and tildes have no special meaning there,
     * so it matches literally. A field that itself contains five tildes would split into extra
     * parts.
     */
    private static String SPLIT_SYMBOL = "~~~~~";

    public Labor() {
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getLaborType() {
        return this.laborType;
    }

    public void setLaborType(String laborType) {
        this.laborType = laborType;
    }

    public String getLaborDurationInMinutes() {
        return this.laborDurationInMinutes;
    }

    public void setLaborDurationInMinutes(String laborDurationInMinutes) {
        this.laborDurationInMinutes = laborDurationInMinutes;
    }

    public String getForceBillResponse() {
        return this.forceBillResponse;
    }

    public void setForceBillResponse(String forceBillResponse) {
        this.forceBillResponse = forceBillResponse;
    }

    public boolean isForceBill() {
        // True for "Y" in either case and false for anything else; a null answer throws
        // NullPointerException.
        if (getForceBillResponse().equalsIgnoreCase("Y")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {   //This string is expected to be in a format that
        //  getValuesFromString can pull data back out
        String returnStr = getLaborType() + SPLIT_SYMBOL + getLaborDurationInMinutes() + SPLIT_SYMBOL + getForceBillResponse();
        // For example, type "Travel", duration "30" and answer "N" give "Travel~~~~~30~~~~~N". A
        // null field becomes the text "null", which reads back as the string "null".
        return returnStr;
    }

    public void getValuesFromString(String val) {
        // This should be the opposite of the toString() method
        int val_index = 0;
        try {
            // split drops trailing empty parts, so "Travel~~~~~30~~~~~" sets only type and
            // duration and leaves the force-bill answer unchanged. Parts after the third are
            // ignored.
            String[] values = val.split(SPLIT_SYMBOL);
            for (String item : values) {
                if (val_index == 0) {
                    // labor Type
                    setLaborType(item);
                } else if (val_index == 1) {
                    // Labor duration in minutes
                    setLaborDurationInMinutes(item);
                } else if (val_index == 2) {
                    //Force Bill response
                    setForceBillResponse(item);
                }
                val_index++;
            }
        } catch (Exception ex) {
            // A failure, including a null val, is only logged. Fields already set before the
            // failure keep their new values.
            SystemLog.LogException("CompleteLaborFrag", "Unable to build added labor from stream: (" + val + ")", ex);
        }
    }

}
