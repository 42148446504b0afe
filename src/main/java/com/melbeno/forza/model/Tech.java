package com.melbeno.forza.model;

import android.text.TextUtils;

/**
 * A technician of the locate_techs table (TechsTable), filled from the TechRecord elements of
 * get_tech_list. Used for the technician list and detail, tech-to-tech transfers, the assistant
 * and forward pickers and the create-call technician spinner.
 */
public class Tech {

    private int employee_num = 0;
    private int user_num = 0;
    private int branch = 0;
    private String first_name = "";
    private String last_name = "";
    private String middle_name = "";
    private String phone = "";

    /**
     * Maps one TechRecord child onto a field; unknown tags are ignored. The three number tags are
     * parsed with Integer.parseInt, so an empty or non-numeric value throws.
     */
    public void parseData(String tagName, String value) {
        switch (tagName) {
            case "EmpNumber":
                setEmployee_num(Integer.parseInt(value));
                break;
            case "UserNumber":
                setUser_num(Integer.parseInt(value));
                break;
            case "Branch":
                setBranch(Integer.parseInt(value));
                break;
            case "FirstName":
                setFirst_name(value);
                break;
            case "LastName":
                setLast_name(value);
                break;
            case "MiddleName":
                setMiddle_name(value);
                break;
            case "Phone":
                setPhone(value);
                break;
            default:
                break;
        }
    }

    /**
     * Row id of the tech in locate_techs: the employee number as text.
     */
    public String getUniqueId() {
        return String.valueOf(employee_num);
    }

    /**
     * First, middle and last name joined with single spaces, skipping empty parts; stored in the
     * FullName column that the tech search matches against.
     */
    public String getFullName() {
        StringBuilder fullName = new StringBuilder();
        for (String part : new String[] {first_name, middle_name, last_name}) {
            if (!TextUtils.isEmpty(part)) {
                if (fullName.length() > 0) {
                    fullName.append(" ");
                }
                fullName.append(part);
            }
        }
        return fullName.toString();
    }

    /**
     * "First Last", the name shown for a tech (e.g. as a stock location).
     */
    public String getDisplayName() {
        return first_name + " " + last_name;
    }

    /**
     * "Last, First (EmpNumber)". TechsTable.getEmployeeIdFromStream reads the employee number back
     * from a selected entry, so the number must stay last, in parentheses.
     */
    public String getDisplayAsSelectableTechName() {
        return last_name + ", " + first_name + " (" + employee_num + ")";
    }

    public int getEmployee_num() {
        return employee_num;
    }

    public void setEmployee_num(int employee_num) {
        this.employee_num = employee_num;
    }

    public int getUser_num() {
        return user_num;
    }

    public void setUser_num(int user_num) {
        this.user_num = user_num;
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
