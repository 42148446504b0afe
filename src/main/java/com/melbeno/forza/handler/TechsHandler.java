/*
 * Fetches the technician list from the server and builds one Tech for each TechRecord element
 * during parsing. On a successful request it empties the stored technician table and then writes
 * the parsed map into it. Because of that order, the table afterwards holds only this response's
 * technicians.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TechsHandler extends AbstractHandler {

	// Logging tag
	public static final String LOG_TYPE = "Tech List Request";

	// Web service URL
	public static final String WEB_SERVICE = "/mwa_ws/user.svc/get_tech_list";

	// XML node keys
	public static final String RESULT_NODE = "TechListResult";
	public static final String TECH_NODE = "TechRecord";

	// Stored data
	private HashMap<String, Tech> mTechs;

	// Current Parsed Techs
	private Tech mCurTech;

	// List array for resource adapter
	private ArrayList<AppDataItem> data;

	public TechsHandler() {
		super(null);
		setResultNode(RESULT_NODE);
		uniqueIdentifier = WEB_SERVICE;
		this.mTechs = new HashMap<String, Tech>();
	}

	@Override
	public String getRequestUrl() {
		// An empty map is passed, so no list-specific parameters are sent.
		return buildSourceRequestURL(WEB_SERVICE, new HashMap<String, String>());
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser xpp) {
		super.processStartTag(tagname, xpp);
		if (tagname.equalsIgnoreCase(TECH_NODE)) {
			// Row
			mCurTech = new Tech();
		}
	}

	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(TECH_NODE)) {
			// Field end tags before this point went into mCurTech. Clearing it stops later fields
			// outside a record from being parsed into it.
			mTechs.put(String.valueOf(mCurTech.getEmployee_num()), mCurTech);
			mCurTech = null;
		} else if (mCurTech != null) {
			mCurTech.parseData(tagname, text);
		}
		// Reset after every end tag so one element's text does not run into the next.
		text = "";
	}

	@Override
	public boolean processResponse() {
		if (requestSucceeded()) {
			try {
				TechsTable table = new TechsTable();
				table.emptyTable();
				table.updateTechsList(mTechs);
			} catch (Exception e) {
				SystemLog.LogException(LOG_TYPE, "Techs List Failed to update in database", e);
				return false;
			}
			SystemLog.LogInfo(LOG_TYPE, "Get Tech List Succeeded");
			return true;
		} else {
			SystemLog.LogError(LOG_TYPE, "Failed to Get Tech List. " + getReturnMessage());
			return false;
		}
	}
}
