/*
 * Shows the locally stored tech list in a swipe-to-refresh list, filters it from a search box,
 * opens a detail screen on tap and can place a phone call on long press. Rows come from TechsTable
 * cursors. A refresh, from a swipe or from onResume, runs TechsHandler through AsyncRequest, and
 * onTaskCompleted then swaps in a fresh cursor, updates the title count and shows or hides the
 * empty label. The adapter's in-transition flag blocks repeat taps until onResume clears it.
 * Calling may first need the CALL_PHONE permission, in which case the number waits in
 * pendingCallPhone until the permission result arrives, and title changes only take effect while
 * the saved preference says the techs screen is selected.
 */
package com.melbeno.forza;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.adapter.TechsCursorAdapter;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.handler.TechsHandler;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

/**
 * Main tech fragment.
 *
 * Sets up the content window and communicates with the tech table through asynchronous
 * techsHandler calls
 */
public class TechsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        OnTaskCompleted
{
    public static final String TAG = "Techs";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other request code is handed to the superclass there.
     */
    private static final int REQUEST_PHONE_CALL = 461;
    private TextView emptyLabel;
    private SwipeRefreshLayout mSwipeView;
    private ListView techsListView;
    private TechsCursorAdapter mAdapter;
    /**
     * Title text loaded in onCreateView; setTitle callers append either a count or the updating
     * message in brackets, e.g. a count of 12 gives the title followed by " (12)".
     */
    private String techsStr;
    /**
     * Holds the number between asking for CALL_PHONE and the permission result, because the result
     * callback has no other way to know which tech was chosen.
     */
    private String pendingCallPhone;

    public static TechsFragment newInstance()
    {
        TechsFragment techsFragment = new TechsFragment();
        return techsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Needed so onCreateOptionsMenu is called and the search item and title count get set up.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Fallback for when the first tech list query throws: it reinitialises the table and queries
     * again. If this second attempt also throws, it logs and returns null, and the adapter is then
     * built with a null cursor.
     */
    private Cursor forceTechTableReload()
    {
        Cursor techCursor = null;
        try
        {
            // try to force reload of table in case it wasn't setup
            TechsTable.initiate(getContext());
            techCursor = TechsTable.getTechList();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to reload tech table", e);
        }

        return techCursor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View techsFragmentView = inflater.inflate(R.layout.fragment_techs, container, false);
        techsStr = getResources().getString(R.string.title_techs);

        mSwipeView = (SwipeRefreshLayout) techsFragmentView.findViewById(R.id.techs_swipe_container);
        mSwipeView.setOnRefreshListener(this);
        mSwipeView.setColorSchemeResources(
                R.color.forza_light_blue, R.color.forza_light_gray,
                R.color.forza_dark_gray, R.color.forza_dark_blue);

        Cursor techCursor = null;

        try
        {
            // First attempt; any exception here leads to the table reinitialise in
            // forceTechTableReload.
            techCursor = TechsTable.getTechList();
        }
        catch (Exception e)
        {
            SystemLog.LogWarn(TAG, "Unable to get tech list. Force Reload" + e.toString());
            techCursor = forceTechTableReload();
        }

        mAdapter = new TechsCursorAdapter(getContext(),
                techCursor,
                0,
                R.layout.card_tech);

        techsListView = (ListView) techsFragmentView.findViewById(R.id.tech_display_list);
        techsListView.setAdapter(mAdapter);

        emptyLabel = (TextView) techsFragmentView.findViewById(R.id.techs_empty_label);
        // Stays hidden until onTaskCompleted finds zero rows.
        emptyLabel.setVisibility(View.GONE);

        techsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap while a detail screen is already being opened is ignored; the flag stays
                // set until onResume clears it when this fragment is shown again.
                if(mAdapter.isInTransition())
                {
                    return;
                }
                mAdapter.setInTransition( true );

                // The adapter's cursor is positioned on the tapped row so getTechAsModel reads
                // that row. Later reads of the same cursor (callTech) rely on where it was left.
                Cursor techCursor = mAdapter.getCursor();
                techCursor.moveToPosition(position);

                final Tech tech = TechsTable.getTechAsModel(mAdapter.getCursor());

                // Each field of the chosen tech is passed as its own extra under these fixed keys,
                // so the detail screen needs no database lookup of its own.
                Intent showTechDetailActivity = new Intent(getActivity(), TechDetail.class);
                showTechDetailActivity.putExtra
                        ("tech_detail_employee_number", tech.getEmployee_num());
                showTechDetailActivity.putExtra
                        ("tech_detail_user_number", tech.getUser_num());
                showTechDetailActivity.putExtra
                        ("tech_detail_first_name", tech.getFirst_name());
                showTechDetailActivity.putExtra
                        ("tech_detail_middle_name", tech.getMiddle_name());
                showTechDetailActivity.putExtra
                        ("tech_detail_last_name", tech.getLast_name());
                showTechDetailActivity.putExtra
                        ("tech_detail_branch", tech.getBranch());
                showTechDetailActivity.putExtra
                        ("tech_detail_phone", tech.getPhone());

                startActivity(showTechDetailActivity);
            }
        });

        techsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View imageView, int i, long l)
            {
                // callTech asks for the runtime permission only from API 23, where
                // checkSelfPermission and requestPermissions exist. This check only excludes
                // versions below 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    callTech();
                }
                // Returning true consumes the long press so the normal item click does not also
                // fire and open the detail screen.
                return true;
            }
        });

        techsListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // getChildAt(0) is null when no rows are on screen, and the swipe setting is then
                // left as it was.
                if(techsListView.getChildAt(0) != null)
                {
                    // Swipe-to-refresh is allowed only when the first row sits exactly at the top;
                    // for example, first visible position 0 with a top of -20 means the list is
                    // partly scrolled, so a downward drag should scroll the list instead of
                    // refreshing.
                    boolean enable =
                        (techsListView.getFirstVisiblePosition() == 0 &&
                        techsListView.getChildAt(0).getTop() == 0);
                    mSwipeView.setEnabled(enable);
                }
            }
        });

        return techsFragmentView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when the techs screen is the selected one, clearing the tap guard first
        // so rows can be opened again after returning from the detail screen.
        if(isInTechsFragment())
        {
            if(mAdapter != null)
            {
                mAdapter.setInTransition( false );
            }
            onRefresh();
        }
    }


    @Override
    /** Initialize the content for search display
     ** @param menu context menu option list view
     ** @param inflater inflater view
     **/

    public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_techs_fragment_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_menu_tech_frag_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query restores the full list and any other text swaps in the filtered
                // cursor; CursorAdapter.changeCursor closes the cursor it replaces.
                if(newText.length()==0){
                    mAdapter.changeCursor(TechsTable.getTechList());
                    mAdapter.notifyDataSetChanged();
                } else {
                    Cursor filteredTechCursor = TechsTable.getFilteredTechList(newText);
                    mAdapter.changeCursor(filteredTechCursor);
                    mAdapter.notifyDataSetChanged();
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });

        MenuItem networkIndicator = menu.findItem(R.id.menu_network_indicator);
        networkIndicator.setVisible(false);

        // The title count comes from a separate cursor that is closed right after counting; if the
        // query throws, the title shows 0.
        int techsCount = 0;
        try
        {
            Cursor countCursor = TechsTable.getTechList();
            techsCount = countCursor.getCount();
            countCursor.close();
        }
        catch (Exception e)
        {
            SystemLog.LogException(TAG, "Unable to get tech list", e);
        }

        setTitle(techsStr + " (" + techsCount + ")");
    }



    /**
     * Reads the tech at the adapter cursor's current position. A null, empty or "N/A" (any case)
     * number gives a toast naming the tech. Otherwise the call is placed straight away, unless on
     * API 23+ CALL_PHONE is not granted, in which case the number is saved and permission is asked
     * for.
     */
    private void callTech()
    {
        final Tech tech = TechsTable.getTechAsModel(mAdapter.getCursor());
        String techPhoneNumber = tech.getPhone();
        if(techPhoneNumber == null         ||
                techPhoneNumber.length() == 0     ||
                techPhoneNumber.equalsIgnoreCase("N/A"))
        {
            String contactMessage = getResources().getString
                    (R.string.msg_phone_number_is_not_available);
            String userMessage =
                    tech.getFirst_name() + " " +
                            tech.getLast_name() + "'s " +
                            contactMessage;
            Toast.makeText(getActivity(), userMessage, Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && getActivity().checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                pendingCallPhone = techPhoneNumber;
                // When shouldShowRequestPermissionRationale is false, the app's own OK/Cancel
                // dialog comes first and permission is requested only on OK; Cancel leaves
                // pendingCallPhone set with no request made. When it is true, the request goes out
                // straight away.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE))
                {
                    showMessageOKCancel(
                            getResources().getString
                                    (R.string.msg_you_need_to_allow_access_to_dial),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    getActivity().requestPermissions(
                                            new String[] {Manifest.permission.CALL_PHONE},
                                            REQUEST_PHONE_CALL);
                                }
                            }
                    );
                    return;
                }
                getActivity().requestPermissions(
                        new String[] {Manifest.permission.CALL_PHONE},
                        REQUEST_PHONE_CALL);
                return;
            }
            // ACTION_CALL starts the call directly rather than opening the dialer, which is why
            // CALL_PHONE is needed.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + techPhoneNumber));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PHONE_CALL:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Dials the phone kept when the request was made, which callTech already
                    // checked against the null, empty, or "N/A" rule.
                    String phone = pendingCallPhone;
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+phone));
                    startActivity(callIntent);
                }
                else
                {
                    // A denied or cancelled request only shows a toast; pendingCallPhone keeps its
                    // value.
                    String napMessage = getResources().getString
                            (R.string.result_call_permission_denied);
                    Toast.makeText(getActivity(), napMessage, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // other 'case' line to check for other
            // permissions this app might request
            default:
            {
                super.onRequestPermissionsResult
                        (requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, okListener)
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    /**
     * Runs on swipe and from onResume. It shows an updating title, starts TechsHandler in the
     * background with this fragment as the completion callback, and schedules a 10-second fallback
     * that stops the spinner if the techs screen is still selected.
     */
    @Override
    public void onRefresh()
    {
        setTitle(techsStr + " (" + getResources().getString(R.string.msg_updating) + ")");
        new AsyncRequest(new TechsHandler(), this).execute();

        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                // TODO should be checking on status of calls instead of timer !!!!
                if(isInTechsFragment())
                {
                    mSwipeView.setRefreshing(false);
                }
            }
        }, 10000);
    }

    /**
     * Called when the AsyncRequest finishes. The success flag is not read: the table is reread
     * either way, the adapter's cursor is replaced, and the title and empty label follow the new
     * row count, e.g. zero rows shows the empty label and a title ending in " (0)".
     */
    @Override
    public void onTaskCompleted(boolean success)
    {
        mSwipeView.setRefreshing(false);
        Cursor techsCursor = TechsTable.getTechList();
        mAdapter.changeCursor(techsCursor);
        mAdapter.notifyDataSetChanged();
        setTitle(techsStr + " (" + techsCursor.getCount() + ")");
        if (techsCursor.getCount() == 0)
        {
            emptyLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The title reaches the action bar only through ForzaMain and only while the techs screen is
     * selected; any exception, such as a failed cast or a missing activity, is logged instead of
     * thrown.
     */
    private void setTitle(String titleString)
    {
        try
        {
            if(isInTechsFragment())
            {
                ((ForzaMain) getActivity()).setActionBarTitle(titleString);
            }
        }
        catch(Exception actionBarException)
        {
            SystemLog.LogException(
                    "TechsFragment","Encountered exception with action bar title",
                    actionBarException );
        }
    }

    /**
     * Reads the stored selection on every call rather than caching it, so the answer follows the
     * latest value saved in the preferences.
     */
    private boolean isInTechsFragment()
    {
        boolean status = false;
        PreferenceHelper prefs = new PreferenceHelper(ForzaApp.getAppContext());
        // 8 is the techs position in the main navigation
        if(prefs.getPrimarySelectedFragment() == ForzaMain.TECHS_FRAGMENT)
        {
            status = true;
        }

        return status;
    }

}
