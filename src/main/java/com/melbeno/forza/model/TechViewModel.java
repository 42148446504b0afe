/*
 * Holds one technician's profile and the details of their active call, filled one tag/value pair
 * at a time by parseData and readable or writable through plain getters and setters. Instances are
 * Serializable, so they can be passed or stored in serialized form. Every field starts at 0 or an
 * empty string and changes only when its tag is parsed or its setter is called.
 */
package com.melbeno.forza.model;

import android.text.TextUtils;

import java.io.Serializable;

public class TechViewModel implements Serializable{
	/**
	 * Kept fixed so serialized instances stay readable after compatible class changes; changing it
	 * makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -5202413459156370212L;
	private int id=0;
	private int currentServiceCallsCount=0;
	private String first_name="";
	private String last_name="";
	/**
	 * Stored as received and never built from first_name and last_name; setting those two leaves
	 * it unchanged.
	 */
	private String full_name="";
	private String username="";
	private String contactNumber="";
	
	// active call fields
	private int activecall_callId=0;
	private int activecall_scheduleId=0;
	private int activecall_statusId=0;
	private String activecall_statusName="";
	private String activecall_customerCode="";
	private String activecall_customerName="";
	private String activecall_address="";
	
	/**
	 * Maps one tag name to its field by exact, case-sensitive match; a tag not listed leaves every
	 * field unchanged. It is called once per tag, so a repeated tag overwrites the earlier value.
	 */
	public void parseData(String tagname, String value)
	{
		// An empty value becomes null, so a string tag sent empty stores null rather than keeping
		// the empty-string default.
		if(TextUtils.isEmpty(value))
			value=null;
		switch(tagname)
		{
			case "Id":
				// Numeric tags need integer text: Integer.parseInt throws NumberFormatException on
				// null (an empty value) or on text like "12a", and the exception propagates to the
				// caller.
				setId(Integer.parseInt(value));
				break;
				
			case "FirstName":
				setFirst_name(value);
				break;
				
			case "LastName":
				setLast_name(value);
				break;
				
			case "FullName":
				setFull_name(value);
				break;
				
			case "UserName":
				setUsername(value);
				break;
				
			case "CurrentServiceCallsCount":
				setCurrentServiceCallsCount(Integer.parseInt(value));
				break;
				
			case "ContactNumber":
				setContactNumber(value);
				break;
				
			// The active-call ids follow the same integer parse rule as Id.
			case "CallId":
				setActivecall_callId(Integer.parseInt(value));
				break;
				
			case "ScheduleId":
				setActivecall_scheduleId(Integer.parseInt(value));
				break;
				
			case "StatusId":
				setActivecall_statusId(Integer.parseInt(value));
				break;
				
			case "StatusName":
				setActivecall_statusName(value);
				break;
				
			case "CustomerCode":
				setActivecall_customerCode(value);
				break;
				
			case "CustomerName":
				setActivecall_customerName(value);
				break;
				
			case "Address":
				setActivecall_address(value);
				break;
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int getCurrentServiceCallsCount() {
		return currentServiceCallsCount;
	}
	public void setCurrentServiceCallsCount(int currentServiceCallsCount) {
		this.currentServiceCallsCount = currentServiceCallsCount;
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

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}
	public int getActivecall_callId() {
		return activecall_callId;
	}
	public void setActivecall_callId(int activecall_callId) {
		this.activecall_callId = activecall_callId;
	}
	public int getActivecall_scheduleId() {
		return activecall_scheduleId;
	}
	public void setActivecall_scheduleId(int activecall_scheduleId) {
		this.activecall_scheduleId = activecall_scheduleId;
	}
	public int getActivecall_statusId() {
		return activecall_statusId;
	}
	public void setActivecall_statusId(int activecall_statusId) {
		this.activecall_statusId = activecall_statusId;
	}
	public String getActivecall_statusName() {
		return activecall_statusName;
	}
	public void setActivecall_statusName(String activecall_statusName) {
		this.activecall_statusName = activecall_statusName;
	}
	public String getActivecall_customerCode() {
		return activecall_customerCode;
	}
	public void setActivecall_customerCode(String activecall_customerCode) {
		this.activecall_customerCode = activecall_customerCode;
	}
	public String getActivecall_customerName() {
		return activecall_customerName;
	}
	public void setActivecall_customerName(String activecall_customerName) {
		this.activecall_customerName = activecall_customerName;
	}
	public String getActivecall_address() {
		return activecall_address;
	}
	public void setActivecall_address(String activecall_address) {
		this.activecall_address = activecall_address;
	}

}
