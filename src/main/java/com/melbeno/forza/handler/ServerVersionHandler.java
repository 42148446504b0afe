/*
 * Asks the version web service for the server's version, which the response carries in a Message
 * attribute. The listener constructor is for login: it holds the credentials being tried, saves
 * the version to preferences and reports back. The Activity constructor reads credentials from
 * saved preferences, and its processResponse only returns the success flag.
 */
package com.melbeno.forza.handler;

import android.app.Activity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class ServerVersionHandler extends AbstractHandler
{
	public static final String WEB_SERVICE = "/mwa_ws/service.svc/version";
	
	private String server,
	user,
	password;
	private boolean isPartOfLoginProcess;
	
	private ServerVersionHandlerInterface mListener;

	private String fetchedVersion;

	public ServerVersionHandler(ServerVersionHandlerInterface listener, String _server, String _user, String _password)
	{
		super(null);
		
		server = _server;
		user = _user;
		password = _password;
		
		mListener = listener;
		
		// Starts at "0" so the field has a value even if no start tag is ever parsed.
		fetchedVersion = "0";

		uniqueIdentifier = WEB_SERVICE;
		isPartOfLoginProcess = true;
	}
	
	public ServerVersionHandler(Activity _activity)
	{
		super(_activity);
		
		PreferenceHelper prefHelper = new PreferenceHelper(ForzaApp.getCurrentActivity());
		
		server = prefHelper.getServer();
		user = prefHelper.getUserName();
		password = prefHelper.getUserPassword();
		
		fetchedVersion = "0";

		uniqueIdentifier = WEB_SERVICE;
		// Without the login flag, processResponse never saves the version and never touches
		// mListener, which this constructor leaves null.
		isPartOfLoginProcess = false;
	}
	
	@Override
	public String getRequestUrl()
	{
		Map<String, String> mappedParams = new HashMap<String, String>();
		String requestURL = buildSourceRequestURL(WEB_SERVICE, mappedParams);
		
		return requestURL;
	}
	
	@Override
	protected void processStartTag(String tagname, XmlPullParser parser)
	{
		super.processStartTag(tagname, parser);
		
		// Runs for every start tag, so the last one parsed wins. XmlPullParser returns null for an
		// absent attribute, and saveServerVersion then fails inside its outer try.
		fetchedVersion = parser.getAttributeValue(null, "Message");
	}

	@Override
	protected void processEndTag(String tagname)
	{
		super.processEndTag(tagname);
	}

	@Override
	public boolean processResponse()
	{
		if(isPartOfLoginProcess)
		{
			if(requestSucceeded())
			{
				saveServerVersion();
			}
			
			mListener.onVersionReceived(requestSucceeded(), server, user, password);
		}
			
		return requestSucceeded();
	}
	
	private void saveServerVersion()
	{
		PreferenceHelper prefHelper = new PreferenceHelper(ForzaApp.getAppContext());
		
		try
		{
			// The search starts at index 2, so it skips the first dot of a one-digit major. For
			// "2.2.1" it finds index 3, and "2.2" is stored as 2.2. If there is no dot from index
			// 2 onward, indexOf gives -1, substring throws, and the outer catch logs the error.
			int versionDecimalPosition = fetchedVersion.indexOf(".", 2);
			
			Float serverVersion = StringHelper.getFloatFromString(fetchedVersion.substring(0, versionDecimalPosition));
				
			prefHelper.setServerVersion(serverVersion);
			
			try
			{
				// Split into x.y.z
				String[] myArray = fetchedVersion.split(Pattern.quote("."));
				// Pattern.quote is needed because split takes a regex, in which a bare dot matches
				// any character. Fewer than three parts or a non-numeric part throws here, and
				// only this inner failure is logged; the float saved above stays.
				int part1 = Integer.parseInt(myArray[0]);
		        int part2 = Integer.parseInt(myArray[1]);
		        int part3 = Integer.parseInt(myArray[2]);
				prefHelper.setServerVersionFirstIndex(part1);
				prefHelper.setServerVersionSecondIndex(part2);
				prefHelper.setServerVersionThirdIndex(part3);
			}
			
			catch (Exception e)
			{
				SystemLog.LogException("ServerVersionHandler", "Unable to parse version string:" + fetchedVersion, e);
			}
		}
		catch(Exception e)
		{
			SystemLog.LogError("Version Error", "Unable to determine version of connected server.");
		}
	}
	
	public interface ServerVersionHandlerInterface
	{
		public void onVersionReceived(boolean isSuccessful, String server, String user, String password);
	}
}
