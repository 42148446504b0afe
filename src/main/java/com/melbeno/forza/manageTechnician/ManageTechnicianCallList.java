/*
 * Lists the open service calls of one technician for a manager. It is started from a technician
 * card in ManageTechnicianTechList (TechViewModelCursorAdapter) with the technician's employee id
 * and first name. onCreate empties tech_svc_call, so calls of a technician shown before never
 * appear under this one, and starts a ServiceCallHandler for the technician's calls, which writes
 * tech_svc_call; onTaskCompleted then shows that table through a CallListCursorAdapter in its
 * technician mode. Swiping down fetches again. A tapped card opens ManageTechnicianCallDetail for
 * a result, and a cancelled or forwarded call (results 445, 446) fetches the list again.
 */
package com.melbeno.forza.manageTechnician;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CallListCursorAdapter;
import com.melbeno.forza.database.TechServiceCallTable;
import com.melbeno.forza.handler.ServiceCallHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;

public class ManageTechnicianCallList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
		CallListCursorAdapter.CallListCursorInterface, ServiceCallHandler.ServiceCallHandlerListener, OnTaskCompleted {
	/***** Constants *****/
	/**
	 * Intent extra keys: the technician's employee id (int) and first name (String).
	 */
	public static final String PASSED_EMP_ID = "EmpId";
	public static final String PASSED_FIRST_NAME = "FirstName";

	/***** UI components *****/
	private ListView callList;
	private SwipeRefreshLayout mSwipeView;

	/***** Members *****/
	private CallListCursorAdapter mAdapter;
	/**
	 * The single outstanding call list request; refreshCallList cancels it before starting a new
	 * one.
	 */
	private AsyncRequest mListRequest;
	private TechServiceCallTable techServiceCallTable;
	private int mEmpId;
	private String callsStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_technician_call_list);

		ForzaApp.setCurrentActivity(this);

		mEmpId = getIntent().getIntExtra(PASSED_EMP_ID, 0);
		callsStr = getIntent().getStringExtra(PASSED_FIRST_NAME) + " - " + getString(R.string.title_calls);

		techServiceCallTable = new TechServiceCallTable(this);
		techServiceCallTable.emptyTable();

		mSwipeView = (SwipeRefreshLayout) findViewById(R.id.mt_call_list_swipe_container);
		mSwipeView.setOnRefreshListener(this);
		mSwipeView.setColorSchemeResources(R.color.forza_light_blue,
				R.color.forza_light_gray,
				R.color.forza_dark_gray,
				R.color.forza_dark_blue);

		callList = (ListView) findViewById(R.id.mt_call_list);
		mAdapter = new CallListCursorAdapter(this, null, this, 0, R.layout.card_call_list);
		mAdapter.isTechCallListAdapter = true;
		mAdapter.techId = String.valueOf(mEmpId);
		callList.setAdapter(mAdapter);
		callList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Swipe refresh only while the list is scrolled to the top.
				int top = (callList.getChildCount() == 0) ? 0 : callList.getChildAt(0).getTop();
				mSwipeView.setEnabled(top >= 0);
			}
		});

		mSwipeView.setRefreshing(true);
		refreshCallList();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter drops taps while a tap is in transition and never clears that itself.
		mAdapter.setInTransition(false);
	}

	@Override
	protected void onDestroy() {
		if (mListRequest != null) {
			mListRequest.cancel(true);
			mListRequest = null;
		}
		mAdapter.changeCursor(null);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ManageTechnicianCallDetail closes with these after the call was cancelled (445) or
		// forwarded (446), so the list is fetched again.
		if (resultCode == 445 || resultCode == 446) {
			mSwipeView.setRefreshing(true);
			refreshCallList();
		}
	}

	@Override
	public void onRefresh() {
		// The spinner stops in onTaskCompleted.
		refreshCallList();
	}

	private void refreshCallList() {
		setTitle(callsStr + " (" + getString(R.string.msg_updating) + ")");

		if (mListRequest != null) {
			mListRequest.cancel(true);
			mListRequest = null;
		}

		ServiceCallHandler handler = new ServiceCallHandler(this, String.valueOf(mEmpId), false, true);
		mListRequest = new AsyncRequest(handler, this);
		mListRequest.execute();
	}

	/**
	 * Runs after ServiceCallHandler.processResponse, successful or not, and shows what
	 * tech_svc_call holds then.
	 */
	@Override
	public void onTaskCompleted(boolean success) {
		mListRequest = null;
		mSwipeView.setRefreshing(false);

		mAdapter.changeCursor(techServiceCallTable.getTechServiceCalls());
		mAdapter.notifyDataSetChanged();

		setTitle(callsStr + " (" + mAdapter.getCount() + ")");
	}

	/**
	 * ServiceCallHandler.processResponse calls this (while a user is logged in) right before
	 * onTaskCompleted, which updates the list after a failed request too, so nothing is left to do
	 * here.
	 */
	@Override
	public void onPostCompleted(boolean isFinished) {
	}

	/**
	 * Opens ManageTechnicianCallDetail with the Intent built by the adapter.
	 */
	@Override
	public void callSelected(Intent intent) {
		startActivityForResult(intent, 0);
	}
}
