/*
 * Downloads one employee's service call list and turns the response XML into ServiceCall objects,
 * plus per-call lists of meters, parts and coverage types, which it then writes to the local
 * database tables. The inherited tag callbacks drive parsing: start tags open the current call,
 * list or entry, and end tags attach finished objects to maps keyed by call id, reading content
 * from the inherited text buffer. processResponse picks the tables to update from forTechTable and
 * broadcasts network status and session expiry. The background flag suppresses the error alert and
 * the listener callback.
 */
package com.melbeno.forza.handler;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.database.CoverageTypesTable;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.MeterTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.TechServiceCallTable;
import com.melbeno.forza.model.CoverageType;
import com.melbeno.forza.model.Meter;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.util.DialogHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class ServiceCallHandler extends AbstractHandler
{
	/**
	 * Compared case-insensitively with the Message element's text to detect an expired session.
	 */
	public static final String AUTHOR_DENIED = "Authorization has been denied for this request.";
	
	public static final String WEB_SERVICE = "/mwa_ws/service.svc/get_call_list";

	private static final String LOG_TYPE = "Service Call Request";
	
	private static final String EMPLOYEE_PARAM = "assignee";
	
	private static final String CALL_NODE = "CallRecord";
	
	private static final String METER_CONTAINER = "MeterEntries";
	
	private static final String METER_NODE = "MeterEntry";
	
	private static final String PART_CONTAINER = "PartEntries";
	
	private static final String PART_NODE = "PartEntry";
	
	private static final String COVERAGE_CONTAINER = "CoverageTypes";

	private static final String COVERAGE_NODE = "Coverage";
	
	private static final String RESULT_NODE = "CallListResult";

	private static final String ERROR_MESSAGE_NODE = "Message";
	
	/**
	 * Keyed by callID, so a repeated callID replaces the earlier record.
	 */
	private HashMap<String, ServiceCall> mCalls;
	
	/**
	 * Keyed by the id of the enclosing call, read at the moment the container closes.
	 */
	private HashMap<String, ArrayList<Meter>> mMeters;
	
	private HashMap<String, ArrayList<Part>> mParts;
	
	private HashMap<String, ArrayList<CoverageType>> mCoverages;
		
	/**
	 * Parse cursor: these fields are non-null while the matching element is open and reset to null
	 * when it closes.
	 */
	private ServiceCall mCurCall;
	
	private ArrayList<Meter> mCurMeterList;
	
	private Meter mCurMeter;
	
	private ArrayList<Part> mCurPartList;
	
	private ArrayList<CoverageType> mCurCoverageList;
	
	private Part mCurPart;
		
	private CoverageType mCurCoverage;

	private String errorMessage;

	private String mEmployeeId;
	
	private ServiceCallHandlerListener mListener;

	/**
	 * When true, no error alert is shown and the listener is never called.
	 */
	private boolean mFromBackgroundService;

	/**
	 * In tech-table mode, calls go to TechServiceCallTable, meters and coverages are not written,
	 * and each part is flagged as belonging to a managed tech call.
	 */
	private boolean forTechTable;
	
	public ServiceCallHandler(ServiceCallHandlerListener listener, String employeeId, boolean fromBackgroundService, boolean forTechTable)
	{
		// The base handler gets no activity; UI work in processResponse goes through ForzaApp's
		// app context instead.
		super(null);

		mListener = listener;

		setResultNode(RESULT_NODE);

		mEmployeeId = employeeId;
		mFromBackgroundService = fromBackgroundService;

		this.forTechTable = forTechTable;
		
		uniqueIdentifier = WEB_SERVICE;
		
		mCalls = new HashMap<String, ServiceCall>();
		mMeters = new HashMap<String, ArrayList<Meter>>();
		mParts = new HashMap<String, ArrayList<Part>>();
		mCoverages = new HashMap<String, ArrayList<CoverageType>>();
	}

	@Override
	public String getRequestUrl()
	{
		Map<String, String> mappedParams = new HashMap<String, String>();
		mappedParams.put(EMPLOYEE_PARAM, mEmployeeId);
		String requestURL = buildSourceRequestURL(WEB_SERVICE, mappedParams);

		return requestURL;
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser parser)
	{
		super.processStartTag(tagname, parser);
		
		// Each recognized start tag opens a fresh object and drops any unfinished one of the same
		// kind. Field tags need nothing here, since their content is read from text at the end
		// tag.
		switch(tagname)
		{
			case CALL_NODE:
				mCurCall = new ServiceCall();
				break;
				
			case METER_CONTAINER:
				mCurMeterList = new ArrayList<Meter>();
				break;
				
			case METER_NODE:
				mCurMeter = new Meter();
				break;
				
			case PART_CONTAINER:
				mCurPartList = new ArrayList<Part>();
				break;
				
			case PART_NODE:
				mCurPart = new Part();
				break;
				
			case COVERAGE_CONTAINER:
				mCurCoverageList = new ArrayList<CoverageType>();
				break;
			
			case COVERAGE_NODE:
				mCurCoverage = new CoverageType();
				break;

			case ERROR_MESSAGE_NODE:
				errorMessage = "";
				break;
		}
	}
	
	@Override
	protected void processEndTag(String tagname)
	{
		// Branch order matters. Structural tags are matched first, and leftover field tags go to
		// the innermost open object in the order part, meter, call, so a field inside a PartEntry
		// never lands on the call.
		if(tagname.equalsIgnoreCase(CALL_NODE))
		{
			mCalls.put(mCurCall.callID, mCurCall);
			mCurCall = null;
		}
		else if (tagname.equalsIgnoreCase(ERROR_MESSAGE_NODE))
		{
			errorMessage = text;
		}
		else if(tagname.equalsIgnoreCase(METER_CONTAINER) && mCurMeterList != null)
		{
			// The key is the current call's id, so the call's id field must appear before this
			// container closes; the same holds for parts and coverages. Outside a CallRecord,
			// mCurCall is null and this throws.
			mMeters.put(mCurCall.callID, mCurMeterList);
			mCurMeterList = null;
		}
		else if(tagname.equalsIgnoreCase(METER_NODE) && mCurMeter != null)
		{
			mCurMeterList.add(mCurMeter);
			mCurMeter = null;
		}
		else if(tagname.equalsIgnoreCase(PART_CONTAINER) && mCurPartList != null)
		{
			mParts.put(mCurCall.callID, mCurPartList);
			mCurPartList = null;
		}
		else if(tagname.equalsIgnoreCase(PART_NODE) && mCurPart != null)
		{
			mCurPartList.add(mCurPart);
			mCurPart = null;
		}
		else if(tagname.equalsIgnoreCase(COVERAGE_CONTAINER) && mCurCoverageList != null)
		{
			mCoverages.put(mCurCall.callID, mCurCoverageList);
			mCurCoverageList = null;
		}
		else if(tagname.equalsIgnoreCase(COVERAGE_NODE) && mCurCoverage != null)
		{
			// The coverage value is the Coverage element's own text, parsed under the tag name
			// Coverage. Child elements inside it would instead fall through to the generic
			// branches below.
			mCurCoverage.parseData(tagname, text);
			mCurCoverage.setCallId(mCurCall.callID);
			mCurCoverageList.add(mCurCoverage);
			mCurCoverage = null;
		}
		else if(mCurPart != null)
		{
			mCurPart.parseData(tagname, text);
			// Set after every part field, so each part from a tech-table request carries the flag.
			mCurPart.setIsForManageTechCall(forTechTable);
		}
		else if(mCurMeter != null)
		{
			mCurMeter.parseData(tagname, text);
		}
		else if(mCurCall != null)
		{
			mCurCall.parseData(tagname, text);
		}
			
		//reset text value
		text = "";
	}
	
	@Override
	public boolean processResponse()
	{
		//mark that the call list has been loaded at least once
		if(!prefHelper.getHasCallListFirstLoaded())
		{
			prefHelper.setHasCallListFirstLoaded(true);
		}
		
		try
		{
			// Dismissing the startup dialog is best-effort, and any exception is ignored so it
			// cannot block saving the list.
			if(ForzaApp.initialDialogue != null &&ForzaApp.initialDialogue.isShowing())
			{
				ForzaApp.initialDialogue.dismiss();
			}
		}
		catch (Exception e)
		{
			//do nothing here.  it's just an attempt, anyway...
		}
		
		Intent intent = new Intent("callback_update_network_indicator");
		// Sent for every response, before the authorization check, so the network indicator also
		// shows failures.
		intent.putExtra("flag_success", requestSucceeded());
		LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);

		// An authorization-denied message returns early. No table is updated, no alert is shown
		// and the listener is not called; the receivers of the session-expired broadcast handle
		// it.
		if(!TextUtils.isEmpty(errorMessage) && errorMessage.equalsIgnoreCase(AUTHOR_DENIED))
		{
			Intent sessionExpiredIntent =
					new Intent("callback_session_expired");
			LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(sessionExpiredIntent);
			return false;
		}
		
		boolean requestSucceeded = requestSucceeded();
		if(requestSucceeded)
		{
			// Each table write has its own try, so a failing write is logged and the later ones
			// still run.
			if(forTechTable)
			{
				//Update the Tech call database
				SystemLog.LogInfo(LOG_TYPE, "Succeeded in ManagerView Tech Service Call List");
				
				try
				{
					new TechServiceCallTable(ForzaApp.getAppContext()).updateTable(mCalls);
				}
				catch(Exception e)
				{
					SystemLog.LogException(LOG_TYPE, "Unable to update tech call database", e);
				}
			}
			else
			{
				//Update the Service Call database
				SystemLog.LogInfo(LOG_TYPE, "Succeeded in Service Call List");
				
				try
				{
					new ServiceCallTable(ForzaApp.getAppContext()).updateTable(mCalls);
				}
				catch(Exception e)
				{
					SystemLog.LogException(LOG_TYPE, "Unable to update service call in database", e);
				}
				
				//Update Meter database
				try
				{
					MeterTable.initiate(ForzaApp.getAppContext());
					MeterTable.updateMeters(mMeters);
				}
				catch(Exception e)
				{
					SystemLog.LogException(LOG_TYPE, "Meter List failed to update in database", e);
				}
				
				//Update Coverage Types database
				try
				{
					CoverageTypesTable.initiate(ForzaApp.getAppContext());
					CoverageTypesTable.updateCoverageTypes(mCoverages);
				}
				catch(Exception e)
				{
					SystemLog.LogException(LOG_TYPE, "Part CoverageTypes failed to update in database", e);
				}
			}
			
			//Update Call Parts database
			try
			{
				// Parts are saved in both modes, unlike meters and coverages.
				ItemTable.initiate(ForzaApp.getAppContext());
				ItemTable.updateCallParts(mParts);
			}
			catch(Exception e)
			{
				SystemLog.LogException(LOG_TYPE, "Parts failed to update in database", e);
			}
		}
		else
		{
			SystemLog.LogWarn(LOG_TYPE, "Service Call List Request Failed");
			
			//only show alert if not from background services
			if(!mFromBackgroundService)
			{
				DialogHelper.alertError(ForzaApp.getAppContext(), this.getReturnMessage());
			}
		}

		if(!mFromBackgroundService)
		{
			// The listener is told only while a user is logged in. An exception it throws is
			// logged as a warning and not passed on, so the success flag is still returned.
			try
			{
				// Every listener is told (the call map redraws its markers here), not only while the list shows.
				if(prefHelper.isUserLoggedIn())
					mListener.onPostCompleted(requestSucceeded);
			}
			catch (Exception e)
			{
				SystemLog.LogWarn("ServiceCallHandler", "Unable to process onPostCompleted." + e.toString());
			}
		}

		return requestSucceeded;
	}
	
	public interface ServiceCallHandlerListener
	{
		public void onPostCompleted(boolean isFinished);
	}
}
