/*
 * Keeps an ordered list of ServerRequest objects and runs them one at a time. Each addition saves
 * the list to preferences. launchFromQueue prunes finished entries and starts a waiting entry only
 * when no entry is running. Without internet, a one-thread timer calls launchFromQueue every 15
 * seconds until the list empties and stopQueue shuts the timer down. After each request,
 * compeletedRequest decides whether to continue at once, after a delay, or not at all.
 */
package com.melbeno.forza.transport;

import android.os.Handler;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QueueManager {

	public static String TAG="QueueManager";
	private String sessionId;
	private static long CHECK_INTERVAL=15;
	private boolean isSetToLaunch=false;
	public boolean isExecutingRequest=false;
	private ScheduledThreadPoolExecutor queueTimer = null;
	private ArrayList<ServerRequest> queue = new ArrayList<ServerRequest>();
	
	public synchronized void addToQueue(ServerRequest req)
	{
		queue.add(req);
		saveInternallySavedQueue();
		
		if(DataHelper.isInternetWorking())
			launchFromQueue();
		else
			startLaunchTimer();
	}

	public synchronized void launchFromQueue()
	{
		removeCompletedRequestsFromQueue();
		if(queue.isEmpty())
		{
			// Clears, stops and returns when empty.
			queue.clear();
			stopQueue();
			return;
		}
		
		if(!DataHelper.isInternetWorking())
		{
			startLaunchTimer();
			return;
		}
		
		int requestCntr=-1;
		
		for(ServerRequest req:queue)
		{
			// The running check is repeated for each entry, so once a started request reports
			// status 2 the remaining waiting entries are skipped.
			requestCntr++;
			// status 1: waiting to run
			if(req.requestStatus==1 && !isThereARunningRequestInQueue())
			{
				// True when any other waiting entry, before or after this index, has the same
				// linkedCallId; two waiting requests for call 5 give true for whichever one
				// starts.
				boolean closeRequestAfterDownload = doesFutureRequestExistInQueue(req.linkedCallId, requestCntr);
				req.startRequest(closeRequestAfterDownload);
			}
		}
	}
	
	public void compeletedRequest(ServerRequest sr)
	{
		if(sr.failedFrom500Error)
		{
			// new Handler() binds to the calling thread's Looper, so this path needs a thread that
			// has one; the relaunch comes 15 seconds later.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					launchFromQueue();
				}
			}, 15000);
		}
		else if(!sr.failedFromInvalidId)
		{
			// An invalid-id failure relaunches nothing here; the queue waits for the next add,
			// fetch or timer tick.
			launchFromQueue();
		}
	}
	
	private boolean doesFutureRequestExistInQueue(String servicecallId, int currentRequestIndex)
	{
		boolean doesExist=false;
		for(int requestCntr=0; requestCntr<queue.size(); requestCntr++)
		{
			if(requestCntr==currentRequestIndex)
				continue;
			
			ServerRequest req=queue.get(requestCntr);
			if(req.linkedCallId.equals(servicecallId) && req.requestStatus==1)
			{
				doesExist=true;
				break;
			}
		}
		return doesExist;
	}
	
	private void removeCompletedRequestsFromQueue()
	{
		// first check if there a completed request to remove.
		boolean found=false;
		
		// Removes one finished entry per pass and rescans from the start, because removing inside
		// the for-each would throw ConcurrentModificationException; statuses [3,1,4] become [1,4]
		// and then [1].
		do{
			found=false;
			int reqIndex=0;
			for(ServerRequest req: queue)
			{
				// status 3: finished completely, status 4: failed
				if(req.requestStatus==3 
						|| req.requestStatus==4)
				{
					found=true;
					break;
				}
				reqIndex++;
			}
			
			if(found)
			{
				try
				{
					ServerRequest serReq = queue.get(reqIndex);
                    SystemLog.LogInfo(TAG,"Removing Completed Request From Queue(" + reqIndex + "): " + ServerRequest.getRequestTypeAsString(serReq.requestType));
					queue.remove(reqIndex);
				}
				catch(Exception ex)
				{
					
				}
			}
		}while(found);
	}
	
	private boolean isThereARunningRequestInQueue()
	{
		boolean runningRequestExists=false;
		for(ServerRequest req: queue)
		{
			// status 2: running
			if(req.requestStatus==2)
			{
				runningRequestExists=true;
				break;
			}
		}
		
		return runningRequestExists;
	}
	
	/**
	 * Saves the queue to the app preferences.
	 */
	public synchronized void saveInternallySavedQueue()
	{
		PreferenceHelper pref = new PreferenceHelper(ForzaApp.getAppContext());
		// First remove the previous saved queue.
		int savedQueueSize=pref.getSavedQueueManagerSize();
		if(savedQueueSize>0)
		{
			// Old slots are cleared up to the previous size before the new size is written, so a
			// shorter queue leaves no stale entries.
			for(int cntr=0; cntr<savedQueueSize; cntr++)
			{
				pref.removeSavedServerRequest( cntr);
			}
		}
		pref.setSavedQueueManagerSize(queue.size());
		
		for(int index=0; index<queue.size(); index++)
		{
			pref.setSavedServerRequest(queue.get(index), index);
		}
	}
	
	public synchronized String printQueue()
	{
		StringBuilder strBuilder= new StringBuilder();
		int counter=0;
		for(ServerRequest req: queue)
		{
			counter++;
			if(counter>1)
				strBuilder.append("\n");
			strBuilder.append(ServerRequest.getRequestTypeAsString(req.requestType) + " Request:" + req.linkedCallId + "\n");
			strBuilder.append(" Status:" + ServerRequest.getRequestStatusAsString(req.requestStatus) + "\n");
		}
		return strBuilder.toString();
	}
	
	/**
	 * Fetches internally saved queue if it exists. 
	 */
	public synchronized void fetchInternallySavedQueue()
	{
		PreferenceHelper pref = new PreferenceHelper(ForzaApp.getAppContext());
		int savedQueueSize=pref.getSavedQueueManagerSize();
		if(savedQueueSize>0)
		{
			for(int cntr=0; cntr<savedQueueSize; cntr++)
			{
				// Saved entries are appended to the current list, so a second call loads each of
				// them twice.
				queue.add( pref.getSavedServerRequest(cntr));
			}
			
			if(DataHelper.isInternetWorking())
				launchFromQueue();
			else
				startLaunchTimer();
		}
	}
	
	/************* START AND STOP QUEUE ***************/
	private void startLaunchTimer(){
		if(!isSetToLaunch)
		{
			isSetToLaunch=true;
			queueTimer = new ScheduledThreadPoolExecutor(1);
			// The first run is immediate, then one runs every CHECK_INTERVAL seconds on the
			// executor thread; launchFromQueue is synchronized, so it never overlaps other
			// synchronized calls.
			queueTimer.scheduleAtFixedRate(new Runnable() {
			   public void run() {
				   launchFromQueue();
				}
			}, 0, CHECK_INTERVAL, TimeUnit.SECONDS);
		}
	}
	
	public synchronized void stopQueue()
	{
		saveInternallySavedQueue();
		if(isSetToLaunch)
		{
			isSetToLaunch=false;
			queueTimer.shutdown();
			queueTimer=null;
		}
	}
	
	/* Delete everything in queue.
	 */
	public synchronized void emptyQueue()
	{
		// Cleared before stopQueue saves it, so the saved copy is emptied too.
		queue.clear();
		stopQueue();
	}
	
	/**
	 * Returns the live list rather than a copy, without synchronization; changes made through it
	 * are not saved until the next save.
	 */
	public ArrayList<ServerRequest> getQueue() {
		return queue;
	}
	
	public void setSessionId(String id)
	{
		sessionId=id;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
}
