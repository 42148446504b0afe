/*
 * Runs queued server requests one at a time, in order, on a single background worker thread, and
 * hands each finished request back through an Android Handler so its response is processed on the
 * thread that created the queue. enqueue adds a request unless a matching one is already pending,
 * then starts a worker or wakes the running one. The worker reads the head, executes it, and
 * removes it only after success or after giving up. A repeating timer started by initQueue
 * restarts the worker when requests remain but no worker is alive. The mQueue monitor serves both
 * the worker's retry wait and the notify calls that cut that wait short.
 */
package com.melbeno.forza.transport;

import android.os.Handler;
import android.os.Message;

import com.melbeno.forza.handler.AbstractHandler;
import com.melbeno.forza.util.SystemLog;

import java.net.HttpURLConnection;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {
    private static final String mTAG                     	= "Request Queue";
    /**
     * Period of the restart timer in initQueue, in milliseconds.
     */
    private static final long REALLY_LONG_SLEEPY_TIME    	= 60000;
    private static final long LONG_SLEEP_TIME            	= 40000;
    /**
     * Longest pause before retrying a request that got a bad return code; a notify on mQueue ends
     * it early.
     */
    private static final long SHORT_SLEEP_TIME           	= 5000;

    private static RequestQueue _requestQueue       		= null;

    /**
     * Checked by the worker before each request; set by stop() or by an exception in the worker,
     * either of which makes the loop exit.
     */
    private boolean				mDoShutDown					= false;
    private Timer 				mTimer			 			= new Timer();
    /**
     * The head stays in the queue while it runs and through its retries, so the duplicate check
     * also matches a request in flight.
     */
    private Queue<AbstractHandler>	mQueue =	  			new LinkedBlockingQueue<AbstractHandler>();

    private RequestExecutor 	mReqEx            			= null;

    /**
     * Lazily creates one shared instance; construction also creates mMessageHandler, which binds
     * to the Looper of the calling thread, so the first call must come from a thread that has one,
     * such as the main thread.
     */
    public static  RequestQueue getInstance() {
        synchronized (RequestQueue.class) {
            if (_requestQueue == null) {
                _requestQueue = new RequestQueue();
          }
      }
      return _requestQueue;
    }

    // This timer task serves as a way to restart the request queue
    // in case a  queue dies for some reason (and there are messages
    // in the queue to send up.)

    public void initQueue() {
        mDoShutDown = false;
        // The first run is immediate (delay 0), then repeats every 60 seconds.
        mTimer.scheduleAtFixedRate(new TimerTask() {
             @Override
             public void run() {
                     // processQueue repeats the check under a lock, so this and enqueue cannot both
                     // start a worker.
                     if((mReqEx == null || !mReqEx.isAlive()) && !mQueue.isEmpty()) {
                             processQueue();
                         SystemLog.LogInfo(mTAG, "Queue timed out, Restarting. There are " + mQueue.size() + " requests to process.");
                     }
             }
         }, 0, REALLY_LONG_SLEEPY_TIME);
     }

    private synchronized void processQueue() {
        if ((mReqEx != null) && mReqEx.isAlive()) {
            return;
        }
        try {
            // No worker is alive here, so a shutdown left by stop() (a logout) must not end the new one.
            mDoShutDown = false;
            // A new Thread object is needed each time because a finished thread cannot be started
            // again.
            mReqEx = new RequestExecutor();
            mReqEx.start();
        } catch (Exception e) {
        }
    }

    public void stopAllRequests() {
        stop();

        // Handlers are cancelled but left in mQueue; with the shutdown flag set, the worker stops
        // before taking the next one.
        for (AbstractHandler handler : mQueue) {
            handler.cancel();
        }
    }

    public void stop() {
        try {
            mTimer.cancel();
            mDoShutDown = true;
            // notify needs the mQueue monitor; it wakes a worker paused between retries, so the
            // flag is seen at once instead of after up to 5 seconds.
            synchronized (mQueue) {
                mQueue.notify();
            }
        } catch (Exception e) {
            SystemLog.LogException(mTAG, "Exception Stopping Queue", e);
        }
    }

    private boolean isADuplicateRequest(AbstractHandler requestHandler) {
        // Only handlers that forbid duplicates are checked, by equality of uniqueIdentifier
        // against every queued handler, including the one being run.
        if (!requestHandler.allowedToMakeDuplicateRequests()) {

            for (AbstractHandler handler : mQueue) {
                if (handler.uniqueIdentifier.equals(requestHandler.uniqueIdentifier)) {
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    public final void enqueue(AbstractHandler requestHandler) {


        if (isADuplicateRequest(requestHandler)) {
            // A duplicate still wakes a waiting worker, so the existing request is retried now
            // rather than after its pause.
            synchronized (mQueue) { mQueue.notify(); }
            return;
        }

        try {
            SystemLog.LogInfo(mTAG, "Queue new Request: " + requestHandler.getRequestUrl() );


            synchronized (mQueue) { mQueue.add(requestHandler); }

            // If no worker is alive, processQueue starts one; otherwise the notify cuts a retry
            // wait short so the worker moves on sooner.
            if ((mReqEx == null) || (!mReqEx.isAlive())) {
                processQueue();
            } else {
                synchronized (mQueue) { mQueue.notify(); }
            }
        } catch (Exception e) {
            SystemLog.LogWarn(mTAG, "Exception Queuing Request: " + e.toString());
        }
    }

    // This thread will run forever, unless the queue is empty, or
    // a server side issue prevents us from sending requests up

    class RequestExecutor extends Thread {

        private static final String tTAG                = "Request Executor";

        @Override
        public void run() {
            int                 errCount                = 0;


            // The worker ends once the queue is empty or shutdown is set; requests added after
            // that need enqueue or the timer to start a new worker.
            while  ( ! mQueue.isEmpty() && ! mDoShutDown) {
                // Something is in the queue, start processing
                AbstractHandler requestHandler = null;
                String currentRequest = "";
                try {
                    synchronized (mQueue) {
                        requestHandler = mQueue.element();
                        currentRequest = requestHandler.uniqueIdentifier;
                    }

                    if (errCount > 0) {
                        SystemLog.LogInfo(tTAG, "Request Queue Retrying... (" + currentRequest + ")");
                        // After a failure, a handler that asks to be cancelled is dropped before a
                        // second execute and the worker exits; the timer restarts it for any
                        // remaining requests.
                        if (requestHandler.cancelAfterFailedAttempt()) {
                            errCount = 0;
                            synchronized (mQueue) { mQueue.remove(); }
                            break;
                        }
                    }


                    requestHandler.execute();

                    int returnCode = requestHandler.getReturnCode();
                    // These codes, including 202 and 201, mean the request is retried rather than
                    // completed.
                    if ((returnCode == HttpURLConnection.HTTP_ACCEPTED)
                            || (returnCode == HttpURLConnection.HTTP_CREATED)
                            || (returnCode == RemoteRequestManager.CALL_RECORD_LOCKED)
                            || (returnCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE)) {

                        SystemLog.LogWarn(tTAG, "Bad Return Code: ("
                                + returnCode + ")" + " request:" + currentRequest);

                        try {
                            synchronized (mQueue) {
                                // errCount counts consecutive bad results: values 0 through 9
                                // wait, so a request is retried after ten waits and dropped on its
                                // eleventh bad result, when errCount is 10.
                                if (errCount < 10) {
                                    mQueue.wait(SHORT_SLEEP_TIME);
                                } else {
                                    mQueue.remove();
                                }
                            }

                        } catch (Exception e) {
                            SystemLog.LogException(tTAG, "Synchronization Error RequestQueue. request:" + currentRequest, e);
                        }

                        errCount++;
                    } else {
                        errCount = 0;
                        // processResponse runs later on the Handler's thread, not on this worker.
                        Message message = mMessageHandler.obtainMessage();
                        message.obj = requestHandler;
                        
                        mMessageHandler.sendMessage(message);
                        
                        synchronized (mQueue) { mQueue.remove(); }
                    }
                } catch (Exception e) {
                    SystemLog.LogWarn(tTAG, "Exception Processing RequestQueue: "
                            + "(" + currentRequest + ") " + e.toString());

                    // An exception leaves the head in the queue and stops the worker; the timer's
                    // next tick starts a new one to retry it.
                    mDoShutDown = true;
                }
            }

            // Clearing the flag on exit lets a later enqueue start a fresh worker after either
            // kind of shutdown.
            mDoShutDown = false;
        }
    }

    Handler mMessageHandler = new Handler() {

        // Runs on the Looper thread the queue was created on; exceptions from processResponse are
        // logged so they do not reach the Looper.
        @Override public void handleMessage(Message msg) {
        try {
            AbstractHandler requestHandler = (AbstractHandler) msg.obj;
            if (requestHandler != null) {
                requestHandler.processResponse();
            }
        } catch (Exception e) {
            SystemLog.LogException("Request Queue", "Exception in queue handler", e);
        }
      }
    };
}
