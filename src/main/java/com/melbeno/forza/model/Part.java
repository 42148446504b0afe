/*
 * Holds one part line (quantity, price, item code, serial, warehouse and bin locations, billing
 * and delivery flags) and keeps it in step with two text forms. parseData fills fields one
 * tag/value pair at a time. toListedString and getValuesFromPartString write and read a single
 * string whose fields are joined by SPLIT_SYMBOL in a fixed order. getBinLocationAbsEntry,
 * isEqualToPartAtCallClose and copyFromOtherPart let callers match one part against another and
 * merge their fields.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Part implements Serializable {

    private static final long serialVersionUID = 8832354311671646740L;

    public static final String TAG = "Part";
    public static final String PART_SUPPLY = "SUPPLY";
    public static final String PART_USED = "PART USED";
    public static final String PART_ORDERED = "PART ORDERED";
    public static final String SEARCHED_INVENTORY = "SEARCHEDINV";
    public static final String TECH_INVENTORY = "TECHINV";
    /**
     * Field separator shared by toListedString and getValuesFromPartString; both rely on the same
     * symbol and the same field order.
     */
    public static final String SPLIT_SYMBOL = "\u2421";
    public String referenceId;
    public int entryCountForRecord = 0;
    private boolean serialized = false, forceBill = false, forManageTechCall = false;
    private double quantity, price = 0d;
    private String uom;
    /**
     * itemCode starts as "" and category as TECH_INVENTORY, but parseData can replace either with
     * null when its tag arrives with an empty value.
     */
    private String description, itemCode = "", serial, priority, note, callId, shipping, vendorNumber, category = TECH_INVENTORY;
    private String completeType;
    private int uniqueId = 0;
    private boolean delivered;
    /**
     * Defaults to the moment the object is created, in epoch milliseconds.
     */
    private long date = Calendar.getInstance().getTimeInMillis();
    private String selectedBinLocationString = "";
    private String allRelatedBinLocationsAsString = "";
    private String warehouseLocationCode = "";
    private ArrayList<String> alternateNumbers;

    public static final String MISSING_SERIAL = "Missing";

    /**
     * An empty or null value is turned into null before dispatch, so fields hold null rather than
     * "". Unknown tag names fall through and change nothing. A null tag name makes the string
     * switch throw NullPointerException.
     */
    public void parseData(String encodedTagName, String encodedValue) {

        if (TextUtils.isEmpty(encodedValue)) {

            encodedValue = null;
        }

        switch (encodedTagName) {

            case "PartNumber":

                setItemCode(encodedValue);
                break;

            case "SerialNumber":

                setSerial(encodedValue);
                break;

            case "Description":

                setDescription(encodedValue);
                break;

            case "VendorNumber":

                setVendorNumber(encodedValue);
                break;

            case "Qty":

                // Assigned directly rather than through setQuantity(int), so a fractional quantity
                // such as 2.5 is kept intact.
                quantity = StringHelper.getDoubleFromString(encodedValue);
                break;

            case "UOM":

                setUom(encodedValue);
                break;

            case "Price":

                setPrice(StringHelper.getDoubleFromString(encodedValue));
                break;

            case "Serialized":

                // The parsed flag is stored first; then "true" in any letter case forces the flag
                // to true whatever getBoolFromString returned.
                boolean isSerialized = StringHelper.getBoolFromString(encodedValue);
                setSerialized(isSerialized);

                if ("true".equalsIgnoreCase(encodedValue)) {

                    setSerialized(true);
                }

                break;

            case "LocationCode":

                setWarehouseLocationCode(encodedValue);
                break;

            case "Category":

                setCategory(encodedValue);
                break;

            case "Note":

                setNote(encodedValue);
                break;

            case "Delivered":

                boolean isDelivered = StringHelper.getBoolFromString(encodedValue);
                setDelivered(isDelivered);
                break;
        }
    }

    public String getItemCode() {
        return this.itemCode;
    }

    public void setItemCode(String value) {
        this.itemCode = value;
    }

    // ==========================================
    // Bin Locations
    // ==========================================
    public String getSelectedBinLocationAsString() {
        return selectedBinLocationString;
    }

    public void setSelectedBinLocationString(String binLocationString) {
        this.selectedBinLocationString = binLocationString;
    }

    public String getVendorNumber() {
        return vendorNumber;
    }

    public void setVendorNumber(String vendorNumber) {
        this.vendorNumber = vendorNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Accepts only whole numbers; the value is widened into the double field.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public boolean isSerialized() {
        return serialized;
    }

    public void setSerialized(boolean serialized) {
        this.serialized = serialized;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPriority() {
        return this.priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getCategory() {

        return category;
    }

    public void setCategory(String category) {

        this.category = category;
    }

    public String getCallId() {
        return this.callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getAllRelatedBinLocationsAsString() {

        return allRelatedBinLocationsAsString;
    }

    public void setAllRelatedBinLocationsAsString(String value) {

        this.allRelatedBinLocationsAsString = value;
    }

    public String getWarehouseLocationCode() {

        return warehouseLocationCode;
    }

    public void setWarehouseLocationCode(String value) {

        this.warehouseLocationCode = value;
    }

    /**
     * Returns "" for a null or empty note, so callers never get null here.
     */
    public String getNote() {
        if (TextUtils.isEmpty(note)) {

            return "";
        } else {

            return note;
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isForManageTechCall() {
        return forManageTechCall;
    }

    public void setIsForManageTechCall(boolean val) {
        this.forManageTechCall = val;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getShipping() {
        return shipping;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public String getCompleteType() {
        return completeType;
    }

    public void setCompleteType(String completeType) {
        this.completeType = completeType;
    }

    public boolean getForceBill() {
        return forceBill;
    }

    public void setForceBill(boolean forceBill) {
        this.forceBill = forceBill;
    }

    /**
     * Writes ten fields in the order that getValuesFromPartString reads them. Quantity is cast to
     * int, so 2.7 becomes "2". Null fields are written as the text "null" by string concatenation,
     * and a null bin location ends the string with the word "null".
     */
    public String toListedString() {

        return ((int) getQuantity()) + SPLIT_SYMBOL + getItemCode() + SPLIT_SYMBOL + getSerial() + SPLIT_SYMBOL + getForceBill() + SPLIT_SYMBOL + getCompleteType() + SPLIT_SYMBOL + isDelivered() + SPLIT_SYMBOL + getPrice() + SPLIT_SYMBOL + getWarehouseLocationCode() + SPLIT_SYMBOL + getCategory() + SPLIT_SYMBOL + getSelectedBinLocationAsString();
    }

    /**
     * Parses the format written by toListedString back into this part. Any exception is caught and
     * logged, so fields set before the failing field keep their new values and the rest keep their
     * old ones.
     */
    public void getValuesFromPartString(String partsData) {

        try {

            String[] separated = partsData.split(Part.SPLIT_SYMBOL);

            // toListedString writes ten fields (indexes 0 to 9); split drops a trailing empty bin
            // location, so nine or ten fields are both expected.
            if (separated.length != 9 && separated.length != 10) {

                SystemLog.LogError(TAG, "Expected size and actual size of Part element do not match.\nexpected size:9 or 10 actual size:" + separated.length);
            }

            int index = 0;
            for (String s : separated) {

                if (index == 0) {

                    // Integer.parseInt matches the int cast in toListedString; a decimal such as
                    // "2.5" would throw and end the parse.
                    setQuantity(Integer.parseInt(s));
                } else if (index == 1) {

                    setItemCode(s);
                } else if (index == 2) {

                    // A serial counts as present only when it is non-empty and is neither "null"
                    // nor "n/a" in any case. The same test sets the serialized flag, overriding
                    // any earlier value.
                    boolean serial = !TextUtils.isEmpty(s) && !s.equalsIgnoreCase("null") && !s.equalsIgnoreCase("n/a");
                    if (serial) {

                        setSerial(s);
                    } else {

                        setSerial(null);
                    }

                    setSerialized(serial);
                } else if (index == 3) {

                    setForceBill(Boolean.parseBoolean(s));
                } else if (index == 4) {

                    setCompleteType(s);
                } else if (index == 5) {

                    setDelivered(Boolean.parseBoolean(s));
                } else if (index == 6) {

                    // A price field of "null" or another non-numeric value throws here, and the
                    // remaining fields are left unchanged.
                    setPrice(Double.parseDouble(s));
                } else if (index == 7) {

                    setWarehouseLocationCode(s);
                } else if (index == 8) {

                    setCategory(s);
                } else if (index == 9) {

                    setSelectedBinLocationString(s);
                }

                index++;
            }
        } catch (Exception e) {

            SystemLog.LogException(TAG, "Unable to build added part from stream: (" + partsData + ")", e);
        }
    }

    /**
     * Parses the selected bin location string and returns the abs entry only when exactly one
     * location results. Zero or several locations are logged, and the method returns "".
     */
    public String getBinLocationAbsEntry() {

        ArrayList<WarehouseInventorySearchRecord.BinLocation> allRelatedLocations = WarehouseInventorySearchRecord.getAllBinLocationsFromString(getSelectedBinLocationAsString());

        String binLocationAbsEntry = "";
        if (!allRelatedLocations.isEmpty() && allRelatedLocations.size() <= 1) {

            binLocationAbsEntry = allRelatedLocations.get(0).getAbsEntry();
        } else {

            SystemLog.LogError(TAG, "Unable to parse bin location from string " + getSelectedBinLocationAsString());
        }

        return binLocationAbsEntry;
    }

    /**
     * Parts match when their item codes are equal ignoring case, their force-bill flags agree and
     * their warehouse codes are equal. Their bin abs entries must then both be empty or be equal.
     * For example, "ab1" and "AB1", both not force-billed, in the same warehouse and with no bin,
     * match. This part's item code and both warehouse codes must be non-null.
     */
    public boolean isEqualToPartAtCallClose(Part otherPart) {
        boolean equals = false;

        if (getItemCode().equalsIgnoreCase(otherPart.getItemCode()) &&
                getForceBill() == otherPart.getForceBill() &&
                getWarehouseLocationCode().equals(otherPart.getWarehouseLocationCode())) {

            String myBinLocationAbsEntry = getBinLocationAbsEntry();
            String otherPartBinLocationAbsEntry = otherPart.getBinLocationAbsEntry();

            equals = TextUtils.isEmpty(myBinLocationAbsEntry)
                    ? TextUtils.isEmpty(otherPartBinLocationAbsEntry)
                    : !TextUtils.isEmpty(otherPartBinLocationAbsEntry) && myBinLocationAbsEntry.equals(otherPartBinLocationAbsEntry);
        }

        return equals;
    }

    /**
     * Copies descriptive and billing fields only. Quantity, category, warehouse and bin locations,
     * delivered, completeType, priority and referenceId are left as they are. The note comes
     * through getNote, so a null note arrives as "".
     */
    public void copyFromOtherPart(Part otherPart) {

        setItemCode(otherPart.getItemCode());
        setDescription(otherPart.getDescription());
        setForceBill(otherPart.getForceBill());
        setNote(otherPart.getNote());
        setPrice(otherPart.getPrice());
        setSerial(otherPart.getSerial());
        setSerialized(otherPart.isSerialized());
        setCallId(otherPart.getCallId());
        setVendorNumber(otherPart.getVendorNumber());
        setShipping(otherPart.getShipping());
        setUom(otherPart.getUom());
        setDate(otherPart.getDate());

    }
}
