/*
 * Represents one meter reading, filled tag by tag through parseData, with reset and suspect flags
 * that change how the reading is rendered for a complete summary. A suspect reading swaps its code
 * for the suspect-meter code read from PreferenceHelper, and the reset flag is rendered as Y or N.
 * The nested InventoryTransfer class is a separate serializable record of a part moving between
 * from and to locations or technicians, built through either of two constructors and then read and
 * updated through its accessors.
 */
package com.melbeno.forza.model;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;

import java.io.Serializable;
import java.util.Vector;

/**
 * Fields start at Java defaults (null text, zero counts and date, false flags), so a reading with
 * no Count tag reports 0.
 */
public class Meter implements Serializable {

    /**
     * Pinned so serialized readings stay readable after compatible class changes.
     */
    private static final long serialVersionUID = 5288548367559485442L;

    /**
     * Filled from the Type tag, not from a tag named Code.
     */
    private String code;
    private String name;
    private long previous;
    private long count;
    /**
     * Filled from the Copies tag; previous and count come from PreviousCount and Count.
     */
    private long service;
    /**
     * Stored as a long through StringHelper.getLongFromString rather than as formatted text.
     */
    private long date;
    private String callId;
    /**
     * Set only through their setters; parseData never touches either flag.
     */
    private boolean isReset = false;
    private boolean isSuspect = false;
    public String referenceId;

    /**
     * Maps one tag to one field by exact, case-sensitive match. Unknown tags are ignored, and a
     * null tagname throws NullPointerException. Unlike Login.parseData, there is no Y/N conversion
     * here.
     */
    public void parseData(String tagname, String value) {

        switch (tagname) {
            case "Type":
                code = value;
                break;
            case "Name":
                name = value;
                break;
            case "PreviousCount":
                previous = StringHelper.getLongFromString(value);
                break;
            case "Count":
                count = StringHelper.getLongFromString(value);
                break;
            case "Copies":
                service = StringHelper.getLongFromString(value);
                break;
            case "Date":
                date = StringHelper.getLongFromString(value);
                break;
            case "CallId":
                callId = value;
                break;
            default:
                break;
        }
    }


    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns the meter's own code unless the reading is marked suspect. In that case it reads the
     * suspect-meter value from a PreferenceHelper built on ForzaApp.getCurrentActivity(). The code
     * field itself is never overwritten, so clearing isSuspect brings back the original output.
     */
    public String getCodeForCompleteSummary(){
        String code = getCode();

        if(isSuspect){
            code = new PreferenceHelper(ForzaApp.getCurrentActivity()).getSuspectMeter();
        }

        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPrevious() {
        return previous;
    }

    public void setPrevious(long previous) {
        this.previous = previous;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getService() {
        return service;
    }

    public void setService(long service) {
        this.service = service;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public boolean isSuspect() {
        return isSuspect;
    }

    public void setIsSuspect(boolean val) {
        isSuspect = val;
    }

    public boolean isReset() {
        return isReset;
    }

    public void setIsReset(boolean val) {
        isReset = val;
    }

    /**
     * Y when the reading is marked reset, N otherwise, the same single-letter form that
     * Login.parseData reads as true or false.
     */
    public String getIsResetForCompleteSummary(){
        if(isReset){
            return "Y";
        }else{
            return "N";
        }
    }
    //
    //Inner Class for Transfer Records
    //



    public static class InventoryTransfer implements Serializable{
        /**
         * Pinned separately from the outer class, since a nested class is serialized under its own
         * version id.
         */
        private static final long serialVersionUID = 7652179388215451901L;
        private String docnum, status, transferFrom, transferTo, vendorNum, toTech, fromTech, commStatus, transferId, partNumber, quantity, description, serial_number;
        /**
         * Both longs start at 0 with either constructor.
         */
        private long docDate, timeStamp;
        private boolean serialized;

        /**
         * Starts every text field as an empty string and sets numbers to 0 and serialized to
         * false, so getters on a default-built record never return null.
         */
        public InventoryTransfer() {
            docnum = "";
            docDate = 0;
            status = "";
            transferFrom = "";
            transferTo = "";
            timeStamp = 0;
            vendorNum = "";
            toTech = "";
            fromTech =  "";
            commStatus =  "";
            transferId = "";
            partNumber = "";
            quantity = "";
            description = "";
            serialized = false;
            serial_number = "";
        }

        /**
         * Sets only the seven given fields: vendorNum, toTech, fromTech, commStatus, transferId
         * and serial_number stay null, and docDate and timeStamp stay 0. Code reading those fields
         * must handle null, unlike with the no-argument constructor.
         */
        public InventoryTransfer(String docnum, String status, String transferFrom, String transferTo, String partNumber, String quantity, String description){
            this.docnum = docnum;
            this.status = status;
            this.transferFrom = transferFrom;
            this.transferTo = transferTo;
            this.partNumber = partNumber;
            this.quantity = quantity;
            this.description = description;
        }

        public void parseData(String tagname, String value) {

            switch (tagname) {
                case "timeStamp":
                    break;

            }
        }

        public boolean isActive() {
            return true;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        public String getVendorNum() {
            return vendorNum;
        }

        public void setVendorNum(String vendorNum) {
            this.vendorNum = vendorNum;
        }

        public String getToTech() {
            return toTech;
        }

        public void setToTech(String toTech) {
            this.toTech = toTech;
        }

        public String getFromTech() {
            return fromTech;
        }

        public void setFromTech(String fromTech) {
            this.fromTech = fromTech;
        }

        public String getCommStatus() {
            return commStatus;
        }

        public void setCommStatus(String commStatus) {
            this.commStatus = commStatus;
        }

        public String getTransferId() {
            return transferId;
        }

        public void setTransferId(String transferId) {
            this.transferId = transferId;
        }


        public String getDocnum() {
            return docnum;
        }

        public void setDocnum(String docnum) {
            this.docnum = docnum;
        }

        public long getDocDate() {
            return docDate;
        }

        public void setDocDate(long docDate) {
            this.docDate = docDate;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTransferFrom() {
            return transferFrom;
        }

        public void setTransferFrom(String transferFrom) {
            this.transferFrom = transferFrom;
        }

        public String getTransferTo() {
            return transferTo;
        }

        public void setTransferTo(String transferTo) {
            this.transferTo = transferTo;
        }

        public String getPartNumber() {
            return partNumber;
        }

        public void setPartNumber(String partNumber) {
            this.partNumber = partNumber;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Uses a get prefix rather than is; the value is false under both constructors until set.
         */
        public boolean getSerialized() {
            return serialized;
        }

        public void setSerialized(boolean serialized) {
            this.serialized = serialized;
        }

        /**
         * Empty after the no-argument constructor but null after the seven-argument one.
         */
        public String getSerial_number() {
            return serial_number;
        }

        public void setSerial_number(String serial_number) {
            this.serial_number = serial_number;
        }

        public void updateStatus(String newStatus) {
        }

        public static void mergeInventoryTransfers(Vector<InventoryTransfer> transferRecords) {
        }
    }
}
