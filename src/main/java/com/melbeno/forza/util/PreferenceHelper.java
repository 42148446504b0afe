/*
 * Stores and reads the app's settings, session details, user permission flags, queued server
 * requests and per-call entry lists, all in the context's default SharedPreferences. Simple values
 * each map to one key. Each setter writes through one shared Editor and commits at once, so its
 * value is on disk before the call returns. Queued requests, local call statuses and the queue
 * size use key suffixes built from an index or call id plus getUniqueUserId, so different users
 * keep separate entries. List-valued data is flattened into a "<name>_size" count key plus one
 * string key per element, and readers walk indices up to that count. Offline login compares the
 * current credentials and server with a snapshot written by updateLastUserLoggedIn, and accepts
 * them only within 24 hours of that snapshot.
 */
package com.melbeno.forza.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.model.Labor;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.transport.ServerRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class PreferenceHelper {

    public static final String TAG = "PreferenceHelper";

    /**
     * Keys the create-call screen uses for its chosen equipment and business partner; their
     * getters return an empty string until a value is set.
     */
    public static final String CREATE_CALL_SELECTED_EQUIPMENT = "create_call_selected_equipment";
    public static final String CREATE_CALL_SELECTED_BP = "create_call_selected_business_partner";

    public static final String APP_LOG_FILTER_CATEGORY = "app_log_filter_category";

    public static final String CALL_LIST_FIRST_LOADED = "call_list_first_loaded";

    public static final String USER_SELECTED_TRANSFERS = "forza_part_transfer_list_was_selected";

    private static final String SUBJECT = "call_list_subject";

    private static final String DESC = "call_list_description";

    private static final String TYPES = "call_list_types";

    /**
     * Read with a default of -1, so -1 means no solution index has been saved.
     */
    public static final String PREVIOUSLY_SET_CALL_SOLUTION_INDEX = "previously_set_call_solution_index";

    public static final String DISPATCH_GOOGLE_DIRECTIONS_API_KEY = "dispatch_google_directions_api_key";
    public static final String DISPATCH_NAVIGATION_SETTING = "dispatch_navigation_setting";
    /**
     * The three values that may be stored under DISPATCH_NAVIGATION_SETTING;
     * getDispatchNavigationSetting falls back to 3, the same value as
     * DISPATCH_NAVIGATION_NEVER_START.
     */
    public static final int DISPATCH_NAVIGATION_ALWAYS_START = 1;
    public static final int DISPATCH_NAVIGATION_ASK_TO_START = 2;
    public static final int DISPATCH_NAVIGATION_NEVER_START = 3;

    public static final String PRIMARY_SELECTED_FRAGMENT = "primary_selected_fragment";

    public static final String USER_PASSWORD = "user_pwd";
    public static final String CALL_CLOSE_GENERAL_DATETIME_PICKED = "call_close_general_datetime_picked";
    public static final String SERVER_PORT = "serverport";
    public static final String SERVER_VERSION = "server_version";

    /**
     * The three parts of a server version, each stored as its own int with a default of 0;
     * SERVER_VERSION separately holds a single float.
     */
    public static final String SERVER_VERSION_FIRST_INDEX = "server_version_first_index";
    public static final String SERVER_VERSION_SECOND_INDEX = "server_version_second_index";
    public static final String SERVER_VERSION_THIRD_INDEX = "server_version_third_index";

    private static final String USER_IS_LOGGED_IN = "user_is_logged_in";
    public static final String DEFAULT_SHIP_METHOD = "default_ship_method";
    public static final String DEFAULT_SHIP_DESTINATION = "default_ship_destination";

    public static final String TECH_NAME = "tech_name";
    public static final String SERVER_IP = "serverip";

    public static final String APP_VERSION = "version";
    public static final String EMP_ID = "emp_id";
    public static final String USER = "sapuser";
    public static final String TOKEN = "user_token";

    public static final String GPS_ALLOWED = "allow_gps";

    public static final String UNIQUE_USER_ID = "unique_user_id";
    public static final String LAST_LOGIN = "last_login";
    /**
     * Private keys are reached only through this class's getters and setters; public keys may also
     * be read or written directly by other code.
     */
    private static final String DEVICE_ID = "pref_device_id";
    private static final String T_SHOW_SEARCH_INPUT = "t_show_search_input";
    public static final String QUEUE_NEEDS_TO_WAIT_FOR_SERVER = "queue_needs_to_wait_for_500";

    public static final String ESTIMATED_TRAVEL_TIME_AT_DISPATCH = "estimated_travel_time_at_dispatch";
    public static final String ESTIMATED_MILES_DRIVEN_AT_DISPATCH = "estimated_miles_driven_at_dispatch";

    public static final String QUEUE_MANAGER_SIZE = "queue_manager_size";
    /**
     * Prefix for server request keys. The SERVER_REQUEST__ keys below each add a field name to it,
     * and a stored key then appends the queue index and the user id.
     */
    public static final String QUEUE_SERVER_REQUEST = "queue_server_request_";

    public static final String WARRANTY_RECORD_LIST_SORT_PREF = "warranty_record_list_sort_pref";

    /**
     * Each field of a queued ServerRequest is its own key: this base name, then the queue index,
     * then the unique user id. Index 3 for user "7" stores the request type under
     * "queue_server_request_requestType37".
     */
    public static final String SERVER_REQUEST__ARRIVE_SCAN_TIME = "queue_server_request_arrive_scan_time";
    public static final String SERVER_REQUEST__DISP_TIME = "queue_server_request_disp_time";
    public static final String SERVER_REQUEST__ARRIVE_TIME = "queue_server_request_arrive_time";
    public static final String SERVER_REQUEST__CALL_ID = "queue_server_request_callId";
    public static final String SERVER_REQUEST__MILES = "queue_server_request_miles";
    public static final String SERVER_REQUEST__CLOSE_STATUS_ID = "queue_server_request_close_status_id";
    public static final String SERVER_REQUEST__CLOSE_POST_DATA = "queue_server_request_close_post_data";
    public static final String SERVER_REQUEST__CLOSE_STATUS = "queue_server_request_close_status";
    public static final String SERVER_REQEUST__CLOSE_RESPONSE = "queue_server_request_close_response";
    public static final String SERVER_REQUEST__REQUEST_STATUS = "queue_server_request_requestStatus";
    public static final String SERVER_REQUEST__REQUEST_TYPE = "queue_server_request_requestType";
    public static final String SERVER_REQUEST__TRAVEL = "queue_server_request_travel";

    /**
     * The signature string for a call is stored under this prefix followed by the call id.
     */
    public static final String SIGNATURE = "forza_signature_bytes";
    /**
     * Full keys passed to getSignatureDim and setSignatureDim. Those methods take the key from the
     * caller rather than building it.
     */
    public static final String SIGNATURE_DIM_TOP = "forza_signature_bytes_dimensions_top";
    public static final String SIGNATURE_DIM_BOTTOM = "forza_signature_bytes_dimensions_bottom";
    public static final String SIGNATURE_DIM_LEFT = "forza_signature_bytes_dimensions_left";
    public static final String SIGNATURE_DIM_RIGHT = "forza_signature_bytes_dimensions_right";

    private static final String USER_SET_EOD_SHOWN = "user_defined_eod_shown";
    private static final String USER_SET_JOB_QUEUE_SHOWN = "user_defined_job_queue_shown";

    private static final String USER_AUTOMATICALLY_DOWNLOAD_WARRANTY = "user_automatically_download_warranty";

    public static final String P_ALLOW_ANIMATIONS = "p_allow_animations_forza_preferences";
    private static final String CALL_SORT_PREF = "call_sort_pref";

    private static final String USER_SET_PERMISSIONS = "user_defined_permissions";
    public static final String LOG_LEVEL = "log_level";
    public static final String IS_IN_CALL_LIST_FRAGMENT = "is_in_call_list_fragment";

    /**
     * Prefix for a per-call flag; the call id is appended to form the key.
     */
    private static final String CALL_CONSUME_ORDERED_PARTS = "call_consume_ordered_parts_";
    public static final String IS_IN_FOREGROUND = "forza_is_in_foreground";
    public static final String NUM_OF_NOTIFICATIONS = "forza_notification_count";
    public static final String MANAGE_TECH_RECORDED_HREF = "manage_tech_recorded_href";

    private static final String LAST_LOGIN_SERVER = "last_login_server";
    private static final String LAST_LOGIN_PASSWORD = "last_login_password";
    private static final String LAST_LOGIN_USERNAME = "last_login_username";
    private static final String LAST_LOGIN_DATE = "last_login_date";

    /**
     * Public so other code can refer to the manager-view permission key directly; it is read with
     * a default of false like the other permission flags.
     */
    public static final String IS_ALLOW_MANAGER_VIEW = "permission_manager_view";

    private static final String MANUFACTURER = "call_list_manuf";

    private static final String EQUIPMENT = "call_list_equipment";

    private static final String ITEM = "call_list_item";

    private static final String USER_FETCHED_MT_TOTAL_COUNT = "user_mt_fetched_total_count";
    private static final String USER_SET_MT_TECHS_PER_PAGE = "user_mt_techs_per_page";
    private static final String USER_SET_MT_PAGE_NUMBER = "user_mt_page_number";
    private static final String USER_SET_MT_DEFAULT_FILTER = "user_mt_default_filter";
    private static final String USER_SET_MT_DEFAULT_VIEW = "user_mt_default_view";

    private static final String CUST_NAME = "call_list_customer_name";
    private static final String CUST_ADD = "call_list_customer_address";
    private static final String CUST_SHIP_TO_ID = "call_list_customer_address_id_shipto";
    private static final String CUST_PHONE = "call_list_customer_phone";
    private static final String CONT_INFO = "call_list_contact_info";

    private static final String CARD_DISPATCH = "call_list_dispatch";
    private static final String CARD_ARRIVE = "call_list_arrive";
    private static final String CARD_OPEN = "call_list_open";
    private static final String CARD_ETA = "call_list_eta";
    private static final String CARD_ETA_RANGE = "call_list_eta_range";

    private static final String MACHINE = "call_list_machine_info";

    /**
     * Call-list display settings, in the order buildCallListProjection adds their columns. Each
     * entry is a boolean preference treated as on when absent. Each entry needs a case in
     * getColumnsFromSetting, or it adds no columns.
     */
    private static final String[] call_list_prefs = {
            CUST_NAME,
            CUST_ADD,
            CUST_SHIP_TO_ID,
            CUST_PHONE,
            CONT_INFO,
            SUBJECT,
            DESC,
            TYPES,
            MACHINE,
            EQUIPMENT,
            ITEM,
            MANUFACTURER,
            CARD_OPEN,
            CARD_DISPATCH,
            CARD_ARRIVE,
            CARD_ETA,
            CARD_ETA_RANGE,
    };
    /**
     * Shared store and one reusable Editor used by all instance getters and setters. Every setter
     * commits right after its put, so no change waits for a later call.
     */
    private SharedPreferences sPreferences;
    private SharedPreferences.Editor sEditor;
    /**
     * Kept only so buildCallListProjection can fetch the default preferences again.
     */
    private Context mContext;

    /**
     * Base names for the three parallel job-queue lists. Element i of each is stored under the
     * base name followed by i, and a single "built_queue_list_job_size" key holds the count for
     * all three.
     */
    public static final String BUILT_QUEUE_LIST = "built_queue_list_job";
    public static final String BUILT_QUEUE_MANAGER_LIST = "built_queue_manager_list_job";
    public static final String BUILT_QUEUE_DESC_LIST = "built_queue_desc_list_job";


    /**
     * Binds to the context's default SharedPreferences. A failure is only logged and leaves the
     * fields unset, so every accessor depends on this construction succeeding.
     */
    public PreferenceHelper(Context context) {
        try {
            mContext = context;
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sEditor = sPreferences.edit();

        } catch (Exception e) {
            SystemLog.LogWarn(TAG, "Unable to build preference helper with current context." + e.toString());
        }
    }


    public String getGoogleMapsDirectionAPIKey() {
        return sPreferences.getString(DISPATCH_GOOGLE_DIRECTIONS_API_KEY, "");
    }

    public void setGoogleMapsDirectionAPIKey(String key) {
        sEditor.putString(DISPATCH_GOOGLE_DIRECTIONS_API_KEY, key);
        sEditor.commit();
    }

    /**
     * With no stored value this returns 3, which matches DISPATCH_NAVIGATION_NEVER_START.
     */
    public int getDispatchNavigationSetting() {
        return sPreferences.getInt(DISPATCH_NAVIGATION_SETTING, 3);
    }

    public void setDispatchNavigationSetting(int dsetting) {
        sEditor.putInt(DISPATCH_NAVIGATION_SETTING, dsetting);
        sEditor.commit();
    }

    public boolean isWarrantyAutomaticallyDownloaded() {
        return sPreferences.getBoolean(USER_AUTOMATICALLY_DOWNLOAD_WARRANTY, false);
    }

    public void setAutomaticallyDownloadWarranty(boolean value) {
        sEditor.putBoolean(USER_AUTOMATICALLY_DOWNLOAD_WARRANTY, value);
        sEditor.commit();
    }

    /**
     * Defaults to true, so before the first write the app is treated as being in the call list.
     */
    public boolean isInCallListFragment() {
        return sPreferences.getBoolean(IS_IN_CALL_LIST_FRAGMENT, true);
    }

    public void setIsInCallListFragment(boolean value) {
        sEditor.putBoolean(IS_IN_CALL_LIST_FRAGMENT, value);
        sEditor.commit();
    }

    public boolean isQueueWaitingForServerConnection() {
        return sPreferences.getBoolean(QUEUE_NEEDS_TO_WAIT_FOR_SERVER, false);
    }

    public void setQueueNeedsToWaitForServer(boolean value) {
        sEditor.putBoolean(QUEUE_NEEDS_TO_WAIT_FOR_SERVER, value);
        sEditor.commit();
    }

    public int getServerVersionFirstIndex() {
        return sPreferences.getInt(SERVER_VERSION_FIRST_INDEX, 0);
    }

    public void setServerVersionFirstIndex(int versionIndex) {
        sEditor.putInt(SERVER_VERSION_FIRST_INDEX, versionIndex);
        sEditor.commit();
    }

    public int getServerVersionSecondIndex() {
        return sPreferences.getInt(SERVER_VERSION_SECOND_INDEX, 0);
    }

    public void setServerVersionSecondIndex(int versionIndex) {
        sEditor.putInt(SERVER_VERSION_SECOND_INDEX, versionIndex);
        sEditor.commit();
    }

    public int getServerVersionThirdIndex() {
        return sPreferences.getInt(SERVER_VERSION_THIRD_INDEX, 0);
    }

    public void setServerVersionThirdIndex(int versionIndex) {
        sEditor.putInt(SERVER_VERSION_THIRD_INDEX, versionIndex);
        sEditor.commit();
    }

    public String getCreateCallSelectedBP() {
        return sPreferences.getString(CREATE_CALL_SELECTED_BP, "");
    }

    public void setCreateCallSelectedBp(String selectedBp) {
        sEditor.putString(CREATE_CALL_SELECTED_BP, selectedBp);
        sEditor.commit();
    }

    public String getCreateCallSelectedEquipment() {
        return sPreferences.getString(CREATE_CALL_SELECTED_EQUIPMENT, "");
    }

    public void setCreateCallSelectedEquipment(String selectedEquipment) {
        sEditor.putString(CREATE_CALL_SELECTED_EQUIPMENT, selectedEquipment);
        sEditor.commit();
    }

    /**
     * -1 is returned when no log category filter has been stored.
     */
    public int getAppLogFilterCategory() {
        return sPreferences.getInt(APP_LOG_FILTER_CATEGORY, -1);
    }

    public void setAppLogFilterCategory(int category) {
        sEditor.putInt(APP_LOG_FILTER_CATEGORY, category);
        sEditor.commit();
    }

    /**
     * Default paging for the technician list is 500 per page starting at page 1; the total count
     * defaults to 0 until a fetch stores it.
     */
    public int getManageTechniciansTechsPerPage() {
        return sPreferences.getInt(USER_SET_MT_TECHS_PER_PAGE, 500);
    }

    public void setManageTechniciansTechsPerPage(int amount) {
        sEditor.putInt(USER_SET_MT_TECHS_PER_PAGE, amount);
        sEditor.commit();
    }

    public int getManageTechniciansPageNumber() {
        return sPreferences.getInt(USER_SET_MT_PAGE_NUMBER, 1);
    }

    public void setManageTechniciansPageNumber(int page) {
        sEditor.putInt(USER_SET_MT_PAGE_NUMBER, page);
        sEditor.commit();
    }

    public int getManageTechniciansTotalCount() {
        return sPreferences.getInt(USER_FETCHED_MT_TOTAL_COUNT, 0);
    }

    public void setManageTechniciansTotalCount(int count) {
        sEditor.putInt(USER_FETCHED_MT_TOTAL_COUNT, count);
        sEditor.commit();
    }

    /**
     * The default view and filter are fixed English strings, returned only while nothing has been
     * stored.
     */
    public String getManageTechniciansDefaultView() {
        return sPreferences.getString(USER_SET_MT_DEFAULT_VIEW, "Simple View");
    }

    public void setManageTechniciansDefaultView(String defaultPageView) {
        sEditor.putString(USER_SET_MT_DEFAULT_VIEW, defaultPageView);
        sEditor.commit();
    }

    public String getManageTechniciansDefaultFilter() {
        return sPreferences.getString(USER_SET_MT_DEFAULT_FILTER, "All Techs");
    }

    public void setManageTechniciansDefaultFilter(String filter) {
        sEditor.putString(USER_SET_MT_DEFAULT_FILTER, filter);
        sEditor.commit();
    }

    public String getManageTechRecordedHref() {
        return sPreferences.getString(MANAGE_TECH_RECORDED_HREF, "");
    }

    public void setManageTechRecordedHref(String hRef) {
        sEditor.putString(MANAGE_TECH_RECORDED_HREF, hRef);
        sEditor.commit();
    }

    public String getDeviceId() {
        return sPreferences.getString(DEVICE_ID, "");
    }

    public void setDeviceId(String val) {
        sEditor.putString(DEVICE_ID, val);
        sEditor.commit();
    }

    public String getDefaultShipMethod() {
        return sPreferences.getString(DEFAULT_SHIP_METHOD, "");
    }

    public void setDefaultShipMethod(String defaultShipMethod) {
        sEditor.putString(DEFAULT_SHIP_METHOD, defaultShipMethod);
        sEditor.commit();
    }

    public String getDefaultShipDestination() {
        return sPreferences.getString(DEFAULT_SHIP_DESTINATION, "");
    }

    public void setDefaultShipDestination(String defaultShipDestination) {
        sEditor.putString(DEFAULT_SHIP_DESTINATION, defaultShipDestination);
        sEditor.commit();
    }

    public boolean getHasCallListFirstLoaded() {
        return sPreferences.getBoolean(CALL_LIST_FIRST_LOADED, false);
    }

    public void setHasCallListFirstLoaded(boolean val) {
        sEditor.putBoolean(CALL_LIST_FIRST_LOADED, val);
        sEditor.commit();
    }

    /**
     * The key joins a fixed prefix, the call id and the unique user id with no separator; call
     * "42" for user "7" gives "Local_Call_Status_427". A result of -999 means no local status was
     * saved for that call and user.
     */
    public int getLocalCallStatusCode(String callId) {
        String key = "Local_Call_Status_" + callId + getUniqueUserId();
        return sPreferences.getInt(key, -999);
    }

    public void setLocalCallStatusCode(String callId, int statusCode) {
        String key = "Local_Call_Status_" + callId + getUniqueUserId();
        sEditor.putInt(key, statusCode);
        sEditor.commit();
    }

    /**
     * Scoped to the current user id; -1 means no size was saved for that user.
     */
    public int getSavedQueueManagerSize() {
        return sPreferences.getInt(QUEUE_MANAGER_SIZE + getUniqueUserId(), -1);
    }

    public void setSavedQueueManagerSize(int size) {
        sEditor.putInt(QUEUE_MANAGER_SIZE + getUniqueUserId(), size);
        sEditor.commit();
    }

    /**
     * The fallback sort comes from a string resource loaded through the application context, not
     * from this helper's context.
     */
    public String getWarrantyRecordListSortPref() {
        String defaultSort = ForzaApp.getAppContext().getResources().getString(R.string.warranty_record_sort_by_exp_date);
        return sPreferences.getString(WARRANTY_RECORD_LIST_SORT_PREF, defaultSort);
    }

    public void setWarrantyRecordListSortPref(String sortPref) {
        sEditor.putString(WARRANTY_RECORD_LIST_SORT_PREF, sortPref);
        sEditor.commit();
    }

    /**
     * Rebuilds one queued request from the per-field keys written by setSavedServerRequest for the
     * same index and current user id. The user id must match the one used when saving, or every
     * field falls back to its default. Fields missing from storage come back as -1 or "-1", so a
     * caller can spot an empty slot, for example requestType == -1.
     */
    public ServerRequest getSavedServerRequest(int index) {
        String key = index + "" + getUniqueUserId();

        ServerRequest toReturn = new ServerRequest();

        toReturn.requestStatus = 1;

        toReturn.requestType = sPreferences.getInt(PreferenceHelper.SERVER_REQUEST__REQUEST_TYPE + key, -1);
        toReturn.linkedCallId = sPreferences.getString(PreferenceHelper.SERVER_REQUEST__CALL_ID + key, "-1");
        toReturn.disp_time = sPreferences.getLong(PreferenceHelper.SERVER_REQUEST__DISP_TIME + key, -1);
        toReturn.travel = sPreferences.getInt(PreferenceHelper.SERVER_REQUEST__TRAVEL + key, -1);
        toReturn.arrive_time = sPreferences.getLong(PreferenceHelper.SERVER_REQUEST__ARRIVE_TIME + key, -1);
        toReturn.arrive_scan_time = sPreferences.getLong(PreferenceHelper.SERVER_REQUEST__ARRIVE_SCAN_TIME + key, -1);
        toReturn.miles = sPreferences.getInt(PreferenceHelper.SERVER_REQUEST__MILES + key, -1);
        toReturn.close_post_data = sPreferences.getString(PreferenceHelper.SERVER_REQUEST__CLOSE_POST_DATA + key, "-1");
        toReturn.close_status = sPreferences.getString(PreferenceHelper.SERVER_REQUEST__CLOSE_STATUS + key, "-1");
        toReturn.close_status_id = sPreferences.getString(PreferenceHelper.SERVER_REQUEST__CLOSE_STATUS_ID + key, "-1");
        toReturn.close_response = sPreferences.getInt(PreferenceHelper.SERVER_REQEUST__CLOSE_RESPONSE + key, -1);
        return toReturn;
    }

    /**
     * Writes every field under keys ending in the index and the current user id. An existing entry
     * at that index is overwritten field by field, and all fields are committed together in one
     * commit.
     */
    public void setSavedServerRequest(ServerRequest requestEntry, int index) {
        String key = index + "" + getUniqueUserId();

        sEditor.putInt(PreferenceHelper.SERVER_REQUEST__REQUEST_TYPE + key, requestEntry.requestType);
        sEditor.putInt(PreferenceHelper.SERVER_REQUEST__REQUEST_STATUS + key, requestEntry.requestStatus);

        sEditor.putString(PreferenceHelper.SERVER_REQUEST__CALL_ID + key, requestEntry.linkedCallId);
        sEditor.putLong(PreferenceHelper.SERVER_REQUEST__DISP_TIME + key, requestEntry.disp_time);
        sEditor.putInt(PreferenceHelper.SERVER_REQUEST__TRAVEL + key, requestEntry.travel);
        sEditor.putLong(PreferenceHelper.SERVER_REQUEST__ARRIVE_TIME + key, requestEntry.arrive_time);
        sEditor.putLong(PreferenceHelper.SERVER_REQUEST__ARRIVE_SCAN_TIME + key, requestEntry.arrive_scan_time);
        sEditor.putInt(PreferenceHelper.SERVER_REQUEST__MILES + key, requestEntry.miles);
        sEditor.putString(PreferenceHelper.SERVER_REQUEST__CLOSE_POST_DATA + key, requestEntry.close_post_data);
        sEditor.putString(PreferenceHelper.SERVER_REQUEST__CLOSE_STATUS + key, requestEntry.close_status);
        sEditor.putString(PreferenceHelper.SERVER_REQUEST__CLOSE_STATUS_ID + key, requestEntry.close_status_id);
        sEditor.putInt(PreferenceHelper.SERVER_REQEUST__CLOSE_RESPONSE + key, requestEntry.close_response);
        sEditor.commit();
    }

    /**
     * Removes the same set of keys that setSavedServerRequest writes, including the request status
     * key, for this index and user. Absent keys are ignored by the Editor.
     */
    public void removeSavedServerRequest(int index) {
        String key = index + "" + getUniqueUserId();


        sEditor.remove(PreferenceHelper.SERVER_REQUEST__REQUEST_TYPE + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__REQUEST_STATUS + key);

        sEditor.remove(PreferenceHelper.SERVER_REQUEST__CALL_ID + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__DISP_TIME + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__TRAVEL + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__ARRIVE_TIME + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__ARRIVE_SCAN_TIME + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__MILES + key);

        sEditor.remove(PreferenceHelper.SERVER_REQUEST__CLOSE_POST_DATA + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__CLOSE_STATUS + key);
        sEditor.remove(PreferenceHelper.SERVER_REQUEST__CLOSE_STATUS_ID + key);
        sEditor.remove(PreferenceHelper.SERVER_REQEUST__CLOSE_RESPONSE + key);
        sEditor.commit();
    }

    /**
     * Read as a string; the default is a fixed host used until a server is set.
     */
    public String getServer() {
        return sPreferences.getString(SERVER_IP, "10.9.0.61");
    }

    public void setServer(String server) {
        sEditor.putString(SERVER_IP, server);
        sEditor.commit();
    }

    public int getPreviouslySetCallSolutionIndex() {
        return sPreferences.getInt(PREVIOUSLY_SET_CALL_SOLUTION_INDEX, -1);
    }

    public void setPreviouslySetCallSolutionIndex(int index) {
        sEditor.putInt(PREVIOUSLY_SET_CALL_SOLUTION_INDEX, index);
        sEditor.commit();
    }

    public int getPrimarySelectedFragment() {
        return sPreferences.getInt(PRIMARY_SELECTED_FRAGMENT, 0);
    }

    public void setPrimarySelectedFragment(int selectedFragment) {
        sEditor.putInt(PRIMARY_SELECTED_FRAGMENT, selectedFragment);
        sEditor.commit();
    }

    /**
     * Defaults to "80". getBaseUrl leaves out the colon only when the stored port is an empty
     * string.
     */
    public String getPort() {
        return sPreferences.getString(SERVER_PORT, "80");
    }

    public void setPort(String port) {
        sEditor.putString(SERVER_PORT, port);
        sEditor.commit();
    }

    /**
     * Defaults to "-1", not an empty string, so a missing password still counts as non-empty in
     * isOfflineLoginPossible.
     */
    public String getUserPassword() {
        return sPreferences.getString(USER_PASSWORD, "-1");
    }

    public void setUserPassword(String pwd) {
        sEditor.putString(USER_PASSWORD, pwd);
        sEditor.commit();
    }

    public float getServerVersion() {
        return sPreferences.getFloat(SERVER_VERSION, 0f);
    }

    public void setServerVersion(float version) {
        sEditor.putFloat(SERVER_VERSION, version);
        sEditor.commit();
    }

    /**
     * Returns "-1" until an id is set. That value then becomes part of every user-scoped key:
     * server requests, queue size and local call status.
     */
    public String getUniqueUserId() {
        return sPreferences.getString(UNIQUE_USER_ID, "-1");
    }

    public void setUniqueUserId(String id) {
        sEditor.putString(UNIQUE_USER_ID, id);
        sEditor.commit();
    }

    public String getBaseUrl() {
        return "http://" + getServer() + ((TextUtils.isEmpty(getPort()) ? "" : ":") + getPort());
    }

    /**
     * Only the user name is percent-encoded by Uri.encode, so "a b" becomes "a%20b"; the token is
     * appended as stored.
     */
    public String getSourceString() {
        return "?user=" + Uri.encode(getUserName()) + "&source=" + getUserToken();
    }

    public boolean isApplictionInForeground() {
        return sPreferences.getBoolean(IS_IN_FOREGROUND, false);
    }

    public void setApplicationInForeground(boolean isInForeground) {
        sEditor.putBoolean(IS_IN_FOREGROUND, isInForeground);
        sEditor.commit();
    }

    public String getSignature(String callId) {
        return sPreferences.getString(SIGNATURE + callId, "");
    }

    public void setSignature(String signature, String callId) {
        sEditor.putString(SIGNATURE + callId, signature);
        sEditor.commit();
    }

    /**
     * Stored as ints with a default of 0. These hold whatever estimate the caller passes at
     * dispatch; the parameter name key is the value itself.
     */
    public int getEstimatedTravelTimeAtDispatch() {
        return sPreferences.getInt(ESTIMATED_TRAVEL_TIME_AT_DISPATCH, 0);
    }

    public void setEstimatedTravelTimeAtDispatch(int key) {
        sEditor.putInt(ESTIMATED_TRAVEL_TIME_AT_DISPATCH, key);
        sEditor.commit();
    }

    public int getEstimatedMilesDrivenAtDispatch() {
        return sPreferences.getInt(ESTIMATED_MILES_DRIVEN_AT_DISPATCH, 0);
    }

    public void setEstimatedMilesDrivenAtDispatch(int key) {
        sEditor.putInt(ESTIMATED_MILES_DRIVEN_AT_DISPATCH, key);
        sEditor.commit();
    }

    /**
     * The caller passes the whole key, such as one of the SIGNATURE_DIM_ constants. A key that was
     * never written returns 0.
     */
    public int getSignatureDim(String valueToGet) {
        return sPreferences.getInt(valueToGet, 0);
    }

    /**
     * Unlike the other setters, the value comes first and the key second.
     */
    public void setSignatureDim(int value, String valueToSet) {
        sEditor.putInt(valueToSet, value);
        sEditor.commit();
    }

    public boolean isUserPermissionsSet() {
        return sPreferences.getBoolean(USER_SET_PERMISSIONS, false);
    }

    public void setUserPermissionsSet(boolean set) {
        sEditor.putBoolean(USER_SET_PERMISSIONS, set);
        sEditor.commit();
    }

    /**
     * Per-call flag keyed by the prefix plus the call id; it is not scoped by user id, and it is
     * false until set.
     */
    public boolean isConsumeOrderedPartsTappedForCall(String callId) {
        String key = CALL_CONSUME_ORDERED_PARTS + callId;
        return sPreferences.getBoolean(key, false);
    }

    public void setCallConsumeOrderedParts(String callId, boolean val) {
        String key = CALL_CONSUME_ORDERED_PARTS + callId;
        sEditor.putBoolean(key, val);
        sEditor.commit();
    }

    public String getUserName() {
        return sPreferences.getString(USER, "");
    }

    public void setUserName(String username) {
        sEditor.putString(USER, username);
        sEditor.commit();
    }

    /**
     * Reads the LAST_LOGIN key, which is separate from LAST_LOGIN_DATE written by
     * updateLastUserLoggedIn. It returns 0 when LAST_LOGIN is absent.
     */
    public long getLastLogin() {
        return sPreferences.getLong(LAST_LOGIN, 0L);
    }

    public String getUserToken() {
        return sPreferences.getString(TOKEN, "");
    }

    public void setUserToken(String token) {
        sEditor.putString(TOKEN, token);
        sEditor.commit();
    }

    /**
     * Same shape as getSourceString, except the user name is appended without encoding.
     */
    public String getUserTokenString() {
        return "?user=" + getUserName() + "&source=" + getUserToken();
    }

    public int getNotificationCount() {
        return sPreferences.getInt(NUM_OF_NOTIFICATIONS, 0);
    }

    /**
     * Reads the stored count, adds or subtracts count, and stores the result. Only subtraction is
     * floored at 0: stored 2 minus 5 gives -3, which becomes 0, while addition has no upper limit.
     */
    public void setNumOfNotifications(int count, boolean addNotifcation) {
        int amounToSet = getNotificationCount();
        if (addNotifcation) {
            amounToSet += count;
        } else {
            amounToSet -= count;
            if (amounToSet < 0) {
                amounToSet = 0;
            }
        }
        sEditor.putInt(NUM_OF_NOTIFICATIONS, amounToSet);
        sEditor.commit();
    }

    public boolean isAllowAnimations() {
        return sPreferences.getBoolean(P_ALLOW_ANIMATIONS, false);
    }

    public void setAllowAnimations(boolean value) {
        sEditor.putBoolean(P_ALLOW_ANIMATIONS, value);
        sEditor.commit();
    }

    public boolean isEodFragmentShown() {
        return sPreferences.getBoolean(USER_SET_EOD_SHOWN, false);
    }

    public void setEodFragmentShown(boolean showEodFragment) {
        sEditor.putBoolean(USER_SET_EOD_SHOWN, showEodFragment);
        sEditor.commit();
    }

    public boolean isJobQueueFragmentShown() {
        return sPreferences.getBoolean(USER_SET_JOB_QUEUE_SHOWN, false);
    }

    public void setJobQueueFragmentShown(boolean showJobQueueFragment) {
        sEditor.putBoolean(USER_SET_JOB_QUEUE_SHOWN, showJobQueueFragment);
        sEditor.commit();
    }

    public String getTechName() {
        return sPreferences.getString(TECH_NAME, "");
    }

    public void setTechName(String name) {
        sEditor.putString(TECH_NAME, name);
        sEditor.commit();
    }

    /**
     * Labor, warehouse and validation settings below use literal key strings rather than
     * constants; the string values default to "" and the int values to 0.
     */
    public String getCarstock() {
        return sPreferences.getString("CarStock", "");
    }

    public void setCarstock(String carstock) {
        sEditor.putString("CarStock", carstock);
        sEditor.commit();
    }

    public String getMainWarehouse() {
        return sPreferences.getString("MainWarehouse", "");
    }

    public void setMainWarehouse(String whse) {
        sEditor.putString("MainWarehouse", whse);
        sEditor.commit();
    }

    public String getBaseLabor() {
        return sPreferences.getString("BaseLabor", "");
    }

    public void setBaseLabor(String base) {
        sEditor.putString("BaseLabor", base);
        sEditor.commit();
    }

    public String getDefaultLabor() {
        return sPreferences.getString("DefaultLabor", "");
    }

    public void setDefaultLabor(String def) {
        sEditor.putString("DefaultLabor", def);
        sEditor.commit();
    }

    public int getLaborIncrement() {
        return sPreferences.getInt("LaborIncrement", 0);
    }

    public void setLaborIncrement(int incr) {
        sEditor.putInt("LaborIncrement", incr);
        sEditor.commit();
    }

    public int getLaborMin() {
        return sPreferences.getInt("LaborMin", 0);
    }

    public void setLaborMin(int min) {
        sEditor.putInt("LaborMin", min);
        sEditor.commit();
    }

    public int getCallSortPref() {
        return sPreferences.getInt(CALL_SORT_PREF, 0);
    }

    public void setCallSortPref(int pref) {
        sEditor.putInt(CALL_SORT_PREF, pref);
        sEditor.commit();
    }

    public String getInvalidItem() {
        return sPreferences.getString("InvalidItem", "");
    }

    public void setInvalidItem(String item) {
        sEditor.putString("InvalidItem", item);
        sEditor.commit();
    }

    public int getResolutionMin() {
        return sPreferences.getInt("ResolutionMin", 0);
    }

    public void setResolutionMin(int min) {
        sEditor.putInt("ResolutionMin", min);
        sEditor.commit();
    }

    public String getSuspectMeter() {
        return sPreferences.getString("SuspectMeter", "");
    }

    public void setSuspectMeter(String meter) {
        sEditor.putString("SuspectMeter", meter);
        sEditor.commit();
    }

    public String getEmpID() {
        return sPreferences.getString(EMP_ID, "");
    }

    public void setEmpID(String id) {
        sEditor.putString(EMP_ID, id);
        sEditor.commit();
    }

    public int getAppVersion() {
        return sPreferences.getInt(APP_VERSION, 0);
    }

    public void setAppVersion(int version) {
        sEditor.putInt(APP_VERSION, version);
        sEditor.commit();
    }

    public int getLogLevel() {
        return sPreferences.getInt(LOG_LEVEL, 0);
    }

    public void setLogLevel(int level) {
        sEditor.putInt(LOG_LEVEL, level);
        sEditor.commit();
    }

    /**
     * Unlike most flags here, GPS use defaults to true when never set.
     */
    public boolean getGPSAllowed() {
        return sPreferences.getBoolean(GPS_ALLOWED, true);
    }

    public void setGpsAllowed(boolean allow) {
        sEditor.putBoolean(GPS_ALLOWED, allow);
        sEditor.commit();
    }

    /**
     * Per-user permission flags follow, each a boolean under a literal "U_" key with a default of
     * false, so a feature stays off until its flag is stored. Some keys differ in wording from
     * their method names; for example, warehouse transfer reads "U_ind_ordering".
     */
    public boolean isAllowTechLog() {
        return sPreferences.getBoolean("U_tech_log", false);
    }

    public void setAllowTechLog(boolean allowTechLog) {
        sEditor.putBoolean("U_tech_log", allowTechLog);
        sEditor.commit();
    }

    public boolean isAllowEquipmentRetag() {
        return sPreferences.getBoolean("U_equip_retag", false);
    }

    public void setAllowEquipmentRetag(boolean allowEquipmentRetag) {
        sEditor.putBoolean("U_equip_retag", allowEquipmentRetag);
        sEditor.commit();
    }

    public boolean isAllowSelectWarehouse() {
        return sPreferences.getBoolean("U_selct_whse", false);
    }

    public void setAllowSelectWarehouse(boolean allowSelectWarehouse) {
        sEditor.putBoolean("U_selct_whse", allowSelectWarehouse);
        sEditor.commit();
    }

    public boolean isAllowJobQueue() {
        return sPreferences.getBoolean("U_job_queue", false);
    }

    public void setAllowJobQueue(boolean allowJobQueue) {
        sEditor.putBoolean("U_job_queue", allowJobQueue);
        sEditor.commit();
    }

    public boolean isAllowAddLabor() {
        return sPreferences.getBoolean("U_add_labor", false);
    }

    public void setAllowAddLabor(boolean allowAddLabor) {
        sEditor.putBoolean("U_add_labor", allowAddLabor);
        sEditor.commit();
    }

    public boolean isAllowWarehouseTransfer() {
        return sPreferences.getBoolean("U_ind_ordering", false);
    }

    public void setAllowWarehouseTransfer(boolean allowWarehouseTransfer) {
        sEditor.putBoolean("U_ind_ordering", allowWarehouseTransfer);
        sEditor.commit();
    }

    public boolean isAllowRequestApproval() {
        return sPreferences.getBoolean("U_rqst_approval", false);
    }

    public void setAllowRequestApproval(boolean allowRequestApproval) {
        sEditor.putBoolean("U_rqst_approval", allowRequestApproval);
        sEditor.commit();
    }

    public boolean isAllowPartsDest() {
        return sPreferences.getBoolean("U_parts_dest", false);
    }

    public void setAllowPartsDest(boolean allowPartsDest) {
        sEditor.putBoolean("U_parts_dest", allowPartsDest);
        sEditor.commit();
    }

    public boolean isAllowTechMiles() {
        return sPreferences.getBoolean("U_tech_miles", false);
    }

    public void setAllowTechMiles(boolean allowTechMiles) {
        sEditor.putBoolean("U_tech_miles", allowTechMiles);
        sEditor.commit();
    }

    public boolean isAllowSupplyDelivery() {
        return sPreferences.getBoolean("U_sup_delivery", false);
    }

    public void setAllowSupplyDelivery(boolean allowSupplyDelivery) {
        sEditor.putBoolean("U_sup_delivery", allowSupplyDelivery);
        sEditor.commit();
    }

    public boolean isAllowPartsOrigin() {
        return sPreferences.getBoolean("U_parts_origin", false);
    }

    public void setAllowPartsOrigin(boolean allowPartsOrigin) {
        sEditor.putBoolean("U_parts_origin", allowPartsOrigin);
        sEditor.commit();
    }

    public boolean isAllowSalesOrder() {
        return sPreferences.getBoolean("U_sales_order", false);
    }

    public void setAllowSalesOrder(boolean allowSalesOrder) {
        sEditor.putBoolean("U_sales_order", allowSalesOrder);
        sEditor.commit();
    }

    public boolean isAllowInvalidOrder() {
        return sPreferences.getBoolean("U_invld_order", false);
    }

    public void setAllowInvalidOrder(boolean allowInvalidOrder) {
        sEditor.putBoolean("U_invld_order", allowInvalidOrder);
        sEditor.commit();
    }

    public boolean isAllowTechLocate() {
        return sPreferences.getBoolean("U_tech_loc", false);
    }

    public void setAllowTechLocate(boolean allowTechLocate) {
        sEditor.putBoolean("U_tech_loc", allowTechLocate);
        sEditor.commit();
    }

    public boolean isAllowTechTransfer() {
        return sPreferences.getBoolean("U_team_inv", false);
    }

    public void setAllowTechTransfer(boolean allowTechTransfer) {
        sEditor.putBoolean("U_team_inv", allowTechTransfer);
        sEditor.commit();
    }

    public boolean isAllowServiceCopies() {
        return sPreferences.getBoolean("U_svc_copies", false);
    }

    public void setAllowServiceCopies(boolean allowServiceCopies) {
        sEditor.putBoolean("U_svc_copies", allowServiceCopies);
        sEditor.commit();
    }

    public boolean isAllowMeterRoll() {
        return sPreferences.getBoolean("U_meter_roll", false);
    }

    public void setAllowMeterRoll(boolean allowMeterRoll) {
        sEditor.putBoolean("U_meter_roll", allowMeterRoll);
        sEditor.commit();
    }

    public boolean isMeterReadingRequired() {
        return sPreferences.getBoolean("U_meter_req", false);
    }

    public void setMeterReadingRequired(boolean allowMeterReading) {
        sEditor.putBoolean("U_meter_req", allowMeterReading);
        sEditor.commit();
    }

    public boolean isAllowPhone() {
        return sPreferences.getBoolean("U_phone", false);
    }

    public void setAllowPhone(boolean allowPhone) {
        sEditor.putBoolean("U_phone", allowPhone);
        sEditor.commit();
    }

    public boolean isAllowToForwardCall() {
        return sPreferences.getBoolean("U_forward", false);
    }

    public void setAllowToForwardCall(boolean allowToForwardCall) {
        sEditor.putBoolean("U_forward", allowToForwardCall);
        sEditor.commit();
    }

    public boolean isAllowToCancelCall() {
        return sPreferences.getBoolean("U_cancel", false);
    }

    public void setAllowToCancelCall(boolean allowToCancelCall) {
        sEditor.putBoolean("U_cancel", allowToCancelCall);
        sEditor.commit();
    }

    public boolean isAllowToViewManagerQueue() {
        return sPreferences.getBoolean(IS_ALLOW_MANAGER_VIEW, false);
    }

    public void setAllowToViewManagerQueue(boolean allowToViewManagerQueue) {
        sEditor.putBoolean(IS_ALLOW_MANAGER_VIEW, allowToViewManagerQueue);
        sEditor.commit();
    }

    public boolean isAllowToCreateCall() {
        return sPreferences.getBoolean("U_Create_Call", false);
    }

    public void setAllowToCreateCall(boolean allowToCreateCall) {
        sEditor.putBoolean("U_Create_Call", allowToCreateCall);
        sEditor.commit();
    }

    /**
     * A date counts as submitted when any string is stored under the date followed by
     * "_eod_report"; the null default makes absence detectable.
     */
    public boolean isEODSubmitted(String date) {
        return sPreferences.getString(date + "_eod_report", null) != null;
    }

    /**
     * A repeat submission for the same date is logged as an error but still written. The stored
     * value is the date string itself, so the outcome is the same either way.
     */
    public void setEODSubmission(String date) {
        if (isEODSubmitted(date)) {
            SystemLog.LogError("EOD", "Error! EOD submitted already for date: " + date + ".");
        }
        sEditor.putString(date + "_eod_report", date);
        sEditor.commit();
    }

    public boolean isSupposedToShowSearchInput() {
        return sPreferences.getBoolean(T_SHOW_SEARCH_INPUT, false);
    }

    public void setSupposedToShowSearchInput(boolean setValue) {
        sEditor.putBoolean(T_SHOW_SEARCH_INPUT, setValue);
        sEditor.commit();
    }

    public String getPickedDateTime() {
        return sPreferences.getString(CALL_CLOSE_GENERAL_DATETIME_PICKED, "");
    }

    public void setCallClosePickedDateTime(String val) {
        sEditor.putString(CALL_CLOSE_GENERAL_DATETIME_PICKED, val);
        sEditor.commit();
    }

    public boolean getUserTappedTransfers() {
        return sPreferences.getBoolean(USER_SELECTED_TRANSFERS, false);
    }

    public void setUserTappedTransfers(boolean value) {
        sEditor.putBoolean(USER_SELECTED_TRANSFERS, value);
        sEditor.commit();
    }

    /**
     * Resets the queue manager and stops all pending requests first, then clears the
     * wait-for-server and first-load flags. Other stored keys, such as saved server requests, are
     * not removed here.
     */
    public void deleteLocalData() {
        ForzaApp.resetQueueManager();
        RequestQueue.getInstance().stopAllRequests();
        setQueueNeedsToWaitForServer(false);
        setHasCallListFirstLoaded(false);
    }

    /**
     * Builds the column list for the call list. Five fixed leading columns come first. Then, for
     * each call_list_prefs key whose boolean is true or absent, that setting's columns are added
     * in array order. Three map columns always come last. With nothing stored, all 17 settings are
     * on and give 29 columns, 37 in total; turning off only the address setting removes its 9
     * columns, leaving 28.
     */
    public String[] buildCallListProjection() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        ArrayList<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("StatusID");
        columns.add("Priority");
        columns.add("Status");
        columns.add("LocalStatusID");

        for (int i = 0; i < PreferenceHelper.call_list_prefs.length; i++) {
            if (prefs.getBoolean(PreferenceHelper.call_list_prefs[i], true)) {
                String[] toAdd = getColumnsFromSetting(call_list_prefs[i]);
                for (int j = 0; j < toAdd.length; j++) {
                    columns.add(toAdd[j]);
                }
            }
        }


        columns.add("mapped");
        columns.add("latitude");
        columns.add("longitude");


        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Returns true at the first call-list setting key found in the list. It returns false for an
     * empty list or when none of the 17 keys is present.
     */
    public static boolean listContainsCallListPreference(ArrayList<String> prefs) {
        for (int i = 0; i < PreferenceHelper.call_list_prefs.length; i++) {
            if (prefs.contains(PreferenceHelper.call_list_prefs[i])) {

                return true;
            }
        }

        return false;
    }

    /**
     * Maps one call-list setting key to the columns it shows. A key with no case gets an empty
     * array, so buildCallListProjection adds nothing for it.
     */
    public static String[] getColumnsFromSetting(String setting) {
        switch (setting) {
            case TYPES:
                return new String[]{"CallType", "ProblemType"};
            case SUBJECT:
                return new String[]{"Subject"};
            case DESC:
                return new String[]{"Description"};
            case CARD_ETA_RANGE:
                return new String[]{"EtaRange"};
            case CARD_ETA:
                return new String[]{"EtaTimeLong"};
            case CARD_OPEN:
                return new String[]{"OpenTimeLong"};
            case CARD_ARRIVE:
                return new String[]{"ArriveTimeLong"};
            case CARD_DISPATCH:
                return new String[]{"DispTimeLong"};
            case CUST_NAME:
                return new String[]{"CustomerName"};
            case CUST_ADD:
                return new String[]{"Street", "StreetNo", "Building", "Block", "City", "State", "ZipCode", "County", "FullAddress"};
            case CUST_SHIP_TO_ID:
                return new String[]{"ShipToCode"};
            case CUST_PHONE:
                return new String[]{"Phone1"};
            case CONT_INFO:
                return new String[]{"ContactName", "Tel1"};
            case MACHINE:
                return new String[]{"MachineLocation"};
            case EQUIPMENT:
                return new String[]{"InternalSN", "Model"};
            case ITEM:
                return new String[]{"ItemCode", "ItemName"};
            case MANUFACTURER:
                return new String[]{"ManufSN"};

            default:
                return new String[]{};

        }
    }

    /**
     * Uses its own Editor on the context's default preferences. The count goes under vectorName
     * plus "_size", without the call id, while each element goes under vectorName, callId and
     * index; vectorName "labor", call "12", element 0 gives "labor120". Saving a shorter list
     * leaves old higher-index entries in place, but readers stop at the new count.
     */
    public static void setEnteredLaborListForCall(Context ctx, String callId, String vectorName, ArrayList<Labor> pref) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(vectorName + "_size", pref.size());

        for (int i = 0; i < pref.size(); i++) {
            editor.putString(vectorName + callId + i, pref.get(i).toString());
        }
        editor.commit();
    }

    /**
     * The three lists are written in step at each index, so the description and manager lists must
     * have at least as many elements as listToSave, or get(i) throws before commit. Only
     * listToSave's size is stored, and it serves as the count for all three.
     */
    public void setJobQueueIDList(Context ctx, ArrayList<String> listToSave, ArrayList<String> descListToSave, ArrayList<String> managerListToSave) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(BUILT_QUEUE_LIST + "_size", listToSave.size());
        for (int i = 0; i < listToSave.size(); i++) {
            editor.putString(BUILT_QUEUE_LIST + i, listToSave.get(i));
            editor.putString(BUILT_QUEUE_DESC_LIST + i, descListToSave.get(i));
            editor.putString(BUILT_QUEUE_MANAGER_LIST + i, managerListToSave.get(i));
        }
        editor.commit();
    }

    /**
     * Reads up to the stored count and skips indices with no value, so the result can be shorter
     * than the count; a count of 0 or no count gives an empty Vector.
     */
    public Vector<String> getJobQueueIDList(Context ctx) {
        Vector<String> toReturn = new Vector<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        int savedVectorSize = prefs.getInt(BUILT_QUEUE_LIST + "_size", 0);

        String current;
        for (int i = 0; i < savedVectorSize; i++) {
            current = prefs.getString(BUILT_QUEUE_LIST + i, null);

            if (current != null) {
                toReturn.add(current);
            }
        }

        return toReturn;
    }

    /**
     * Uses the count written for the id list, since setJobQueueIDList stores only one size key for
     * all three lists.
     */
    public Vector<String> getJobQueueDescList(Context ctx) {
        Vector<String> toReturn = new Vector<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        int savedVectorSize = prefs.getInt(BUILT_QUEUE_LIST + "_size", 0);

        String current;
        for (int i = 0; i < savedVectorSize; i++) {
            current = prefs.getString(BUILT_QUEUE_DESC_LIST + i, null);

            if (current != null) {
                toReturn.add(current);
            }
        }

        return toReturn;
    }

    /**
     * Same walk as the description list, using the shared count from BUILT_QUEUE_LIST with the
     * manager key prefix.
     */
    public Vector<String> getJobQueueManagerList(Context ctx) {
        Vector<String> toReturn = new Vector<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        int savedVectorSize = prefs.getInt(BUILT_QUEUE_LIST + "_size", 0);

        String current;
        for (int i = 0; i < savedVectorSize; i++) {
            current = prefs.getString(BUILT_QUEUE_MANAGER_LIST + i, null);

            if (current != null) {
                toReturn.add(current);
            }
        }

        return toReturn;
    }

    /**
     * Reads the count for vectorName, then parses each element key for this call from the string
     * form written by setEnteredLaborListForCall. Missing elements are skipped, and a shortfall
     * against the count is logged as an error rather than thrown.
     */
    public ArrayList<Labor> getLaborListForCall(Context ctx, String callId, String vectorName) {
        ArrayList<Labor> toReturn = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        int savedVectorSize = prefs.getInt(vectorName + "_size", 0);

        String current;
        for (int i = 0; i < savedVectorSize; i++) {
            current = prefs.getString(vectorName + callId + i, null);

            if (current != null) {
                Labor labor = new Labor();
                labor.getValuesFromString(current);
                toReturn.add(labor);
            }
        }

        if (toReturn.size() != savedVectorSize) {
            SystemLog.LogError(TAG, "Error! Fetched labor vector size not equal to expected size!expected size: " + savedVectorSize + "  actual size: " + toReturn.size());
        }

        return toReturn;
    }

    /**
     * Stores each part in its toListedString form under arrayName, callId and index, with the
     * count under arrayName plus "_size". Any exception is logged and not rethrown; because this
     * Editor is local, a failure before commit leaves the stored list unchanged.
     */
    public static void setEnteredArrayListForCall(Context ctx, String callId, String arrayName, ArrayList<Part> pref) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt(arrayName + "_size", pref.size());

            for (int j = 0; j < pref.size(); j++) {
                editor.putString(arrayName + callId + j, pref.get(j).toListedString());
            }
            editor.commit();
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Encountered error while saving list contents. (" + arrayName + ")\n", e);
        }
    }

    /**
     * Rebuilds parts for a call in three steps. First, entries that are non-empty and contain the
     * marker character are parsed. Next, a shortfall against the stored count is logged along with
     * the raw first row. Last, parts whose item code is empty or equals "InvalidItem" in any case
     * are dropped. With count 3, one unmarked row and one "invaliditem" part, one part is
     * returned. The count check runs before that last filter, so parts dropped there are logged
     * individually, not as a size mismatch.
     */
    public ArrayList<Part> getArrayListForCall(Context ctx, String callId, String arrayName) {
        ArrayList<Part> toReturn = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        int savedListSize = prefs.getInt(arrayName + "_size", 0);

        if (savedListSize > 0) {
            String current;
            for (int i = 0; i < savedListSize; i++) {
                current = prefs.getString(arrayName + callId + i, null);

                // Rows without the marker character are not passed to the Part parser at all.
                if (!TextUtils.isEmpty(current) && current.contains("\u2421")) {
                    Part firstPart = new Part();
                    firstPart.getValuesFromPartString(current);
                    toReturn.add(firstPart);
                }
            }

            if (toReturn.size() != savedListSize) {
                String listContents;
                // getString throws ClassCastException if the key holds a non-string value; this
                // keeps the logging from failing.
                try {
                    listContents = prefs.getString(arrayName + callId + "0", null);
                } catch (Exception e) {
                    listContents = "";
                    SystemLog.LogWarn(TAG, "Unable to parse first row from mismatched part list.\n" + e.toString());
                }

                SystemLog.LogError(TAG, "Fetched part list size not equal to expected size!\nCheck data formatting. (" + arrayName + ") expected size:" + savedListSize + "  actual size:" + toReturn.size() + "\n" + listContents);
            }


            // Walks from the end so removing index i does not shift the positions still to be
            // visited.
            for (int i = toReturn.size() - 1; i >= 0; i--) {
                Part current1 = toReturn.get(i);
                if (current1.getItemCode().equalsIgnoreCase("InvalidItem") || TextUtils.isEmpty(current1.getItemCode())) {
                    String errMsg = "Encountered invalid item code while building parts list:";
                    errMsg += TextUtils.isEmpty(current1.getItemCode()) ? "(null)" : current1.getItemCode();
                    errMsg += " removing item from list";
                    SystemLog.LogError(TAG, errMsg);
                    toReturn.remove(i);
                }
            }
        }

        return toReturn;
    }

    /**
     * Compares against the filtered list from getArrayListForCall, matching item codes
     * case-insensitively. If checkPart has no serial, any part with that item code counts.
     * Otherwise the serial must match exactly. Stored "abc" with serial "S1" matches a check for
     * "ABC" with no serial, but not one with serial "S2".
     */
    public boolean doesEnteredPartExistForCall(Context ctx, String callId, String arrayName, Part checkPart) {
        boolean partExistsInList = false;
        ArrayList<Part> currentParts = getArrayListForCall(ctx, callId, arrayName);
        for (Part current : currentParts) {
            if (current.getItemCode().equalsIgnoreCase(checkPart.getItemCode())) {
                if (TextUtils.isEmpty(checkPart.getSerial())) {
                    partExistsInList = true;
                } else if (!TextUtils.isEmpty(current.getSerial()) && checkPart.getSerial().equals(current.getSerial())) {
                    partExistsInList = true;
                }
                if (partExistsInList) {
                    break;
                }
            }
        }

        return partExistsInList;
    }

    /**
     * Removes the element keys 0 to count-1 for this call, then the count key, through the shared
     * Editor in one commit. The count key has no call id, so removing it affects reads of this
     * list for every call.
     */
    public void removeSubmissionEntries(Context ctx, String callId, String vector_name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        int savedVectorSize = prefs.getInt(vector_name + "_size", 0);

        for (int i = 0; i < savedVectorSize; i++) {
            sEditor.remove(vector_name + callId + i);
        }
        sEditor.remove(vector_name + "_size");
        sEditor.commit();
    }

    public boolean isUserLoggedIn() {
        return sPreferences.getBoolean(USER_IS_LOGGED_IN, false);
    }

    public void setUserIsLoggedIn(boolean val) {
        sEditor.putBoolean(USER_IS_LOGGED_IN, val);
        sEditor.commit();
    }

    /**
     * Saves the current user name, password and server as the reference for
     * isOfflineLoginPossible, with the time in whole seconds so it can be compared directly with
     * that method's clock reading.
     */
    public void updateLastUserLoggedIn() {
        sEditor.putString(LAST_LOGIN_USERNAME, getUserName());
        sEditor.putString(LAST_LOGIN_PASSWORD, getUserPassword());
        sEditor.putString(LAST_LOGIN_SERVER, getServer());

        Calendar calendar = Calendar.getInstance();
        // stored in seconds since the epoch
        long date = calendar.getTimeInMillis() / 1000;
        sEditor.putLong(LAST_LOGIN_DATE, date);
        sEditor.commit();
    }

    /**
     * Accepts only when four things hold: a full snapshot exists, including a date other than -1;
     * the current user, password and server are all non-empty; user and server match ignoring case
     * and the password matches exactly; and at most 86400 seconds have passed. A snapshot at
     * second 1000 passes at 87400 and fails at 87401.
     */
    public boolean isOfflineLoginPossible() {
        boolean offlineLoginPossible = false;
        String currentUser = getUserName();
        String currentPassword = getUserPassword();
        String currentServer = getServer();
        String previousUser = sPreferences.getString(LAST_LOGIN_USERNAME, "");
        String previousPassword = sPreferences.getString(LAST_LOGIN_PASSWORD, "");
        String previousServer = sPreferences.getString(LAST_LOGIN_SERVER, "");
        long lastLoginDate = sPreferences.getLong(LAST_LOGIN_DATE, -1);


        if (!previousUser.equalsIgnoreCase("") && !previousPassword.equalsIgnoreCase("") && !previousServer.equalsIgnoreCase("") && (lastLoginDate != -1)) {//if the offline login information is actually set

            if (!currentUser.equalsIgnoreCase("") && !currentPassword.equalsIgnoreCase("") && !currentServer.equalsIgnoreCase("")) {//if current input fields are not empty
                if (currentUser.equalsIgnoreCase(previousUser) && currentPassword.equals(previousPassword) && currentServer.equalsIgnoreCase(previousServer)) {//if the given fields are a match

                    Calendar calendar = Calendar.getInstance();
                    long currentDate = calendar.getTimeInMillis() / 1000;

                    // When the match is too old, it shows a dialog on ForzaApp.getCurrentActivity
                    // and returns false. Android requires that dialog to be shown on the main
                    // thread, so calls that can reach this branch belong there.
                    if (currentDate - lastLoginDate <= (60 * 60 * 24)) {//if it has been less than 24 hours since a valid login
                        offlineLoginPossible = true;
                    } else {//it has been more than 24 hours, prompt the user to refresh online
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForzaApp.getCurrentActivity());
                        builder.setTitle(R.string.msg_unable_to_login_offline);
                        builder.setMessage("Please establish an internet connection in order to authorize login.");
                        builder.setNeutralButton("OK", null);
                        builder.show();
                    }
                }
            }
        }

        return offlineLoginPossible;
    }
}
