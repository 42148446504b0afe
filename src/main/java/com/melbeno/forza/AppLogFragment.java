/*
 * Shows the app's stored log entries in a list, lets the user filter them by level and search
 * text, and sends them by email or share. onCreateView builds the adapter and preferences, then
 * each filter or search change goes through reloadLogList, which queries LogTable, swaps the
 * adapter's cursor and refreshes the action bar title with the row count. The chosen level is kept
 * in PreferenceHelper, so it survives restarts. Sending checks storage permissions first, then
 * startEmailActivity writes the logs to a file and attaches it, or falls back to putting them in
 * the message text.
 */
package com.melbeno.forza;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.melbeno.forza.adapter.AppLogCursorAdapter;
import com.melbeno.forza.database.LogTable;
import com.melbeno.forza.model.LogItem;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AppLogFragment extends Fragment {
    public static final String TAG = "AppLogFragment";
    /**
     * Not read by any method shown here; the level filter comes from preferences instead.
     */
    private int mDefaultLevel = 0;
    private ListView mLogListView;
    /**
     * Null until onCreateView runs, so setTitle and reloadLogList must not be called before then.
     */
    private PreferenceHelper mPrefs;
    /**
     * Stays null until onCreateView; reloadLogList checks for null and does nothing in that case.
     */
    private AppLogCursorAdapter mAdapter = null;

    public static AppLogFragment newInstance() {
        return new AppLogFragment();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_app_log, container, false);
        // Without this the fragment's onCreateOptionsMenu is never called, so the search box and
        // log menu would not appear.
        setHasOptionsMenu(true);
        this.mPrefs = new PreferenceHelper(getContext());
        this.mAdapter = new AppLogCursorAdapter(getActivity(), null, 0, R.layout.item_log);
        this.mLogListView = (ListView) v.findViewById(R.id.log_list_view);
        this.mLogListView.setAdapter(this.mAdapter);
        // An empty constraint loads every entry at the saved level, so the count is ready when the
        // options menu sets the title.
        reloadLogList("");
        return v;
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.log, menu);
        super.onCreateOptionsMenu(menu, inflater);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_log_filter_search));
        // The count comes from the cursor loaded in onCreateView; later reloads update the title
        // themselves.
        setTitle("Logs (" + this.mAdapter.getCount() + ")");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
            public boolean onQueryTextChange(String newText) {
                // Each keystroke reruns the query with the current text, so the list narrows as
                // the user types.
                AppLogFragment.this.reloadLogList(newText);
                return false;
            }
        });
        // The log menu has no use for the network indicator, so it is hidden while this fragment's
        // menu is shown.
        menu.findItem(R.id.menu_network_indicator).setVisible(false);
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.log_send) {
            // Runtime permission checks apply only from API 23 on; on older releases the
            // permissions come with install, so the email is started directly.
            if (Build.VERSION.SDK_INT >= 23) {
                String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                if (hasPermissions(getContext(), perms)) {
                    startEmailActivity();
                } else {
                    // The answer comes back to onRequestPermissionsResult, which matches this same
                    // request code before sending.
                    ActivityCompat.requestPermissions(getActivity(), perms, 462);
                }
            } else {
                startEmailActivity();
            }
        } else if (id == R.id.log_sort) {
            SubMenu sortMenu = item.getSubMenu();
            // The saved level doubles as the submenu index, so level N checks the Nth item; a
            // value that matches no known level checks item 0, the "none" entry.
            int curLevel = this.mPrefs.getAppLogFilterCategory();
            if (curLevel == LogItem.LOG_LEVEL_DEBUG) {
                sortMenu.getItem(curLevel).setChecked(true);
            } else if (curLevel == LogItem.LOG_LEVEL_INFO) {
                sortMenu.getItem(curLevel).setChecked(true);
            } else if (curLevel == LogItem.LOG_LEVEL_WARN) {
                sortMenu.getItem(curLevel).setChecked(true);
            } else if (curLevel == LogItem.LOG_LEVEL_ERROR) {
                sortMenu.getItem(curLevel).setChecked(true);
            } else if (curLevel == LogItem.LOG_LEVEL_FATAL) {
                sortMenu.getItem(curLevel).setChecked(true);
            } else {
                sortMenu.getItem(0).setChecked(true);
            }
        } else if (id == R.id.app_log_sort_none) {
            item.setChecked(true);
            // Level 0 means no level filter; reloadLogList treats any value of 0 or below that
            // way.
            this.mPrefs.setAppLogFilterCategory(0);
            // The reload uses an empty constraint, so any text in the search box no longer filters
            // the list after the level changes.
            reloadLogList("");
        } else if (id == R.id.app_log_sort_debug) {
            item.setChecked(true);
            this.mPrefs.setAppLogFilterCategory(LogItem.LOG_LEVEL_DEBUG);
            reloadLogList("");
        } else if (id == R.id.app_log_sort_info) {
            item.setChecked(true);
            this.mPrefs.setAppLogFilterCategory(LogItem.LOG_LEVEL_INFO);
            reloadLogList("");
        } else if (id == R.id.app_log_sort_warn) {
            item.setChecked(true);
            this.mPrefs.setAppLogFilterCategory(LogItem.LOG_LEVEL_WARN);
            reloadLogList("");
        } else if (id == R.id.app_log_sort_error) {
            item.setChecked(true);
            this.mPrefs.setAppLogFilterCategory(LogItem.LOG_LEVEL_ERROR);
            reloadLogList("");
        } else if (id == R.id.app_log_sort_fatal) {
            item.setChecked(true);
            this.mPrefs.setAppLogFilterCategory(LogItem.LOG_LEVEL_FATAL);
            reloadLogList("");
        }
        // Returns false in every branch, including handled ones.
        return false;
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        PreferenceHelper ph = new PreferenceHelper(getContext());
        // Reloads only while the log screen is the selected primary fragment, which picks up
        // entries written while the fragment was paused.
        if (ph.getPrimarySelectedFragment() == ForzaMain.LOG_FRAGMENT) {
            reloadLogList("");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
    }

    @Override // androidx.fragment.app.Fragment
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 462) {
            // Only the first result is checked, so sending goes ahead when the first requested
            // permission is granted even if the second is not.
            boolean fileSuccess = grantResults.length > 0 && grantResults[0] == 0;
            if (fileSuccess) {
                startEmailActivity();
            } else {
                // If permission is refused, nothing is sent at all, not even the inline-text
                // fallback.
                Toast.makeText(getContext(), "Unable to package logs into file", 1).show();
            }
        }
    }

    /**
     * Sets the host activity's title only while the log screen is selected. If the activity is not
     * a ForzaMain or is detached, the exception is logged and the title stays as it was.
     */
    private void setTitle(String title) {
        try {
            if (this.mPrefs.getPrimarySelectedFragment() == ForzaMain.LOG_FRAGMENT) {
                ((ForzaMain) getActivity()).setActionBarTitle(title);
            }
        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Unable to set title of parent activity from inner fragment", ex);
        }
    }

    private void reloadLogList(String constraint) {
        try {
            if (this.mAdapter != null) {
                int logLevel = this.mPrefs.getAppLogFilterCategory();
                // A level of 0 or less queries every level with the text constraint; a positive
                // level, e.g. the saved warn level, adds a level condition to the same text
                // filter.
                Cursor cursor = logLevel <= 0 ? LogTable.getLogItemsWithConstraint(constraint) : LogTable.getLogItemsWithLevelAndConstraint(logLevel, constraint);
                // changeCursor replaces the cursor and closes the old one.
                this.mAdapter.changeCursor(cursor);
                this.mAdapter.notifyDataSetChanged();
                setTitle("Logs (" + cursor.getCount() + ")");
            }
        } catch (Exception ex) {
            SystemLog.LogException(TAG, "Unable to load list of logs.", ex);
        }
    }

    /**
     * Returns true when no context or no permission list is given; otherwise it stops at the first
     * permission that is not granted and returns false.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }

    private void startEmailActivity() {
        String versionName;
        Intent emailIntent = new Intent("android.intent.action.SEND");
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@vendor.example"});
        // The subject carries the send time, e.g. "Android Logs 03/14/2024 09:05", so separate
        // sends can be told apart.
        String subject = "Android Logs " + new SimpleDateFormat("MM/dd/yyyy HH:mm").format(Calendar.getInstance().getTime());
        emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
        PreferenceHelper prefs = new PreferenceHelper(getContext());
        // Server versions up to and including 2.0 report "no"; for example, 2.0 gives "no" and 2.1
        // gives "yes".
        String supportsNewMWS = prefs.getServerVersion() <= 2.0f ? "no" : "yes";
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package cannot be found, the header line is still written with an empty
            // version.
            versionName = "";
        }
        // The body is built line by line: version, server and port, user, OS release, device
        // model, the new-MWS flag, then a prompt for the user to describe the problem.
        String versionLine = "Acme SAP B1 Android logs (version: " + versionName + " )\n\n";
        String serverLine = versionLine + "Server: " + prefs.getServer() + ":" + prefs.getPort() + "\n";
        String userLine = serverLine + "User: " + prefs.getEmpID() + " - " + prefs.getTechName() + "\n";
        String osLine = userLine + "OS: Android" + Build.VERSION.RELEASE + "\n";
        String deviceLine = osLine + "Device: " + Build.MODEL + "\n";
        String messageBody = (deviceLine + "SUPPORTS NEW MWS: " + supportsNewMWS + "\n") + "User Message: \n ******Please Enter a description of what occurred here\n\n";
        String allLogs = "";
        try {
            ArrayList<LogItem> allLogsArray = LogTable.getAllLogsAsList();
            for (int i = 0; i < allLogsArray.size(); i++) {
                String dateStr = TimeHelper.getDateAndTimeDisplayStringForLog(allLogsArray.get(i).getDate());
                // Each entry becomes "tag:CATEGORY  date " on one line, then its message and a
                // blank line, appended in the order returned by LogTable.
                allLogs = (allLogs + allLogsArray.get(i).getTag() + ":" + LogItem.getLogCategoryString(allLogsArray.get(i).getLevel()) + "  " + dateStr + " \n") + allLogsArray.get(i).getMessage() + "\n\n";
            }
        } catch (Exception ex) {
            // If loading or formatting fails, the entries collected so far are kept and the email
            // is still sent.
            SystemLog.LogException(TAG, "Unable to add logs to text file.", ex);
        }
        String emailText;
        // With no mounted external storage the logs cannot be attached, so they go into the
        // message body after the header.
        if (!isExternalStorageWritable()) {
            emailText = messageBody + "\n\n" + allLogs;
        } else {
            try {
                // Uses the app-specific external directory "logs"; it is created only when
                // missing.
                File path = getContext().getExternalFilesDir("logs");
                if (!path.exists()) {
                    path.mkdir();
                }
                File androidLog = new File(path, "Android.txt");
                // Android.txt is written anew on each send, holding the full log list once.
                FileWriter fileWriter = new FileWriter(androidLog, false);
                fileWriter.append(allLogs);
                fileWriter.flush();
                fileWriter.close();
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws.
                String authority = getActivity().getApplicationContext().getPackageName() + ".provider";
                Uri androidLogUri = FileProvider.getUriForFile(getContext(), authority, androidLog);
                emailIntent.putExtra("android.intent.extra.STREAM", androidLogUri);
                emailIntent.putExtra("android.intent.extra.TEXT", messageBody);
                Intent shareIntent = Intent.createChooser(emailIntent, "Share File");
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(shareIntent, 65536);
                // Every app that can handle the share needs read/write access to the attached log file
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, androidLogUri, 3);
                }
                // Returns here, so the inline-text fallback below runs only when storage is
                // unavailable or writing the file threw an IOException.
                startActivity(shareIntent);
                return;
            } catch (IOException e2) {
                e2.printStackTrace();
                // On a write failure the logs are sent inline, the same as when storage is
                // unavailable.
                emailText = messageBody + "\n\n" + allLogs;
            }
        }
        emailIntent.putExtra("android.intent.extra.TEXT", emailText);
        // The inline-text path uses startActivityForResult with request code 0, but the shown code
        // does not handle the result.
        startActivityForResult(Intent.createChooser(emailIntent, "Choose an Email client:"), 0);
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the exact "mounted" state counts as writable; read-only or removed storage returns
        // false.
        return "mounted".equals(state);
    }
}
