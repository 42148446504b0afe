package com.melbeno.forza.transport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.handler.InventoryHandler;
import com.melbeno.forza.handler.JobQueueHandler;
import com.melbeno.forza.handler.PartTransferListHandler;
import com.melbeno.forza.handler.ServiceCallHandler;
import com.melbeno.forza.handler.TechsHandler;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

public class CallListRefreshService extends Service {
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// intent can be null when the system restarts a service, but START_NOT_STICKY means it is
		// not restarted.
		String userId = intent.getStringExtra("userid");
		
		PreferenceHelper pref = new PreferenceHelper(ForzaApp.getAppContext());
		// Skip the refresh while a logged-in user has a loaded call list and pending queued requests.
		boolean skipRefresh=(pref.isUserLoggedIn() && (pref.getHasCallListFirstLoaded() || ForzaApp.queueManager!=null) && pref.getHasCallListFirstLoaded() && ForzaApp.queueManager!=null && ForzaApp.queueManager.getQueue().size()!=0);
		if(!skipRefresh && !TextUtils.isEmpty(userId))
		{
			try
			{
				// Step 1. Update service calls.
				RequestQueue.getInstance().enqueue(
						new ServiceCallHandler(null, userId, true, false));

				// Step 2. Update inventory.
				RequestQueue.getInstance().enqueue(
						new InventoryHandler(userId, true));

				// Step 3. Update tech status.
				RequestQueue.getInstance().enqueue(
						new TechsHandler());
				
				// Step 4. update part transfer request list.
				RequestQueue.getInstance().enqueue(
						new PartTransferListHandler());
				
				// Step 5. update job queue.
				RequestQueue.getInstance().enqueue(
						new JobQueueHandler());
				
			}
			catch(Exception ex)
			{
				SystemLog.LogException("Utility","Unable to start background update service",ex);
			}
		}
		
		// Not restarted after the process is killed; the next start request triggers the refresh
		// again.
		return android.app.Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

}
