/*
 * Mutable record of one service call job, built tag by tag through parseData from text values.
 * Text fields default to "", counts and dates to 0, and dates are stored as epoch millis converted
 * by TimeHelper. Blank values become "N/A" before the switch, so most text fields show "N/A" for
 * missing data. Block and Country turn "N/A" back into "", while the optional dates and counts
 * skip it and keep their old value. getAddress joins several address fields into one line.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;
import android.util.Log;

import com.melbeno.forza.util.TimeHelper;

public class JobQueue {

    public static String TAG = "JobQueue";
    /**
     * Placeholder stored for blank values; every missing-data check in parseData compares against
     * it, ignoring case.
     */
    public static String blankValueStr = "N/A";

    /**
     * Both stay 0 until their tag arrives with a numeric value.
     */
    public int      warrantyCount=0, insId = 0;
    public String   tell= "" ,contactName= "",callId= "",scheduleId= "",
                    subject= "",description= "",status= "",statusId= "",internalSn= "",manufSn= "",
                    contractId= "",itemCode= "",itemName= "",customerName= "",contactCode= "",phone= "", street= "",
            block = "", streetNo= "", city= "",  state= "",
            zipcode= "", country = "", machineLocation= "",
                    building = "", priority =  "", callType = "", problemType = "",
                    queueId = "", queueDesc = "", queueMan = "";

    /**
     * Each stays 0 until its tag is parsed; the optional ones stay 0 when their tag arrives blank.
     */
    public long     openDate=0,dispDate=0,etaDate = 0,etaRange = 0,arriveDate = 0;    //dates stored as millis

    public JobQueue(){
    }

    public String getAddress(){
        // Block, streetNo and building are left out. For example, street "Main St", city
        // "Springfield", state "IL", zipcode "62701" and country "" give "Main St Springfield IL,
        // 62701 " with a trailing space. Other fields that arrived blank appear as "N/A".
        return street + " " + city + " " + state + ", " + zipcode + " " + country;
    }

    public void parseData(String tagName, String data_value) {
        // Replacing blanks with the placeholder is what the "N/A" checks in the cases below rely
        // on.
        if (TextUtils.isEmpty(data_value))
            data_value = blankValueStr;
        switch (tagName) {
            // An empty InsId or WarrantyCount becomes "N/A" and keeps its previous value; any
            // other non-numeric value makes parseInt throw NumberFormatException.
            case "InsId":
                if (!data_value.equalsIgnoreCase(blankValueStr))
                    insId = Integer.parseInt(data_value);
                break;
            case "CallID":
                callId = data_value;
                break;
            case "QueueID":
                queueId = data_value;
                break;
            case "QueueDesc":
                queueDesc = data_value;
                break;
            case "QueueMan":
                queueMan = data_value;
                break;
            case "ContractID":
                contractId = data_value;
                break;
            case "ScheduleID":
                scheduleId = data_value;
                break;
            case "StatusID":
                statusId = data_value;
                break;
            case "CallType":
                callType = data_value;
                break;
            case "ProblemType":
                problemType = data_value;
                break;
            case "Status":
                status = data_value;
                break;
            case "Subject":
                subject = data_value;
                break;
            case "Description":
                description = data_value;
                break;
            case "OpenDate":
                // OpenDate is converted even when it is "N/A", unlike DispDate, ArriveDate,
                // EtaDate and EtaRange. The result for "N/A" therefore depends on TimeHelper.
                openDate = TimeHelper.getMillisFromSAPDate(data_value);
                break;
            case "DispDate":
                if (!data_value.equalsIgnoreCase(blankValueStr))
                    dispDate = TimeHelper.getMillisFromSAPDate(data_value);
                break;
            case "InternalSN":
                internalSn = data_value;
                break;
            case "ManufSN":
                manufSn = data_value;
                break;
            case "WarrantyCount":
                if (!data_value.equalsIgnoreCase(blankValueStr))
                    warrantyCount = Integer.parseInt(data_value);
                break;
            case "ContactCode":
                contactCode = data_value;
                break;
            case "ContactName":
                contactName = data_value;
                break;
            case "CustomerName":
                customerName = data_value;
                break;
            case "Phone1":
                phone = data_value;
                break;
            case "Tel1":
                tell = data_value;
                break;
            case "Street":
                street = data_value;
                break;
            case "Block":
                // Block turns the placeholder back into "", so it is empty rather than "N/A" when
                // missing.
                block = data_value.equalsIgnoreCase(blankValueStr) ? "" : data_value;
                break;
            case "StreetNo":
                streetNo = data_value;
                break;
            case "Building":
                building = data_value;
                break;
            case "ZipCode":
                zipcode = data_value;
                break;
            case "City":
                city = data_value;
                break;
            case "State":
                state = data_value;
                break;
            case "Country":
                // Turning the placeholder into "" keeps getAddress from ending in "N/A" when no
                // country was sent.
                country = data_value.equalsIgnoreCase(blankValueStr) ? "" : data_value;
                break;
            case "ItemCode":
                itemCode = data_value;
                break;
            case "ItemName":
                itemName = data_value;
                break;
            case "MachineLocation":
                machineLocation = data_value;
                break;
            case "Priority":
                priority = data_value;
                break;
            case "ArriveDate":
                if (!data_value.equalsIgnoreCase(blankValueStr))
                    arriveDate = TimeHelper.getMillisFromSAPDate(data_value);
                break;
            case "EtaDate":
                if (!data_value.equalsIgnoreCase(blankValueStr))
                    etaDate = TimeHelper.getMillisFromSAPDate(data_value);
                break;
            case "EtaRange":
                // EtaRange goes through the same date converter as the date fields, so it holds
                // whatever millisecond value that returns.
                if (!data_value.equalsIgnoreCase(blankValueStr))
                    etaRange = TimeHelper.getMillisFromSAPDate(data_value);
                break;
            // These tags are accepted and dropped without logging.
            case "PartEntries":       //do nothing currently
            case "MaintEntries":
            case "MeterEntries":
            case "CoverageTypes":
            case "ProbSubType":
                break;
            default:
                // data_value cannot be null here after the placeholder step, so ActivityEntries is
                // the only unknown tag kept out of the log.
                if(data_value != null && !tagName.equalsIgnoreCase("ActivityEntries"))
                    Log.d(TAG, "Unknown value passed to JobQueue parser->  tagName:" + tagName + "  withValue:" + data_value);
        }
    }

}
