package com.melbeno.forza.call.close;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.LaborListArrayAdapter;
import com.melbeno.forza.model.Labor;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

/**
 * Lists the labor entries recorded on a call. It launches CompleteLabor to add or edit an entry
 * and saves every change back to preferences under "completed_labor".
 */
public class CompleteLaborFragment extends Fragment implements LaborListArrayAdapter.LaborAdapterInterface {

    public static final String TAG = "CompleteLaborFrag";

    private String mCallId;

    private Button addLaborButton;

    private ArrayList<Labor> mLaborItems;
    private LaborListArrayAdapter mAdapter;
    private ListView mListView;

    /** Used to keep track of which labor item that we selected to get any updated data back **/
    private int lastSelectedIndex;

    public CompleteLaborFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_complete_labor, container, false);

        // Prepare Preferences
        final PreferenceHelper pm = new PreferenceHelper(getContext());
        // Requires arguments holding the call id. Without them getArguments() returns null and
        // this throws.
        mCallId = getArguments().getString("com.transport.call_id");

        // Prepare our Labor Items
        mLaborItems = pm.getLaborListForCall(getContext(), mCallId, "completed_labor");

        // Prepare our Add Labor Button
        addLaborButton = view.findViewById(R.id.complete_labor_add_labor);
        addLaborButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check permissions
                if (!pm.isAllowAddLabor()) {
                    AlertDialog noPermissionDialog = new AlertDialog.Builder(ForzaApp.getCurrentActivity()).create();
                    noPermissionDialog.setTitle(getResources().getString(R.string.title_error));
                    noPermissionDialog.setMessage(getResources().getString(R.string.complete_labor_no_permission_to_add_labor));
                    noPermissionDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    noPermissionDialog.show();
                    return;
                }

                // Launch Activity
                Intent addLabor = new Intent(getActivity(), CompleteLabor.class);
                addLabor.putExtra(CompleteLabor.PASSED_IS_EDIT_LABOR, false);
                addLabor.putExtra(CompleteLabor.PASSED_CALL_ID, mCallId);
                // Request code 457 is used for both add and edit. The result code, not the request
                // code, tells the actions apart.
                startActivityForResult(addLabor, 457);
            }
        });

        // Prepare our ListView and Adapter
        mListView = view.findViewById(R.id.complete_labor_listview);
        // The adapter is built from a copy of the list and the loop then adds every item again, so
        // the adapter may hold each entry twice until the next setData call replaces its contents.
        mAdapter = new LaborListArrayAdapter(getActivity(), R.layout.item_complete_labor, new ArrayList<>(mLaborItems), this);
        mListView.setAdapter(mAdapter);
        for (Labor item : mLaborItems) {
            mAdapter.add(item);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Handles results from the CompleteLabor activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If we're trying to delete an item, we do not return an Intent. The expectation
        //  here is that the user tapped on a Labor item and then tapped on the delete button.
        //  'lastSelectedIndex' keeps track of which item was selected.
        if (data == null && requestCode != 457) return;

        // Otherwise, operate normally by getting our Labor Info that was returned, creating a new
        //  Labor item from that the updating our ListView.
        switch (resultCode) {
            case 455:
                // Adding labor

                // First grab our labor data
                Labor item = new Labor();
                item.setLaborType(data.getStringExtra(CompleteLabor.PASSED_LABOR_TYPE));
                item.setLaborDurationInMinutes(data.getStringExtra(CompleteLabor.PASSED_LABOR_DURATION));
                item.setForceBillResponse(data.getStringExtra(CompleteLabor.PASSED_LABOR_FORCE_BILL));

                // Add our Labor item to our Adapter via mLaborItems.
                mLaborItems.add(item);
                mAdapter.add(item);
                break;

            case 456:
                // Removing the selected Labor item;
                mLaborItems.remove(lastSelectedIndex);
                mAdapter.remove(mAdapter.getItem(lastSelectedIndex));
                break;

            case 457:
                // Editing a labor item, update it in place in mLaborItems.
                mLaborItems.get(lastSelectedIndex).setLaborType(data.getStringExtra(CompleteLabor.PASSED_LABOR_TYPE));
                mLaborItems.get(lastSelectedIndex).setLaborDurationInMinutes(data.getStringExtra(CompleteLabor.PASSED_LABOR_DURATION));
                mLaborItems.get(lastSelectedIndex).setForceBillResponse(data.getStringExtra(CompleteLabor.PASSED_LABOR_FORCE_BILL));
                break;

            default:
                // A cancel by back or home returns code 0 and lands here. The list is still re-set
                // and re-saved unchanged.
                SystemLog.LogError(TAG,"There was an error with retrieving result from CompleteLabor! Result code: " + resultCode);
                break;
        }


        // Final, update our ListView to reflect any new changes.
        mAdapter.setData(new ArrayList<>(mLaborItems));
        mAdapter.notifyDataSetChanged();

        // Save Labor list to preferences
        new PreferenceHelper(getContext());
        // The list is persisted after every result, so preferences always mirror mLaborItems.
        PreferenceHelper.setEnteredLaborListForCall(getContext(), mCallId, "completed_labor", mLaborItems);
    }

    @Override
    public void laborSelected(Intent intent, int relativeIndex) {
        /* A Labor item was selected in LaborListArrayAdapter, which passes
        *   the intent for editing it. Remember its position so the result
        *   can be applied in onActivityResult(), then start the intent.
        * */

        lastSelectedIndex = relativeIndex;
        intent.putExtra(CompleteLabor.PASSED_CALL_ID, mCallId);
        startActivityForResult(intent, 457);
    }
}
