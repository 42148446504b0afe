/*
 * Holds the signed-in user's profile values and permission flags, filled one tag at a time through
 * parseData from name and value text pairs. Each call first turns a bare Y or N into true or
 * false. It then matches the tag against the key constants and passes the value to the matching
 * setter. Numeric tags are turned into ints and flag tags into booleans. Unknown tags are dropped,
 * and tags can arrive in any order because each one touches only its own field. The class is
 * Serializable with a fixed version id, so whole instances can go through Java serialization.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import com.melbeno.forza.util.StringHelper;

import java.io.Serializable;

/**
 * Plain data holder: every field starts at its Java default (null, 0 or false) until a setter or
 * parseData assigns it, so callers must expect null text, zero numbers and false flags for any tag
 * that was never parsed.
 */
public class Login implements Serializable {

    /**
     * Pinned so serialized instances stay readable after compatible class changes; changing it
     * makes previously written objects fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -3188119622434225721L;

    /**
     * Tag names that the String switch in parseData matches exactly, case included; changing a
     * value here changes which incoming tag fills the field.
     */
    public static final String USER_ID = "UserID";
    public static final String EMPLOYEE_ID = "EmployeeID";
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String MAIN_WAREHOUSE = "MainWarehouse";
    public static final String CARSTOCK = "CarStock";
    public static final String BASE_LABOR = "BaseLabor";
    public static final String DEFAULT_LABOR = "DefaultLabor";
    public static final String LABOR_INCREMENT = "LaborIncrement";
    public static final String LABOR_MIN = "LaborMin";
    public static final String RESOLUTION_MIN = "ResolutionMin";
    public static final String SUSPECT_METER = "SuspectMeter";
    public static final String INVALID_ITEM = "InvalidItem";
    /**
     * Tags with the U_ prefix set boolean permission flags, except the two default-ship tags at
     * the end of this list, which are stored as text.
     */
    public static final String ALLOW_JOB_QUEUE = "U_job_queue";
    public static final String ALLOW_ADD_LABOR = "U_add_labor";
    public static final String ALLOW_WAREHOUSE_TRANSFER = "U_ind_ordering";
    public static final String ALLOW_REQUEST_APPROVAL = "U_rqst_approval";
    public static final String ALLOW_TECH_LOG = "U_tech_log";
    public static final String ALLOW_SUPPLY_DELIVERY = "U_sup_delivery";
    public static final String ALLOW_EQUIPMENT_RETAG = "U_equip_retag";
    public static final String ALLOW_PARTS_DEST = "U_parts_dest";
    public static final String ALLOW_PARTS_ORIGIN = "U_parts_origin";
    public static final String ALLOW_SALES_ORDER = "U_sales_order";
    public static final String ALLOW_INVALID_ORDER = "U_invld_order";
    public static final String ALLOW_TECH_MILES = "U_tech_miles";
    public static final String ALLOW_TECH_LOCATE = "U_tech_loc";
    public static final String ALLOW_TECH_TRANSFER = "U_team_inv";
    public static final String ALLOW_SERVICE_COPIES = "U_svc_copies";
    public static final String ALLOW_METER_ROLL = "U_meter_roll";
    public static final String ALLOW_SELECT_WAREHOUSE = "U_selct_whse";
    public static final String ALLOW_METER_READING = "U_meter_req";
    public static final String ALLOW_PHONE = "U_phone";
    /**
     * Not a flag despite sitting among them: its value is stored as text in passedSessionId.
     */
    public static final String SESSION_ID = "SessionID";
    public static final String ALLOW_TO_FORWARD_CALL = "U_forward";
    public static final String ALLOW_TO_CANCEL_CALL = "U_cancel";
    public static final String ALLOW_TO_VIEW_MANAGER_QUEUE = "U_mngr_view";
    public static final String ALLOW_TO_CREATE_CALL = "U_Create_Call";
    public static final String DEFAULT_SHIP_DESTINATION = "U_DefShipDest";
    public static final String DEFAULT_SHIP_METHOD = "U_DefShipMthd";

    /**
     * Profile values are kept as the text that arrived, except the three int fields below.
     */
    private String userID;
    private String EmployeeID;
    private String firstName;
    private String lastName;
    private String carStock;
    private String mainWarehouse;
    private String defaultShipDestination;
    private String defaultShipMethod;
    private String baseLabor;
    /**
     * laborMin, laborIncrement and resolutionMin are the only numeric fields; baseLabor and
     * defaultLabor stay as strings, so any arithmetic on those needs its own parsing.
     */
    private int laborMin;
    private int laborIncrement;
    private String defaultLabor;
    private String invalidItem;
    private int resolutionMin;
    private String suspectMeter;


    /**
     * Permission flags, each false until parseData sees its tag with a value that parses as true.
     */
    private boolean allowJobQueue;
    private boolean allowAddLabor;
    private boolean allowWarehouseTransfer;
    private boolean allowRequestApproval;
    private boolean allowTechLog;
    private boolean allowSupplyDelivery;
    private boolean allowEquipmentRetag;
    private boolean allowPartsDest;
    private boolean allowPartsOrigin;
    private boolean allowSalesOrder;
    private boolean allowInvalidOrder;
    private boolean allowTechMiles;
    private boolean allowTechLocate;
    private boolean allowTechTransfer;
    private boolean allowSelectWarehouse;
    private boolean allowServiceCopies;
    private boolean allowMeterRoll;
    private boolean allowMeterReading;
    private boolean allowPhone;
    private String passedSessionId;
    private boolean allowToForwardCall;
    private boolean allowToCancelCall;
    private boolean allowToViewManagerQueue = false;
    private boolean allowToCreateCall;


    public String getDefaultShipMethod(){
        return defaultShipMethod;
    }
    public void setDefaultShipMethod(String shipMethod){
        defaultShipMethod = shipMethod;
    }

    public String getDefaultShipDestination(){
        return defaultShipDestination;
    }
    public void setDefaultShipDestination(String shipDestination){
        defaultShipDestination = shipDestination;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getEmployeeID() {
        return EmployeeID;
    }

    public void setEmployeeID(String employeeID) {
        EmployeeID = employeeID;
    }

    /**
     * Holds the SessionID tag's value exactly as parseData passed it, after the Y/N conversion.
     */
    public String getPassedSessionId() {
        return passedSessionId;
    }

    public void setPassedSessionId(String passedSessionId) {
        this.passedSessionId = passedSessionId;
    }

    public String getCarStock() {
        return carStock;
    }

    public void setCarStock(String carStock) {
        this.carStock = carStock;
    }

    public String getMainWarehouse() {
        return mainWarehouse;
    }

    public void setMainWarehouse(String mainWarehouse) {
        this.mainWarehouse = mainWarehouse;
    }

    public String getBaseLabor() {
        return baseLabor;
    }

    public void setBaseLabor(String baseLabor) {
        this.baseLabor = baseLabor;
    }

    public String getDefaultLabor() {
        return defaultLabor;
    }

    public void setDefaultLabor(String defaultLabor) {
        this.defaultLabor = defaultLabor;
    }

    /**
     * Returns the last value set, or 0 if LaborIncrement was never parsed; a missing tag and an
     * explicit zero look the same here.
     */
    public int getLaborIncrement() {
        return laborIncrement;
    }

    public void setLaborIncrement(int laborIncrement) {
        this.laborIncrement = laborIncrement;
    }

    public int getLaborMin() {
        return laborMin;
    }

    public void setLaborMin(int laborMin) {
        this.laborMin = laborMin;
    }

    public String getInvalidItem() {
        return invalidItem;
    }

    public void setInvalidItem(String invalidItem) {
        this.invalidItem = invalidItem;
    }

    public int getResolutionMin() {
        return resolutionMin;
    }

    public void setResolutionMin(int resolutionMin) {
        this.resolutionMin = resolutionMin;
    }

    public String getSuspectMeter() {
        return suspectMeter;
    }

    public void setSuspectMeter(String suspectMeter) {
        this.suspectMeter = suspectMeter;
    }

    //
    // Forza Parameters
    //

    public boolean isAllowTechLog() {
        return allowTechLog;
    }

    public void setAllowTechLog(boolean allowTechLog) {
        this.allowTechLog = allowTechLog;
    }

    public boolean isAllowEquipmentRetag() {
        return allowEquipmentRetag;
    }

    public void setAllowEquipmentRetag(boolean allowEquipmentRetag) {
        this.allowEquipmentRetag = allowEquipmentRetag;
    }

    public boolean isAllowJobQueue() {
        return allowJobQueue;
    }

    public void setAllowJobQueue(boolean allowJobQueue) {
        this.allowJobQueue = allowJobQueue;
    }

    public boolean isAllowAddLabor() {
        return allowAddLabor;
    }

    public void setAllowAddLabor(boolean allowAddLabor) {
        this.allowAddLabor = allowAddLabor;
    }

    public boolean isAllowWarehouseTransfer() {
        return allowWarehouseTransfer;
    }

    public void setAllowWarehouseTransfer(boolean allowWarehouseTransfer) {
        this.allowWarehouseTransfer = allowWarehouseTransfer;
    }

    public boolean isAllowRequestApproval() {
        return allowRequestApproval;
    }

    public void setAllowRequestApproval(boolean allowRequestApproval) {
        this.allowRequestApproval = allowRequestApproval;
    }

    public boolean isAllowPartsDest() {
        return allowPartsDest;
    }

    public void setAllowPartsDest(boolean allowPartsDest) {
        this.allowPartsDest = allowPartsDest;
    }

    public boolean isAllowTechMiles() {
        return allowTechMiles;
    }

    public void setAllowTechMiles(boolean allowTechMiles) {
        this.allowTechMiles = allowTechMiles;
    }
    public boolean isAllowSupplyDelivery() {
        return allowSupplyDelivery;
    }

    public void setAllowSupplyDelivery(boolean allowSupplyDelivery) {
        this.allowSupplyDelivery = allowSupplyDelivery;
    }

    public boolean isAllowPartsOrigin() {
        return allowPartsOrigin;
    }

    public void setAllowPartsOrigin(boolean allowPartsOrigin) {
        this.allowPartsOrigin = allowPartsOrigin;
    }

    public boolean isAllowSalesOrder() {
        return allowSalesOrder;
    }

    public void setAllowSalesOrder(boolean allowSalesOrder) {
        this.allowSalesOrder = allowSalesOrder;
    }

    public boolean isAllowInvalidOrder() {
        return allowInvalidOrder;
    }

    public void setAllowInvalidOrder(boolean allowInvalidOrder) {
        this.allowInvalidOrder = allowInvalidOrder;
    }

    public boolean isAllowTechLocate() {
        return allowTechLocate;
    }

    public void setAllowTechLocate(boolean allowTechLocate) {
        this.allowTechLocate = allowTechLocate;
    }

    public boolean isAllowTechTransfer() {
        return allowTechTransfer;
    }

    public void setAllowTechTransfer(boolean allowTechTransfer) {
        this.allowTechTransfer = allowTechTransfer;
    }

    public boolean isAllowSelectWarehouse() {
        return allowSelectWarehouse;
    }

    public void setAllowSelectWarehouse(boolean allowSelectWarehouse) {
        this.allowSelectWarehouse = allowSelectWarehouse;
    }

    public boolean isAllowServiceCopies() {
        return allowServiceCopies;
    }

    public void setAllowServiceCopies(boolean allowServiceCopies) {
        this.allowServiceCopies = allowServiceCopies;
    }

    public boolean isAllowMeterRoll() {
        return allowMeterRoll;
    }

    public void setAllowMeterRoll(boolean allowMeterRoll) {
        this.allowMeterRoll = allowMeterRoll;
    }

    public boolean isAllowMeterReading() {
        return allowMeterReading;
    }

    public void setAllowMeterReading(boolean allowMeterReading) {
        this.allowMeterReading = allowMeterReading;
    }

    public boolean isAllowPhone() {
        return allowPhone;
    }

    public void setAllowPhone(boolean allowPhone) {
        this.allowPhone = allowPhone;
    }

    public boolean isAllowToForwardCall() {
        return allowToForwardCall;
    }

    public void setAllowToForwardCall(boolean allowToForwardCall) {
        this.allowToForwardCall = allowToForwardCall;
    }

    public boolean isAllowToCancelCall() {
        return allowToCancelCall;
    }

    public void setAllowToCancelCall(boolean allowToCancelCall) {
        this.allowToCancelCall = allowToCancelCall;
    }

    public boolean isAllowToViewManagerQueue() {
        return allowToViewManagerQueue;
    }

    public void setAllowToViewManagerQueue(boolean allowToViewManagerQueue) {
        this.allowToViewManagerQueue = allowToViewManagerQueue;
    }

    public boolean isAllowToCreateCall() {
        return allowToCreateCall;
    }

    public void setAllowToCreateCall(boolean allowToCreateCall) {
        this.allowToCreateCall = allowToCreateCall;
    }


    /**
     * Routes one tag and value pair to its field; call it once per tag, and a repeated tag
     * overwrites the earlier value. A null tagname throws NullPointerException from the String
     * switch. A null value passes through: text fields become null and Boolean.parseBoolean yields
     * false.
     */
    public void parseData(String tagname, String value) {

        // Normalises the Y/N convention case-insensitively before dispatch, for every tag rather
        // than only flags. For example, y becomes true and N becomes false, so a text field such
        // as SuspectMeter that receives Y stores the string true. Any other value, such as Yes or
        // 1, is left as it is.
        if (value != null && value.length() > 0) {
            if (value.equalsIgnoreCase("Y")) {
                value = "true";
            } else if (value.equalsIgnoreCase("N")) {
                value = "false";
            }
        }


        // Tag matching uses String.equals, so a tag such as userid does not reach the USER_ID
        // case.
        switch (tagname) {

            case EMPLOYEE_ID:
                setEmployeeID(value);
                break;
            case FIRST_NAME:
                setFirstName(value);
                break;
            case USER_ID:
                setUserID(value);
                break;
            case LAST_NAME:
                setLastName(value);
                break;
            case MAIN_WAREHOUSE:
                setMainWarehouse(value);
                break;
            case CARSTOCK:
                setCarStock(value);
                break;
            case BASE_LABOR:
                setBaseLabor(value);
                break;
            case DEFAULT_LABOR:
                setDefaultLabor(value);
                break;
            case LABOR_INCREMENT:
                // Numeric tags go through StringHelper.getIntFromString, and the result is stored
                // as returned, with no range check on the minimum or the increment.
                setLaborIncrement(StringHelper.getIntFromString(value));
                break;
            case LABOR_MIN:
                setLaborMin(StringHelper.getIntFromString(value));
                break;
            case DEFAULT_SHIP_DESTINATION:
                setDefaultShipDestination(value);
                break;
            case DEFAULT_SHIP_METHOD:
                setDefaultShipMethod(value);
                break;

            // Like the labor numbers, ResolutionMin becomes an int, while SuspectMeter and
            // InvalidItem just below keep their text.
            case RESOLUTION_MIN:
                setResolutionMin(StringHelper.getIntFromString(value));
                break;
            case SUSPECT_METER:
                setSuspectMeter(value);
                break;
            case INVALID_ITEM:
                setInvalidItem(value);
                break;
            case ALLOW_WAREHOUSE_TRANSFER:
                // Boolean.parseBoolean returns true only for true in any letter case, which after
                // the step above also covers Y and y; values such as Yes, 1 or an empty string
                // give false.
                setAllowWarehouseTransfer((Boolean.parseBoolean(value)));
                break;
            case ALLOW_ADD_LABOR:
                setAllowAddLabor((Boolean.parseBoolean(value)));
                break;
            case ALLOW_JOB_QUEUE:
                setAllowJobQueue((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TECH_LOG:
                setAllowTechLog((Boolean.parseBoolean(value)));
                break;
            case ALLOW_REQUEST_APPROVAL:
                setAllowRequestApproval((Boolean.parseBoolean(value)));
                break;
            case ALLOW_EQUIPMENT_RETAG:
                setAllowEquipmentRetag((Boolean.parseBoolean(value)));
                break;
            case ALLOW_SUPPLY_DELIVERY:
                setAllowSupplyDelivery((Boolean.parseBoolean(value)));
                break;
            case ALLOW_PARTS_ORIGIN:
                setAllowPartsOrigin((Boolean.parseBoolean(value)));
                break;
            case ALLOW_SALES_ORDER:
                setAllowSalesOrder((Boolean.parseBoolean(value)));
                break;
            case ALLOW_INVALID_ORDER:
                setAllowInvalidOrder((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TECH_LOCATE:
                setAllowTechLocate((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TECH_TRANSFER:
                setAllowTechTransfer((Boolean.parseBoolean(value)));
                break;
            case ALLOW_SELECT_WAREHOUSE:
                // This flag goes through parseLoginBoolean instead of Boolean.parseBoolean. For
                // values reaching it here the two agree, because a Y has already become true: TRUE
                // gives true, and empty, null or N gives false.
                setAllowSelectWarehouse((parseLoginBoolean(value)));
                break;
            case ALLOW_SERVICE_COPIES:
                setAllowServiceCopies((Boolean.parseBoolean(value)));
                break;
            case ALLOW_PARTS_DEST:
                setAllowPartsDest((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TECH_MILES:
                setAllowTechMiles(Boolean.parseBoolean(value));
                break;
            case ALLOW_METER_ROLL:
                setAllowMeterRoll((Boolean.parseBoolean(value)));
                break;
            case ALLOW_METER_READING:
                setAllowMeterReading((Boolean.parseBoolean(value)));
                break;
            case ALLOW_PHONE:
                setAllowPhone((Boolean.parseBoolean(value)));
                break;
            // SessionID is the only text tag handled among the flag cases; its value goes to
            // passedSessionId.
            case SESSION_ID:
                setPassedSessionId(value);
                break;
            case ALLOW_TO_FORWARD_CALL:
                setAllowToForwardCall((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TO_CANCEL_CALL:
                setAllowToCancelCall((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TO_CREATE_CALL:
                setAllowToCreateCall((Boolean.parseBoolean(value)));
                break;
            case ALLOW_TO_VIEW_MANAGER_QUEUE:
                setAllowToViewManagerQueue((Boolean.parseBoolean(value)));
                break;
            // Unknown tags leave the object unchanged, so extra fields in the input need no
            // handling.
            default:
                break;

        }
    }

    /**
     * Case-insensitive test that accepts Y or true. A null or empty value returns false through
     * TextUtils.isEmpty before any equalsIgnoreCase call, so null is handled. Examples: y gives
     * true, TRUE gives true, yes gives false.
     */
    private boolean parseLoginBoolean(String val){
        if(TextUtils.isEmpty(val)){
            return false;
        }else if(val.equalsIgnoreCase("Y")){
            return true;
        }else if(val.equalsIgnoreCase("true")) {
            return true;
        }else{
            return false;
        }

    }

    /**
     * Static accessor for the class-wide serialVersionUID constant; the value does not vary per
     * instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
