/*
 * Detail view of one technician's service call, hosted by ManageTechnicianCallDetail. It is
 * CallDetailFragment with another data source and host: the call row comes from tech_svc_call
 * through TechServiceCallTable instead of the svc_call content provider, and the loaded StatusID
 * goes to ManageTechnicianCallDetail.refreshMenu. The layout (fragment_call_detail) and all view
 * binding are the parent's; the host reads call_detail_customer_name and call_detail_equip_cancel
 * from it when forwarding or cancelling.
 */
package com.melbeno.forza.manageTechnician;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melbeno.forza.call.CallDetailFragment;
import com.melbeno.forza.database.TechServiceCallTable;

public class ManageTechnicianCallDetailFragment extends CallDetailFragment {

	private String mCallId;

	public ManageTechnicianCallDetailFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read first: the parent's onCreateView starts the loader, which needs the call id.
		Bundle extras = getArguments();
		if ( extras != null ) {
			mCallId = extras.getString("com.melbeno.call_data.call_id");
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The call's tech_svc_call row, from which the parent sets the warranty card.
	 */
	@Override
	protected Cursor getCallCursor(String callId) {
		return new TechServiceCallTable(getContext()).getTechServiceCallCursor(callId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TechCallLoader(getActivity().getBaseContext(), mCallId);
	}

	/**
	 * The menu belongs to ManageTechnicianCallDetail, so this fragment must be hosted by it.
	 */
	@Override
	protected void refreshMenu(String statusId) {
		((ManageTechnicianCallDetail) getActivity()).refreshMenu(statusId);
	}

	/**
	 * Loads the call's tech_svc_call row (all TechServiceCallTable.keys columns) in the
	 * background. There is no content URI for that table, so the loader does not reload on later
	 * changes.
	 */
	private static class TechCallLoader extends CursorLoader {
		private String mCallId;

		TechCallLoader(Context context, String callId) {
			super(context);
			mCallId = callId;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = new TechServiceCallTable(getContext()).getTechServiceCallCursor(mCallId);
			// Fills the cursor window here, off the main thread.
			cursor.getCount();
			return cursor;
		}
	}
}
