/*
 * Runs a handler's execute step off the UI thread, then calls its processResponse on the UI thread
 * and passes the resulting boolean to the listener when one was given.
 */
package com.melbeno.forza.transport;

import android.os.AsyncTask;

import com.melbeno.forza.handler.AbstractHandler;

public class AsyncRequest extends AsyncTask<Object, Object, Object>
{
	private OnTaskCompleted listener;
	private AbstractHandler handler;
	
	public AsyncRequest(AbstractHandler hand, OnTaskCompleted list){
		
		handler=hand;
		listener = list;
	}

	@Override
	protected Object doInBackground(Object... params) {
		
		handler.execute();
		return null;
	}
	
    @Override
    protected void onPostExecute(Object result) {
		boolean status=handler.processResponse();
		
        if (listener != null)
            listener.onTaskCompleted(status);
    }
}
