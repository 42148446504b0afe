/*
 * Lets the user pick a new arrival time for one service call and send it. On creation a
 * CursorLoader reads the call's row so the current ETA can be shown. Submitting from the menu
 * turns the picked hour and minute into an absolute time on the current day and reads an optional
 * tolerance. It then queues a SetEtaHandler on the shared RequestQueue and closes the screen.
 */
package com.melbeno.forza.call;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.SetEtaHandler;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.TimeHelper;

import java.util.Date;

public class SetEta extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String CALL_ID = "call_seteta_call_id";
	public static final String SCHEDULE_ID = "call_seteta_schedule_id";
	
	private TimePicker timePicker;
	/**
	 * Current ETA in milliseconds as loaded from the row; 0 until the loader finishes.
	 */
	private long eta;
	private String callId;
	/**
	 * Held as text because SetEtaHandler receives it that way; it is "0" when the extra is absent.
	 */
	private String scheduleId;
	
	private TextView currentEtaTextView;
	
	private EditText toleranceEntryEditText;
	
	/**
	 * Identifies this screen's loader to the LoaderManager.
	 */
	private static final int LOADER_ID = 16;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_call_eta);
		getSupportActionBar().setTitle(getResources().getString(R.string.eta_title_eta));
		
		callId = getIntent().getStringExtra(SetEta.CALL_ID);
		scheduleId = String.valueOf(getIntent().getIntExtra(SetEta.SCHEDULE_ID, 0));
		
		eta = 0;
		
		timePicker = (TimePicker) findViewById(R.id.eta_time_picker);
		currentEtaTextView = (TextView) findViewById(R.id.call_eta_current_eta);
		
		toleranceEntryEditText = (EditText) findViewById(R.id.set_eta_tolerance_entry);
		
		// set current call's eta date
		getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * Worked example: at 14:50, a picked 16:05 gives (2 * 60) + (5 - 50) = 75 minutes, or
	 * 4,500,000 ms, added to the current instant, so the seconds of now carry into the ETA. A time
	 * earlier than now on the same day gets a zero offset and a toast, and the current moment is
	 * still sent as the ETA.
	 */
	public void sendETA()
	{
		Date d = new Date();
		long offsetMilliseconds = 0;
		
		long now = d.getTime();
		
		int etaHour = timePicker.getCurrentHour();
		int etaMinute = timePicker.getCurrentMinute();
		
		int nowHour = d.getHours(); 
		int nowMinute = d.getMinutes();

		offsetMilliseconds =  ((etaHour - nowHour) * 60) + (etaMinute - nowMinute);
			
		// convert minutes to milliseconds
		offsetMilliseconds *= 60 * 1000;
			
		if ( ( etaHour < nowHour ) || ( etaHour == nowHour && etaMinute < nowMinute ) )
		{
			offsetMilliseconds = 0;
			Toast.makeText(this, getResources().getString(R.string.eta_msg_invalid_time_selected), Toast.LENGTH_SHORT).show();
		}
		
		long newEta = now + offsetMilliseconds;
		
		String tolerance = toleranceEntryEditText.getText().toString();
		
		int tol = 0;
		
		// An empty tolerance field sends 0; otherwise the text must parse as a whole number.
		if ( tolerance != null && tolerance.length() > 0 )
		{
			tol = Integer.parseInt(tolerance);
		}
		
		SetEtaHandler handler = new SetEtaHandler(callId, newEta, tol, scheduleId);
		
		// send eta
		RequestQueue.getInstance().enqueue(handler);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.set_eta, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        int id = item.getItemId();

        if(id == R.id.set_eta_submit )
        {
        	// The ETA is queued before the screen closes.
        	sendETA();
        	finish();
        }          
	    else if (id == android.R.id.home)
        {
            finish();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Selects the single row whose _id equals the call id.
		String where = BaseColumns._ID + "=?";
		
		CursorLoader loader = new CursorLoader(this, ServiceCallTable.CONTENT_URI,
				ServiceCallTable.keys, where, new String[] { callId }, null);
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Finds the EtaTimeLong column by name, ignoring case, parses its text as milliseconds and
		// shows it. If no row matches, the display is left unchanged.
		if ( data.moveToFirst() )
		{
			for ( int i = 0; i < data.getColumnCount(); i++ )
			{
				String name = data.getColumnName(i);
				
				if ( name.equalsIgnoreCase("EtaTimeLong") )
				{
					eta = Long.parseLong(data.getString(i));
					String etaString = TimeHelper.getDateAndTimeDisplayString(eta);
					currentEtaTextView.setText(etaString);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
		
	}
}
