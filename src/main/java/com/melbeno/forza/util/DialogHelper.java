package com.melbeno.forza.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.melbeno.forza.R;

/**
 * Static helpers for the small dialogs, toasts and keyboard handling shared by the screens.
 */
public class DialogHelper {

    private static final String TAG = "DialogHelper";

    /**
     * Shows an error dialog with the message and an OK button. A dialog needs an activity
     * context; when it cannot be shown the failure is only logged.
     */
    public static void alertError(Context context, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_error);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.button_ok, null);
            builder.show();
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Unable to show error dialog: " + message, e);
        }
    }

    public static void infoToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the soft keyboard opened for the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows a non-cancelable "please wait" progress dialog with the message and dismisses it after
     * the given time, while a refresh runs.
     */
    public static void createStallDialogue(String message, int millis, Context context) {
        try {
            final ProgressDialog stallDialogue = ProgressDialog.show(context,
                    context.getResources().getString(R.string.msg_please_wait), message, true);
            stallDialogue.setCancelable(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (stallDialogue.isShowing()) {
                            stallDialogue.dismiss();
                        }
                    } catch (Exception e) {
                        SystemLog.LogException(TAG, "Error when stopping stall dialogue", e);
                    }
                }
            }, millis);
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Error when setting up stall dialogue", e);
        }
    }
}
