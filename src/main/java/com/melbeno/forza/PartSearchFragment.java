package com.melbeno.forza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.melbeno.forza.adapter.PartSearchCursorAdapter;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.PartSearchTable;
import com.melbeno.forza.handler.PartSearchHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

/**
 * Part search screen. Typing filters the local tech inventory. Submitting a query runs a remote
 * search, whose results replace the list in onTaskCompleted.
 */
public class PartSearchFragment extends Fragment implements OnTaskCompleted
{

	public static String TAG = "PartSearchFragment";

	private String mConstraint = "";

	private TextView emptyLabel;

	private SearchView mSearchView;
	private PartSearchCursorAdapter mAdapter;
	private ListView mListView;
	private ProgressDialog pDialog = null;

	public static PartSearchFragment newInstance()
	{
		return new PartSearchFragment();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Indicate that this fragment have option menu
		setHasOptionsMenu(true);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle savedInstanceState)
	{
		View result = inflator.inflate(R.layout.fragment_part_search, parent, false);

		emptyLabel = (TextView) result.findViewById(R.id.part_search_empty_label);

		mAdapter = new PartSearchCursorAdapter(getActivity(), null, 0, R.layout.item_part_search);

		mListView = (ListView) result.findViewById(R.id.part_search_list);
		mListView.setAdapter(mAdapter);
		// Set itemclicklistener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View parent, int position, long arg3)
			{
				// Every value is read from the adapter's current cursor position, not from the
				// position argument. The code relies on the adapter having moved the cursor to the
				// tapped row while binding it.
				String partNumber = PartSearchTable.getValue(mAdapter.getCursor(),"PartNumber");
				String desc = PartSearchTable.getValue(mAdapter.getCursor(),"Description");
				String vendorNumber = PartSearchTable.getValue(mAdapter.getCursor(),"VendorNumber");
				String quantity = PartSearchTable.getValue(mAdapter.getCursor(),"Qty");
				String price = PartSearchTable.getValue(mAdapter.getCursor(),"Price");
				// The search table marks a serialized part with "1", the tech inventory rows shown
				// while typing with "Y". A null value here throws.
				String serialized = PartSearchTable.getValue(mAdapter.getCursor(),"Serialized");
				boolean isSerialized = serialized.equals("1") || serialized.equalsIgnoreCase("Y");

				Intent intent = new Intent(getActivity(), PartSearchDetail.class);

				intent.putExtra(PartSearchDetail.PASSED_PART_NUMBER,partNumber);
				intent.putExtra(PartSearchDetail.PASSED_PART_DESCRIPTION,desc);
				intent.putExtra(PartSearchDetail.PASSED_PART_VENDOR,vendorNumber);
				intent.putExtra(PartSearchDetail.PASSED_PART_QUANTITY,quantity);
				intent.putExtra(PartSearchDetail.PASSED_PART_PRICE,price);
				intent.putExtra(PartSearchDetail.PASSED_PART_IS_SERIALIZED,isSerialized);
				startActivityForResult(intent,0);
			}
		});

		// Set item longclicklistener
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				String partNumber = PartSearchTable.getValue(mAdapter.getCursor(),"PartNumber");
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(getResources().getString(R.string.title_part_item_code), partNumber);
				clipboard.setPrimaryClip(clip);

                String msg = getResources().getString(R.string.title_item_number) + ": " + partNumber + " " +
                        getResources().getString(R.string.msg_has_been_copied_to_clipboard);

				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		return result;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_part_search, menu);

		final MenuItem searchMenuItem = menu.findItem(R.id.action_part_search);
		mSearchView = (SearchView) searchMenuItem.getActionView();
		final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchForPart(query);
				// Returning false lets the SearchView perform its default action
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Check query text, if it's empty, stop searching process.
				if (newText.length() == 0) {
					// Stop searching and clear the search list.
					emptyLabel.setVisibility(View.VISIBLE);
					mAdapter.changeCursor(null);
					mAdapter.notifyDataSetChanged();
					return false;
				}

				// Text changed, user is typing query text
				// Show matching parts from the tech inventory
				emptyLabel.setVisibility(View.GONE);

				// Each keystroke swaps in a new local inventory cursor. The server results from a
				// submit are shown only after onTaskCompleted.
				mAdapter.changeCursor(ItemTable.getTechInventory(PartSearchTable.keys, newText));
				mAdapter.notifyDataSetChanged();

				return false;
			}
		};
		mSearchView.setOnQueryTextListener(queryTextListener);

		// If the preference asks for it, open the search input for the user
		PreferenceHelper helper = new PreferenceHelper(getContext());
		if (helper.isSupposedToShowSearchInput()) {
			// The flag is cleared at once, so the search box opens automatically just once per
			// request.
			helper.setSupposedToShowSearchInput(false);

			mSearchView.setIconified(false);
			mSearchView.requestFocusFromTouch();
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
					toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Remove network indicator menu item
		MenuItem netIndItem = menu.findItem(R.id.menu_network_indicator);
		// This item must exist in an inflated menu, since findItem would return null and
		// setVisible would throw.
		netIndItem.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_part_search)
		{
			return false;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		// Call parent implementation
		super.onResume();

		// Check which nav drawer item is selected
		PreferenceHelper helper = new PreferenceHelper(getContext());
		int currentSelectedItem = helper.getPrimarySelectedFragment();
		// Selection index 6 in preferences matches this fragment. In that case the list and last
		// query are cleared on resume.
		if (currentSelectedItem == 6) {
			mConstraint = "";
			mAdapter.changeCursor(null);
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Close keyboard
		closeKeyboard();
	}

	@Override
	public void onTaskCompleted(boolean status)
	{
		closeSearchingDialog();

        // The status argument is ignored, so the list is reloaded from the table even after a
        // failed request.
        mAdapter.changeCursor(PartSearchTable.getPartSearchList());
        mAdapter.notifyDataSetChanged();
        mListView.requestFocus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// If result code is 451, a transaction was completed. ForzaMain also hands every result to
		// every fragment with this fragment's request index in the upper bits; only the result of
		// this fragment's own request (code 0) is taken, so the question is asked once.
		if (resultCode == 451 && requestCode == 0) {

			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle(R.string.msg_go_to_part_Transfers);
			alert.setMessage(R.string.msg_transaction_has_been_completed);

			alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// User selected yes, open parts transfer fragment
					((ForzaMain)getActivity()).changeSelectedFragment(ForzaMain.PART_TRANSFERS_FRAGMENT);
					return;
				}
			});

			alert.setNegativeButton(R.string.button_no, null);
			alert.show();
		}
	}





	private void searchForPart(String partor41code) {
		// Check query text
		if (TextUtils.isEmpty(partor41code)) {
			Toast.makeText(getContext(),
					R.string.msg_please_enter_valid_part_number, Toast.LENGTH_SHORT).show();
			return;
		}

		// The query is checked for emptiness before trimming, so a query of only spaces is sent as
		// "".
		mConstraint = partor41code.trim();
		showSearchingDialog();

		// Build asynctask to make a dwn request
		PreferenceHelper helper = new PreferenceHelper(getContext());

		AsyncRequest asyncRequest = new AsyncRequest(
				new PartSearchHandler(helper.getEmpID(), mConstraint), PartSearchFragment.this);
		asyncRequest.execute();

		return;
	}


	
	

	private void showSearchingDialog()
	{
		// Check if dialog already open then close it, then open again
		closeSearchingDialog();

		// Prepare progress dialog announcing that parts are being fetched
		pDialog = new ProgressDialog(getActivity());

		pDialog.setMessage(getResources().getString(R.string.msg_fetching_parts_from_server));
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.show();
	}

	private void closeSearchingDialog()
	{
		// If dialog is active close it
		if (pDialog != null)
		{
			if (pDialog.isShowing())
				pDialog.dismiss();

			// The dialog is set to null after dismissal, so repeated calls do nothing and
			// showSearchingDialog never stacks dialogs.
			pDialog = null;
		}
	}
	

	private void closeKeyboard()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// This is wrapped in try/catch because mSearchView is null until the menu is created,
			// and getContext can be null after detach.
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		}
		catch (Exception exc)
		{
			SystemLog.LogException(TAG, "Keyboard Context Exception in PartSearchFragment.", exc);
		}
	}

}
