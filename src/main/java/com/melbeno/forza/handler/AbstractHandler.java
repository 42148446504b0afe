package com.melbeno.forza.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.LoginMenu;
import com.melbeno.forza.R;
import com.melbeno.forza.transport.RemoteRequestManager;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for web requests. Builds the URL, parses the XML Result node, then maps HTTP codes and
 * server return codes to queue, session and login handling.
 */
public abstract class AbstractHandler
{
	protected final static String PARAM_START                = "?";
	protected final static String PARAM_DELIMITER            = "&";
	protected final static String PARAM_EQUAL                = "=";
	
	protected static final String DEFAULT_RESULT_NODE        = "Result";
	protected static final String RETURN_CODE_ATTRIBUTE      = "Code";
	protected static final String RETURN_MESSAGE_ATTRIBUTE   = "Message";
	
	private static final String   TAG                        = "AbstractHandler";	

	protected Activity            activity;
	protected int                 returnCode;			// Value from Response
	protected int                 httpResponseCode;		// Standard HTTP response code
	protected String              returnMessage;
	protected String              requestType;
	protected RemoteRequestManager remote;
	protected PreferenceHelper 	  prefHelper;
	protected double 			  percentageDownloaded;
	protected String 			  resultNode;
	public String                 uniqueIdentifier;
	protected boolean             hasDataInfo;	//Has a Result node
	public boolean                changesLocalData;
	protected String              text;
	
	public AbstractHandler(Activity activity)
	{
		super();
		// -999 marks "no response parsed yet". processedRequest treats it as healthy, so a request
		// that never got a Result node is not logged as an unknown code.
		returnCode = -999;
		httpResponseCode = -999;
		// Default message, kept when nothing overwrites it because the server was never reached.
		returnMessage = "Unable to contact server";		
		
		this.activity = activity;
		hasDataInfo = true;	//Most requests have data
		changesLocalData = false;
		percentageDownloaded = 0;
		uniqueIdentifier = "";
		
		// Without an activity, for example from a background service, the application context is
		// used for preferences and transport.
		if(activity != null)
		{
			prefHelper = new PreferenceHelper(this.activity.getBaseContext());
			remote    = new RemoteRequestManager(this.activity.getBaseContext());
		}
		else
		{
			prefHelper = new PreferenceHelper(ForzaApp.getAppContext());
			remote    = new RemoteRequestManager(ForzaApp.getAppContext());
		}
		
		// Subclasses can change the result node or the request type after this constructor runs.
		this.setResultNode(DEFAULT_RESULT_NODE);
		this.setRequestType("get");
	}	

	/**
	 * Broadcasts progress. Only get_job_list goes to the job queue receiver; every other request
	 * reports as call list progress.
	 */
	public void setPercentageDownloaded(double percentage)
	{
		percentageDownloaded = percentage;
		String receiver_string;
		if(this.uniqueIdentifier.equalsIgnoreCase("/mwa_ws/service.svc/get_job_list"))
		{
			receiver_string = "callback_update_jobqueue_list_percentage";
		}
		else
		{
			receiver_string = "callback_update_call_list_percentage";
		}
		Intent intent = new Intent(receiver_string);
		intent.putExtra("flag_percent", percentageDownloaded);
		// The application context, as a refresh may run with no activity (a process started by the alarm).
		LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);
	}
	
    public abstract String getRequestUrl();
    
    public abstract boolean processResponse();

	/**
	 * Runs after a request completes. The HTTP code decides queue stalling; the return code then
	 * decides session and login handling.
	 */
	public void processedRequest()
	{
		// Walk down the chain of response codes to see how to best handle each one.
		if(httpResponseCode == 200 ||
		   httpResponseCode == 204 ||
		   httpResponseCode == 400) // Remember: process response will tell the user any errors associated with a bad request.
		{
			// Successful, most likely going to pop back to the user waiting on a response.
		}
		else if(httpResponseCode == 500 || 
				httpResponseCode == 202 || 
				httpResponseCode == 201)
		{
			// The request was either poor or suffering a connection problem with the web server
			if(this.isCallDataRequestType())
			{
				// We don't want our queue jammed if the server is broken or we aren't properly contacting it. 
				// Subsequent requests are unlikely to pass with sucess.
				if(!prefHelper.isQueueWaitingForServerConnection())
				{
					// Only log the first time this error appears. The flag is reset on a success so the queue can continue to move.
					SystemLog.LogError(TAG, "Encountered "+httpResponseCode+" response with important request. Marking for queue to stall until connection is made. Request:"+this.uniqueIdentifier);
					// Call-data requests stall the queue on 500/202/201 so later dispatch, arrive
					// or close calls wait for the server. The early return skips the reset below
					// and all return-code handling.
					prefHelper.setQueueNeedsToWaitForServer(true);
				}
			}
			else
			{
				// The error is not important, so the request is allowed to fall through.
				SystemLog.LogInfo(TAG,  "Encountered "+httpResponseCode+" response with unimportant request. Allowing request to fall through:"+this.uniqueIdentifier);
			}
			
			return;
		} 
		else if(httpResponseCode == 401)
		{
			// Unauthorized
			receivedInvalidTokenResponse();
		}
		else
		{
			// Unexpected response code
			SystemLog.LogInfo(TAG,  "Reported httpResponseCode:"+httpResponseCode+" for request:"+this.uniqueIdentifier+"\n" + StringHelper.hidePasswordWithinUrlString(this.getRequestUrl()));
		}

		// If we got this far it means the HttpResponseCode was acceptable and that we aren't at risk of blocking the queue. 
		if(this.isCallDataRequestType())
		{
			// Any HTTP code that reaches here, including 401 and unexpected ones, clears the stall
			// flag so the queue resumes.
			prefHelper.setQueueNeedsToWaitForServer(false);
		}
		
		// 201 and -999 count as healthy alongside 0.
		if(returnCode == 0 || returnCode == 201 || returnCode == -999)
		{
			// Healthy response
		}
		else if(returnCode == RemoteRequestManager.ADS_BLANK_DATA)
		{
			// Treated as a success
			setReturnCode(0);
			// Code 48 is rewritten to 0, so requestSucceeded reports success for it.
			setReturnMessage("Success");
		}
		else if(returnCode == RemoteRequestManager.LOGIN_FAILED)
		{
			SystemLog.LogInfo(TAG, "Server reported invalid login");
			setReturnMessage("Login Expired, Please Login Again");
			// On an invalid login, auto refresh is stopped before listeners are told, so no
			// further requests are queued with the dead login.
			ForzaApp.stopAutoRefreshService();

			Intent intent = new Intent("callback_invalid_login");
			LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);
		}
		else if(returnCode == RemoteRequestManager.SESSION_EXPIRED && !shouldIgnoreSessionExpired())
		{
			// Invalid Session
			receivedInvalidTokenResponse();
		}
		else
		{
			// Unknown (unexpected?) response code
			SystemLog.LogError(TAG, "Unknown return code:"+returnCode+". "+returnMessage+".\nReturned by request:"+this.uniqueIdentifier);
		}
	}
	
	// When the web request fails a single time will it continue to fail? If so, the logic for dealing with failed requests can be aborted. 
	public boolean cancelAfterFailedAttempt()
	{
		// Only get_supplies gives up after one failure; every other request returns false here.
		if(uniqueIdentifier.equals("/mwa_ws/inventory.svc/get_supplies"))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Handles both HTTP 401 and return code 64. Logout is excluded because its session is expected
	 * to be gone.
	 */
	private void receivedInvalidTokenResponse()
	{
		// If the server tells us we have an invalid session then we need to deal with it.
		if(uniqueIdentifier.equals("/mwa_ws/user.svc/logout") == false)
		{
			// An invalid session is expected for a logout request, so it is only reported for other requests.
			SystemLog.LogInfo(TAG,  "Server reported invalid token");
			setReturnMessage("Invalid Session ID, Please Login Again");

			Intent intent = new Intent("callback_session_expired");
			LocalBroadcastManager.getInstance(ForzaApp.getAppContext()).sendBroadcast(intent);
		}
	}
	
	private boolean shouldIgnoreSessionExpired()
	{
		return uniqueIdentifier.equals("/mwa_ws/user.svc/logout");		
	}
	
	/**
	 * These requests change call state, so a broken server connection must not let later ones run
	 * ahead.
	 */
	private boolean isCallDataRequestType()
	{
		return uniqueIdentifier.equals("/mwa_ws/service.svc/dispatch") ||
			   uniqueIdentifier.equals("/mwa_ws/service.svc/arrive") ||
			   uniqueIdentifier.equals("/mwa_ws/service.svc/close") ||
			   uniqueIdentifier.equals("/mwa_ws/service.svc/undispatch") ||
			   uniqueIdentifier.equalsIgnoreCase("/mwa_ws/user.svc/validate_token");
	}
	
	/********************************************************************
	 * Low-Level Web request execution
	 ********************************************************************/
	protected String buildSourceRequestURL(String webServiceFile, Map<String, String> parameters)
	{	
		return buildSourceRequestURLWithToken(webServiceFile, parameters, prefHelper.getUserToken(), true);
	}
	
	/**
	 * Builds the request URL for the given web service, adding the user and token where the server version needs them.
	 * @param webServiceFile
	 * @param parameters
	 * @return the complete request URL
	 */
	protected String buildSourceRequestURLWithToken(String webServiceFile, Map<String, String> parameters, String token, boolean requiresUserKey)
	{
		// With server version 2.0 or later, user and token go in the query string. Older servers
		// use the stored source string instead.
		StringBuilder urlString = new StringBuilder();
		urlString.append(prefHelper.getBaseUrl());
		urlString.append(webServiceFile);		
		
		// Server version 2.0+ validates requests with the user name and a token.
		if(prefHelper.getServerVersion() >= 2.0f)
		{
			// User and Token are needed for most requests
			if(requiresUserKey)
			{
				urlString.append("?user=");
				try
				{
					urlString.append(URLEncoder.encode(prefHelper.getUserName(), "UTF-8"));
				}
				catch(Exception e)
				{
					urlString.append(prefHelper.getUserName());
				}
				urlString.append("&source=");
				urlString.append(token);
			}
			else
			{
				// A small amount of requests do not require the UserKey (aka User)
				urlString.append("?source=");
				urlString.append(token);
			}

		}
		else
		{
			// The source string from preferences is appended as-is, so it has to supply its own
			// query start for the "&" parameters below.
			urlString.append(prefHelper.getSourceString());
		}
		
		// Extra parameters always follow "&", because every branch above has already started the
		// query.
		if(parameters.size() > 0)
		{
			urlString.append(PARAM_DELIMITER);
			urlString.append(createParamString(parameters));
		}
		return urlString.toString();
	}

	protected String buildLoginURL(final String server, final String webServiceFile,  Map<String,String> parameters)
	{
		// Uses the stored base URL; the server argument and the getPort result are not used.
		PreferenceHelper pref_helper = new PreferenceHelper(ForzaApp.getAppContext());
        pref_helper.getPort();
        return pref_helper.getBaseUrl()+webServiceFile+PARAM_START+createParamString(parameters);
	}

	protected String buildLogoutURL(String webServiceFile, Map<String, String> parameters)
	{
		StringBuilder urlString = new StringBuilder();
		urlString.append(prefHelper.getBaseUrl());
		urlString.append(webServiceFile);
		// "?" is added even with no parameters, which leaves a trailing "?".
		urlString.append(PARAM_START);
		
		if(parameters.size() > 0)
		{	
			urlString.append(createParamString(parameters));
		}
		return urlString.toString();
	}

	public String getRequestType()
	{
		return requestType;
	}

	public void setRequestType(String requestType)
	{
		this.requestType = requestType;
	}
	
	public int getReturnCode()
	{
		return returnCode;
	}

	public void setReturnCode(int returnCode)
	{
		this.returnCode = returnCode;
	}
	
	public int getHttpResponseCode()
	{
		return httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode)
	{
		this.httpResponseCode = httpResponseCode;
	}

	public String getReturnMessage()
	{
		return returnMessage;
	}

	public void setReturnMessage(String returnMessage)
	{
		this.returnMessage = returnMessage;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	public void execute()
	{
		remote.doWebRequest(this);
	}
	
	public boolean allowedToMakeDuplicateRequests()
	{
		return false;
	}

	/**
	 * Values are URL-encoded as UTF-8, but keys are not. Any encoding failure drops all parameters
	 * and returns "". A null value throws here and ends up in the same catch.
	 */
	protected String createParamString(Map<String, String> parameters)
	{
		StringBuilder urlString = new StringBuilder();		
	
		int listSize = parameters.size();
		Set<String> keys = parameters.keySet();

		for ( String key : keys)
		{
			urlString.append(key);
			urlString.append(PARAM_EQUAL);
			try
			{
				String value = parameters.get(key);
				urlString.append(URLEncoder.encode(value,"UTF-8"));
			}
			catch(Exception e) 
			{
				SystemLog.LogException("buildBaseRequestURL","Failed to Encode",e);
				return "";
			}

			--listSize;

			// A countdown avoids a trailing "&": with keys a and b the result is "a=1&b=2".
			if(listSize != 0)
			{
				urlString.append(PARAM_DELIMITER);
			}
		}
		return urlString.toString();
	}

	// Parses the XML response, passing tags and text to the subclass hooks.
	public void parse(InputStream in)
	{
		try
		{
			//Make a pull parser
			XmlPullParser pullParser = Xml.newPullParser();
			// Namespaces are off, so tag names are matched by their raw text.
			pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			pullParser.setInput(in,null);
			try
			{
				// The current event: Start Tag, End Tag, or Text
				int eventType;
				boolean keepGoing = true;
				String tagName = "";
				while( keepGoing)
				{
					eventType = pullParser.next();	//Next token
					// getName is null for text events; only start and end tags use tagName.
					tagName = pullParser.getName();	//Current tags name
					switch(eventType)
					{
					case XmlPullParser.END_DOCUMENT: // Last-Tag
						keepGoing = false;
						break;
					case XmlPullParser.START_TAG: //When it's a Start Tag
						processStartTag(tagName, pullParser);
						break;
					case XmlPullParser.END_TAG:	//When it's an End Tag
						processEndTag(tagName);
						break;
					case XmlPullParser.TEXT:	//When it's text, this is the inner info of the current tag. Does not consider any inside tags
						// Only the most recent text event is kept, so processEndTag sees the text
						// just before that end tag.
						text = pullParser.getText();
						break;
					}
				}
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch(IllegalArgumentException e) // Xml received was invalid
			{
				// Parse errors are logged or swallowed, so returnCode keeps -999 or whatever was
				// read before the failure.
				SystemLog.LogException(TAG, "While processing request received error.", e);
			}
			catch(Exception e) 
			{
				SystemLog.LogException(TAG, "Unexpected error while processing request.", e);
			}
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}
	}
	// Subclasses may override these to read their own tags
	protected void processStartTag(String tagName, XmlPullParser pullParser)
	{
		// Compared ignoring case. Without a Code attribute, parseInt throws NumberFormatException,
		// which parse catches and which stops parsing.
		if(tagName.equalsIgnoreCase(resultNode))
		{
			if(hasDataInfo)
			{
				setReturnCode(Integer.parseInt(pullParser.getAttributeValue(null, RETURN_CODE_ATTRIBUTE)));
				setReturnMessage(pullParser.getAttributeValue(null, RETURN_MESSAGE_ATTRIBUTE));
			}
		}
	}

	protected void processEndTag(String tagName) {}
	
	public boolean requestSucceeded()
	{
		// Only 0 means success here. 48 counts only after processedRequest has rewritten it to 0.
		if(getReturnCode() == 0)
		{
			return true;
		}
		// For -132, a login-expired dialog is shown when an activity is available and true is
		// returned, so callers take no failure path and the dialog handles navigation. With no
		// activity, false is returned.
		if(getReturnCode() == -132) //Invalid Login Request
		{
			Activity activity;
			if(getActivity() != null)
			{
				activity = getActivity();
			}
			else
			{
				activity = ForzaApp.getCurrentActivity();
			}
			if(activity != null)
			{
				final Activity act = activity;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.login_error_login_exp));
				builder.setMessage(activity.getString(R.string.login_error_login_exp_message));
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
						{
						ForzaApp.stopAutoRefreshService();
						Intent i = new Intent(act, LoginMenu.class);
						act.startActivity(i);
						// Finishing the current activity after opening LoginMenu drops it from the
						// back stack.
						act.finish();
						}
					});
				builder.show();
				return true;
			}
		}
		return false;
	}
	
	public void cancel()
	{
		remote.cancelRequest();
	}

	protected void setResultNode(String resultNode)
	{
		this.resultNode = resultNode;
	}
	
	// Returns the data to send with the request
	public String getRequestData()
	{
		return "";
	}
	
}
