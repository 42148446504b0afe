/*
 * Sends a new encrypted password to the server. Once the server accepts it, the password is stored
 * in preferences and a dialog is shown whose OK button opens the login screen. The dialog is built
 * on the current activity, while the OK button's navigation uses the Context passed to the
 * constructor.
 */
package com.melbeno.forza.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.LoginMenu;
import com.melbeno.forza.R;
import com.melbeno.forza.util.SystemLog;

import java.util.HashMap;
import java.util.Map;

public class UpdatePasswordHandler extends AbstractHandler {

	// Constants
	private static final String LOG_TYPE = "Update Password Request";
	private static final String WEB_SERVICE = "/mwa_ws/user.svc/change_password";
	private static final String NEW_PWD_PARAM = "new_enc_pwd";
	private String password;
	private Context mContext;

	/**
	 * The Context must be an Activity, because the dialog's click handler casts it to set the
	 * screen transition.
	 */
	public UpdatePasswordHandler(String enc_password, final Context c) {
		super(null);
		password = enc_password;
		this.mContext = c;
	}

	@Override
	public String getRequestUrl() {
		Map<String, String> rqstParams = new HashMap<String, String>();
		rqstParams.put(NEW_PWD_PARAM, password);
		return buildSourceRequestURL(WEB_SERVICE, rqstParams);
	}

	@Override
	public boolean processResponse() {

		// Loaded up front because both the exception path and the failed-request path log it.
		String failure_msg = mContext.getResources().getString(R.string.update_password_password_update_failed);

		boolean success;
		if (requestSucceeded()) {
			success = true;
			String success_msg = mContext.getResources().getString(R.string.update_password_password_changed_successfully);
			// The stored password (token renewal, offline login) is the new one from now on.
			prefHelper.setUserPassword(password);
			prefHelper.updateLastUserLoggedIn();
			SystemLog.LogInfo(LOG_TYPE, success_msg);
			// If building or showing the dialog throws, the result becomes false even though the
			// password was already saved above.
			try {
				AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
				alertDialogueBuilder.setTitle(mContext.getResources().getString(R.string.msg_success));
				alertDialogueBuilder.setMessage(success_msg + " " + mContext.getResources().getString(R.string.update_password_you_will_now_be_logged_out));
				alertDialogueBuilder.setNeutralButton(mContext.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, LoginMenu.class);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
					}
				});
				alertDialogueBuilder.show();
			} catch (Exception e) {
				success = false;
				SystemLog.LogException(LOG_TYPE, failure_msg, e);
			}
		} else {
			success = false;
			// The server's return message is appended on a new line after the failure text.
			SystemLog.LogError(LOG_TYPE, failure_msg + " \n" + getReturnMessage());
		}
		return success;
	}
}
