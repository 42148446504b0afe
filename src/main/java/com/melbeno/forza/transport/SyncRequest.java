/*
 * Runs one handler's request off the main thread with AsyncTask, then processes the response and
 * reports its result to an optional listener back on the main thread. An optional indeterminate
 * progress dialog is shown from construction until the task finishes or is cancelled, and
 * cancelling the dialog cancels both the handler and the task.
 */
package com.melbeno.forza.transport;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.melbeno.forza.handler.AbstractHandler;
import com.melbeno.forza.util.SystemLog;

public class SyncRequest extends AsyncTask<Void, Void, Void> {
    private AbstractHandler         handler;
    private OnTaskCompleted 		listener;
    private ProgressDialog          progress		= null;


    // Intermediate handler entity, allows for a "sync" request to be run at
    // the same time as attempting to send up queue items to the server

    public SyncRequest(AbstractHandler hand, boolean showProgress, OnTaskCompleted listener) {
        this.listener = listener;
        handler = hand;

        // The dialog needs an activity, so with none the request runs without a dialog even when
        // showProgress is true.
        if (showProgress && handler.getActivity() != null) {
            progress = ProgressDialog.show(
                handler.getActivity(),
                "Please wait ...",
                "Contacting Server ...", true);

            progress.setCancelable(true);
            final SyncRequest req = this;
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.cancel();
                    // Passing true lets AsyncTask interrupt the background thread; AsyncTask then
                    // calls onCancelled instead of onPostExecute.
                    req.cancel(true);
                }
            });
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        handler.execute();
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Dismissal errors are ignored so the response is still processed and the listener still
        // told.
        try {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        } catch (Exception e) {

        }
        if (!isCancelled()) {
            boolean locRet = handler.processResponse();
            if (listener != null) {
                listener.onTaskCompleted(locRet);
            }
        } else {
            SystemLog.LogInfo("SyncRequest", "Request Cancelled by user");
        }
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        } catch (Exception e) {

        }
    }
}
