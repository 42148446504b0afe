/*
 * Holds one equipment card as eighteen text fields and fills them one tag at a time. parseData is
 * handed one child tag and its text per call, and it routes the value to the matching setter. The
 * getters and setters read and write the fields directly, with no checks or conversion, so numbers
 * such as the ids stay as the text received. Nothing ties the calls to an order, and a later call
 * for the same tag replaces the earlier value.
 */
package com.melbeno.forza.model;

/**
 * An equipment card that a new call can be created for (create_call_equipment_cards table),
 * filled from the EquipmentCard elements of get_equipment_cards. insID identifies the card.
 */
public class CreateCallEquipmentCard {

    /**
     * Every field starts as an empty string, so a tag the card never supplies reads back as ""
     * rather than null; a setter given null stores null.
     */
    private String manufSN = "";
    private String equipID = "";
    private String insID = "";
    private String customer = "";
    private String custmrName = "";
    private String itemCode = "";
    private String itemName = "";
    private String model = "";
    private String addressID = "";
    private String street = "";
    private String block = "";
    private String siteInfo = "";
    private String city = "";
    private String county = "";
    private String state = "";
    private String zipCode = "";
    private String location = "";
    private String techId = "";

    /**
     * Maps one child of EquipmentCard onto a field; the tags are the table's column names.
     */
    public void parseData(String tagName, String value) {
        // The string switch matches the tag exactly and case-sensitively, so "InsID" or "insid"
        // reaches the default branch and leaves insID unchanged; a null tagName throws
        // NullPointerException before any case is tried.
        switch (tagName) {
            case "ManufSN":
                setManufSN(value);
                break;
            case "EquipID":
                setEquipID(value);
                break;
            // Unlike the other tags, this one starts in lower case, and it must arrive spelled
            // exactly so.
            case "insID":
                setInsID(value);
                break;
            case "Customer":
                setCustomer(value);
                break;
            case "CustmrName":
                setCustmrName(value);
                break;
            case "ItemCode":
                setItemCode(value);
                break;
            case "ItemName":
                setItemName(value);
                break;
            case "Model":
                setModel(value);
                break;
            case "AddressID":
                setAddressID(value);
                break;
            case "Street":
                setStreet(value);
                break;
            case "Block":
                setBlock(value);
                break;
            case "SiteInfo":
                setSiteInfo(value);
                break;
            case "City":
                setCity(value);
                break;
            case "County":
                setCounty(value);
                break;
            case "State":
                setState(value);
                break;
            case "ZipCode":
                setZipCode(value);
                break;
            case "Location":
                setLocation(value);
                break;
            case "TechId":
                setTechId(value);
                break;
            // Tags with no field here are dropped without notice, so extra child elements never
            // stop a card from being filled.
            default:
                break;
        }
    }

    public String getManufSN() {
        return manufSN;
    }

    /**
     * Setters store the value as passed, without trimming or validation; parseData goes through
     * them, so a setter that changed its input would change every parsed card.
     */
    public void setManufSN(String manufSN) {
        this.manufSN = manufSN;
    }

    public String getEquipID() {
        return equipID;
    }

    public void setEquipID(String equipID) {
        this.equipID = equipID;
    }

    public String getInsID() {
        return insID;
    }

    public void setInsID(String insID) {
        this.insID = insID;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getCustmrName() {
        return custmrName;
    }

    public void setCustmrName(String custmrName) {
        this.custmrName = custmrName;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAddressID() {
        return addressID;
    }

    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getSiteInfo() {
        return siteInfo;
    }

    public void setSiteInfo(String siteInfo) {
        this.siteInfo = siteInfo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * techId, like equipID, insID and addressID, is held as text, so "07" and "7" compare as
     * different values.
     */
    public String getTechId() {
        return techId;
    }

    public void setTechId(String techId) {
        this.techId = techId;
    }
}
