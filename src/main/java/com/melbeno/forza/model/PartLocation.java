/*
 * Holds one part-stock location as plain strings. parseData fills it tag by tag while the
 * inventory response is read. addPassedPartInfo then copies in the searched part's number, vendor,
 * description and price. Whichever of the two writes a field last wins, so calling
 * addPassedPartInfo after parsing lets the searched part's values replace any PartNumber,
 * VendorNumber, Description or Price element. isTechLocation and getEmployeeIDAsInt both read the
 * employee id, and getFullAddress joins the address fields into one line.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import com.melbeno.forza.util.StringHelper;

/**
 * One stock location of a searched part (part_locations table), or the marker row holding the part
 * itself. Filled from the PartRecord and PartLocation elements of get_part_inventory_locations;
 * every value is kept as text, as the table stores it.
 */
public class PartLocation {

    /**
     * Employee id the server gives warehouse locations; any other non-empty id is a technician.
     */
    private static final String WAREHOUSE_EMPLOYEE_ID = "-1";

    /**
     * Every field starts as "", so a getter returns null only if a setter or parseData was handed
     * null.
     */
    private String partNumber = "";
    private String vendorNumber = "";
    private String description = "";
    private String price = "";
    private String quantity = "";
    private String locationCode = "";
    private String location = "";
    /**
     * Decides the kind of location: "-1" or empty means a warehouse and any other value a
     * technician, as isTechLocation checks.
     */
    private String employeeID = "";
    private String address = "";
    private String address2 = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String country = "";
    private String distance = "";
    private String uom = "";
    private String serialized = "";

    /**
     * Maps one element onto a field; the tags are the part_locations column names. Unknown tags
     * are ignored.
     */
    public void parseData(String tagName, String value) {
        // A Java string switch compares with equals, so tags are case-sensitive ("qty" is ignored)
        // and a null tagName throws NullPointerException. A repeated tag overwrites the earlier
        // value.
        switch (tagName) {
            case "PartNumber":
                setPartNumber(value);
                break;
            case "Description":
                setDescription(value);
                break;
            case "Qty":
                setQuantity(value);
                break;
            case "LocationCode":
                setLocationCode(value);
                break;
            case "Location":
                setLocation(value);
                break;
            // Both address tag spellings fill the same field, so if an element carries both, the
            // one read later wins.
            case "Address1":
            case "Address":
                setAddress(value);
                break;
            case "Address2":
                setAddress2(value);
                break;
            case "City":
                setCity(value);
                break;
            case "State":
                setState(value);
                break;
            case "ZipCode":
                setZip(value);
                break;
            case "Country":
                setCountry(value);
                break;
            case "Price":
                setPrice(value);
                break;
            case "VendorNumber":
                setVendorNumber(value);
                break;
            case "EmployeeId":
                setEmployeeID(value);
                break;
            case "Distance":
                setDistance(value);
                break;
            case "UOM":
                setUom(value);
                break;
            case "Serialized":
                setSerialized(value);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the details of the part that was searched for onto this location.
     */
    public void addPassedPartInfo(Part part) {
        // Overwrites whatever parseData stored for these four fields. The price becomes the text
        // form of part.getPrice(), not the server's Price element.
        setPartNumber(part.getItemCode());
        setVendorNumber(part.getVendorNumber());
        setDescription(part.getDescription());
        setPrice(String.valueOf(part.getPrice()));
    }

    /**
     * True for a technician's stock, false for a warehouse (employee id "-1" or none).
     */
    public boolean isTechLocation() {
        // TextUtils.isEmpty covers both null and "". For example, "" gives false, "-1" gives false
        // and "17" gives true. A non-numeric id such as "abc" also gives true, because only the
        // warehouse marker is checked.
        return !TextUtils.isEmpty(employeeID) && !employeeID.equalsIgnoreCase(WAREHOUSE_EMPLOYEE_ID);
    }

    /**
     * The employee id as a number; -1 when it is not numeric.
     */
    public int getEmployeeIDAsInt() {
        // A warehouse id of "-1" also comes back as -1, so this value alone cannot tell a
        // warehouse from an unreadable id; isTechLocation makes that distinction.
        return StringHelper.getIntFromString(employeeID);
    }

    /**
     * "Address, Address2, City, State Zip, Country", leaving out empty parts; used as a map query.
     */
    public String getFullAddress() {
        // State and zip are joined with a space before the comma joins, so they stay one
        // comma-separated piece. For example, address "1 Main St", address2 "", city "Tulsa",
        // state "OK", zip "74103" and country "" give "1 Main St, Tulsa, OK 74103".
        String fullAddress = StringHelper.joinNonEmpty(", ", address, address2);
        fullAddress = StringHelper.joinNonEmpty(", ", fullAddress, city);
        fullAddress = StringHelper.joinNonEmpty(", ", fullAddress, StringHelper.joinNonEmpty(" ", state, zip));
        return StringHelper.joinNonEmpty(", ", fullAddress, country);
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getSerialized() {
        return serialized;
    }

    public void setSerialized(String serialized) {
        this.serialized = serialized;
    }
}
