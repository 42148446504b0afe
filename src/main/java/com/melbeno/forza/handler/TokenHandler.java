/*
 * Requests an access token for the stored user name and password. When one comes back, it becomes
 * the session id for queued requests and is saved in preferences. Server and credentials are read
 * from preferences in the constructor, so changes made after construction do not reach this
 * request. Only the AccessToken element's text is kept while parsing.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.LoginMenu;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class TokenHandler extends AbstractHandler {
	private static final String USER_PARAM = "user";
	private static final String PASSWORD_PARAM = "enc_pwd";
	private static final String ACCESS_NODE = "AccessToken";
	public static final String WEB_SERVICE = "/mwa_ws/user.svc/token";
	private static final String RESULT_NODE = "ServerToken";
	private String user;
	private String password;
	private String fetchedToken;
	private String server;
	private PreferenceHelper prefs;

	public TokenHandler(Activity _activity) {
		super(_activity);
		setResultNode(RESULT_NODE);
		this.hasDataInfo = false;
		prefs = new PreferenceHelper(ForzaApp.getAppContext());
		server = prefs.getServer();
		user = prefs.getUserName();
		password = prefs.getUserPassword();
		fetchedToken = "";
		uniqueIdentifier = WEB_SERVICE;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put(USER_PARAM, user);
		requestParams.put(PASSWORD_PARAM, password);
		// Uses the login URL builder with the stored server, unlike the source-request builder
		// used by the other handlers here.
		return buildLoginURL(server, TokenHandler.WEB_SERVICE, requestParams);
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser xpp) {
		super.processStartTag(tagname, xpp);
	}

	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(ACCESS_NODE)) {
			// The token is the text collected for the AccessToken element.
			fetchedToken = text;
		}
		text = "";
	}

	@Override
	public boolean processResponse() {
		boolean success;
		// Success depends only on whether a non-empty token was parsed, not on requestSucceeded().
		if (TextUtils.isEmpty(fetchedToken)) {
			// The FetchedToken is empty hence the Log-in is not successful.
			success = false;
			LoginMenu.stopDialogue();
		} else {
			success = true;
			ForzaApp.queueManager.setSessionId(fetchedToken);
			prefs.setUserToken(fetchedToken);
		}
		return success;
	}
}
