package com.melbeno.forza.util;

import android.os.AsyncTask;

/**
 * Posted with a delay after a request is started; cancels the request if it is still running by
 * then, so a request that hangs does not run on forever.
 */
public class TaskCanceler implements Runnable {

    private static final String TAG = "TaskCanceler";

    private AsyncTask<?, ?, ?> task;

    public TaskCanceler(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            SystemLog.LogWarn(TAG, "Request still running after its time limit; cancelled.");
        }
    }
}
