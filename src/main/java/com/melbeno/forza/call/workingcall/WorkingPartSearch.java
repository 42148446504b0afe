/*
 * Searches parts for a working call, showing matches from local technician inventory as the user
 * types and fetching matches from the server when the query is submitted. Typing swaps an
 * `ItemTable` cursor into the shared list adapter. Submitting starts an `AsyncRequest` with a
 * `PartSearchHandler`, shows a spinner dialog, and on completion reloads the list from
 * `PartSearchTable`. Tapping a row opens `PartSearchDetail` with the row's values. That screen's
 * result can close this activity with its own result code. `mAdapter` and `pDialog` are the state
 * shared by these paths.
 */
package com.melbeno.forza.call.workingcall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.melbeno.forza.PartSearchDetail;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.PartSearchCursorAdapter;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.database.PartSearchTable;
import com.melbeno.forza.handler.PartSearchHandler;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;

public class WorkingPartSearch extends AppCompatActivity implements OnTaskCompleted {

    public static String TAG = "WorkingPartSearchFragment";
    /**
     * Begins with no cursor. Typing, server completion and clearing the query each replace its
     * cursor, so the list always shows the latest of those three sources.
     */
    private PartSearchCursorAdapter mAdapter;
    private ListView mListView;
    private TextView emptyLabel;
    /**
     * Null whenever no spinner is held. `showSearchingDialog` and `closeSearchingDialog` keep at
     * most one dialog referenced here.
     */
    private ProgressDialog pDialog = null;

    private Button fetchAllPartsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_working_part_search);

        emptyLabel = (TextView) findViewById(R.id.working_part_search_empty_label);

        mAdapter = new PartSearchCursorAdapter(WorkingPartSearch.this, null, 0, R.layout.item_part_search);
        mListView = (ListView) findViewById(R.id.working_part_search_list);
        mListView.setAdapter(mAdapter);

        // Reads each column from the row the adapter's cursor currently points at, not from
        // `position`. The values are sent as extras to `PartSearchDetail` under request code 0,
        // and its result arrives in `onActivityResult`.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                String partNumber = PartSearchTable.getValue(mAdapter.getCursor(), "PartNumber");
                String partDescription = PartSearchTable.getValue(mAdapter.getCursor(), "Description");
                String partVendorNumber = PartSearchTable.getValue(mAdapter.getCursor(), "VendorNumber");
                String partQuantity = PartSearchTable.getValue(mAdapter.getCursor(), "Qty");
                String partPrice = PartSearchTable.getValue(mAdapter.getCursor(), "Price");
                // The search table marks a serialized part with "1", the tech inventory rows shown
                // while typing with "Y".
                String serialized = PartSearchTable.getValue(mAdapter.getCursor(), "Serialized");
                boolean partSerialized = serialized.equals("1") || serialized.equalsIgnoreCase("Y");

                Intent partInformation = new Intent(WorkingPartSearch.this, PartSearchDetail.class);
                partInformation.putExtra("part_number", partNumber);
                partInformation.putExtra("part_description", partDescription);
                partInformation.putExtra("part vendor", partVendorNumber);
                partInformation.putExtra("part_quantity", partQuantity);
                partInformation.putExtra("part_price", partPrice);
                partInformation.putExtra("part_serialized", partSerialized);
                startActivityForResult(partInformation, 0);
            }
        });

        // Returning true consumes the long press, so a normal click does not also open the detail
        // screen.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                String partNumber = PartSearchTable.getValue(mAdapter.getCursor(), "PartNumber");

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label comes from a string resource, and the clip text is only the part
                // number.
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.title_part_item_code), partNumber);
                clipboard.setPrimaryClip(clip);

                String toastMessage = getResources().getString(R.string.title_item_number) + ": " + partNumber +
                        " " + getResources().getString(R.string.msg_has_been_copied_to_clipboard);
                Toast.makeText(WorkingPartSearch.this, toastMessage, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_working_part_search, menu);

        SearchView search = (SearchView) menu.findItem(R.id.action_working_part_search).getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchForPart(s);
                // Returning false leaves the SearchView's default submit handling in place after
                // the server search starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query clears the list and shows the empty label. Any other text runs a
                // local inventory query on each keystroke, with no server call.
                if (s.length() == 0)
                {
                    emptyLabel.setVisibility(View.VISIBLE);
                    mAdapter.changeCursor(null);
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    emptyLabel.setVisibility(View.GONE);
                    mAdapter.changeCursor(ItemTable.getTechInventory(PartSearchTable.keys, s));
                    mAdapter.notifyDataSetChanged();
                }

                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The caller receives 2114 whenever the user leaves through the Up button.
            setResult(2114);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the `AsyncRequest` started in `searchForPart`. The `success` flag is ignored, so
     * the dialog always closes and the list shows whatever `PartSearchTable` now holds. Requesting
     * focus moves focus from the search field to the results.
     */
    @Override
    public void onTaskCompleted(boolean success) {
        closeSearchingDialog();
        mAdapter.changeCursor(PartSearchTable.getPartSearchList());
        mAdapter.notifyDataSetChanged();
        mListView.requestFocus();
    }

    private boolean searchAll = false;
    private String constraint = "";
    private String searchedText = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Go to part transfers immediately after part is checked in
        if (resultCode == 451) {
            // The request code is not checked, so any child activity returning 451 raises this
            // prompt.
            AlertDialog.Builder dialog = new AlertDialog.Builder(WorkingPartSearch.this);
            dialog.setTitle(R.string.msg_go_to_part_Transfers);
            dialog.setMessage(R.string.msg_transaction_has_been_completed);

            dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Yes passes 452 back to the caller and closes this screen. No only dismisses
                    // the dialog and stays here.
                    setResult(452);
                    finish();
                }
            });
            dialog.setNegativeButton(R.string.button_no, null);

            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    private void searchForPart(String keyword)
    {
        // Null or zero-length input stops here with a toast. A whitespace-only keyword passes this
        // check and is sent as an empty string after trimming.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(WorkingPartSearch.this, R.string.msg_please_enter_valid_part_number, Toast.LENGTH_SHORT).show();
            return;
        }

        constraint = keyword.trim();
        showSearchingDialog();

        PreferenceHelper prefs = new PreferenceHelper(WorkingPartSearch.this);
        // The server search is keyed by the stored employee ID plus the trimmed keyword. This
        // activity is the completion callback.
        new AsyncRequest(new PartSearchHandler(prefs.getEmpID(), constraint), WorkingPartSearch.this).execute();
    }

    private void showSearchingDialog()
    {
        // Closing first means a second submit never leaves an earlier spinner on screen without a
        // reference.
        closeSearchingDialog();

        pDialog = new ProgressDialog(WorkingPartSearch.this);
        pDialog.setMessage(getResources().getString(R.string.msg_fetching_parts_from_server));
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        pDialog.show();
    }

    private void closeSearchingDialog()
    {
        // Safe to call when no dialog exists, and calling it repeatedly has no further effect.
        if(pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            pDialog = null;
        }
    }
}
