/*
 * Hosts the signed-in main screen: a navigation drawer whose entries switch the pages of a
 * ViewPager, an action-bar network icon, fused location tracking and session recovery. onCreate
 * first sends users without a usable token to the login screen. It then builds the pager before
 * the drawer, registers local broadcast receivers and starts location updates if preferences
 * allow. Drawer item ids double as pager positions, and the adapter stores the showing page in
 * preferences, where the receivers and the title logic read it. A session-expired broadcast logs
 * out the old token and, through onTaskCompleted and the shared ForzaApp.fBuildingTokenPool flag,
 * fetches a new one before queued jobs resume.
 */
package com.melbeno.forza;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.melbeno.forza.adapter.DrawerRecyclerViewAdapter;
import com.melbeno.forza.call.CallListFragment;
import com.melbeno.forza.call.CallMapFragment;
import com.melbeno.forza.call.CallsViewPagerFragment;
import com.melbeno.forza.createCall.CreateCallFragment;
import com.melbeno.forza.handler.LogoutHandler;
import com.melbeno.forza.handler.TokenHandler;
import com.melbeno.forza.jobQueue.JobQueueFragment;
import com.melbeno.forza.manageTechnician.ManageTechnicianFragment;
import com.melbeno.forza.model.DrawerItem;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.view.ItemClickSupport;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * This activity houses all the major temporary fragments of the app including the call list/ call map which is divided
 * up into multiple fragments through use of a {@link androidx.viewpager.widget.ViewPager}.
 */
public class ForzaMain extends AppCompatActivity implements
        LocationListener,
        DatePickerDialog.OnDateSetListener,
        OnTaskCompleted,
        CreateCallFragment.DrawerLocker {

    /**
     * Callback a screen registers through setLocationRefreshListener so that onLocationChanged can
     * tell it a new ForzaApp.fCurrentLocation is available. Only one listener is held at a time.
     */
    public static interface LocationRefreshListener {
        public void onRefresh();
    }

    public static final String TAG = "Forza-Main";

    // Preference Helper
    private PreferenceHelper mPrefs;

    // Initial Users Name/Greeting Used for Nav. Drawer
    private String mGreeting;
    private String mTechName;

    // Key to retrieve broadcasted intent for updating the call list progress
    public static final String kCALLBACK_UPDATE_CALL_LIST_PERCENTAGE = "callback_update_call_list_percentage";

    // Key to retrieve broadcasted intent for triggering the call list auto refresh
    public static final String kCALLBACK_TRIGGER_CALL_LIST_UPDATE = "callback_trigger_list_update";

    // Key to retrieve broadcasted intent for updating the job queue progress
    public static final String kCALLBACK_UPDATE_JOBQUEUE_LIST_PERCENTAGE = "callback_update_jobqueue_list_percentage";

    // Key to retrieve broadcasted intent for updating the network indicator
    public static final String kCALLBACK_UPDATE_NETWORK_INDICATOR = "callback_update_network_indicator";

    // Key to retrieve broadcasted intent indicating that the current session has expired
    public static final String kCALLBACK_SESSION_EXPIRED = "callback_session_expired";

    /**
     * Built in initializePager; besides supplying pages it tracks the primary fragment, which the
     * call-list refresh receiver and onDateSet reach into.
     */
    private ForzaMainAdapter mAdapter;

    // If a session expiration is detected, regnerate token
    private SyncRequest tokenRequest;

    // True while a logout of an expired token is waiting for its completion
    private boolean mLogoutInProgress;

    /**
     * Boolean extras read by the network indicator receiver. FLAG_CONNECTING takes priority, and
     * FLAG_SUCCESS is consulted only when FLAG_CONNECTING is absent or false.
     */
    public static final String FLAG_CONNECTING = "flag_connecting";

    public static final String FLAG_SUCCESS = "flag_success";

    public static final String FLAG_PERCENT = "flag_percent";

    // Key to retieve broadcasted intent from login menu if login attempt failed
    public static final String kCALLBACK_INVALID_LOGIN = "callback_invalid_login";

    // Key for use in saved instance state
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";

    /**
     * Saved-state keys written in onSaveInstanceState; onCreate reads every one back except
     * GPS_ALLOWED_KEY, taking the GPS flag from preferences instead.
     */
    protected static final String REQUESTING_LOCATION_UPDATES_ALLOWED_KEY = "requesting-location-updates-allowed-key";

    protected static final String GPS_ALLOWED_KEY = "gps-allowed-key";

    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    /**
     * Locale-formatted time of the last onLocationChanged call, carried across recreation through
     * the saved-state bundle.
     */
    private String mLastUpdateTime;

    /**
     * The fused provider is asked for a fix every 60000 ms (one minute) and accepts them no faster
     * than 30000 ms, half that interval, when other apps cause fixes sooner.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    protected boolean mLocationUpdatesStarted; // Set to true when updates are being monitored
    protected boolean mLocationSettingEnabled; // Set to true when GPS permission is allowed by user
    protected boolean mRequestingLocationUpdatesAllowed = true; // Indicate whether location updates may be requested
    private LocationCallback mLocationCallback; // object used to determine when location has changed
    private LocationRequest mLocationRequest; // object used to determine if location settings should be requested

    // OFF SCREEN PAGE LIMIT
    private int OFF_SCREEN_PAGE_LIMIT = 13;
    // All Menu Options
    public static final int CALLS_FRAGMENT = 0;
    /**
     * Menu ids: ids that name pages are also the ViewPager position used by
     * ForzaMainAdapter.getItem, while SETTINGS_ACTIVITY and LOG_OUT are handled as actions in
     * selectDrawerItem and never shown as pages.
     */
    public static final int CREATE_CALL_FRAGMENT = 1;
    public static final int JOB_QUEUE_FRAGMENT = 2;
    public static final int MANAGER_VIEW_FRAGMENT = 3;
    public static final int INVENTORY_FRAGMENT = 5;
    public static final int PART_SEARCH_FRAGMENT = 6;
    public static final int PART_TRANSFERS_FRAGMENT = 7;
    public static final int TECHS_FRAGMENT = 8;
    public static final int EOD_FRAGMENT = 9;
    public static final int SETTINGS_ACTIVITY = 11;
    public static final int RELEASE_NOTES_FRAGMENT = 12;
    public static final int LOG_FRAGMENT = 13;
    public static final int LOG_OUT = 15;

    private int mCurrentSort;

    // RecyclerViews used for menu
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RecyclerView mRecyclerView;
    private DrawerRecyclerViewAdapter mDrawerAdap;
    private RecyclerView.LayoutManager mDrawerLayoutManager;

    // PagerView for Auto Swiping
    private ViewPager mPager;

    // Toolbar Used as Title bar
    private Toolbar toolbar;

    // List of DrawerItems to display in the left side nav. menu
    private ArrayList<DrawerItem> mDrawerList;

    // Activity intents
    public static final int SETTINGS_ACTIVITY_INTENT = 555;
    /**
     * Request code matched in onActivityResult, where the returned result code allows or refuses
     * location updates.
     */
    public static final int REQUEST_LOCATION_UPDATES = 1000;

    /** RESULTS FOR PERMISSION REQUESTS **/
    public static final int MY_PERMISSION_ACCESS_CAMERA = 6;
    /**
     * Permission request codes; onRequestPermissionsResult forwards every result to the attached
     * fragments before checking these.
     */
    public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 7;
    public static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 8;

    /**
     * Reassigned in onPrepareOptionsMenu each time the menu is rebuilt; it stays null until the
     * menu is first prepared, so the network receiver depends on the menu existing first.
     */
    private MenuItem networkIndicator;

    /** Hide/show EOD fragment based on user preference xml **/
    private boolean eodWasVisible;

    /** Hide/show JobQueue fragment based on user preference xml **/
    private boolean jobQueueWasVisible;

    private LocationRefreshListener locationRefreshListener;

    /**
     * Called on activity creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forza_main);
        // Publishes this activity as ForzaApp's current activity; onResume repeats this so it
        // stays current after another activity was in front.
        ForzaApp.setCurrentActivity(ForzaMain.this);
        mPrefs = new PreferenceHelper(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the application-wide theme switches to the no-action-bar style,
            // matching the Toolbar that initializeAppDrawer installs as the action bar.
            getApplication().setTheme(R.style.AppTheme_NoActionBar);
        }

        // Quit now if the user is not logged in
        if (checkIfUserShouldLogin())
            return;

        // Read unique android device id
        mPrefs.setDeviceId(android.provider.Settings.Secure.getString(ForzaMain.this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));

        // Save a preference to check in the call list fragment if the call list was already loaded once
        mPrefs.setUniqueUserId((mPrefs.getUserName() + mPrefs.getBaseUrl()));
        // Per-session flags are reset on every launch that gets past the login check: the call
        // list loads from scratch, and the queue starts out not waiting for the server, which also
        // keeps the network icon out of its disconnected state.
        mPrefs.setHasCallListFirstLoaded(false);
        mPrefs.setQueueNeedsToWaitForServer(false); // Ensure this is always initialized to false
        mPrefs.setAllowAnimations(true);

        // Instantiate Users Name for Nav Drawer Greeting
        mTechName = mPrefs.getTechName();

        // Display a Greeting based on the time of day
        String morningMessage = this.getResources().getString(R.string.msg_good_morning);
        String afternoonMessage = this.getResources().getString(R.string.msg_good_afternoon);
        // Hours 12 through 23 pick the afternoon string, so 11:59 greets with the morning message
        // and 12:00 with the afternoon one. mGreeting and mTechName must be set before
        // initializeAppDrawer hands them to the drawer adapter.
        String greeting = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) ? afternoonMessage : morningMessage;
        mGreeting = greeting;

        mCurrentSort = 2; // Make default sort descending
        // Clearing fBuildingTokenPool means a new activity never inherits a half-finished token
        // rebuild, so the session-expired receiver acts on its first broadcast.
        ForzaApp.fBuildingTokenPool = false;

        // load up any saved jobs that were previously on the queue
        ForzaApp.queueManager.fetchInternallySavedQueue();

        // Initialize the fragment pager
        initializePager();

        // initialize drawer menu
        initializeAppDrawer();

        // Initialize Global Callback for automatic session expiration handling
        initializeGlobalCallbacks();

        // Retrieve Location preference rather than doing an expensive read each time it is checked.
        // Location setting enabled acts simply as check box for whether location settings has been checked
        mLocationSettingEnabled = mPrefs.getGPSAllowed();

        // If it is enabled, prepare location request
        if (mLocationSettingEnabled) {
            // The request and callback must exist before startLocationUpdates, which does nothing
            // while mLocationRequest is null.
            createLocationRequest();
        }

        // Update values using data stored in the Bundle.
        if (savedInstanceState != null) {

            // Each key is checked before it is read, so a bundle lacking a key leaves that field
            // at its default; for example, mRequestingLocationUpdatesAllowed stays true.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                // A restored true marks updates as started, so the start call below is skipped in
                // onCreate.
                mLocationUpdatesStarted = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
            }

            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_ALLOWED_KEY)) {
                mRequestingLocationUpdatesAllowed = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_ALLOWED_KEY);
            }

            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                // Restores into the app-wide location shared by every screen that reads
                // ForzaApp.fCurrentLocation.
                ForzaApp.fCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }

        }

        // if location is enabled, start updates
        if (mLocationSettingEnabled && mRequestingLocationUpdatesAllowed && !mLocationUpdatesStarted) {
            // All three must hold: GPS allowed in preferences, no earlier refusal of the location
            // settings dialog, and updates not already marked as started.
            startLocationUpdates();
        }

        // Clears the launcher icon badge count when the main screen opens.
        ShortcutBadger.removeCount(this);

        // Replaces the default handler for every thread in the process; uncaught throwables are
        // printed and written to SystemLog, then passed on to the earlier handler.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                paramThrowable.printStackTrace();
                SystemLog.LogError(TAG, "Encountered unhandled exception: " + paramThrowable.toString());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(paramThread, paramThrowable);
                }
            }
        });


    }

    @Override
    public void onResume(){
        super.onResume();
        // Get the currently active Activity
        ForzaApp.setCurrentActivity(ForzaMain.this);
        // Paired with onPause, which sets the foreground flag back to false.
        mPrefs.setApplicationInForeground(true);

        // Resume location updates if they were running before the pause
        if (mLocationUpdatesStarted) {
            // The flag is true here when onCreate or a restored bundle marked updates as started;
            // a repeated request with the same callback replaces the earlier request for that
            // callback.
            startLocationUpdates();
        }
    }

    /**
     * Called when the activity is being paused
     */
    @Override
    protected void onPause() {

        mPrefs.setApplicationInForeground(false);

        // Stop location updates to save battery
        if (mLocationUpdatesStarted) {
            // Called only while the flag is true, which guarantees mLocationCallback exists,
            // because starting requires createLocationRequest to have run.
            stopLocationUpdates();
            // Kept true so that onResume starts updates again.
            mLocationUpdatesStarted = true;
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the four registrations made in initializeGlobalCallbacks; this also runs when
        // onCreate returned early without registering, and LocalBroadcastManager ignores a
        // receiver it does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionExpiredReciever);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateNetworkIndicator);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(triggerCallListUpdateReciever);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.forza_main_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs after every invalidateOptionsMenu, which drawer open/close and page changes
        // trigger, so each of those resets the icon to connected until the next network broadcast
        // arrives.
        networkIndicator = menu.findItem(R.id.menu_network_indicator);

        //Assume Initial Connection to aviod false warning
        networkIndicator.setIcon(R.drawable.ic_network_indicator_connected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The database item opens AndroidDatabaseManager. The logout item logs out at once, unlike
        // the drawer's logout entry, which asks for confirmation first.
        if (id == R.id.forza_main_database) {
            Intent dbmanager = new Intent(this, AndroidDatabaseManager.class);
            startActivity(dbmanager);
        } else if (id == R.id.forza_main_logout) {

            transitionToLoginMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the shared location, stamps the update time and notifies the registered refresh
     * listener. The fused callback built in createLocationRequest calls this for each fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        ForzaApp.fCurrentLocation = location;

        // Set the latest Update Time
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        if (getLocationRefreshListener() != null) {
            getLocationRefreshListener().onRefresh();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Besides the action bar, renames the drawer entry for the calls or inventory page when that
     * page is primary, as recorded by setPrimaryItem. This relies on those entries sitting at list
     * indexes 0 and 5, equal to their ids.
     */
    public void setActionBarTitle(String title) {

        getSupportActionBar().setTitle(title);
        if (mPrefs.getPrimarySelectedFragment() == CALLS_FRAGMENT)
            mDrawerList.get(CALLS_FRAGMENT).setItemName(title);
        else if (mPrefs.getPrimarySelectedFragment() == INVENTORY_FRAGMENT)
            mDrawerList.get(INVENTORY_FRAGMENT).setItemName(title);

        mDrawerAdap.notifyDataSetChanged();
    }

    public String getActionBarTitle() {

        return (getSupportActionBar().getTitle().toString());
    }

    /**
     * Takes a drawer list index, which equals the item id for every entry, so 7 selects Part
     * Transfers; passing SETTINGS_ACTIVITY or LOG_OUT opens the settings screen or the logout
     * prompt instead of a page.
     */
    public void changeSelectedFragment(int position) {

        DrawerItem item = mDrawerList.get(position);
        selectDrawerItem(item, position + 1); // Row offset accounts for the header row
    }

    /**
     * Three outcomes by item id: settings opens an activity whose result is handled in
     * onActivityResult, logout asks for confirmation, and every other id moves the pager to the
     * page with that same number. position is the row handed to the adapter's static selection for
     * highlighting.
     */
    private void selectDrawerItem(DrawerItem item, int position) {

        if (item.getId() == SETTINGS_ACTIVITY) {

            Intent settingsIntent = new Intent(ForzaMain.this, Settings.class);
            // The request code lets onActivityResult re-read drawer visibility and GPS preferences
            // when settings closes.
            startActivityForResult(settingsIntent, SETTINGS_ACTIVITY_INTENT);

            // logout
        } else if (item.getId() == LOG_OUT){

            // Create a prompt to ask if user is sure they'd like to logout
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_are_you_sure_you_want_to_log_out);

            // If Yes was clicked, logout
            builder.setPositiveButton(R.string.button_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Transition to login menu
                    transitionToLoginMenu();
                }
            });

            // If no was clicked, do nothing
            builder.setNegativeButton(R.string.button_cancel, null);

            // Show the alert dialog to the user
            builder.show();

            // click on section
        } else {

            // Store flag indicating if user is navigating to transfers
            if (item.getId() != PART_TRANSFERS_FRAGMENT) {
                // Written on every page selection, so the flag is true only while the last
                // navigation went to Part Transfers.
                mPrefs.setUserTappedTransfers(false);
            } else {
                // Switch to part transfers overview page
                mPrefs.setUserTappedTransfers(true);
            }

            // Set the selected item and update the current display
            DrawerRecyclerViewAdapter.setSelectedItem(position);
            mDrawerAdap.notifyDataSetChanged();
            // The page index equals the item id; for example, Inventory (id 5) shows page 5. The
            // pager then calls setPrimaryItem, which records the page in preferences.
            mPager.setCurrentItem(item.getId());

            // Update the current pagers title
            getSupportActionBar().setTitle(item.getItemName());

            // Close the drawer
            mDrawerLayout.closeDrawer(mRecyclerView);

        }
    }

    /**
     * Registers the four receivers that onDestroy removes; local broadcasts stay inside this app
     * process.
     */
    private void initializeGlobalCallbacks() {

        // Ensure that the session expired receiver is active
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(sessionExpiredReciever,
                        new IntentFilter(kCALLBACK_SESSION_EXPIRED));

        // Ensure that broadcast receiver is monitoring for network indicator updates
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(updateNetworkIndicator,
                        new IntentFilter(kCALLBACK_UPDATE_NETWORK_INDICATOR));

        // Register broadcast receiver for login failure
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(loginFailedReceiver,
                        new IntentFilter(kCALLBACK_INVALID_LOGIN));

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(triggerCallListUpdateReciever,
                        new IntentFilter(kCALLBACK_TRIGGER_CALL_LIST_UPDATE));

        ForzaApp.fBuildingTokenPool = false;
    }

    /**
     * This method handles session expired broadcasts
     **/
    private BroadcastReceiver sessionExpiredReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context attActivity, Intent attIntent) {

            // While a logout or token rebuild is under way, further expiry broadcasts are only
            // logged, so a burst of expired responses starts one logout and rebuild rather than several.
            if (ForzaApp.fBuildingTokenPool || mLogoutInProgress) {

                SystemLog.LogWarn(TAG, "Session Expiration receiver triggered while " +
                        "building a new token.");

            } else {
                // Cancel auto refresh service and replace expired token
                ForzaApp.stopAutoRefreshService();
                // The old token is logged out first; when onTaskCompleted runs afterwards with
                // fBuildingTokenPool still false, it starts the request for a new token.
                mLogoutInProgress = true;
                logoutAllTokens();
            }
        }
    };

    /**
     * Refresh the currently displayed call list or call map
     */
    private BroadcastReceiver triggerCallListUpdateReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context attActivity, Intent intent) {

            try {

                // Reads the primary page stored by ForzaMainAdapter.setPrimaryItem, so the refresh
                // targets the calls page only when it is the one showing.
                PreferenceHelper prefs = new PreferenceHelper(ForzaApp.getAppContext());

                if (prefs.getPrimarySelectedFragment() == CALLS_FRAGMENT) {

                    // Casts through two pager levels: the outer adapter's primary fragment is the
                    // calls pager, and that pager's own primary is the list or the map, chosen by
                    // isInCallListFragment. A null or wrongly typed fragment throws and ends in
                    // the catch below as a warning.
                    CallsViewPagerFragment cvf = ((CallsViewPagerFragment) mAdapter.getCurrentFragment());

                    if (prefs.isInCallListFragment()) {
                        ((CallListFragment) cvf.mAppSectionsPagerAdapter
                                .getCurrentFragment())
                                .onRefresh();

                    } else {
                        ((CallMapFragment) cvf.mAppSectionsPagerAdapter
                                .getCurrentFragment())
                                .onRefresh();
                    }

                } else {
                    SystemLog.LogError(TAG, "Tried to update call list while outside of appropriate fragment");
                }

            } catch (Exception e) {
                SystemLog.LogWarn(TAG, "Failed to complete update call list broadcast. " +
                        "Encountered exception: " + e.toString());
            }
        }
    };


    private BroadcastReceiver updateNetworkIndicator = new BroadcastReceiver() {

        public void onReceive(Context cntx, Intent intent) {

            // Decision order: FLAG_CONNECTING true gives the intermittent icon. Otherwise the
            // connected icon needs FLAG_SUCCESS true and a queue not waiting for the server; for
            // example, a successful packet while the queue still waits shows disconnected.
            if (intent.getBooleanExtra(FLAG_CONNECTING, false)) {

                // Set network indicator to intermittent connection
                // indicating that the app is entering a retry phase
                // after a packet was detected to have failed from the server
                networkIndicator.setIcon(R.drawable.ic_network_indicator_intermittent);

            } else {

                boolean packetSucceeded = intent.getBooleanExtra(FLAG_SUCCESS, false);
                boolean queueIsWaitingForServerToComeBackOnline = mPrefs.isQueueWaitingForServerConnection();

                // Test if the packet was sent and received successfully
                if (!packetSucceeded || queueIsWaitingForServerToComeBackOnline) {

                    // A packed failed to send
                    networkIndicator.setIcon(R.drawable.ic_network_indicator_disconnected);

                } else {

                    // Network activity is good, so show normal indicator
                    networkIndicator.setIcon(R.drawable.ic_network_indicator_connected);
                }
            }
        }
    };

    /**
     * This method handles failed invalid login messages
     **/
    private BroadcastReceiver loginFailedReceiver = new BroadcastReceiver() {

        // A failed-login broadcast from anywhere in the app ends this session through
        // transitionToLoginMenu, which clears stored login data.
        @Override
        public void onReceive(Context attActivity, Intent attIntent) {

            // Transition back to login menu
            transitionToLoginMenu();
        }
    };

    /**
     * Initialize drawer along with onclickListener for each item
     */
    private void initializeAppDrawer() {

        // Initialize toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Set ToolBar to act as ActionBar
        setSupportActionBar(toolbar);

        // Initialize RecyclerView, Set has Fixed Size to yes and Layout Manager to LinearLayoutManager
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        mRecyclerView.setHasFixedSize(true);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = new ArrayList<>();

        // Ties the hamburger icon to the drawer; both overrides invalidate the options menu so
        // onPrepareOptionsMenu runs again.
        mDrawerToggle =
                new ActionBarDrawerToggle(this,
                        mDrawerLayout,
                        toolbar,
                        R.string.drawer_open,
                        R.string.drawer_close) {

                    @Override
                    public void onDrawerClosed(View drawerView) {

                        ForzaMain.this.invalidateOptionsMenu();
                        super.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {

                        ForzaMain.this.invalidateOptionsMenu();
                        // creates call to onPrepareOptionsMenu()
                        super.onDrawerOpened(drawerView);
                    }
                };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Sets the toggle icon to match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // Add the items that will be displayed in the drawer menu
        mDrawerList.add(new DrawerItem(CALLS_FRAGMENT, getResources().getString(R.string.title_calls), R.drawable.ic_call_black_48dp));
        // Insertion order fixes each list index. With headings at 4, 10 and 14, every item's index
        // equals its id, which setActionBarTitle, changeSelectedFragment and the default selection
        // rely on.
        mDrawerList.add(new DrawerItem(CREATE_CALL_FRAGMENT, getResources().getString(R.string.title_create_call), R.drawable.ic_call_black_48dp));
        mDrawerList.add(new DrawerItem(JOB_QUEUE_FRAGMENT, getResources().getString(R.string.title_job_queue), R.drawable.ic_queue_black_48dp));
        mDrawerList.add(new DrawerItem(MANAGER_VIEW_FRAGMENT, getResources().getString(R.string.title_manage_technicians), R.drawable.ic_person_manager));

        // Single-argument items are section headings, which the click listener skips through its
        // id -1 check.
        mDrawerList.add(new DrawerItem(getResources().getString(R.string.title_tools)));
        mDrawerList.add(new DrawerItem(INVENTORY_FRAGMENT, getResources().getString(R.string.title_my_inventory), R.drawable.ic_local_shipping_black_48dp));
        mDrawerList.add(new DrawerItem(PART_SEARCH_FRAGMENT, getResources().getString(R.string.title_part_search), R.drawable.ic_search_black_48dp));
        mDrawerList.add(new DrawerItem(PART_TRANSFERS_FRAGMENT, getResources().getString(R.string.title_part_transfers), R.drawable.ic_import_export_black_48dp));
        mDrawerList.add(new DrawerItem(TECHS_FRAGMENT, getResources().getString(R.string.title_technicians), R.drawable.ic_person_black_48dp));
        mDrawerList.add(new DrawerItem(EOD_FRAGMENT, getResources().getString(R.string.title_eod), R.drawable.ic_assignment_black_48dp));

        mDrawerList.add(new DrawerItem(getResources().getString(R.string.title_system)));
        mDrawerList.add(new DrawerItem(SETTINGS_ACTIVITY, getResources().getString(R.string.title_settings), R.drawable.ic_settings_black_48dp));
        mDrawerList.add(new DrawerItem(RELEASE_NOTES_FRAGMENT, getResources().getString(R.string.title_release_notes), R.drawable.ic_description_black_48dp));
        mDrawerList.add(new DrawerItem(LOG_FRAGMENT, getResources().getString(R.string.title_logs), R.drawable.ic_info_black_48dp));

        mDrawerList.add(new DrawerItem(getResources().getString(R.string.title_other)));
        mDrawerList.add(new DrawerItem(LOG_OUT, getResources().getString(R.string.forza_main_logout), R.drawable.ic_home));

        // The greeting and tech name go to the adapter, whose header occupies RecyclerView
        // position 0; this is why the click listener subtracts one.
        mDrawerAdap = new DrawerRecyclerViewAdapter(mDrawerList, mTechName, mGreeting);
        mRecyclerView.setAdapter(mDrawerAdap);
        mDrawerLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mDrawerLayoutManager);

        // Add Item Click Listener.  Subtract one from position since header is item 0 in RecyclerView
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {

            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                // getChildLayoutPosition(v) - 1 maps a row back to its list index; for example,
                // row 6 is index 5, Inventory, which then shows page 5.
                if (position > 0) {
                    DrawerItem item = mDrawerList.get((recyclerView.getChildLayoutPosition(v)) - 1);

                    // Heading items (id -1) cannot be selected
                    if (item.getId() != -1) {
                        selectDrawerItem(item, position);
                    }
                }
            }
        });


        // Hide/Show Job Queue option based on user preference set in
        // app specific preferences
        jobQueueWasVisible = mPrefs.isJobQueueFragmentShown();

        // The job queue shows only if both the user preference and the permission flag allow it.
        // EOD depends on the preference alone, and the remaining three rows on permission flags
        // alone. The *WasVisible fields record the starting preference state that onActivityResult
        // compares against.
        if (!jobQueueWasVisible || !mPrefs.isAllowJobQueue()) {
            mDrawerAdap.hideView(JOB_QUEUE_FRAGMENT);
        }

        // Hide/Show EOD option based on user preference set in
        // app specific preferences
        eodWasVisible = mPrefs.isEodFragmentShown();

        if (!eodWasVisible) {
            mDrawerAdap.hideView(EOD_FRAGMENT);
        }

        if (!mPrefs.isAllowToCreateCall()) {
            mDrawerAdap.hideView(CREATE_CALL_FRAGMENT);
        }

        if (!mPrefs.isAllowToViewManagerQueue()) {
            mDrawerAdap.hideView(MANAGER_VIEW_FRAGMENT);
        }

        if (!mPrefs.isAllowTechLocate()) {
            // Hiding finishes before the default selection below opens the calls page at row 1;
            // that selection needs mPager, which initializePager created earlier.
            mDrawerAdap.hideView(TECHS_FRAGMENT);
        }

        // Set default item after any changes have been made
        // Start off in call list fragment
        selectDrawerItem(mDrawerList.get(CALLS_FRAGMENT), 1); // Position 1 accounts for the header row
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Drawer rows are shown or hidden only when the preference differs from the *WasVisible
        // state. For example, EOD hidden before and enabled now calls showView once and sets
        // eodWasVisible true; an unchanged preference touches nothing. This part runs for any
        // result code.
        if (requestCode == SETTINGS_ACTIVITY_INTENT) {

            // EOD
            if (mPrefs.isEodFragmentShown()) {

                if (!eodWasVisible)
                    mDrawerAdap.showView(EOD_FRAGMENT);

                eodWasVisible = true;

            } else {

                if (eodWasVisible)
                    mDrawerAdap.hideView(EOD_FRAGMENT);

                eodWasVisible = false;
            }

            // JobQueue
            if (mPrefs.isJobQueueFragmentShown()) {

                if (!jobQueueWasVisible)
                    mDrawerAdap.showView(JOB_QUEUE_FRAGMENT);

                jobQueueWasVisible = true;

            } else {

                if (jobQueueWasVisible)
                    mDrawerAdap.hideView(JOB_QUEUE_FRAGMENT);

                jobQueueWasVisible = false;
            }


            // Check to see if the gps-preference string is present in the intent extras list associated with this request

            if (resultCode == RESULT_OK) {

                // With RESULT_OK, data must carry the updated-settings string list under this key.
                ArrayList<String> updatedSettings = data.getStringArrayListExtra("com.melbeno.settings.updated-settings");

                // Only a changed GPS preference updates the flags; enabling GPS re-allows
                // requests, but this branch does not itself start or stop updates.
                if (updatedSettings.contains("allow_gps")) {

                    // Change in setting detected.  Store the new XML preference value
                    if (mPrefs.getGPSAllowed() != mLocationSettingEnabled) {

                        mLocationSettingEnabled = mPrefs.getGPSAllowed();
                        if (mLocationSettingEnabled) {

                            // If GPS updates are now enabled, store the fact that they are allowed
                            mRequestingLocationUpdatesAllowed = true;

                        }
                    }
                }

                if (PreferenceHelper.listContainsCallListPreference(updatedSettings)) {
                    // When a call-list preference changed, the fragments in the loop below receive
                    // the rewritten code 454 instead of RESULT_OK.
                    resultCode = 454;
                }
            }


        } else if (requestCode == REQUEST_LOCATION_UPDATES) {

            if (resultCode == RESULT_OK) {

                // The settings dialog was accepted, so requests are allowed again and updates
                // start if GPS is enabled and they are not already running.
                mRequestingLocationUpdatesAllowed = true;
                if (mLocationSettingEnabled && !mLocationUpdatesStarted)
                    startLocationUpdates();

            } else {

                // Make sure the GPS preference reflects the user's denial via their refusal in
                // the dialog from which this result came
                mRequestingLocationUpdatesAllowed = false;
                // Any other result counts as refusal and is saved, so the next onCreate reads GPS
                // as disallowed and skips location setup.
                mPrefs.setGpsAllowed(false);
                mLocationSettingEnabled = false;
            }
        }

        // Every attached fragment receives the result whatever its request code, so each fragment
        // has to ignore codes it did not issue.
        List<Fragment> activeFrags = this.getSupportFragmentManager().getFragments();
        for (Fragment frag : activeFrags) {
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Pass the result on to the superclass
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pass results from a permission request down to all active fragments.
     *
     * @param requestCode  Request code assinged to a particular permission or permission set
     * @param permissions  Permissions to check for allowance
     * @param grantResults Granted/denial results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded unchanged to every attached fragment, so fragments filter on their own request
        // codes.
        List<Fragment> activeFrags = this.getSupportFragmentManager().getFragments();

        if (activeFrags != null) {

            for (Fragment frag : activeFrags) {

                if (frag != null) {
                    frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }

        // Read the first location permission result
        if (requestCode == MY_PERMISSION_ACCESS_COURSE_LOCATION ||
                requestCode == MY_PERMISSION_ACCESS_FINE_LOCATION) {

            if (grantResults.length > 0) {

                int coarse = grantResults[0];
            }
        }
    }

    // Used in conjunction with the DatePicker Fragment to pass back year, month, day, values
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Create an intent with a few parameters for the return values
        Intent returnedParams = new Intent();

        // Store values with the intent then pass it to the fragment that called the dialog
        returnedParams.putExtra("ON_DATE_SET_YEAR", year);
        // DatePicker months are zero-based, so March arrives as 2; the values are passed on
        // unchanged.
        returnedParams.putExtra("ON_DATE_SET_MONTH", month);
        // The current pager fragment receives the date with RESULT_OK (-1) as both request and
        // result code, so the fragment that opened the picker must recognise request code -1.
        returnedParams.putExtra("ON_DATE_SET_DAY", day);

        // Pass it to the current fragment
        ((ForzaMainAdapter) mAdapter).getCurrentFragment().onActivityResult(RESULT_OK, RESULT_OK, returnedParams);
    }

    /**
     * Create object used to determine if location settings should
     * be requested
     */
    protected void createLocationRequest() {


        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {

                // The loop leaves the last location of each delivered batch in the shared field,
                // so when several fixes arrive at once the last in list order wins.
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }
        };
    }

    /**
     * Does nothing unless both location permissions are granted and createLocationRequest has run.
     * The flag is set before the call so a SecurityException can reset it, and the main looper
     * delivers fixes to the callback on the UI thread.
     */
    protected void startLocationUpdates() {

        // If required permissions have been granted, start location updates
        if (ForzaApp.isFineLocationEnabled() && ForzaApp.isCourseLocationEnabled()) {

            // Fire fused location independent of locationUpdatesStarted to ensure service is running correctly
            if (mLocationRequest != null) {

                mLocationUpdatesStarted = true;

                try {

                    FusedLocationProviderClient fusedLocationProvider = LocationServices.getFusedLocationProviderClient(this);

                    fusedLocationProvider.requestLocationUpdates(mLocationRequest,
                            mLocationCallback,
                            Looper.getMainLooper());

                } catch (SecurityException e) {

                    // If security exception was encountered, update status to reflect that
                    // location updates have failed.
                    mLocationUpdatesStarted = false;

                    SystemLog.LogException(
                            TAG,
                            getResources().getString(R.string.forza_main_error_exception_when_trying_to_start_location),
                            e);
                }
            }
        }
    }

    // Remove location updates to save battery.
    protected void stopLocationUpdates() {

        // removeLocationUpdates needs the same callback instance that startLocationUpdates
        // registered.
        mLocationUpdatesStarted = false;

        FusedLocationProviderClient fusedLocationProvider = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationProvider.removeLocationUpdates(mLocationCallback);
    }

    // Initialize pager view and attach adapter
    private void initializePager() {

        // Must run before initializeAppDrawer, whose default selection calls
        // mPager.setCurrentItem.
        mAdapter = new ForzaMainAdapter(this, getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.main_pager);
        // The limit of 13 keeps 13 pages on each side of the current one, so with a count of 14
        // every page is created and kept at once, including positions 4, 10 and 11, which getItem
        // fills with the calls fallback.
        mPager.setAdapter(mAdapter);

        // Don't destroy the fragments when they are swiped out of view
        // That way, the contents stay put if the user swipes the pager and returns to previous menu
        mPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMIT);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the options menu whenever a new page is selected.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mLocationUpdatesStarted);

        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_ALLOWED_KEY, mRequestingLocationUpdatesAllowed);
        savedInstanceState.putBoolean(GPS_ALLOWED_KEY, mLocationSettingEnabled);

        // The app-wide location is saved in the bundle so onCreate can restore it after
        // recreation.
        savedInstanceState.putParcelable(LOCATION_KEY, ForzaApp.fCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);


        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Enable or disable the navigation drawer.
     */
    @Override
    public void setDrawerEnabled(boolean shouldEnable) {

        // Implements CreateCallFragment.DrawerLocker: locking closed also blocks the edge swipe,
        // and disabling the indicator removes the hamburger icon.
        int lockMode = shouldEnable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        mDrawerLayout.setDrawerLockMode(lockMode);
        mDrawerToggle.setDrawerIndicatorEnabled(shouldEnable);
    }


    //--------------------------------------------------//
    // Class Adapter -- Displays all Fragments based on drawer selection
    //--------------------------------------------------//
    public class ForzaMainAdapter extends FragmentStatePagerAdapter {

        Bundle args = new Bundle();
        Context aContext;
        public final FragmentManager aFragManager;
        private Fragment aCurrentFragment;

        public ForzaMainAdapter(Context context, FragmentManager fm) {
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the primary page reach the resumed
            // state; the other pages kept alive offscreen stay started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            aFragManager = fm;
            aContext = context;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions map by id. Positions 4, 10 and 11 have no page of their own and receive
            // the calls fallback below, with a log line.
            if (position == CALLS_FRAGMENT) {
                // Display Call List / Map with Swipe Tab Header
                return (CallsViewPagerFragment.newInstance());

            } else if (position == CREATE_CALL_FRAGMENT) {
                return (CreateCallFragment.newInstance());
            } else if (position == MANAGER_VIEW_FRAGMENT) {
                return (ManageTechnicianFragment.newInstance());
            } else if (position == JOB_QUEUE_FRAGMENT) {
                return (JobQueueFragment.newInstance());
            } else if (position == INVENTORY_FRAGMENT) {
                return (InventoryFragment.newInstance());
            } else if (position == PART_SEARCH_FRAGMENT) {
                return (PartSearchFragment.newInstance());
            } else if (position == PART_TRANSFERS_FRAGMENT) {
                return PartTransferListFragment.newInstance();
            } else if (position == TECHS_FRAGMENT) {
                return TechsFragment.newInstance();
            } else if (position == EOD_FRAGMENT) {
                return EodFragment.newInstance();
            } else if (position == RELEASE_NOTES_FRAGMENT) {
                return ReleaseNotesFragment.newInstance();
            } else if (position == LOG_FRAGMENT) {
                return AppLogFragment.newInstance();
            }

            // Fall back to the calls fragment for unknown positions
            Fragment defaultFrag = CallsViewPagerFragment.newInstance();
            Log.d(TAG, "ERROR UNKNOWN FRAGMENT POSITION: " + position);

            return (defaultFrag);
        }

        /**
         * The ViewPager calls this for the current page, possibly several times. It records the
         * fragment for getCurrentFragment and persists the position that setActionBarTitle and the
         * refresh receiver read.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // Store a reference to the current fragment in case it needs to support interaction with ForzaMain
            if (getCurrentFragment() != object) {
                aCurrentFragment = ((Fragment) object);
            }

            // Store the current primary fragment in preferences
            mPrefs.setPrimarySelectedFragment(position);

            // Pass call back to super call
            super.setPrimaryItem(container, position, object);
        }

        /**
         * Null until the pager has chosen a primary page; onDateSet and the refresh receiver use
         * the result directly.
         */
        public Fragment getCurrentFragment() {
            return aCurrentFragment;
        }


        /**
         * 14 pages cover positions 0 to 13, the highest page id being LOG_FRAGMENT; LOG_OUT (15)
         * is never a page.
         */
        @Override
        public int getCount() {
            // Count total fragments
            return 14;
        }
    }

    public LocationRefreshListener getLocationRefreshListener() {
        return locationRefreshListener;
    }

    public void setLocationRefreshListener(LocationRefreshListener locationListener) {
        // Replaces any earlier listener; passing null stops notifications, since onLocationChanged
        // checks for null.
        this.locationRefreshListener = locationListener;
    }

    /**
     * Log out the current token
     */
    private void logoutAllTokens() {

        // The token is read before the request starts, so the logout targets the token that was
        // current when expiry was detected.
        String token = mPrefs.getUserToken();//Store orignal token for logout
        SystemLog.LogInfo(TAG, "Logging out current token");
        new SyncRequest(new LogoutHandler(token), false, this).execute();

    }

    /**
     * Clear the login state and switch to login menu
     */
    public void transitionToLoginMenu() {

        // Immediately cancel the auto refresh service
        ForzaApp.stopAutoRefreshService();

        // Clear out any remaining credentials so the user
        // is forced to enter their info again
        if (mPrefs.isUserLoggedIn()) {

            // Clearing happens only for a logged-in user, so a second call does not delete local
            // data twice.
            mPrefs.setUserIsLoggedIn(false);

            mPrefs.deleteLocalData();
        }

        ShortcutBadger.removeCount(this);

        // Start the login activity
        Intent login = new Intent(ForzaMain.this, LoginMenu.class);
        // Starting the login screen and then finishing removes this activity from the back stack,
        // so pressing back on the login screen does not return here; the slide animation applies
        // to this switch.
        startActivity(login);

        // Finish this activity so it doesn't leaks its resources.
        finish();

        // Include slide transition whenever starting new activity
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    /**
     * If the currently saved token is null or empty, the user is not logged in
     * and should not be here, but at LoginMenu.class instead
     *
     * @return true if user is not logged in
     */
    private boolean checkIfUserShouldLogin() {

        // Returns true when the caller must stop: an empty or null token (TextUtils.isEmpty covers
        // both), or a session that is logged out or cannot log in offline. In each case the switch
        // to the login screen has already begun.
        if (TextUtils.isEmpty(mPrefs.getUserToken())) {

            transitionToLoginMenu();
            return true;

        } else {

            // Continue only if the user is logged in and offline login is possible
            if (mPrefs.isUserLoggedIn() && mPrefs.isOfflineLoginPossible()) {

                // Start the auto refresh service to prevent session from expiring
                ForzaApp.startAutoRefreshService(0);


                // The refresh service is started with argument 0 here, while onTaskCompleted uses
                // 600000 after a token rebuild. The non-cancelable progress dialog is stored on
                // ForzaApp, and a failure to show it is ignored.
                try {

                    // Initialize progress dialog
                    ForzaApp.initialDialogue = ProgressDialog.show(this, getResources().getString(R.string.msg_please_wait),
                            getResources().getString((R.string.msg_performing_initial_setup)), true);
                    ForzaApp.initialDialogue.setCancelable(false);

                } catch (Exception e) {
                    // Ignore failures to show the dialog
                }


                // Dismiss the initial loading dialog after a delay
                int menuInitialLoadTimeout = 5000;
                // Handler() binds to the calling thread's looper, the main thread during onCreate,
                // so the dismissal runs on the UI thread 5000 ms later whether or not setup has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {

                            // Dismiss the initial loading progress dialog if it is still displayed...
                            if (ForzaApp.initialDialogue != null && ForzaApp.initialDialogue.isShowing()) {
                                ForzaApp.initialDialogue.dismiss();
                            }

                        } catch (Exception e) {
                        }

                    }
                }, menuInitialLoadTimeout);

                return false;
            } else {
                transitionToLoginMenu();
                return true;
            }
        }
    }

    /**
     * This method is called after a token has been attempted to login
     *
     * @param inSuccess true if login was successful
     */
    @Override
    public void onTaskCompleted(boolean inSuccess) {

        // Two-phase handler keyed on fBuildingTokenPool, not on inSuccess. With the flag false, as
        // after the logout request, a logged-in user gets the flag set and a TokenHandler request.
        // With the flag true, as after that token request, the flag is cleared and queued work
        // resumes.
        if (ForzaApp.fBuildingTokenPool) {

            // Ensure queue is not waiting for a new token
            mPrefs.setQueueNeedsToWaitForServer(false);

            SystemLog.LogInfo(TAG, "Fetched new Token");
            // Clearing the flag re-enables the session-expired receiver; queued jobs are then
            // launched, and the refresh service restarts with 5000 * 60 * 2 = 600000 ms, ten
            // minutes.
            ForzaApp.fBuildingTokenPool = false;

            // As soon as the new token is available, launch from the queue
            ForzaApp.queueManager.launchFromQueue();

            // Start the auto refresh service with a 10 minute interval
            ForzaApp.startAutoRefreshService(5000 * 60 * 2);

        } else {

            mLogoutInProgress = false;

            if (mPrefs.isUserLoggedIn()) {

                // Set a flag so that as soon as a new packet
                // attempts to send, it will be safely prevented from
                // accessing a cancelled token
                ForzaApp.fBuildingTokenPool = true;

                // Cancel any active request to be safe
                if (tokenRequest != null) {
                    // Any still-running token request is cancelled and dropped before a new one
                    // starts, so tokenRequest holds at most one request.
                    tokenRequest.cancel(true);
                    tokenRequest = null;
                }

                // Create and execute new request with the responsibility of logging in a new token
                tokenRequest = new SyncRequest(new TokenHandler(this), false, this);
                tokenRequest.execute();
            }
        }
    }
}
