package com.melbeno.forza.model;

/**
 * A business partner that a new call can be created for (create_call_active_customers table),
 * filled from the BusinessPartner elements of get_active_customers.
 */
public class CreateCallActiveCustomer {

    private String bpId = "";
    private String name = "";
    private String address = "";
    private String city = "";
    private String state1 = "";
    private String zipCode = "";
    private String telephone1 = "";
    private String contactPerson = "";
    private String e_Mail = "";
    private String website = "";

    /**
     * Maps one child of BusinessPartner onto a field; the tags are the table's column names.
     */
    public void parseData(String tagName, String value) {
        switch (tagName) {
            case "bpId":
                setBpId(value);
                break;
            case "name":
                setName(value);
                break;
            case "Address":
                setAddress(value);
                break;
            case "City":
                setCity(value);
                break;
            case "State1":
                setState1(value);
                break;
            case "ZipCode":
                setZipCode(value);
                break;
            case "Telephone1":
                setTelephone1(value);
                break;
            case "CntctPrsn":
                setContactPerson(value);
                break;
            case "E_Mail":
                setE_Mail(value);
                break;
            case "website":
                setWebsite(value);
                break;
            default:
                break;
        }
    }

    public String getBpId() {
        return bpId;
    }

    public void setBpId(String bpId) {
        this.bpId = bpId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState1() {
        return state1;
    }

    public void setState1(String state1) {
        this.state1 = state1;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getTelephone1() {
        return telephone1;
    }

    public void setTelephone1(String telephone1) {
        this.telephone1 = telephone1;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getE_Mail() {
        return e_Mail;
    }

    public void setE_Mail(String e_Mail) {
        this.e_Mail = e_Mail;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }
}
