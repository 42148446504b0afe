/*
 * Runs one HTTP GET or POST described by an AbstractHandler and reports the outcome back to that
 * handler. doWebRequest takes the URL, request type and body from the handler. It checks login
 * state and connectivity (checkInternet), gives the response stream to the handler's parse (or the
 * error stream after an IOException), retries on chosen codes, then stores the HTTP status and
 * return code and calls processedRequest. The current connection and the cancel flag are volatile
 * fields shared with cancelRequest, so another thread can stop further retries and disconnect a
 * response that is being read.
 */
package com.melbeno.forza.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.handler.AbstractHandler;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class RemoteRequestManager {
	private static final String TAG = "Request Manager";
	public static final String GET_TYPE = "get";
	public static final String POST_TYPE = "post";
	
	public static final int SUCCESS = 0;
	
	public static final int SERVER_TIMEOUT = 504;
	public static final int OUT_OF_COVERAGE = 201;
	public static final int CONNECTION_TIMEOUT = 202;
	public static final int UNKNOWN_HOST = 203;
	public static final int LOCAL_FETCH = 204;
	
	public static final int LOGIN_FAILED = -132;
	public static final int UNKNOWN_ERROR = -1;
	/**
	 * Milliseconds, used for both the connect and the read timeout of each attempt.
	 */
	public static final int TIMEOUT_VALUE = 50000;

	public static final int CALL_RECORD_LOCKED = 36;
	public static final int INVALID_SESSION_ID = 401; 
	public static final int SESSION_EXPIRED = 64; 
	/**
	 * Counts total attempts, not extra ones: with 3, the loop runs at most three times.
	 */
	public static final int MAX_RETRIES = 3;
	public static final int ADS_BLANK_DATA = 48;

	/**
	 * Held weakly so the manager does not keep a context alive; when it has been cleared, the
	 * application context is used for the connectivity check.
	 */
	private WeakReference<Context> context = null;
	private volatile HttpURLConnection http;
	private volatile boolean mCancelled = false;
	/**
	 * True only between reading the status code and the end of parsing; cancelRequest disconnects
	 * only in that window.
	 */
	private volatile boolean isUsingHttpConnection;

	/**
	 * A null context falls back to the application context.
	 */
	public RemoteRequestManager(Context appContext)
	{
		super();
		if (appContext == null)
		{
			context = new WeakReference<Context>(ForzaApp.getAppContext());
		}
		else
		{
			context = new WeakReference<Context>(appContext);
		}
	}//end constructor

	public void doWebRequest(AbstractHandler dataHandler)
	{
		// Stays -999 if no status code was ever read, for example when out of coverage or when an
		// exception came before getResponseCode.
		int httpResult = -999;
	
		String actFullUrl = null;
	
		int nbrConnectionTries = 0;
		int error = SUCCESS;
		
		String connectionStage = "init";
		int timeOutValue = TIMEOUT_VALUE;
		int maxRetries = MAX_RETRIES;
		
		actFullUrl = dataHandler.getRequestUrl();
		
		if (TextUtils.isEmpty(actFullUrl))
		{
			//ensures that we have something to work with.  Actual errors will
			//be carried over from here 
			SystemLog.LogError(TAG, "No URL supplied for connection. Request:" + dataHandler.uniqueIdentifier);
			// Returns without calling processedRequest, so the handler only holds this code and
			// message.
			int error1 = -1;
			StringBuilder sb = new StringBuilder();

			sb.append("System ERROR: No URL for connection. Request:")
					.append(dataHandler.uniqueIdentifier);

			dataHandler.setReturnCode(error1);
			dataHandler.setReturnMessage(sb.toString());
			return;
		}
	
		URL url;
		OutputStream out = null;
		PreferenceHelper settings = new PreferenceHelper(ForzaApp.getAppContext());
		
		//replace all spaces with %20 for valid url
		actFullUrl = actFullUrl.replaceAll(" ", "%20");
	
		// try the connection with no more than specified value (defaulted to 3)
		http = null;

		// These three endpoints may run without a logged-in session, and get a 10 second timeout
		// with a single attempt.
		boolean allowLoginWithoutSession = dataHandler.uniqueIdentifier.equals("/mwa_ws/user.svc/login") || 
												dataHandler.uniqueIdentifier.equals("/mwa_ws/user.svc/token") || 
												dataHandler.uniqueIdentifier.equals("/mwa_ws/service.svc/version");
	
		if (allowLoginWithoutSession){
			timeOutValue = 5000 * 2; //10 seconds
			maxRetries = 1;
		}
	
		while (true) {
			
			isUsingHttpConnection = false;
			
			// Checked on every attempt, so a logout between retries stops the loop; the same check
			// at the end then keeps the handler from being notified.
			if (!(settings.isUserLoggedIn() || allowLoginWithoutSession))
			{
				SystemLog.LogWarn(TAG, "Breaking out of request as user is not logged in. Request type:" + dataHandler.uniqueIdentifier);
				cancelRequest();
				break;
			}
			
			if (nbrConnectionTries > 0)
			{	
				SystemLog.LogInfo(TAG, "Web Request Retrying...\nRequest: " + dataHandler.uniqueIdentifier);
			}
			
			//connection first.
			Context checkContext = context.get();
			if (this.checkInternet(checkContext != null ? checkContext : ForzaApp.getAppContext()))
			{
				try {
					SystemLog.LogInfo(TAG,"Attempting Connection " + dataHandler.uniqueIdentifier + " \n" + StringHelper.hidePasswordWithinUrlString(actFullUrl));
					
					connectionStage = "Connecting";
					
					// Sets a process-wide property, so it also affects other HttpURLConnection
					// users in the app.
					System.setProperty("http.keepAlive", "false");

					url = new URL(actFullUrl);
					http = (HttpURLConnection) url.openConnection();
					http.setConnectTimeout(timeOutValue);
					http.setReadTimeout(timeOutValue);

					http.setRequestProperty("User-Agent", "Android");
					http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					http.setRequestProperty("Content-Language", "en-US");
					http.setDoInput(true);
					http.setUseCaches(false);

					// list downloads report their progress to the handler
					if (dataHandler.uniqueIdentifier.equalsIgnoreCase("/mwa_ws/service.svc/get_call_list") || dataHandler.uniqueIdentifier.equalsIgnoreCase("/mwa_ws/service.svc/get_job_list")){
						int fileLength = 0;
						  
						httpResult = http.getResponseCode();
						  
						HttpURLConnection lengthConnection = (HttpURLConnection) url.openConnection();
						fileLength = lengthConnection.getContentLength();
						lengthConnection.disconnect();

						BufferedInputStream b_in = new BufferedInputStream(url.openStream());
						try {
				        
						byte content[] = new byte[1024];
						int count;
						double total = 0;

						while( (count = b_in.read(content,0,1024)) != -1)
						{
							total = total + count;
					        
							// An unknown length (-1) or zero skips progress; for example, with
							// fileLength 4096, the first 1024 bytes give 25 percent.
							if (fileLength > 0){
								double percent = (total/fileLength) * 100;
								dataHandler.setPercentageDownloaded(percent);
							}
					        
						}
						} finally {
							b_in.close();
						}

					}

					if (http != null) {
						if (dataHandler.getRequestType().equals(POST_TYPE)) {
							String requestData = dataHandler.getRequestData();
							http.setDoOutput(true);

							connectionStage = "Posting";

							SystemLog.LogInfo(TAG, StringHelper.hidePasswordWithinUrlString(requestData));
							http.setRequestMethod("POST");
							// Send the POST data
							out = new BufferedOutputStream(http.getOutputStream());
							// getBytes uses the platform default charset.
							out.write(requestData.getBytes());
							out.flush();
							out.close();
						} else {
							http.setRequestMethod("GET");
						}
						  
						// Reading the status sends the request, so the following connect call has
						// no further effect.
						httpResult = http.getResponseCode();
						
						connectionStage = "Receiving";  

						isUsingHttpConnection = true;
						
						http.connect();
						
						dataHandler.parse(http.getInputStream());
					} else {
						SystemLog.LogWarn(TAG, "Http connection null object reference. Stopping connection:" + dataHandler.uniqueIdentifier);
						break;
					}
				} catch (SocketException e) {
					SystemLog.LogException(TAG, connectionStage + ": Network Socket Exception ", e);
					dataHandler.setReturnCode(CONNECTION_TIMEOUT);
					dataHandler.setReturnMessage("Network Connection Failed");
				} catch (SocketTimeoutException e) {
					SystemLog.LogException(TAG, connectionStage + ": Network Socket Timeout ", e);
					dataHandler.setReturnCode(CONNECTION_TIMEOUT);
					dataHandler.setReturnMessage("Network Connection Timeout");
				} catch (UnknownHostException e) {
					SystemLog.LogException(TAG, connectionStage + ": Unknown Host exception ", e);
					dataHandler.setReturnCode(UNKNOWN_HOST);
					dataHandler.setReturnMessage(e.getMessage());
				} catch (IOException e) {
					try {
						
						if (http != null) {
							dataHandler.parse(http.getErrorStream());
						}
					} catch (Exception e2) {
						SystemLog.LogWarn(TAG, "Unable to parse error stream form request response: " + dataHandler.uniqueIdentifier + e2.toString() + " ");						
					}
				}
				finally
				{
					// /close out stream and streaming objects
					try 
					{
						
						//This resets and closes the underlying outputstream for the http connection
						if (http != null)
						{
							// clear out object
							http.disconnect();
							// Nulled so a later cancelRequest finds no stale connection to
							// disconnect.
							http = null;
						}
	
					} catch (Exception e) {
						SystemLog.LogException(TAG, "ERROR closing connection", e);
					}
				}
	
			} //end if on checkInternet
			else{
				SystemLog.LogWarn(TAG, "Out of coverage");
				// OUT_OF_COVERAGE is not a retry code, so no further attempt is made.
				dataHandler.setReturnCode(OUT_OF_COVERAGE);
				dataHandler.setReturnMessage("Communication between this device and the IS server is currently not available.  Check signal strength."); 
			}
	
			error = dataHandler.getReturnCode();
	
			nbrConnectionTries++;
			// Retries only on CONNECTION_TIMEOUT or CALL_RECORD_LOCKED when not cancelled. With
			// maxRetries 3, tries 1 and 2 continue and try 3 breaks; with 1, the first try breaks.
			if (!mCancelled && (error == CONNECTION_TIMEOUT || error == CALL_RECORD_LOCKED)
					&& nbrConnectionTries < maxRetries) {
				// continue with request
			}
			else
			{
				break;
			}
		}//end while more connections
		
		// If the user logged out during the request, the handler is left without a final code and
		// processedRequest is not called.
		if (settings.isUserLoggedIn() || allowLoginWithoutSession){
			dataHandler.setHttpResponseCode(httpResult);
			dataHandler.setReturnCode(error);
			dataHandler.processedRequest();
		}
	}//end doWebRequest

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network, or any exception, gives false.
	 */
	public boolean checkInternet(Context checkContext)
	{
		NetworkInfo info = null;
		ConnectivityManager connMgr = (ConnectivityManager) checkContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			info = connMgr.getActiveNetworkInfo();
			if (info != null) 
			{
				return info.isConnected();
			} 
			else 
			{
				SystemLog.LogInfo(TAG, "NetworkInfo returned null");
			}
		} 
		catch (Exception ex) 
		{
			SystemLog.LogException(TAG, "Unable to check network connectivity: ", ex);
		}
		return false;
	}

	/**
	 * Sets the flag first so the retry loop stops after the current attempt. The field is copied
	 * to a local because the request thread may null it concurrently.
	 */
	public void cancelRequest()
	{
		this.mCancelled = true;
		
		if (isUsingHttpConnection)
		{
			HttpURLConnection connection = http;
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
