/*
 * Holds one technician's current status and customer contact as read from the tech status
 * response. parseData is called once per child element and maps each tag onto a field.
 * getFullAddress then combines the address, city, state and zip fields into one line. A field
 * whose tag never arrives keeps its default of 0 or "".
 */
package com.melbeno.forza.model;

import com.melbeno.forza.util.StringHelper;

/**
 * Current status of one technician (tech_status_table), filled from a TechStatusRecord element of
 * get_tech_status; shown on TechDetail.
 */
public class TechStatusRecord {

    /**
     * Stays 0 when no EmpNumber element is parsed, so a missing number reads the same as employee
     * number 0.
     */
    private int employee_num = 0;
    private String status = "";
    private String customerName = "";
    private String customerPhone = "";
    private String customerAddress = "";
    private String customerAddress2 = "";
    private String customerCity = "";
    private String customerState = "";
    private String customerZip = "";

    /**
     * Maps one child of TechStatusRecord onto a field; the tags are the TechStatusHandler node
     * names. EmpNumber is parsed with Integer.parseInt, so an empty value throws.
     */
    public void parseData(String tagName, String value) {
        // Tags are matched case-sensitively and differ from the field names; for example, Customer
        // fills customerName. A repeated tag overwrites the earlier value.
        switch (tagName) {
            case "EmpNumber":
                // The value is parsed before the setter runs, so a non-numeric value throws
                // NumberFormatException and leaves employee_num unchanged.
                setEmployee_num(Integer.parseInt(value));
                break;
            case "Status":
                setStatus(value);
                break;
            case "Customer":
                setCustomerName(value);
                break;
            case "CustPhone":
                setCustomerPhone(value);
                break;
            case "CustAddress":
                setCustomerAddress(value);
                break;
            case "CustAddress2":
                setCustomerAddress2(value);
                break;
            case "CustCity":
                setCustomerCity(value);
                break;
            case "CustState":
                setCustomerState(value);
                break;
            case "CustZip":
                setCustomerZip(value);
                break;
            default:
                break;
        }
    }

    /**
     * "Address, Address2, City, State Zip", leaving out empty parts.
     */
    public String getFullAddress() {
        // Unlike PartLocation.getFullAddress, the result has no country. For example, address "",
        // address2 "Suite 4", city "Reno", state "NV" and zip "89501" give "Suite 4, Reno, NV
        // 89501".
        String stateZip = StringHelper.joinNonEmpty(" ", customerState, customerZip);
        String address = StringHelper.joinNonEmpty(", ", customerAddress, customerAddress2);
        address = StringHelper.joinNonEmpty(", ", address, customerCity);
        return StringHelper.joinNonEmpty(", ", address, stateZip);
    }

    public int getEmployee_num() {
        return employee_num;
    }

    public void setEmployee_num(int employee_num) {
        this.employee_num = employee_num;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public String getCustomerAddress2() {
        return customerAddress2;
    }

    public void setCustomerAddress2(String customerAddress2) {
        this.customerAddress2 = customerAddress2;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getCustomerState() {
        return customerState;
    }

    public void setCustomerState(String customerState) {
        this.customerState = customerState;
    }

    public String getCustomerZip() {
        return customerZip;
    }

    public void setCustomerZip(String customerZip) {
        this.customerZip = customerZip;
    }
}
