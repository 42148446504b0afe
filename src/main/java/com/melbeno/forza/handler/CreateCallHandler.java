/*
 * Posts new service-call data to the server and hands the outcome to a caller-supplied listener
 * instead of writing anything locally.
 */
package com.melbeno.forza.handler;

import java.util.HashMap;
import java.util.Map;

public class CreateCallHandler extends AbstractHandler
{
	private static final String WEB_SERVICE = "/mwa_ws/Service.svc/add_service_call";
	private static final String TAG = "Create Call Request";

	// values for request
	private CreateCallHandlerListener mListener;
	private String postData;

	public CreateCallHandler(String postData, CreateCallHandlerListener listener)
	{
		super(null);
		setRequestType("post");
		this.postData = postData;
		mListener = listener;
		uniqueIdentifier = WEB_SERVICE;
	}

	@Override
	public String getRequestUrl()
	{
		Map<String, String> params = new HashMap<String, String>();
		return buildSourceRequestURL(WEB_SERVICE, params);
	}

	@Override
	public String getRequestData() {
		return postData;
	}

	@Override
	public boolean processResponse()
	{
		// The listener must be non-null; it receives the success flag and the base returnMessage,
		// and the method returns false whatever the outcome.
		mListener.onPostCompleted(requestSucceeded(), returnMessage);
		return false;
	}

	public interface CreateCallHandlerListener
	{
		void onPostCompleted(boolean success, String message);
	}
}
