/*
 * Shows a screen for dispatching one service call. It loads the call's address from the local
 * service-call table, lets the user pick a dispatch date and time and enter a travel time, and,
 * when a directions key is stored in preferences, draws a route from the device's current location
 * to the call on a map. DownloadRouteTask fetches the route JSON, fills the travel field from the
 * route's duration and then hands the same JSON to ParserTask, which draws the polyline. The
 * dispatch menu item validates the fields, updates the local call and queues a server request. It
 * then opens the maps app, asks first, or just closes, according to a preference.
 */
package com.melbeno.forza.call;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.transport.DownloadLocationResponse;
import com.melbeno.forza.transport.DownloadLocationTask;
import com.melbeno.forza.transport.ServerRequest;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.DatePickerFragment;
import com.melbeno.forza.util.DirectionsJSONParser;
import com.melbeno.forza.util.MarkerTag;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;
import com.melbeno.forza.util.TimePickerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for the time and date pickers, the map callback and the
 * location-download callback, so every result lands directly on the fields and views held below.
 */
public class Dispatch extends AppCompatActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, OnMapReadyCallback, DownloadLocationResponse
{
	/**
	 * Intent extra keys: the caller passes the call id as a string and the schedule id as an int,
	 * which becomes 0 if absent.
	 */
	public static final String CALL_ID = "call_dispatch_call_id";
	public static final String SCHEDULE_ID = "call_dispatch_schedule_id";
	
	private EditText mTravelTimeEditText;
	
	private String mCallId;
	private int mScheduleId;
	/**
	 * Set only by isDispatchInfoValid, from the parsed display string, and copied into the
	 * dispatch request.
	 */
	private long mDispatchTime;
	/**
	 * Whole number parsed from the travel field by isDispatchInfoValid; the route download fills
	 * that field with minutes.
	 */
	private int mTravelTime;
	
	private PreferenceHelper mPrefs;
	private ServiceCall mServiceCall;
	
	private EditText mDispTimeEditText;
	
	/**
	 * Holds the chosen dispatch date and time; the pickers open on it and onTimeSet and onDateSet
	 * write back into it, so the shown text is always rebuilt from this calendar.
	 */
	private Calendar mCalendar;
	private Button mDispatchTimeButton;
	private Button mDispatchDateButton;
	private ServiceCallTable mSvcTable;
	
	private SupportMapFragment mapFragment;
	private CardView mapCardView;
	private GoogleMap map;
	private Marker destinationMarker;
	
	private final String TAG = "Dispatch";
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dispatch);
		
		mCallId = getIntent().getStringExtra(CALL_ID);
		mScheduleId = getIntent().getIntExtra(SCHEDULE_ID, 0);
		mPrefs = new PreferenceHelper(this);
		mSvcTable = new ServiceCallTable(this);
		
		mServiceCall = new ServiceCall();
		// Reads the call's row once and copies its columns into mServiceCall; the address fields
		// are later used for the marker title, the location lookup and the maps query.
		Cursor cursor = mSvcTable.getServiceCallCursor(mCallId);
			    
		cursor.moveToFirst();
		
		mServiceCall.street = DataHelper.getCursorStringValue(cursor, "Street");
		mServiceCall.callID = String.valueOf(DataHelper.getCursorIntValue(cursor, "_id"));
		mServiceCall.scheduleID = DataHelper.getCursorIntValue(cursor, "ScheduleID");
		mServiceCall.customerName = DataHelper.getCursorStringValue(cursor, "CustomerName");
		mServiceCall.city = DataHelper.getCursorStringValue(cursor, "City");
		mServiceCall.state = DataHelper.getCursorStringValue(cursor, "State");
		mServiceCall.zip = DataHelper.getCursorStringValue(cursor, "ZipCode");
		mServiceCall.mapped = (DataHelper.getCursorIntValue(cursor, "mapped") == 1) ? true : false;
		mServiceCall.latitude = DataHelper.getCursorLongValue(cursor, "latitude");
		mServiceCall.longitude = DataHelper.getCursorLongValue(cursor, "longitude");
		mServiceCall.statusID = DataHelper.getCursorIntValue(cursor, "StatusID");			
		
		cursor.close();
		
		mDispTimeEditText = (EditText) findViewById(R.id.dispatch_time);
		
		mTravelTimeEditText = (EditText) findViewById(R.id.travel_time);
		
		mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
	    mapCardView = (CardView) findViewById(R.id.dispatch_map_card);
		
		mDispatchTimeButton = (Button) findViewById(R.id.activity_dispatch_set);
		mDispatchDateButton = (Button) findViewById(R.id.activity_dispatch_set_date);
		
		// The listener reads mCalendar only when clicked, which is after onCreate has assigned it
		// further down.
		mDispatchTimeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeKeyBoard();
				TimePickerFragment tpf = TimePickerFragment.newInstance(mCalendar);
				tpf.show(getFragmentManager(), TimePickerFragment.TAG);
			}
		});
		
		mDispatchDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeKeyBoard();
				DatePickerFragment dpf = DatePickerFragment.newInstance(mCalendar);
				dpf.show(getFragmentManager(), "datePicker");
			}
		});
		
		// Get current time
		mCalendar = Calendar.getInstance(); 
		
		mDispTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCalendar.getTimeInMillis()));
		// Not focusable, so the dispatch time changes only through the pickers and stays in the
		// format that isDispatchInfoValid parses back.
		mDispTimeEditText.setFocusable(false);
		
		String gmapApiKey = mPrefs.getGoogleMapsDirectionAPIKey();
		
		// Without a directions key no map or route is shown: the map card is hidden and the
		// keyboard is forced up on the travel field so the user types the value.
		if (gmapApiKey == null || gmapApiKey.length() <= 0)
		{			
			mapCardView.setVisibility(View.GONE);
			mTravelTimeEditText.requestFocus();
			
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
			         InputMethodManager.HIDE_IMPLICIT_ONLY);
		}		
		else
		{
		    // onMapReady is called later with the map instance.
		    mapFragment.getMapAsync(this);
		}
		
		getSupportActionBar().setTitle(R.string.title_call_dispatch);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		// Only hour and minute change; the date part stays as last picked.
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		
		mDispTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCalendar.getTimeInMillis()));
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// Month is taken as the picker passes it, zero-based like Calendar.MONTH, so no adjustment
		// is needed.
		mCalendar.set(Calendar.DATE, dayOfMonth);
		mCalendar.set(Calendar.MONTH, monthOfYear);
		mCalendar.set(Calendar.YEAR, year);
		
		mDispTimeEditText.setText(TimeHelper.getDateAndTimeDisplayString(mCalendar.getTimeInMillis()));
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		map = googleMap;
		map.clear();
		      
	    map.getUiSettings().setZoomControlsEnabled(true);
	    map.getUiSettings().setAllGesturesEnabled(true);
	    map.getUiSettings().setMyLocationButtonEnabled(true);
	    map.getUiSettings().setZoomControlsEnabled(true);
		      
		// The camera starts at zoom 3 on the centre of the box around four fixed points, until a
		// drawn route makes zoomCameraOutToShowPath refit it.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(24.891752, -98.437500));
		builder.include(new LatLng(40.351289, -124.244385));
		builder.include(new LatLng(44.488196, -70.290656));
		builder.include(new LatLng(49.000282, -101.370850));
		LatLngBounds llb = builder.build();
		        
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(llb.getCenter(), 3));
		        
		try
		{
			// Throws if location permission is missing; the method then returns without placing a
			// marker or starting any lookup.
			map.setMyLocationEnabled(true);
		}
		catch ( SecurityException ex )
		{
			SystemLog.LogException(TAG, "Encountered security exception when trying to setup map display at Call Dispatch.", ex);
			
			return;
		}	
		
		// Cached coordinates are used directly, but only when the app's current location is known,
		// since the route needs a start point. Otherwise DownloadLocationTask looks up the address
		// and reports back through processDownloadedLocation.
		if ( mSvcTable.doesServiceCallHaveCoordinates(mCallId) )
		{
			if ( ForzaApp.fCurrentLocation != null )
			{
				addServiceCallMarkerToMap(mSvcTable.getServiceCallCoordinates(mCallId), mCallId);
			}
		}
		else
		{
			new DownloadLocationTask(
					mServiceCall.getAddressStr(), mServiceCall.callID, this).execute();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu( Menu menu )
	{
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dispatch, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();

		if ( id == R.id.dispatch_do_dispatch )
		{
			// Invalid input leaves the screen open with the problem shown or logged, and control
			// falls through to super.
			if ( isDispatchInfoValid() )
			{
				closeKeyBoard();
				
				// set call status to dispatched
				ServerRequest req = new ServerRequest(21, mCallId, mScheduleId);
				// These values exist only because isDispatchInfoValid ran just above and filled
				// them.
				req.disp_time = mDispatchTime;
				req.travel = mTravelTime;
				// The local row is updated before the request is queued for the server.
				req.updateLocalServiceCall();
				
				ForzaApp.queueManager.addToQueue(req);
				
				// set the result to success, not cancelled
				setResult(447);
				
				// see if we should navigate to the maps app
				int navMode = mPrefs.getDispatchNavigationSetting();
				
				// Navigation preference: 1 opens maps at once, 2 asks first, and any other value
				// just closes the screen.
				if ( navMode == 1 )
				{				
					// go to maps app
					navigateToMapsApp();
				}
				else if ( navMode == 2 )
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.title_warning);
					alert.setMessage(R.string.msg_ask_to_go_to_maps_app);
					    
					alert.setPositiveButton(R.string.button_confirm,
					  new DialogInterface.OnClickListener()
					{			    
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							navigateToMapsApp();
						}
					});
					    
					alert.setNegativeButton(R.string.button_no,
					  new DialogInterface.OnClickListener()
					{			    
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							// Declining closes the screen without navigation.
							finish();
						}
					});
					    
					alert.show();					
				}
				else
				{
					finish();
				}				
			}
		}
        else if (id == android.R.id.home)
        {
        	closeKeyBoard();
            finish();
            return true;
        }
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks both fields in order and stops at the first failure. As a side effect it stores the
	 * parsed values in mDispatchTime and mTravelTime. Empty fields get an error shown on the
	 * field, while parse failures are only logged.
	 */
	private boolean isDispatchInfoValid()
	{
		String dispTime = mDispTimeEditText.getText().toString();
		String travelTime = mTravelTimeEditText.getText().toString();
		
		if ( dispTime == null || dispTime.length() < 1 )
		{
			mDispTimeEditText.setError(getResources().getString(R.string.error_please_enter_dispatch_time));
			return false;
		}
		
		if ( travelTime == null || travelTime.length() < 1 )
		{
			mTravelTimeEditText.setError(getResources().getString(R.string.error_please_enter_travel_time));
			return false;
		}
		
		try
		{
			mDispatchTime = TimeHelper.getMillisFromDateAndTimeDisplayString(dispTime);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			
			SystemLog.LogException(TAG,
				"Dispatch time was not in valid format. Dispatch String: " +
				dispTime, ex);
			
			return false;
		}
		
		try
		{
			// Only a whole number passes: "45" gives 45, while "45.5" or "abc" fails and the
			// method returns false.
			mTravelTime = Integer.parseInt(mTravelTimeEditText.getText().toString());
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			
			SystemLog.LogException(TAG,
				"Travel time time was not in valid format. Travel String: " +
				travelTime, ex);
			
			return false;
		}
		
		return true;
	}
	
	private void closeKeyBoard()
	{
		// Nothing is hidden when no view has focus.
		View focus = getCurrentFocus();
		
		if ( focus != null )
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
	
	/**
	 * Adds the destination marker, tagged with the call, and starts downloading directions from
	 * the app's current location to that point; the marker title is built from mCallId and the
	 * call's address.
	 */
	private void addServiceCallMarkerToMap( LatLng location, String title )
	{
		destinationMarker = map.addMarker(
			new MarkerOptions().position(location).title(getResources().getString(R.string.title_call) + " " + mCallId +
				":  " + mServiceCall.getAddressStr()));
		
		MarkerTag markTag = new MarkerTag(mServiceCall, 0);
		
		destinationMarker.setTag(markTag);
		
		// This reads the app-wide current location without a null check. processDownloadedLocation
		// and the cached-coordinates path in onMapReady both check it before calling.
		String url = StringHelper.getDirectionsUrl(new LatLng(ForzaApp.fCurrentLocation.getLatitude(),
				ForzaApp.fCurrentLocation.getLongitude()),
				location);
		
		DownloadRouteTask downloadTask = new DownloadRouteTask();

		// Start downloading json data from Google Directions API
		downloadTask.execute(url);
	}
	
	/**
	 * Fits the camera to the bounding box of the path's points with 48 pixels of padding; with no
	 * points the camera is left unchanged. Each pass updates the running minimum and maximum
	 * latitude and longitude, and the first point seeds all four.
	 */
	private void zoomCameraOutToShowPath( PolylineOptions path )
	{
		boolean hasPoints = false;
		Double minLat = null;
		Double maxLat = null;
		Double minLon = null;
		Double maxLon = null;

		if ( path != null && path.getPoints() != null )
		{
			for ( LatLng latLng : path.getPoints() )
			{
				double lat = latLng.latitude;
				if ( maxLat != null ) lat = Math.max( lat, maxLat );
				maxLat = lat;

				lat = latLng.latitude;
				if ( minLat != null ) lat = Math.min( lat, minLat );
				minLat = lat;

				lat = latLng.longitude;
				if ( maxLon != null ) lat = Math.max( lat, maxLon );
				maxLon = lat;

				lat = latLng.longitude;
				if ( minLon != null ) lat = Math.min( lat, minLon );
				minLon = lat;

				hasPoints = true;
			}
		}

		if ( hasPoints )
		{
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include( new LatLng( maxLat, maxLon ) );
			builder.include( new LatLng( minLat, minLon ) );
			LatLngBounds latlngBounds = builder.build();

			map.moveCamera( CameraUpdateFactory.newLatLngBounds(latlngBounds, 48 ) );
		}
	}
	
	private void navigateToMapsApp()
	{
		// Missing address parts become empty strings, so the query never contains the text null.
		String street = "";
		String city = "";
		String state = "";
		String zip = "";
		
		if ( !TextUtils.isEmpty(mServiceCall.street) )
		{
			street = mServiceCall.street;
		}
		
		if ( !TextUtils.isEmpty(mServiceCall.city) )
		{
			city = mServiceCall.city;
		}
		
		if ( !TextUtils.isEmpty(mServiceCall.state) )
		{
			state = mServiceCall.state;
		}
		
		if ( !TextUtils.isEmpty(mServiceCall.zip) )
		{
			zip = mServiceCall.zip;
		}
		
		// Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse(
            "geo:0,0?q=" + Uri.encode(street) + "+" + Uri.encode(city) + "+" +
            Uri.encode(state) + "+" + Uri.encode(zip));

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(getPackageManager()) != null)
        {
        	startActivity(mapIntent);
        }
        
        // The screen closes whether or not a maps app was found to handle the intent.
        finish();
	}
	
	@Override
	public void processDownloadedLocation( LatLng location, String callId )
	{		
		// Does nothing if the lookup failed or the current location is unknown, and in that case
		// the coordinates are not cached either. Once they are cached, later visits take the
		// cached path in onMapReady.
		if ( location != null && ForzaApp.fCurrentLocation != null )
		{
			LatLng latLng = new LatLng(location.latitude, location.longitude);
			
			addServiceCallMarkerToMap(latLng, callId);
			
			mSvcTable.updateServiceCallCoordinates(callId, location);
		}
	}
	
	/**
	 * Downloads the directions JSON off the UI thread. Back on the UI thread it reads distance and
	 * duration from the first leg of the first route, fills the travel field, and passes the raw
	 * JSON to ParserTask for drawing.
	 */
	private class DownloadRouteTask extends AsyncTask<String, String, String>
	{
		// Downloading data in non-ui thread
		@Override
		protected String doInBackground( String... url )
		{
			// A failed download returns an empty string, so the JSON parse in onPostExecute fails
			// and the route error toast is shown.
			String data = "";
			
	        try
	        {
	            data = DataHelper.downloadUrl(url[0]);
	        }
	        catch( Exception e )
	        {
	            Log.d("Background Task",e.toString());
	        }
			
			return data;
		}
		
		// Executes in UI thread, after the execution of doInBackground()
		@Override
		protected void onPostExecute( String result )
		{
			super.onPostExecute(result);
			String distance = "";
			
			try
			{
				JSONObject json = new JSONObject( result );
				JSONObject leg = json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
				JSONObject distanceJson = leg.getJSONObject("distance");
				JSONObject durationJson = leg.getJSONObject("duration");
				
				int timeMinutes = 0;
				
				try
				{			
					boolean getValue = true;
					// Both texts are split on spaces. For example, a distance of "1,234.5 mi"
					// gives 1234.5 after commas are removed, and it is stored as "1234".
					String[] dis_parts = distanceJson.getString("text").split(" ");
					String[] time_parts = durationJson.getString("text").split(" ");

					double dis = Double.parseDouble(dis_parts[0].replaceAll(",", ""));
					distance = String.valueOf((int)dis);

					// duration text alternates "<amount> <unit>" pairs; sum them up in minutes
					for ( int i = 0; i < time_parts.length; i++ )
					{
						// Worked example: "1 hour 25 mins" splits into four parts. Index 0 gives 1
						// with unit hour, so 60; index 1 is skipped; index 2 gives 25 with an
						// unmatched unit, taken as minutes; the total is 85. Seconds use integer
						// division, so under 60 seconds adds 0.
						if ( getValue )
						{
							String tString = time_parts[i + 1];
							
							int amount = (int)Double.parseDouble(time_parts[i]);
		
							if ( tString.equalsIgnoreCase("day") || tString.equalsIgnoreCase("days") )
							{
								amount *= 60 * 24;
							}
							else if ( tString.equalsIgnoreCase("hour") || tString.equalsIgnoreCase("hours") )
							{
								amount *= 60;
							}
							else if ( tString.equalsIgnoreCase("second") || tString.equalsIgnoreCase("seconds") )
							{
								amount /= 60;
							}

							timeMinutes += amount;
		
							getValue = false;
						}
						else
						{
							getValue = true;
						}
					}
				}
				catch ( Exception ex )
				{
					// Any failure here, such as a number with no unit after it, shows the error
					// and returns before ParserTask starts, so no route is drawn.
					ex.printStackTrace();
					Toast.makeText(Dispatch.this,
						getResources().getString(R.string.dispatch_unable_to_generate_route),
						Toast.LENGTH_LONG).show();
					return;
				}
				
				int estTravelTime = (int) Double.parseDouble(distance);
				
				int estimatedTravelTime = mPrefs.getEstimatedTravelTimeAtDispatch();
				
				if ( estimatedTravelTime > 0 )
				{
					mTravelTimeEditText.setText(String.valueOf(estimatedTravelTime));
				}
				
				// The distance figure and the computed minutes are both saved in preferences.
				mPrefs.setEstimatedMilesDrivenAtDispatch((int)estTravelTime);
				mPrefs.setEstimatedTravelTimeAtDispatch(timeMinutes);
				
				// The field ends up holding this route's minutes, replacing any text set just
				// above.
				mTravelTimeEditText.setText(String.valueOf(timeMinutes));
				
			}
			catch ( JSONException e )
			{
				// On a JSON error the toast is shown, but execution continues to ParserTask below;
				// it then fails to parse, gets no routes and draws nothing.
				e.printStackTrace();
				Toast.makeText(Dispatch.this,
					getResources().getString(R.string.dispatch_unable_to_generate_route),
					Toast.LENGTH_LONG).show();
			}

			ParserTask parserTask = new ParserTask();

			// Invokes the thread for parsing the JSON data
			parserTask.execute(result);
		}
	}

	/** Parses the Google Directions JSON into route points and draws them on the map */
	private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>>
	{
		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData)
		{
			// Stays null if the JSON cannot be parsed, which onPostExecute treats as nothing to
			// draw.
			List<List<HashMap<String, String>>> routes = null;

			try
			{
				JSONObject jObject = new JSONObject(jsonData[0]);
				DirectionsJSONParser parser = new DirectionsJSONParser();

				// Starts parsing data
				routes = parser.parse(jObject);
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			
			return routes;
		}

		// Executes in UI thread, after the parsing process
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result)
		{
			MarkerOptions markerOptions = new MarkerOptions();
			PolylineOptions lineOptions = null;

			if ( result == null )
			{
				return;
			}

			// Traversing through all the routes
			for (int i = 0; i < result.size(); i++)
			{
				// Fetching i-th route
				List<HashMap<String, String>> path = result.get(i);
				ArrayList<LatLng> points = new ArrayList<LatLng>();
				// Each route gets fresh options that replace the previous route's, so only the
				// points of the final route survive the loop.
				lineOptions = new PolylineOptions();

				// Fetching all the points in i-th route
				for ( int j = 0; j < path.size(); j++ )
				{
					HashMap<String, String> point = path.get(j);

					// Coordinates arrive as text in each point map and are parsed to doubles here.
					double lat = Double.parseDouble(String.valueOf(point.get("lat")));
					
					double lng = Double.parseDouble(String.valueOf(point.get("lng")));
					
					LatLng position = new LatLng(lat, lng);

					points.add(position);
				}

				// Adding all the points in the route to LineOptions
				lineOptions.addAll(points);
				lineOptions.width(12);
				lineOptions.color(Color.RED);
				lineOptions.geodesic(true);
			}

			// Drawing the last route's polyline in the Google Map
			if ( lineOptions != null )
			{
				map.addPolyline(lineOptions);
				
				// Refits the camera around the drawn route.
				zoomCameraOutToShowPath(lineOptions);
			}			
		}
	}
}
