/*
 * Shows the locally stored service calls as markers on a Google map, with markers at identical
 * coordinates grouped under one expandable stack marker. onCreate allocates the call and marker
 * lists and registers a local broadcast receiver, onCreateView asks for the map asynchronously,
 * and onMapReady or onResume calls setupMap once the calls map is the visible screen. setupMap
 * reads every row of ServiceCallTable into mCalls and plots rows that have stored coordinates at
 * once. Rows without coordinates are geocoded by DownloadLocationTask, whose result returns
 * through processDownloadedLocation to be saved and plotted. onRefresh queues a server fetch whose
 * completion, onPostCompleted, rebuilds the map and title from the table.
 */
package com.melbeno.forza.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.ServiceCallHandler;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.transport.DownloadLocationResponse;
import com.melbeno.forza.transport.DownloadLocationTask;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.MarkerTag;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

/**
 * The two listener interfaces deliver onPostCompleted, after a queued ServiceCallHandler finishes,
 * and processDownloadedLocation, after each address lookup.
 */
public class CallMapFragment extends Fragment implements OnMapReadyCallback, ServiceCallHandler.ServiceCallHandlerListener, DownloadLocationResponse{
    /**
     * Argument key under which newInstance stores the projection array; onCreate reads it back
     * from the same key.
     */
    public static final String PROJECTION = "com.melbeno.call_projection";
    /**
     * Local broadcast action; each broadcast of it schedules an onRefresh one second later through
     * mapUpdateAfterCallCloseReceiver.
     */
    public static final String kCALLBACK_UPDATE_CALL_MAP_LIST = "callback_update_map_list";

    public static final String TAG = "CallMapFragment";
    /**
     * Flags for animateMarkerToSlide; only a slide in hides the marker and resets it to its
     * original position when the animation ends.
     */
    private static final boolean SLIDING_IN = true;
    private static final boolean SLIDING_OUT = false;
    /**
     * Every marker bitmap, call icon or stack icon, is scaled to this pixel size before use.
     */
    private static final int iconWidth = 90;
    private static final int iconHeight = 90;

    private String mProjection[];
    private GoogleMap map = null;
    /**
     * callMarker has one marker per plotted call, including hidden ones stacked at a shared
     * position; multipleMarker has at most one stack marker per shared position.
     */
    private ArrayList<Marker> callMarker, multipleMarker;
    /**
     * Bounds of everything plotted, recreated in setupMap and extended by each added marker; it
     * also limits where the camera target can go.
     */
    private LatLngBounds.Builder markerBuilder;
    /**
     * Calls in cursor order; a call's position here becomes its marker's indexWithinList, so this
     * list and callMarker are cleared and refilled together.
     */
    private ArrayList<ServiceCall> mCalls;
    private String attemptingUpdateString;
    /**
     * indexWithinList of the call marker tapped last, or -1 for none; a second tap on the same
     * index opens the call details.
     */
    private int mLastMarkerIndexTouched = -1;
    private PreferenceHelper mPrefs;
    private SupportMapFragment mapFragment;
    /**
     * Set only in onMapReady; onResume checks it because setupMap dereferences map.
     */
    private boolean mMapHasLoaded = false;
    /**
     * Set just before CallDetail is started so onResume fetches fresh data once the user returns.
     */
    private boolean mUserIsComingBackFromCallDetails = false;

    Geocoder geocoder = null;

    public CallMapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param projection projection criteria stored in the fragment arguments.
     * @return A new instance of fragment CallMapFragment.
     */
    public static CallMapFragment newInstance(String[] projection) {
        CallMapFragment fragment = new CallMapFragment();
        Bundle args = new Bundle();
        args.putStringArray(PROJECTION, projection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists and the receiver are only created when arguments exist, so the fragment must
        // be built through newInstance for setupMap and onRefresh to work.
        if (getArguments() != null) {
            mProjection = getArguments().getStringArray(PROJECTION);
            mCalls = new ArrayList<>();
            multipleMarker = new ArrayList<>();
            callMarker = new ArrayList<>();
            geocoder = new Geocoder(getContext());
            // Paired with the unregister call in onDestroy, so refreshes can be triggered for the
            // fragment's whole life, not only while its view exists.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mapUpdateAfterCallCloseReceiver,
                    new IntentFilter(kCALLBACK_UPDATE_CALL_MAP_LIST));
            // Title shown while a fetch is in flight; onPostCompleted replaces it with the call
            // count.
            attemptingUpdateString = getString(R.string.title_attempting_update);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mapUpdateAfterCallCloseReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_map, container, false);
        // mPrefs is created here, so setTitle, onMapReady and onRefresh rely on the view having
        // been created first.
        mPrefs = new PreferenceHelper(getContext());

        try {
            // Reset so a recreated view does not draw on the previous map before getMapAsync
            // delivers the new one.
            map = null;
            // Register an empty location refresh listener
            ((ForzaMain) getActivity()).setLocationRefreshListener(new ForzaMain.LocationRefreshListener() {
                @Override
                public void onRefresh() {
                }
            });

            mapFragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map);
            // onMapReady is called back later on the main thread, once the map can be used.
            mapFragment.getMapAsync(this);
        } catch (InflateException e) {
            Toast.makeText(getActivity(), "Problems inflating the view !", Toast.LENGTH_LONG).show();
        } catch (NullPointerException exception) {
            Toast.makeText(getActivity(), "Google Play Services missing !", Toast.LENGTH_LONG).show();
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        mMapHasLoaded = true;

        // Bounds of four fixed points; the camera starts at their center at zoom 8 until call
        // markers move it.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        b.include(new LatLng(24.891752, -98.437500));
        b.include(new LatLng(40.351289, -124.244385));
        b.include(new LatLng(44.488196, -70.290656));
        b.include(new LatLng(49.000282, -101.370850));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(b.build().getCenter(), 8));

        // Markers are drawn only when the calls section is selected and its list view is not
        // showing; otherwise onResume draws them when the map becomes visible.
        if (mPrefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT
                && !mPrefs.isInCallListFragment()) {
            setupMap();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceHelper prefs = new PreferenceHelper(ForzaApp.getAppContext());
        if (prefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT
                && !prefs.isInCallListFragment() && mMapHasLoaded) {
            setupMap();

            // The flag is cleared before onRefresh, so returning from CallDetail triggers exactly
            // one fetch; setupMap has already redrawn from the table in the meantime.
            if (mUserIsComingBackFromCallDetails) {
                mUserIsComingBackFromCallDetails = false;
                onRefresh();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 7:
            case 8: {
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            }
        }
    }

    /**
     * Needs onCreate with arguments to have run, because mCalls is dereferenced directly. The map
     * is cleared only once onMapReady has run. The download result comes back through onPostCompleted, which redraws
     * the map from the database.
     */
    public void onRefresh() {
        // Markers stay cleared until the fetch completes and onPostCompleted runs setupMap again.
        mCalls.clear();
        if (map != null)
            map.clear();

        // Asks whatever listens for this action to show a connecting state, with the
        // flag_connecting extra set to true.
        Intent updateNetIndStatus = new Intent("callback_update_network_indicator");
        updateNetIndStatus.putExtra("flag_connecting", true);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(updateNetIndStatus);

        // The handler gets this fragment as its listener, so its completion arrives in
        // onPostCompleted below.
        RequestQueue.getInstance().enqueue(
                new ServiceCallHandler(CallMapFragment.this, mPrefs.getEmpID(), false, false));

        setTitle(attemptingUpdateString);
    }

    private BroadcastReceiver mapUpdateAfterCallCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this Handler posts back to it
            // and the refresh runs about 1000 ms after the broadcast.
            final Handler mHandler = new Handler();
            int mSecMod = 1000;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, mSecMod);
        }
    };

    private void setTitle(String titleString) {
        try {
            // The title changes only while the calls map is the visible screen, so a refresh
            // finishing in the background leaves other screens' titles alone.
            if (mPrefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT
                    && !mPrefs.isInCallListFragment()) {
                ((ForzaMain) getActivity()).setActionBarTitle(titleString);
            }
        } catch (Exception e) {
            Log.d(TAG, "Encountered error while trying to set title within Call Map Fragment.", e);
        }
    }

    private boolean locationPermissionsEnabled() {
        try {
            // Both fine and coarse location must be enabled; a failure while checking counts as
            // not enabled.
            return ForzaApp.isFineLocationEnabled() && ForzaApp.isCourseLocationEnabled();
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Unable to validate location permissions in Call Map Fragment.", e);
        }
        return false;
    }

    public void setupMap() {
        // Without both permissions nothing is cleared or redrawn, and the map keeps its previous
        // markers.
        if (locationPermissionsEnabled()) {
            try {
                map.clear();
                map.getUiSettings().setAllGesturesEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);

                markerBuilder = null;
                // A fresh builder per redraw, seeded with the device's location when known, so the
                // camera bounds cover the user as well as the calls.
                markerBuilder = new LatLngBounds.Builder();
                if (ForzaApp.fCurrentLocation != null)
                    markerBuilder.include(new LatLng(ForzaApp.fCurrentLocation.getLatitude(), ForzaApp.fCurrentLocation.getLongitude()));
            } catch (Exception e) {
                SystemLog.LogException(TAG, "Unable to configure map.", e);
                return;
            }

            try {
                // If enabling the location layer throws SecurityException, setupMap stops here
                // before loading any call.
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                SystemLog.LogException("Call Map", "Encountered exception when trying to enable user location", e);
                return;
            }

            try {
                // All three lists are emptied together because marker indexes point into mCalls
                // and stack detection scans callMarker.
                multipleMarker.clear();
                callMarker.clear();
                mCalls.clear();

                ServiceCallTable serviceCallTable = new ServiceCallTable(getContext());
                Cursor cursor = serviceCallTable.getServiceCalls();
                // On an empty cursor isAfterLast is already true, so the loop is skipped and no
                // markers are drawn.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    ServiceCall call = new ServiceCall();
                    call.street = DataHelper.getCursorStringValue(cursor, "Street");
                    // The row _id, as a string, is the call id used by the markers, the coordinate
                    // lookups and the detail screen.
                    call.callID = String.valueOf(DataHelper.getCursorIntValue(cursor, "_id"));
                    call.scheduleID = DataHelper.getCursorIntValue(cursor, "ScheduleID");
                    call.customerName = DataHelper.getCursorStringValue(cursor, "CustomerName");
                    call.city = DataHelper.getCursorStringValue(cursor, "City");
                    call.state = DataHelper.getCursorStringValue(cursor, "State");
                    call.zip = DataHelper.getCursorStringValue(cursor, "ZipCode");
                    call.mapped = DataHelper.getCursorIntValue(cursor, "mapped") == 1;
                    call.statusID = DataHelper.getCursorIntValue(cursor, "StatusID");

                    // The call must be in mCalls before its marker is added, because
                    // addServiceCallMarkerToMap finds the call by scanning mCalls for this id.
                    mCalls.add(call);
                    // Stored coordinates are plotted at once; for the rest the lookup result
                    // arrives later in processDownloadedLocation, which saves it so the next
                    // redraw takes this branch.
                    if (serviceCallTable.doesServiceCallHaveCoordinates(call.callID)) {
                        // Grab call's Lat Lng from Database
                        LatLng latLng = serviceCallTable.getServiceCallCoordinates(call.callID);
                        addServiceCallMarkerToMap(latLng, call.callID);
                    } else {
                        // Look up Lat Lng for the call's address
                        new DownloadLocationTask(call.getAddressStr(), call.callID, this).execute();
                    }

                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception e) {
                SystemLog.LogException(TAG, "Encountered error while updating call map.", e);
                return;
            }

            // Returning false keeps the map's default tap behaviour of centring on the marker and
            // opening its info window.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    markerSelected(marker);
                    return false;
                }
            });
            // A tap on the info window counts as a tap on the marker, so it can be the second tap
            // that opens the details.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    markerSelected(marker);
                }
            });
            MapsInitializer.initialize(getContext());
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void markerSelected(final Marker marker) {
        // Stack markers carry index -1; call markers carry their position in mCalls, so the index
        // alone decides which branch runs.
        MarkerTag mTag = ((MarkerTag) marker.getTag());
        // Are we listening to a multiple (stack) marker?
        if (mTag.indexWithinList == -1) {
            // Resets the two-tap state, so a call marker needs two taps again after a stack has
            // been used.
            mLastMarkerIndexTouched = -1;

            // Back to normal
            if (mTag.isExpanded()) {
                mTag.setExpanded(false);
                // Collapsing: the spin waits 400 ms, the same length as the slide, so it starts
                // once the call markers are back under the stack.
                animateMarkerToSpinAfterDelay(marker, 400);

                // For each of the multiple markers, slide back to the original position
                for (Marker m : callMarker) {
                    MarkerTag tag = (MarkerTag) m.getTag();
                    if (tag.getOriginalLatLng().equals(mTag.getOriginalLatLng())) {

                        LatLng LatLngCurrent = mTag.getOriginalLatLng();
                        LatLng newLatLng = new LatLng(LatLngCurrent.latitude, LatLngCurrent.longitude);
                        animateMarkerToSlide(m, newLatLng, SLIDING_IN);
                    }
                }
            } else {  // Expand the bundle and set all the markers to their new position
                mTag.setExpanded(true);
                animateMarkerToSpin(marker, (float) 35);

                // For each of the multiple markers, slide to new location
                int counter = 1;
                for (Marker m : callMarker) {
                    MarkerTag tag = (MarkerTag) m.getTag();
                    if (tag.getOriginalLatLng().equals(mTag.getOriginalLatLng())) {
                        LatLng currentLatLng = mTag.getOriginalLatLng();
                        //noinspection UnnecessaryLocalVariable
                        LatLng newLatLng = new LatLng(currentLatLng.latitude, currentLatLng.longitude - (getChangeInLongBasedOnCurrentZoomLevel() * counter));
                        animateMarkerToSlide(m, newLatLng, SLIDING_OUT);
                        // Markers at a shared position are hidden while stacked, so they are shown
                        // as they slide out.
                        m.setVisible(true);
                        ++counter;
                    }
                }
            }
        } else {  // Or is this a single marker?
            ServiceCallTable table = new ServiceCallTable(getContext());
            // A first tap on a call marker only records its index; a second tap in a row on the
            // same marker opens its details.
            if (mLastMarkerIndexTouched == mTag.indexWithinList) {
                // The row may have been removed since the markers were drawn; then the user is
                // told and the map is refetched instead of opening details.
                if (table.doesServiceCallExist(mTag.callId)) {
                    Intent i = new Intent(getActivity(), CallDetail.class);
                    i.putExtra("com.melbeno.call_data.call_id", mTag.callId);
                    i.putExtra("com.melbeno.call_data.schedule_id", mTag.scheduleId);
                    i.putExtra("com.melbeno.call_data.comes_from_tech_list", false);
                    // Set before leaving so onResume knows to refresh when CallDetail closes.
                    mUserIsComingBackFromCallDetails = true;
                    getActivity().startActivityForResult(i, 0);
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.call_map_marker_removed), Toast.LENGTH_SHORT).show();
                    onRefresh();
                }
            } else {
                if (table.doesServiceCallExist(mTag.callId)) {
                    mLastMarkerIndexTouched = mTag.indexWithinList;
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.call_map_marker_removed), Toast.LENGTH_SHORT).show();
                    onRefresh();
                }
            }
        }

    }

    private double getChangeInLongBasedOnCurrentZoomLevel() {
        // The step halves with each zoom level above the map's minimum: 14.5° at minimum zoom,
        // 14.5 / 2^n degrees n levels above, which keeps the on-screen gap between expanded
        // markers about the same.
        return 14.5 / (Math.pow(2.0, Math.abs(map.getCameraPosition().zoom - map.getMinZoomLevel())));
    }

    // Go through the list of calls, map it with the location, and then add it to the map
    private void addServiceCallMarkerToMap(LatLng coordinates, String callId) {
        try {
            // Counts calls in mCalls before the match; the count is stored as the marker's
            // indexWithinList.
            int index = 0;
            for (ServiceCall call : mCalls) {
                // Ids match case-insensitively; if no call in mCalls has this id, no marker is
                // added, though the coordinates still join the bounds below.
                if (call.callID.equalsIgnoreCase(callId)) {
                    boolean addToMap = true;

                    // First look if any of the call markers that have been loaded have the same location as the current marker
                    for (Marker markerI : callMarker) {
                        MarkerTag tag = (MarkerTag) markerI.getTag();
                        if (!tag.callId.equalsIgnoreCase(call.callID)) {
                            if (tag.getOriginalLatLng().equals(coordinates)) {
                                markerI.setVisible(false);  //Stays in array but is not visible

                                // If so, add multiple markers into the map and confirm that another
                                // one is not already there
                                boolean multStillNotExist = true;
                                // A stack marker is created only if none already sits at these
                                // coordinates.
                                for (Marker mMark : multipleMarker) {
                                    MarkerTag stackMarkerTag = (MarkerTag) mMark.getTag();
                                    if (stackMarkerTag.getOriginalLatLng().equals(coordinates)) {
                                        multStillNotExist = false;
                                    }
                                }
                                addToMap = false;
                                // If multiple markers has not yet been displayed, draw it. Otherwise keep hiding matches.
                                if (multStillNotExist) {
                                    Marker marker = map.addMarker(new MarkerOptions().position(coordinates));
                                    MarkerTag mTag = new MarkerTag(-1);
                                    mTag.setOriginalLatLng(coordinates);
                                    marker.setTag(mTag);
                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap((((BitmapDrawable) getResources().getDrawable(R.drawable.multiple_blue_marker2)).getBitmap()), iconWidth, iconHeight, false)));
                                    multipleMarker.add(marker);
                                    // After creating a stack the scan stops; if the stack already
                                    // existed, the scan goes on and hides every other call marker
                                    // at the point.
                                    break;
                                }
                            }
                        }
                    }

                    // Add single marker into the map
                    // getIconForCallStatus returns null for unlisted status IDs, and calling
                    // getBitmap on it throws. The catch below then drops the marker and logs it.
                    Marker marker = map.addMarker(new MarkerOptions().position(coordinates).title(getResources().getString(R.string.title_call) + " " + call.callID + ":  " + call.getAddressStr())
                            .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(getIconForCallStatus(call.statusID).getBitmap(), iconWidth, iconHeight, false))));
                    // With addToMap false this marker is hidden beneath the stack and appears only
                    // when the stack is expanded.
                    if (!addToMap)  // If not added visible, make it invisible
                        marker.setVisible(false);
                    // The tag ties the marker to its call and its index, and keeps the original
                    // position that slides return to.
                    MarkerTag mTag = new MarkerTag(call, index);
                    mTag.setOriginalLatLng(coordinates);
                    marker.setTag(mTag);
                    callMarker.add(marker);
                    // Only the first call with this id gets a marker.
                    break;
                }
                index++;
            }
        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Unable to add service call marker to map. Call Id: " + callId, ex);
        }

        try { // move map to all these plotted spots
            // Each plotted point extends the bounds; the camera animates to their center at zoom
            // 3.5, and the camera target is confined to those bounds.
            markerBuilder.include(coordinates);
            CameraUpdate markerZoom = CameraUpdateFactory.newLatLngZoom(markerBuilder.build().getCenter(), 3.5f);
            map.setLatLngBoundsForCameraTarget(markerBuilder.build());
            map.animateCamera(markerZoom);
        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Unable to move camera of map. Happened when adding call marker with call Id " + callId, ex);
        }
    }

    /**
     * Delays the spin by polling every 10 ms until delayInMill has passed; the linear interpolator
     * returns elapsed/delay unchanged, so a 400 ms delay takes about 40 polls.
     */
    private void animateMarkerToSpinAfterDelay(final Marker marker, final long delayInMill) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final LinearInterpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / delayInMill);
                if (t < 1.0) {
                    // Post again 10ms later.
                    handler.postDelayed(this, 10);
                } else {
                    animateMarkerToSpin(marker, (float) 35);
                }
            }
        });
    }

    /**
     * Spins a marker from startingRot back toward 0° by the shorter way round over 800 ms,
     * redrawing about every 16 ms.
     */
    private void animateMarkerToSpin(final Marker marker, float startingRot) {
        marker.setRotation(startingRot);

        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();
        // Example with startingRot 35: change is 325, exceed is 325, which is over 180, so
        // magnitude is 35.
        float change = 360 - startRotation;
        float magnitude;

        changeBasedOnCWOrCCW:
        {
            float exceed = Math.abs(change) % 360;
            if (exceed > 180) magnitude = 360 - exceed;
            else magnitude = exceed;
        }

        // For the same example, 325 is in neither range, so change becomes −35 and the marker
        // turns from 35° back to 0°.
        changeBasedOnCWOrCCW:
        {
            // Direction is decided by the unreduced change
            if ((change >= 0 && change <= 180) || (change <= -180 && change >= -360))
                change = 1 * magnitude;
            else change = -1 * magnitude;
        }
        // Despite its name, this is the spin's length in milliseconds.
        final float speed = 800.0f;
        final float rotation = change;
        final LinearInterpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / speed);
                // Rotation moves linearly from startRotation to startRotation + rotation, and %
                // 360 keeps the value passed to setRotation below a full turn.
                float rot = rotation * t + startRotation;
                marker.setRotation((rot) % 360);
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Moves a marker in a straight line in latitude and longitude to finalPosition over 400 ms,
     * updating about every 10 ms.
     */
    private void animateMarkerToSlide(final Marker marker, final LatLng finalPosition, final boolean slidingIn) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start point is passed through the screen projection and back, so it is the marker's
        // position rounded to a screen pixel.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final MarkerTag callMarkerTag = ((MarkerTag) marker.getTag());
        final Interpolator interpolator = new LinearInterpolator();
        final int duration = 400;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Elapsed time is capped at the duration, so t reaches exactly 1 and the marker
                // ends on finalPosition.
                long binded = elapsed > duration ? duration : elapsed;
                float t = interpolator.getInterpolation((float) binded / duration);
                double lng = t * finalPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * finalPosition.latitude + (1 - t) * startLatLng.latitude;
                LatLng intermediatePosition = new LatLng(lat, lng);
                marker.setPosition(intermediatePosition);
                if (t < 1) {
                    // Post again 10ms later.
                    handler.postDelayed(this, 10);
                } else {
                    // animation ended
                    if (slidingIn) {
                        // A slide in ends with the marker hidden and returned to its original
                        // position, which is the stack's own position.
                        marker.setVisible(false);
                        marker.setPosition(callMarkerTag.getOriginalLatLng());
                    }
                }
            }
        });
    }

    @Override
    public void processDownloadedLocation(LatLng latLng, String callId) {
        // With a null result nothing is saved or drawn, so the call stays without coordinates and
        // is looked up again on the next redraw.
        if (latLng != null) {
            // Update call within database with coordinates
            ServiceCallTable serviceCallTable = new ServiceCallTable(getContext());
            // Saving the coordinates lets later calls to setupMap plot this call straight from the
            // table.
            serviceCallTable.updateServiceCallCoordinates(callId, latLng);

            // Add service call marker to map
            addServiceCallMarkerToMap(new LatLng(latLng.latitude, latLng.longitude), callId);
        }
    }

    /**
     * Maps a status id to its marker icon; several ids share one icon, such as 3 and 100, or 4 and
     * 102.
     */
    private BitmapDrawable getIconForCallStatus(int statusId) {
        switch (statusId) {
            case -1:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.close_call_upload_failed);
            case 20:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pending_status_icon);
            case 106: case 5:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.close_call);
            case 101:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.dispatched_call_upload_failed);
            case 103:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.arrived_call_upload_failed);
            case 3: case 100:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.dispatched_call);
            case 7:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.parts_hold_red);
            case 8:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.parts_release_purple);
            case 4: case 102:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.arrived_call);
            case -3:
                // fall through intentional
            case 108:
                // fall through intentional
            case 203:
                // fall through intentional
            case 104:
                return (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.open_call_open);
            default:
                return null;
        }
    }

    @Override
    public void onPostCompleted(boolean success) {
        try {
            setupMap();

            ServiceCallTable table = new ServiceCallTable(getContext());
            Cursor cursor = table.getServiceCalls();
            // The title becomes the calls title followed by the table's row count in parentheses,
            // for example " (12)" for twelve rows.
            setTitle(getResources().getString(R.string.title_calls) + " (" + cursor.getCount() + ")");
            cursor.close();
        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Unable to process service call table in onTaskCompleted.", ex);
        }
    }
}
