/*
 * Hosts the call list and call map as two pages of a non-swipeable pager inside the calls section,
 * and switches between them from the options menu. A stored flag mirrors which page is shown, and
 * the menu handlers and onActivityResult read it alongside the pager position. Refresh and sort
 * actions go to the page the adapter last recorded as primary. Results delivered to this fragment
 * are routed by result code: reload from the local database, refetch calls over the network,
 * change the list columns, or switch the host to another section.
 */
package com.melbeno.forza.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melbeno.forza.ConnectionTestActivity;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.ServiceCallHandler;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

public class CallsViewPagerFragment extends Fragment implements ServiceCallHandler.ServiceCallHandlerListener{
    /**
     * Page positions are used both as pager indices and as case labels in getItem. That works
     * because final fields with constant initializers are constant variables.
     */
    private final int CALL_LIST_FRAGMENT = 0;
    private final int CALL_MAP_FRAGMENT = 1;

    private PreferenceHelper mPrefs;
    /**
     * Public, and used by onActivityResult and sortCallList through getCurrentFragment to reach
     * the page object that is showing.
     */
    public CallListPagerAdapter mAppSectionsPagerAdapter;
    public LockableViewPager mViewPager;

    private MenuItem menuItemRefreshCallList;
    private MenuItem menuItemDisplayAsList;
    private MenuItem menuItemDisplayAsMap;

    public CallsViewPagerFragment() {
    }

    public static CallsViewPagerFragment newInstance(){
        return new CallsViewPagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        this.setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_calls_view_pager,container,false);

        // mPrefs is created here, so the menu handlers and the adapter's getItem rely on
        // onCreateView having run. A fresh pager starts at position 0, the list page, so the flag
        // is reset to match.
        mPrefs = new PreferenceHelper(getContext());
        mPrefs.setIsInCallListFragment(true);
        // The child fragment manager makes both pages nested fragments owned by this one.
        mAppSectionsPagerAdapter = new CallListPagerAdapter(getActivity(), getChildFragmentManager());
        mViewPager = (LockableViewPager) rootView.findViewById(R.id.pager);

        // Pages are switched from the options menu, so swiping is disabled
        mViewPager.setSwipeable(false);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);

        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_fragment_callsviewpager,menu);
        super.onCreateOptionsMenu(menu,inflater);

        // These references are kept so onOptionsItemSelected can later swap the visibility of the
        // list and map items without looking them up again.
        menuItemRefreshCallList = menu.findItem(R.id.forza_main_refresh_call_list);
        menuItemDisplayAsList = menu.findItem(R.id.forza_main_display_as_list);
        menuItemDisplayAsMap = menu.findItem(R.id.forza_main_display_as_map);

        // Set initial menu options
        if(mViewPager.getCurrentItem() == CALL_LIST_FRAGMENT){
            menuItemDisplayAsList.setVisible(false);
            menuItemDisplayAsMap.setVisible(true);
        } else if(mViewPager.getCurrentItem() == CALL_MAP_FRAGMENT){
            menuItemDisplayAsList.setVisible(true);
            menuItemDisplayAsMap.setVisible(false);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.menu_network_indicator:
                Intent intent = new Intent(getActivity(), ConnectionTestActivity.class);
                // Request code 0 is not checked later; onActivityResult branches on resultCode
                // alone.
                startActivityForResult(intent,0);
                break;
            case R.id.forza_main_display_as_map:
                // The stored flag mirrors the visible page; onActivityResult reads it to decide
                // which page to update. It is set first: the page switch resumes the map page at
                // once, and its onResume draws the markers only when the flag says the map shows.
                mPrefs.setIsInCallListFragment(false);
                mViewPager.setCurrentItem(CALL_MAP_FRAGMENT);
                // Swap visibility of these two menu items
                menuItemDisplayAsList.setVisible(true);
                menuItemDisplayAsMap.setVisible(false);
                break;
            case R.id.forza_main_display_as_list:
                mViewPager.setCurrentItem(CALL_LIST_FRAGMENT);
                // Swap visibility of these two menu items
                menuItemDisplayAsList.setVisible(false);
                menuItemDisplayAsMap.setVisible(true);
                mPrefs.setIsInCallListFragment(true);
                break;
            case R.id.forza_main_refresh_call_list:
                // The cast matches the pager position to the fragment type, which holds because
                // setPrimaryItem records the page the pager is showing.
                if(mViewPager.getCurrentItem() == CALL_MAP_FRAGMENT){
                    ((CallMapFragment)mAppSectionsPagerAdapter.getCurrentFragment()).onRefresh();
                }else if(mViewPager.getCurrentItem() == CALL_LIST_FRAGMENT){
                    ((CallListFragment)mAppSectionsPagerAdapter.getCurrentFragment()).onRefresh();
                }

                break;
            case R.id.forza_main_sort:
                // Opening the sort submenu checks the item whose position equals the stored code.
                // For example, a stored 3 checks the fourth item. This relies on the submenu order
                // matching codes 0 to 5. Any other stored value, such as -1 or 6, is replaced by 0
                // and the list is resorted.
                SubMenu sort = item.getSubMenu();
                int thisSort = mPrefs.getCallSortPref();
                if (thisSort == 0) {
                    sort.getItem(thisSort).setChecked(true);
                } else if (thisSort == 1) {
                    sort.getItem(thisSort).setChecked(true);
                } else if (thisSort == 2) {
                    sort.getItem(thisSort).setChecked(true);
                } else if (thisSort == 3) {
                    sort.getItem(thisSort).setChecked(true);
                } else if (thisSort == 4) {
                    sort.getItem(thisSort).setChecked(true);
                } else if (thisSort == 5) {
                    sort.getItem(thisSort).setChecked(true);
                } else {
                    // Unknown preference: fall back to sorting by status
                    sort.findItem(R.id.forza_main_sort_status).setChecked(true);
                    mPrefs.setCallSortPref(0);
                    sortCallList(0);
                }
                break;
            case R.id.forza_main_sort_status:
                // Each sort choice checks its own item, stores its code (0 status, 1 priority, 2
                // id, 3 open, 4 business partner, 5 ETA) and resorts at once.
                item.setChecked(true); mPrefs.setCallSortPref(0);
                sortCallList(0);
                break;
            case R.id.forza_main_sort_priority:
                item.setChecked(true); mPrefs.setCallSortPref(1);
                sortCallList(1);
                break;
            case R.id.forza_main_sort_id:
                item.setChecked(true); mPrefs.setCallSortPref(2);
                sortCallList(2);
                break;
            case R.id.forza_main_sort_open:
                item.setChecked(true); mPrefs.setCallSortPref(3);
                sortCallList(3);
                break;
            case R.id.forza_main_sort_business_partner:
                item.setChecked(true); mPrefs.setCallSortPref(4);
                sortCallList(4);
                break;
            case R.id.forza_main_sort_eta:
                item.setChecked(true); mPrefs.setCallSortPref(5);
                sortCallList(5);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        ServiceCallTable table;
        PreferenceHelper prefs = new PreferenceHelper(getContext());
        try{
            // reload the call list from the local database
            if(resultCode == 453){
                // Reloads only when the calls section is the primary section and the list page is
                // showing. In any other state the result is dropped.
                if((prefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT)&&(prefs.isInCallListFragment())){
                    Fragment f = mAppSectionsPagerAdapter.getCurrentFragment();
                    table = new ServiceCallTable(getContext());
                    ((CallListFragment)f).updateCallListWithCursor(table.getServiceCalls());
                }
            // call data changed
            }else if((resultCode == 445)||
                    (resultCode == 446)||
                    (resultCode == 450)){

                // With the map page showing, rerunning its onResume redraws it. Otherwise a fetch
                // is queued with this fragment as listener, and its completion callback below does
                // nothing.
                if ((prefs.getPrimarySelectedFragment() == ForzaMain.CALLS_FRAGMENT) && (!prefs.isInCallListFragment())) {
                    mAppSectionsPagerAdapter.getCurrentFragment().onResume();
                }else{
                    // Fetch the current service calls
                    RequestQueue.getInstance().enqueue(new ServiceCallHandler(this,mPrefs.getEmpID(),false,false));
                }
            // call list columns changed
            }else if(resultCode == 454){
                // The projection is rebuilt from preferences and applied only when the flag says
                // the list page is showing.
                if(prefs.isInCallListFragment()){
                    ((CallListFragment)mAppSectionsPagerAdapter.getCurrentFragment())
                            .updateCallListProjection(prefs.buildCallListProjection());
                }
            }else if(resultCode == 452){
                ((ForzaMain)getActivity()).changeSelectedFragment(ForzaMain.PART_TRANSFERS_FRAGMENT);
            }

         }catch(Exception e){
                // Any exception raised here is logged instead of propagated. That includes a
                // failed cast when the flag and the primary page disagree, or a missing current
                // fragment.
                SystemLog.LogException("Forza-Main", "Encountered exception when analyzing result from Call Details Activity.", e);
        }
    }

    /**
     * Nothing is done when a queued fetch completes.
     */
    @Override
    public void onPostCompleted(boolean status){
    }

    /**
     * Sorting applies only to the list page. On the map page, or before any page is primary, the
     * call does nothing, although the caller has already stored the new preference.
     */
    public void sortCallList(int sortPref){
        Fragment f = mAppSectionsPagerAdapter.getCurrentFragment();
        if((mViewPager.getCurrentItem() == CALL_LIST_FRAGMENT)&&(f != null)){
            ((CallListFragment)f).sortCallList(sortPref);
        }
    }

    /**
     * Creates the two pages on demand and remembers whichever one the pager last made primary.
     */
    public class CallListPagerAdapter extends FragmentPagerAdapter {

        private final
        FragmentManager mFragManager;
        private Context mContext = null;
        private Fragment mCurrentFragment;


        public CallListPagerAdapter(Context context,
                                FragmentManager fm) {
            // Only the primary page is resumed, so changing pages resumes the new page, which is
            // what the map page's onResume drawing depends on.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.mContext = context;
            this.mFragManager = fm;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // ViewPager calls this whenever the shown page settles, so mCurrentFragment tracks the
            // visible page. It stays null until the first call.
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for the
            // position. Each page gets the projection current at its creation, and later column
            // changes arrive through updateCallListProjection.
            switch(i){
                case CALL_LIST_FRAGMENT:
                    return CallListFragment.newInstance(mPrefs.buildCallListProjection());
                case CALL_MAP_FRAGMENT:
                    return CallMapFragment.newInstance(mPrefs.buildCallListProjection());
            }
            // Unreachable in practice, because getCount limits positions to 0 and 1.
            return null;
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of page positions handled in getItem.
            return 2; // Views are enumerated above
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
