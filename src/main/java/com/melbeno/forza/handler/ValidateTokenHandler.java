/*
 * Checks one supplied token with the server: the token is passed explicitly to the URL builder.
 * The text of a Message element is captured during parsing. processResponse logs validity based on
 * requestSucceeded(), together with that message.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * This request handler checks with the server whether a token is still valid.
 *
 */
public class ValidateTokenHandler extends AbstractHandler {

	// Web service URL
	public static final String WEB_SERVICE = "/mwa_ws/user.svc/validate_token";

	// XML node keys
	public static final String RESULT_NODE = "ValidateTokenListResult";
	public static final String MESSAGE_NODE = "Message";

	// Logging tag
	public static final String LOG_TYPE = "Validate Token Request";
	/**
	 * Null means no Message element was parsed; the failure log then prints the literal null.
	 */
	private String errorMessage;
	private String tokenToTest;

	public ValidateTokenHandler(String token) {
		super(null);
		setResultNode(RESULT_NODE);
		uniqueIdentifier = WEB_SERVICE;
		this.errorMessage = null;
		this.tokenToTest = token;
	}

	@Override
	public String getRequestUrl() {
		return buildSourceRequestURLWithToken(WEB_SERVICE, new HashMap<String, String>(), tokenToTest, false);
	}

	@Override
	protected void processStartTag(String tagname, XmlPullParser xpp) {
		super.processStartTag(tagname, xpp);
		if (tagname.equalsIgnoreCase(MESSAGE_NODE)) {
			// Switching from null to empty marks that a Message element opened, which enables
			// capture at its end tag.
			errorMessage = "";
		}
	}

	@Override
	protected void processEndTag(String tagname) {
		if (tagname.equalsIgnoreCase(MESSAGE_NODE) && (errorMessage != null)) {
			errorMessage = text;
		}
		text = "";
	}

	@Override
	public boolean processResponse() {
		if (requestSucceeded()) {
			SystemLog.LogInfo(LOG_TYPE, "Token is Valid ! " + "Token is still valid.");
			return true;
		} else {
			SystemLog.LogInfo(LOG_TYPE, "Token NOT Valid ! " + "Token is no longer valid. Server Response: " + errorMessage);
			return false;
		}
	}
}
