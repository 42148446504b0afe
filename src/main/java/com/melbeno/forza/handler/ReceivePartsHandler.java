/*
 * Sends a receive-parts request for one service call and hands the outcome to a listener. The call
 * id is the only query parameter.
 */
package com.melbeno.forza.handler;

import com.melbeno.forza.call.CallDetail;

import java.util.HashMap;
import java.util.Map;

public class ReceivePartsHandler extends AbstractHandler {
    public static final String TAG ="ReceivePartsHandler";
    private static final String CALL_ID_PARAM = "callid";
    private static final String WEB_SERVICE = "/mwa_ws/service.svc/receive_parts";
  
    private CallDetail callDetail;
    
    private ReceivePartsHandlerInterface mListener;
	private String callId;
       
	public ReceivePartsHandler(String callid, ReceivePartsHandlerInterface listener) {
		super(null);
		uniqueIdentifier = WEB_SERVICE;
		
		mListener = listener;
		callId = callid;
    }

	@Override
	public String getRequestUrl() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(CALL_ID_PARAM, callId);
		return buildSourceRequestURL(WEB_SERVICE, params);
	}

	@Override
	public boolean processResponse() {
		// The listener is told on success and failure alike, with the return message, so it must
		// not be null. The method's own result mirrors the success flag.
		mListener.onReceiveCompleted(requestSucceeded(), getReturnMessage());
    	
    	return requestSucceeded();
	}
	
	/**
	 * Callback fired once per processed response, carrying the success flag and the return
	 * message.
	 */
	public interface ReceivePartsHandlerInterface {
		public void onReceiveCompleted(boolean success, String errorMSg);
	}
}
