/*
 * A serializable key, value and display entry belonging to one of several lookup lists, with each
 * list identified by an int type code. getListTypeFromNode maps a list element name to that code,
 * and parseData fills key and value from warehouse location tags. Every constructor stamps
 * createDate with the current wall-clock time, so the stamp records when the object was built or
 * last restamped.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

public class AppDataItem implements Serializable {

    /**
     * The fixed serialVersionUID lets earlier serialized instances still deserialize while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -654847897168461738L;

    /**
     * Type codes 0 to 11 are plain non-final statics; the two codes after them, 12 and 13, are
     * final.
     */
    public static int CALL_STATUS = 0, CALL_TYPE = 1, PROBLEM_TYPE = 2, CLOSE_STATUS = 3,
            LABOR_TYPE = 4, USER_TYPE = 5, SOLUTION_TYPE = 6, ACTIVITY_TYPE = 7,
            WAREHOUSE_TYPE = 8, SHIP_METHOD_TYPE = 9, SHIP_DESTINATION_TYPE = 10, ORIGIN_TYPE = 11;
    public static final int PROBLEM_SUB_TYPE = 12;
    public static final int WAREHOUSE_LOCATION_TYPE = 13;
    /**
     * These tag names are final String constants because parseData uses them as switch case
     * labels.
     */
    private static final String WAREHOUSE_LOCATION_NAME = "Location";
    private static final String WAREHOUSE_LOCATION_CODE = "LocationCode";
    /**
     * List element names that getListTypeFromNode compares without regard to case.
     */
    public static String CALL_STATUS_NODE = "StatusList";
    public static String CALL_TYPE_NODE = "CallTypeKV";
    public static String PROBLEM_TYPE_NODE = "ProblemTypeKV";
    public static String CLOSE_STATUS_NODE = "CloseStatusKV";
    public static String LABOR_TYPE_NODE = "LaborList";
    public static String USER_TYPE_NODE = "UserSettings";
    public static String SOLUTION_TYPE_NODE = "SolutionKV";
    public static String ACTIVITY_TYPE_NODE = "ActivityList";
    public static String WAREHOUSE_TYPE_NODE = "WarehouseKV";
    public static String SHIP_METHOD_NODE = "ShipMethodKV";
    public static String SHIP_DESTINATION_NODE = "ShipDestinationKV";
    public static String ORIGIN_TYPE_NODE = "OriginKV";
    public static String PROBLEM_SUB_TYPE_NODE = "ProblemSubTypeKV";
    public static String WAREHOUSE_LOCATION_TYPE_NODE = "WarehouseRecord";
    private long createDate;

    private int type;
    private String key, value, display;

    /**
     * Checks node against each list name in turn, ignoring case, and returns the code of the first
     * match; for example "warehousekv" gives 8. A name that matches nothing gives -1, and a null
     * node throws NullPointerException on the first comparison.
     */
    public static int getListTypeFromNode(String node) {
        int listType = -1;

        if (node.equalsIgnoreCase(CALL_STATUS_NODE))
            listType = AppDataItem.CALL_STATUS;
        else if (node.equalsIgnoreCase(CALL_TYPE_NODE))
            listType = AppDataItem.CALL_TYPE;
        else if (node.equalsIgnoreCase(PROBLEM_TYPE_NODE))
            listType = AppDataItem.PROBLEM_TYPE;
        else if (node.equalsIgnoreCase(CLOSE_STATUS_NODE))
            listType = AppDataItem.CLOSE_STATUS;
        else if (node.equalsIgnoreCase(LABOR_TYPE_NODE))
            listType = AppDataItem.LABOR_TYPE;
        else if (node.equalsIgnoreCase(USER_TYPE_NODE))
            listType = AppDataItem.USER_TYPE;
        else if (node.equalsIgnoreCase(SOLUTION_TYPE_NODE))
            listType = AppDataItem.SOLUTION_TYPE;
        else if (node.equalsIgnoreCase(ACTIVITY_TYPE_NODE))
            listType = AppDataItem.ACTIVITY_TYPE;
        else if (node.equalsIgnoreCase(WAREHOUSE_TYPE_NODE))
            listType = AppDataItem.WAREHOUSE_TYPE;
        else if (node.equalsIgnoreCase(SHIP_METHOD_NODE))
            listType = AppDataItem.SHIP_METHOD_TYPE;
        else if (node.equalsIgnoreCase(SHIP_DESTINATION_NODE))
            listType = AppDataItem.SHIP_DESTINATION_TYPE;
        else if (node.equalsIgnoreCase(ORIGIN_TYPE_NODE))
            listType = AppDataItem.ORIGIN_TYPE;
        else if (node.equalsIgnoreCase(PROBLEM_SUB_TYPE_NODE))
            listType = PROBLEM_SUB_TYPE;
        else if (node.equalsIgnoreCase(WAREHOUSE_LOCATION_TYPE_NODE))
            listType = WAREHOUSE_LOCATION_TYPE;

        return listType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public long getCreateDate() {
        return createDate;
    }

    /**
     * Uses the current system time in milliseconds, so calling this again restamps an existing
     * item.
     */
    public void setNewCreateDate() {
        this.createDate = new Date().getTime();
    }

    public AppDataItem() {
        setNewCreateDate();
    }

    public AppDataItem(int type) {
        this.type = type;
        setNewCreateDate();
    }

    public AppDataItem(int type, String key, String value, String display) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.display = display;
        setNewCreateDate();
    }

    public void parseData(String tagName, String data) {
        // Null or empty data is stored as "", so this method never puts null into key or value.
        if (TextUtils.isEmpty(data))
            data = "";

        // No default branch exists, so tags other than the two location tags are ignored silently,
        // and a null tagName throws NullPointerException in the String switch.
        switch (tagName) {

            // LocationCode fills key and Location fills value; display is left as it was.
            case WAREHOUSE_LOCATION_CODE:
                key = data;
                break;

            case WAREHOUSE_LOCATION_NAME:
                value = data;
                break;
        }

    }

}
