package com.melbeno.forza.model;

import com.melbeno.forza.util.TimeHelper;

/**
 * One past call on the same equipment (svc_call_records table), filled from a CallHistoryRecord
 * element of get_call_history. referencedCallID is the call whose history was asked for.
 * CallHistoryCursorAdapter cannot handle null columns, so the text fields start as "".
 */
public class ServiceCallRecord {

    public String callIDRecord = "", userIDRecord = "", technicianRecord = "", customerNameRecord = "",
            serializedRecord = "", subjectRecord = "", remarksRecord = "", solutionRecord = "",
            resolutionRecord = "", priorityRecord = "", callTypeRecord = "", problemTypeRecord = "",
            problemSubTypeRecord = "";

    public long openDateRecord = 0, completedDateRecord = 0;    // epoch millis

    private String referencedCallID = "";

    /**
     * Maps one child of CallHistoryRecord onto a field; the tags are the svc_call_records column
     * names. OpenDate and CompDate are SAP dates in seconds.
     */
    public void parseData(String tagName, String value) {
        switch (tagName) {
            case "CallID":
                callIDRecord = value;
                break;
            case "UserId":
                userIDRecord = value;
                break;
            case "Technician":
                technicianRecord = value;
                break;
            case "CustomerName":
                customerNameRecord = value;
                break;
            case "OpenDate":
                openDateRecord = TimeHelper.getMillisFromSAPDate(value);
                break;
            case "CompDate":
                completedDateRecord = TimeHelper.getMillisFromSAPDate(value);
                break;
            case "Serialized":
                serializedRecord = value;
                break;
            case "Subject":
                subjectRecord = value;
                break;
            case "Remarks":
                remarksRecord = value;
                break;
            case "Solution":
                solutionRecord = value;
                break;
            case "Resolution":
                resolutionRecord = value;
                break;
            case "Priority":
                priorityRecord = value;
                break;
            case "CallType":
                callTypeRecord = value;
                break;
            case "ProblemType":
                problemTypeRecord = value;
                break;
            case "ProblemSubType":
                problemSubTypeRecord = value;
                break;
            default:
                break;
        }
    }

    public String getReferencedCallID() {
        return referencedCallID;
    }

    public void setReferencedCallID(String referencedCallID) {
        this.referencedCallID = referencedCallID;
    }
}
