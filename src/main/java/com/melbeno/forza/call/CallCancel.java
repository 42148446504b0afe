/*
 * Cancels a service call and reports the outcome. onCreate reads the call ID, schedule ID and
 * equipment ID from intent extras and shows the two IDs. The menu's cancel action hides the
 * keyboard and passes the comment to a ServiceCallCancelHandler run through a SyncRequest, with
 * this activity as listener. The request reports back through onTaskCompleted, which on success
 * shows a dialog whose OK button sets result 445 and closes the screen.
 */
package com.melbeno.forza.call;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.handler.ServiceCallCancelHandler;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.SystemLog;

public class CallCancel extends AppCompatActivity implements
        OnTaskCompleted {
    public static final String PASSED_CALL_ID = "call_cancel_call_id";
    public static final String PASSED_SCHEDULE_ID = "call_cancel_schedule_id";
    public static final String PASSED_EQUIP_ID = "call_cancel_equip_id";

    private TextView callIdTextView;
    private TextView equipIdTextView;
    private EditText commentEditText;

    private String callId;
    private String scheduleId;
    private String equipId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_cancel);

        // Registers this screen as the app's current activity.
        ForzaApp.setCurrentActivity(this);

        callId = getIntent().getStringExtra(PASSED_CALL_ID);
        // The schedule ID arrives as an int extra, defaulting to 0 when absent, and is kept as a
        // string for the handler.
        scheduleId = String.valueOf(getIntent().getIntExtra(PASSED_SCHEDULE_ID, 0));
        equipId = getIntent().getStringExtra(PASSED_EQUIP_ID);

        commentEditText = (EditText) findViewById(R.id.call_cancel_comment);
        callIdTextView = (TextView) findViewById(R.id.call_cancel_call_id);
        equipIdTextView = (TextView) findViewById(R.id.call_cancel_equip_id);

        callIdTextView.setText(callId);
        equipIdTextView.setText(equipId);

        setTitle(getResources().getString(R.string.title_cancel_call));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else if(item.getItemId() == R.id.call_cancel_cancel){
            // The keyboard is hidden before the request starts, using the comment field's window
            // token.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEditText.getWindowToken(), 0);

            String comment = commentEditText.getText().toString().trim();
            // A blank or whitespace-only comment is sent as "n/a".
            if (comment == null || comment.length() <= 0) {
                comment = "n/a";
            }

            ServiceCallCancelHandler task = new ServiceCallCancelHandler(this, callId, comment, scheduleId);
            // This activity is passed as the completion listener, so the result comes back through
            // onTaskCompleted.
            SyncRequest request = new SyncRequest(task, true, this);
            request.execute();
        }

        // After starting the request, the item still falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(boolean success) {
        // Only success is handled here; on failure no dialog appears and the screen stays open.
        if (success) {
            String msg = getResources().getString(R.string.title_call) + " " + callId
                    + " " + getResources().getString(R.string.msg_canceled_successfully);
            SystemLog.LogInfo("Call Cancel", msg);

            AlertDialog.Builder alertBldr = new AlertDialog.Builder(this);
            alertBldr.setTitle(getResources().getString(R.string.msg_success));
            // The dialog cannot be dismissed, so the OK button is the only way out and always sets
            // the result before closing.
            alertBldr.setCancelable(false);
            alertBldr.setMessage(msg);
            alertBldr.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Result code 445 tells the caller that the call was cancelled.
                    setResult(445);
                    finish();
                }
            });
            alertBldr.show();
        }
    }
}
