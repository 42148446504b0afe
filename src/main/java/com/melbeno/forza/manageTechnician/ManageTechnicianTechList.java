/*
 * Lists technicians from a local table that a background SyncRequest fills, with search, a
 * get-more button and a customize dialog. refreshTechList cancels any running request and starts a
 * TechViewModelHandler for the current filter and search text. When the request completes,
 * onTaskCompleted swaps a fresh table cursor into the adapter and updates the title count and the
 * get-more button. The filter, view style, page size and a recorded href live in PreferenceHelper
 * and are read by these callbacks. onCreate clears the table and the href first; onResume, search
 * submit, the refresh menu item and the get-more button all reload through refreshTechList.
 */
package com.melbeno.forza.manageTechnician;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.TechViewModelCursorAdapter;
import com.melbeno.forza.database.TechViewModelTable;
import com.melbeno.forza.handler.TechViewModelHandler;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.transport.SyncRequest;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.Vector;

public class ManageTechnicianTechList extends AppCompatActivity implements OnTaskCompleted, AbsListView.OnScrollListener {
	/***** Constants *****/
	public static final String TAG = "MngTechList";
	/**
	 * Intent extra key; callers must always supply it, because onCreate calls equalsIgnoreCase on
	 * its value without a null check.
	 */
	public static final String PASSED_FILTER_TYPE = "FilterType";
    /**
     * Inclusive bounds enforced by the customize dialog on the techs-per-page entry.
     */
    private final int minTechsPerPage = 10;
    private final int maxTechsPerPage = 50;

	/***** UI components *****/
	private ListView techList;
	private Button getMoreTechsButton;
	private SearchView searchView;

	/***** Members *****/
	private TechViewModelCursorAdapter mAdapter;
	/**
	 * The single outstanding list request; refreshTechList cancels it before starting a new one,
	 * so two loads never fill the table at once.
	 */
	private SyncRequest mListRequest;

	private TechViewModelTable techViewModelTable;
	private PreferenceHelper prefs;
	
	/**
	 * Search text passed to the handler and used for local filtering; an empty string means no
	 * search filter.
	 */
	private String constraint;
	private int preLast;
	private int setToPositionAfterLoad;
	private boolean userScrolled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_technician_tech_list);
		
		ForzaApp.setCurrentActivity(this);
        setHandlerForUncaughtExceptions();
		
		prefs = new PreferenceHelper(this);
		// Clearing the href, together with emptying the table below, makes each opening of this
		// screen start from an empty list.
		prefs.setManageTechRecordedHref(null);
		constraint = "";
		preLast = 0;
		setToPositionAfterLoad = -1;
		userScrolled = false;
		
		techViewModelTable = new TechViewModelTable(this);
		
		TechViewModelTable.emptyTable();
		
		// Any value that does not match the your-techs resource, ignoring case, falls through to
		// the all-techs filter.
		if (getIntent().getStringExtra(PASSED_FILTER_TYPE).equalsIgnoreCase(getResources ().getString(R.string.manage_tech_your_techs)))
		{
			prefs.setManageTechniciansDefaultFilter(getResources ().getString(R.string.manage_tech_your_techs));
		}
		else
		{
			prefs.setManageTechniciansDefaultFilter(getResources ().getString(R.string.manage_tech_all_techs));
		}
		
		techList = (ListView) findViewById(R.id.mt_tech_list);
		// The last argument selects the compact row layout when the stored default view equals
		// "Simple View", ignoring case. The adapter starts with a null cursor; data arrives in
		// onTaskCompleted.
		mAdapter = new TechViewModelCursorAdapter(this, null, 0, R.layout.item_tech_model_view, prefs.getManageTechniciansDefaultView().equalsIgnoreCase("Simple View"));
		techList.setAdapter(mAdapter);
		techList.setOnScrollListener(this);
		
		getMoreTechsButton = (Button) findViewById(R.id.manage_techs_get_more_techs_button);
		// Hidden until onTaskCompleted finds a recorded href.
		getMoreTechsButton.setVisibility(View.GONE);
		getMoreTechsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshTechList();
			}
		});
		
		setTitle(prefs.getManageTechniciansDefaultFilter());
		
	}

    void setHandlerForUncaughtExceptions() {
        // Installed as the default for every thread in the process. It prints and logs the
        // throwable, then passes it on to the previously installed default handler.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ex.printStackTrace();
                SystemLog.LogError(TAG, "Encountered unhandled exception: " + ex.toString());
                if (previousHandler != null)
                {
                    previousHandler.uncaughtException(thread, ex);
                }
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every return to the foreground, so the list is reloaded each time the screen
		// becomes visible.
		refreshTechList();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_manage_technicians_tech_list, menu);
		
		MenuItem menuItem = menu.findItem(R.id.mt_tech_search);
		searchView = (SearchView) menuItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit stores the query and runs a full request, which sends the text to the
				// handler.
				if (query != null && query.length() > 0)
				{
					constraint = query;
				}
				else
				{
					constraint = "";
				}
				
				refreshTechList();
				
				// Returning false lets SearchView also apply its default handling.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing filters the already loaded table locally through a new cursor and sends
				// no request. Clearing the box instead hides the keyboard and reloads the full
				// list.
				if (newText != null && newText.length() > 0)
				{
					constraint = newText;
					// get techs with matching text
					Cursor filteredModels = TechViewModelTable.getFilteredTechViewModelCursor(constraint);
					mAdapter.changeCursor(filteredModels);
					mAdapter.notifyDataSetChanged();
				}
				else
				{
					constraint = "";
					
					closeKeyboard();
					// get all techs available
					refreshTechList();
				}
				
				return false;
			}
		});
		
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				
				closeKeyboard();
				
				return false;
			}
		});
		
		return true;
	}
	
	@Override
	public void onTaskCompleted(boolean success) {
		
		// The success flag is ignored, so the adapter is always refilled from whatever the table
		// holds after the request, even after a failure; while a search text is set, only the
		// rows matching it.
		mAdapter.changeCursor(TextUtils.isEmpty(constraint) ? TechViewModelTable.getTechViewModelList()
				: TechViewModelTable.getFilteredTechViewModelCursor(constraint));
		mAdapter.notifyDataSetChanged();
		
		// With the your-techs filter and 12 rows, for example, the title becomes the filter text
		// followed by " (12)".
		setTitle(prefs.getManageTechniciansDefaultFilter() + " (" + mAdapter.getCount() + ")");
		// Minus one means no row needs to be restored, so the scroll position is left as it is.
		if (setToPositionAfterLoad != -1)
		{
			techList.setSelection(setToPositionAfterLoad);
		}
		
		// A non-empty recorded href shows the get-more button, which runs another refreshTechList.
		getMoreTechsButton.setVisibility(TextUtils.isEmpty(prefs.getManageTechRecordedHref()) ? View.GONE : View.VISIBLE);

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) techList.getLayoutParams();
		// Margins are in pixels: the list gets an 85 pixel bottom margin while the button is
		// visible and none when it is hidden.
		params.bottomMargin = TextUtils.isEmpty(prefs.getManageTechRecordedHref()) ? 0 : 85;
		techList.setLayoutParams(params);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home finishes the activity and returns true; the other handled items break out so the
		// superclass also sees them.
		switch(item.getItemId())
		{
			case android.R.id.home:
			{
				this.finish();
				return true;
			}
			case R.id.mt_menu_customize_list:
			{
				showCustomizeListForm();
				break;
			}
			case R.id.mt_menu_refresh_list:
			{
				refreshTechList();
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
		{
			// Set on a touch scroll only; flings and programmatic scrolls leave the flag
			// unchanged.
			userScrolled = true;
		}
	}

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
	    
		// True when the last row is visible, for example when the first visible row is 40, 10 rows
		// are visible and the list holds 50.
		if(view.getId() == R.id.mt_tech_list && firstVisibleItem + visibleItemCount == totalItemCount)
		{
			int lastCount = preLast;
		}
	}
	
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Depends on searchView, which is assigned in onCreateOptionsMenu, so this must not run
		// before the menu is created.
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	private void refreshTechList() {
		
		setTitle(prefs.getManageTechniciansDefaultFilter() + " (" + getString(R.string.msg_updating) + ")");
		
		// Clearing the cursor first empties the list on screen while the title shows the updating
		// message.
		mAdapter.changeCursor(null);
		mAdapter.notifyDataSetChanged();
		
		String techSelectFilter = "all";
		
		if (prefs.getManageTechniciansDefaultFilter().equalsIgnoreCase(getResources ().getString(R.string.manage_tech_your_techs)))
		{
			// The handler receives "ofmanager" for the your-techs filter and "all" for everything
			// else.
			techSelectFilter = "ofmanager";
		}
		
		if (mListRequest != null)
		{
			// Cancelling the previous request keeps a stale load from overwriting results for a
			// newer filter or search.
			mListRequest.cancel(true);
			mListRequest = null;
		}
		
		TechViewModelHandler handler = new TechViewModelHandler(this, techSelectFilter, constraint);
		// This activity is passed as the completion listener, so onTaskCompleted swaps in the
		// reloaded table cursor.
		mListRequest = new SyncRequest(handler, true, this);
		mListRequest.execute();
	}
	
	private void showCustomizeListForm() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources ().getString(R.string.manage_tech_customize_list));
		
		TextView techsPerPageLabel = new TextView(this);
		TextView defaultViewLabel = new TextView(this);
		TextView defaultFilterLabel = new TextView(this);
		final EditText techsPerPageEditText = new EditText(this);
		final Spinner defaultViewSpinner;
		final Spinner defaultFilterSpinner;
		
		techsPerPageLabel.setText(getResources ().getString(R.string.manage_tech_tech_per_page));
		defaultFilterLabel.setText(getResources ().getString(R.string.manage_tech_filter));
		defaultViewLabel.setText(getResources ().getString(R.string.manage_tech_title_default_view));
		techsPerPageEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		techsPerPageEditText.setEnabled(false);
		
		defaultViewSpinner = new Spinner(this);
		Vector<String> defaultViewOptions = new Vector<String>();
		// Spinner positions matter: index 0 is simple view and index 1 is detailed view, matching
		// the setSelection calls below. The filter spinner likewise uses 0 for your techs and 1
		// for all techs.
		defaultViewOptions.add(getResources ().getString(R.string.manage_tech_simple_view));
		defaultViewOptions.add(getResources ().getString(R.string.manage_tech_detailed_view));
		ArrayAdapter<String> viewAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, defaultViewOptions){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				return v;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
			    View v = super.getDropDownView(position, convertView, parent);
			    return v;
			}
		};
		defaultViewSpinner.setAdapter(viewAdapter);
		
		defaultFilterSpinner = new Spinner(this);
		Vector<String> defaultFilterOptions = new Vector<String>();
		defaultFilterOptions.add(getResources ().getString(R.string.manage_tech_your_techs));
		defaultFilterOptions.add(getResources ().getString(R.string.manage_tech_all_techs));
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, defaultFilterOptions){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				return v;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
			    View v = super.getDropDownView(position, convertView, parent);
			    return v;
			}
		};
		defaultFilterSpinner.setAdapter(filterAdapter);
		
		// The hint shows the stored page size, so an empty field means keep the current value.
		techsPerPageEditText.setHint(String.valueOf(prefs.getManageTechniciansTechsPerPage()));
		if(prefs.getManageTechniciansDefaultView().equalsIgnoreCase(getResources ().getString(R.string.manage_tech_simple_view)))
		{
			defaultViewSpinner.setSelection(0);
		}
		else
		{
			defaultViewSpinner.setSelection(1);
		}
		
		if(prefs.getManageTechniciansDefaultFilter().equalsIgnoreCase(getResources ().getString(R.string.manage_tech_your_techs)))
		{
			defaultFilterSpinner.setSelection(0);
		}
		else
		{
			defaultFilterSpinner.setSelection(1);
		}
		
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linear.setPadding(80, 80, 80, 80);
		
		linear.addView(techsPerPageLabel);
		linear.addView(techsPerPageEditText);
		linear.addView(defaultViewLabel);
		linear.addView(defaultViewSpinner);
		linear.addView(defaultFilterLabel);
		linear.addView(defaultFilterSpinner);
		
		builder.setView (linear);
		
		// add a button
		builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				String techsPerPageText = techsPerPageEditText.getText().toString ();
				
				if (!TextUtils.isEmpty(techsPerPageText) && techsPerPageText.length() > 0)
				{
					// The field accepts only digits, so parsing sees a number. With the 10 to 50
					// bounds, 5 or 60 shows a toast and saves nothing, while 25 is saved if it
					// differs from the stored value.
					int enteredTechsPerPage = Integer.parseInt(techsPerPageText);
					
					if (enteredTechsPerPage < minTechsPerPage)
					{
						String errorMsg = getResources ().getString(R.string.manage_tech_techs_per_page_must_be_at_least, minTechsPerPage);
						Toast.makeText(ManageTechnicianTechList.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
					else if (enteredTechsPerPage > maxTechsPerPage)
					{
						String errorMsg = getResources ().getString(R.string.manage_tech_techs_per_page_must_be_less_than, maxTechsPerPage);
						Toast.makeText(ManageTechnicianTechList.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
					else if (enteredTechsPerPage != prefs.getManageTechniciansTechsPerPage())
					{
						prefs.setManageTechniciansTechsPerPage(enteredTechsPerPage);
						// After a page-size change the table is emptied, but no refresh is started
						// here.
						TechViewModelTable.emptyTable();
					}
				}
				
				String selectedDefaultView = defaultViewSpinner.getSelectedItem().toString();
				
				if (!selectedDefaultView.equalsIgnoreCase(prefs.getManageTechniciansDefaultView()))
				{
					prefs.setManageTechniciansDefaultView(selectedDefaultView);
					// Switches the adapter's row style in place, without any network request.
					mAdapter.setSimpleView(selectedDefaultView.equalsIgnoreCase("Simple View"));
					mAdapter.notifyDataSetChanged();
				}
				
				String selectedDefaultFilter = defaultFilterSpinner.getSelectedItem().toString();
				
				if (!selectedDefaultFilter.equalsIgnoreCase(prefs.getManageTechniciansDefaultFilter()))
				{
					prefs.setManageTechniciansDefaultFilter(selectedDefaultFilter);
					// A filter change discards the recorded href and the cached rows before
					// reloading, so results from the old filter do not mix with the new ones.
					prefs.setManageTechRecordedHref(null);
					TechViewModelTable.emptyTable();
					refreshTechList();
				}
			}
		});
		
		// Cancel closes the dialog with every preference unchanged.
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		builder.show();
	}



}
