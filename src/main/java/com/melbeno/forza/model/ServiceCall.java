package com.melbeno.forza.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.TimeHelper;

/**
 * One service call (a svc_call or tech_svc_call row), filled from a CallRecord element of
 * get_call_list or from a stored row. ServiceCallTable.getData maps the public fields onto the
 * columns; times are epoch millis.
 */
public class ServiceCall {

    /**
     * Local status ids of the calls being worked: dispatched (3), arrived (4), complete failed
     * (-1) and the uploading / upload-failed states of dispatch (100, 101) and arrive (102, 103).
     * These calls are sorted first, one of them is "the active call", and they are kept (with an
     * alert) when the server list no longer holds them.
     */
    public static final int[] LOCK_STATUSES = {3, 4, -1, 100, 101, 102, 103};

    public String callID = "", subject = "", description = "", status = "", model = "",
            internalSN = "", manufSN = "", itemCode = "", itemName = "", contactName = "",
            caller = "", contactPhone = "", customerName = "", customerPhone = "", street = "",
            block = "", streetNO = "", city = "", state = "", zip = "", country = "",
            machineLocation = "", building = "", priority = "", callType = "", problemType = "",
            shipToId = "";

    // Values only the device enters (dispatch, arrive, close and the call screens).
    public String assist = "", solutionCode = "", cancelComment = "", forwardComment = "",
            forwardDest = "", poNumber = "", resolution = "", shipDestination = "", shipMethod = "",
            shipNotes = "", partNote = "", selectedWarehouseLocationCode = "",
            selectedWarehouseLocationName = "";

    public int statusID = 0, localStatusID = 0, contractID = 0, contactCode = 0, scheduleID = 0,
            insID = 0, warrantyCount = 0;

    public int etaRange = 0;    // minutes either side of the ETA
    public int travelTime = 0;

    public long openTime = 0, dispatchTime = 0, etaTime = 0, arriveTime = 0, completeTime = 0,
            scanArriveTime = 0, scanCompleteTime = 0;

    public double milesDriven = 0;

    public double latitude = 0, longitude = 0;

    public boolean mapped = false;

    public static boolean isLocked(int status) {
        for (int lockStatus : LOCK_STATUSES) {
            if (lockStatus == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * "StreetNo Street, City, State Zip", leaving out empty parts; stored as FullAddress and used
     * to look up the call's map location.
     */
    public String getAddressStr() {
        String address = StringHelper.joinNonEmpty(" ", streetNO, street);
        address = StringHelper.joinNonEmpty(", ", address, city);
        return StringHelper.joinNonEmpty(", ", address, StringHelper.joinNonEmpty(" ", state, zip));
    }

    /**
     * Called on the server copy of a call before it overwrites the stored row (ServiceCallTable
     * .updateTable), with the cursor on that row. The values only the device enters are taken
     * over from the row. Dispatch and arrive times are entered on the device too (and may be
     * corrected on the close screen), so a stored one wins over the server's; the ETA keeps the
     * server's value unless it sends none. While requests are still queued for the server, the
     * local status and ETA are kept as well, since the server does not know them yet.
     */
    public void doServerUpdate(Cursor storedCall, boolean isQueueWaiting) {
        milesDriven = DataHelper.getCursorDoubleValue(storedCall, ServiceCallTable.MILES_DRIVEN);
        travelTime = DataHelper.getCursorIntValue(storedCall, ServiceCallTable.TRAVEL_TIME);
        assist = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.ASSIST);
        solutionCode = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.SOLUTION);
        resolution = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.RESOLUTION);
        cancelComment = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.CANCEL_COM);
        forwardComment = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.FORWARD_COM);
        forwardDest = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.FORWARD_DEST);
        poNumber = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.PO_NUMBER);
        completeTime = DataHelper.getCursorLongValue(storedCall, ServiceCallTable.COMPLETE_TIME);
        scanArriveTime = DataHelper.getCursorLongValue(storedCall, ServiceCallTable.SC_ARRIVE_TIME);
        scanCompleteTime = DataHelper.getCursorLongValue(storedCall, ServiceCallTable.SC_COMP_TIME);
        selectedWarehouseLocationCode = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.SELECTED_WHSE_LOCATION_CODE);
        selectedWarehouseLocationName = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.SELECTED_WHSE_LOCATION_NAME);

        // A NULL or "" column reads as 0, i.e. no time entered.
        long storedDispatchTime = DataHelper.getCursorLongValue(storedCall, ServiceCallTable.DISP_TIME);
        long storedArriveTime = DataHelper.getCursorLongValue(storedCall, ServiceCallTable.ARRIVE_TIME);
        long storedEtaTime = DataHelper.getCursorLongValue(storedCall, ServiceCallTable.ETA_TIME);

        if (storedDispatchTime > 0) {
            dispatchTime = storedDispatchTime;
        }
        if (storedArriveTime > 0) {
            arriveTime = storedArriveTime;
        }
        if (isQueueWaiting || etaTime == 0) {
            etaTime = storedEtaTime;
        }

        if (isQueueWaiting) {
            // getData writes statusID into both StatusID and LocalStatusID.
            statusID = DataHelper.getCursorIntValue(storedCall, ServiceCallTable.LOCAL_STATUS_ID);
            status = DataHelper.getCursorStringValue(storedCall, ServiceCallTable.STATUS);
        }
    }

    /**
     * Maps one child of CallRecord onto a field; the tags are the svc_call column names plus the
     * SAP date/time pairs. A date (seconds) and its time (hhmm) are added together, so either may
     * come first and the time may be left out. Number tags are parsed with Integer.parseInt, so an
     * empty or non-numeric value throws, except that an empty InsId or WarrantyCount keeps its
     * previous value. Unknown tags are ignored.
     */
    public void parseData(String tagName, String value) {
        switch (tagName) {
            case "CallID":
                callID = value;
                break;
            case "ScheduleID":
                scheduleID = Integer.parseInt(value);
                break;
            case "StatusID":
                statusID = Integer.parseInt(value);
                break;
            case "Status":
                status = value;
                break;
            case "Subject":
                subject = value;
                break;
            case "Description":
                description = value;
                break;
            case "Model":
                model = value;
                break;
            case "InternalSN":
                internalSN = value;
                break;
            case "ManufSN":
                manufSN = value;
                break;
            case "ContractID":
                contractID = Integer.parseInt(value);
                break;
            case "ItemCode":
                itemCode = value;
                break;
            case "ItemName":
                itemName = value;
                break;
            case "ContactCode":
                contactCode = Integer.parseInt(value);
                break;
            case "ContactName":
                contactName = value;
                break;
            case "Caller":
                caller = value;
                break;
            case "Tel1":
                contactPhone = value;
                break;
            case "CustomerName":
                customerName = value;
                break;
            case "Phone1":
                customerPhone = value;
                break;
            case "Street":
                street = value;
                break;
            case "Block":
                block = value;
                break;
            case "StreetNo":
                streetNO = value;
                break;
            case "City":
                city = value;
                break;
            case "State":
                state = value;
                break;
            case "ZipCode":
                zip = value;
                break;
            case "Country":
            case "County":
                country = value;
                break;
            case "MachineLocation":
                machineLocation = value;
                break;
            case "Building":
                building = value;
                break;
            case "Priority":
                priority = value;
                break;
            case "CallType":
                callType = value;
                break;
            case "ProblemType":
                problemType = value;
                break;
            case "InsId":
                if (!TextUtils.isEmpty(value))
                    insID = Integer.parseInt(value);
                break;
            case "WarrantyCount":
                if (!TextUtils.isEmpty(value))
                    warrantyCount = Integer.parseInt(value);
                break;
            case "ShipToCode":
                shipToId = value;
                break;
            case "EtaRange":
                etaRange = Integer.parseInt(value);
                break;
            case "OpenDate":
                openTime += TimeHelper.getMillisFromSAPDate(value);
                break;
            case "OpenTime":
                openTime += TimeHelper.getMillisFromSAPTime(value);
                break;
            case "DispDate":
                dispatchTime += TimeHelper.getMillisFromSAPDate(value);
                break;
            case "DispTime":
                dispatchTime += TimeHelper.getMillisFromSAPTime(value);
                break;
            case "EtaDate":
                etaTime += TimeHelper.getMillisFromSAPDate(value);
                break;
            case "EtaTime":
                etaTime += TimeHelper.getMillisFromSAPTime(value);
                break;
            case "ArriveDate":
                arriveTime += TimeHelper.getMillisFromSAPDate(value);
                break;
            case "ArriveTime":
                arriveTime += TimeHelper.getMillisFromSAPTime(value);
                break;
            default:
                // Includes ProbSubType and the MaintEntries container, which have no column here.
                break;
        }
    }
}
