/*
 * Shows one service call. onCreateView reads the call id from the arguments, fills the warranty
 * card from a direct table read, wires the tap-to-dial listeners, then starts a CursorLoader;
 * onLoadFinished applies that loader's row to the layout one column at a time. After each load the
 * comments text is scanned for 10- or 11-digit phone numbers, which are listed in a tappable
 * panel, and the customer and contact numbers are switched to dashed form. From Lollipop on, each
 * dial goes from callCustomer to checkForCallPermissions, which stores the number in mNumberToDial
 * until onRequestPermissionsResult receives the grant.
 */
package com.melbeno.forza.call;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melbeno.forza.R;
import com.melbeno.forza.adapter.CoverageCursorAdapter;
import com.melbeno.forza.adapter.FoundNumberArrayAdapter;
import com.melbeno.forza.database.CoverageTypesTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;
import java.util.Vector;

public class CallDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id under which the call row is loaded; initLoader reuses an existing loader with this id
     * instead of starting a new one.
     */
    private final int LOADER_ID = 2;
    private TextView commentsTextView;
    private TextView contactPhonenumberTextView;
    private TextView noContractTextView;
    private TextView phonenumberTextView;
    private TextView statusTextView, warrantyCountTextView;
    private ListView coverageListView, foundNumbersListView;
    private LinearLayout foundNumbersPanel, warrantyCardLayout;
    private FoundNumberArrayAdapter foundNumbersAdapter;
    private PreferenceHelper mPrefs;
    /**
     * Dashed forms of Phone1 and Tel1 built in onLoadFinished and shown by
     * pluckPhoneNumbersFromComments; they stay null until a load sees an undashed value, and a
     * value that already contains '-' leaves them unchanged.
     */
    private String formattedContactNumber = null, formattedCustomerNumber = null;
    private String mCallId;
    /**
     * Coverage rows behind the coverage list's adapter; the cursor stays open while it is shown
     * and is closed only when a later load replaces it.
     */
    private Cursor mCoverageCursor;
    /** The number tapped while the CALL_PHONE permission was asked for, dialed once it is granted. */
    private String mNumberToDial;
    /**
     * InsId of the call, parsed in onCreateView and passed to the Warranty screen; it stays 0 if
     * the call row is missing.
     */
    private int mInsId;

    public CallDetailFragment() {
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
        View view = inflater.inflate(R.layout.fragment_call_detail, container, false);

        Bundle extras = getArguments();
        if(extras != null) {
            // Without arguments mCallId stays null, and the coverage lookup's Integer.parseInt in
            // onLoadFinished would then throw NumberFormatException.
            mCallId = extras.getString("com.melbeno.call_data.call_id");
        }

        commentsTextView = (TextView) view.findViewById(R.id.call_detail_fragnent_comments_body);
        noContractTextView = (TextView) view.findViewById(R.id.call_detail_no_coverage_label);
        coverageListView = (ListView) view.findViewById(R.id.call_details_coverage_list);
        phonenumberTextView = (TextView) view.findViewById(R.id.fragment_call_detail_phone_number);
        contactPhonenumberTextView = (TextView) view.findViewById(R.id.fragment_contact_call_detail_phone_number);
        foundNumbersListView = (ListView) view.findViewById(R.id.call_detail_found_numbers_list);
        statusTextView = (TextView) view.findViewById(R.id.fragment_call_detail_status_textView);
        foundNumbersPanel = (LinearLayout) view.findViewById(R.id.found_numbers_panel);
        warrantyCountTextView = (TextView) view.findViewById(R.id.warranty_count_textView);
        warrantyCardLayout = (LinearLayout) view.findViewById(R.id.warranty_card_layout);

        // Read synchronously, apart from the loader, so the warranty card is set before the view
        // is returned; both values go through Integer.parseInt, so a null or non-numeric stored
        // value throws NumberFormatException here.
        Cursor cursor = getCallCursor(mCallId);
        int warrantyCount = 0;
        if (cursor.moveToFirst()) {
            warrantyCount = Integer.parseInt(ServiceCallTable.getValue(cursor,
                    "WarrantyCount"));
            mInsId = Integer.parseInt(ServiceCallTable.getValue(cursor,
                    "InsId"));
        }
        // Closed right away because nothing else reads this cursor.
        cursor.close();

        warrantyCountTextView.setText(String.format("%d", warrantyCount));
        // The card is hidden when the count is 0, so its click handler can only run for calls that
        // have warranties.
        warrantyCardLayout.setVisibility(warrantyCount > 0 ? View.VISIBLE : View.GONE);

        // Stays hidden until pluckPhoneNumbersFromComments finds at least one number.
        foundNumbersPanel.setVisibility(View.GONE);

        mPrefs = new PreferenceHelper(getActivity());
        // The attention pulse on the status only plays when the animations preference allows it.
        if (mPrefs.isAllowAnimations()) {
            Animation get_attention = AnimationUtils.loadAnimation(getActivity(),R.anim.get_attention);
            statusTextView.setAnimation(get_attention);
            statusTextView.animate();
            get_attention.start();
        }

        foundNumbersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold the dashed numbers built by pluckPhoneNumbersFromComments, so the
                // dialed string keeps its dashes.
                callCustomer(foundNumbersListView.getAdapter().getItem(position).toString());
            }
        });

        phonenumberTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dials whatever the view shows at tap time: the layout text before any load, then
                // the raw value, then the dashed form once one is set.
                callCustomer(phonenumberTextView.getText().toString());
            }
        });

        contactPhonenumberTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callCustomer(contactPhonenumberTextView.getText().toString());
            }
        });

        warrantyCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), Warranty.class);
                intent.putExtra("warranty_extra_call_id", mCallId);
                intent.putExtra("warranty_extra_ins_id", mInsId);
                startActivity(intent);
            }
        });

        // Must come after mCallId and mPrefs are set, because onCreateLoader reads both.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return view;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Restricts the query to the one call row, with mCallId inserted as it stands; for example
        // "42" gives "_id=42".
        String selection = "_id=" + mCallId;
        CursorLoader cursorLoader = new CursorLoader(getActivity().getBaseContext(),
                ServiceCallTable.CONTENT_URI,
                mPrefs.buildCallListProjection(), selection, null, null);

        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read. Each column first passes through the phone block, then
        // through the column-name chain below, so Phone1 and Tel1 are also handed to
        // populateViewData.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                String cursorValue = cursor.getString(i);

                if (!TextUtils.isEmpty(cursorValue)) {
                    if (columnName.equalsIgnoreCase("Phone1") || columnName.equalsIgnoreCase("Tel1")) {
                        if (columnName.equalsIgnoreCase("Phone1"))
                            phonenumberTextView.setText(cursorValue);
                        else if (columnName.equalsIgnoreCase("Tel1"))
                            contactPhonenumberTextView.setText(cursorValue);

                        // A value that already has a dash is shown as loaded and leaves the stored
                        // formatted field untouched.
                        if (!cursorValue.contains("-")) {
                            String formattedNumber = null;

                            // Ten digits become 3-3-4, e.g. 0123456789 -> 012-345-6789; eleven
                            // become 1-3-3-4, e.g. 10123456789 -> 1-012-345-6789. Any other length
                            // leaves formattedNumber null, and storing that null replaces an
                            // earlier formatted value.
                            if (cursorValue.length() == 10) {
                                formattedNumber = Character.toString(cursorValue.charAt(0)) +
                                        Character.toString(cursorValue.charAt(1)) +
                                        Character.toString(cursorValue.charAt(2)) + "-" +
                                        Character.toString(cursorValue.charAt(3)) +
                                        Character.toString(cursorValue.charAt(4)) +
                                        Character.toString(cursorValue.charAt(5)) + "-" +
                                        Character.toString(cursorValue.charAt(6)) +
                                        Character.toString(cursorValue.charAt(7)) +
                                        Character.toString(cursorValue.charAt(8)) +
                                        Character.toString(cursorValue.charAt(9));
                            } else if (cursorValue.length() == 11) {
                                formattedNumber = Character.toString(cursorValue.charAt(0)) + "-" +
                                        Character.toString(cursorValue.charAt(1)) +
                                        Character.toString(cursorValue.charAt(2)) +
                                        Character.toString(cursorValue.charAt(3)) + "-" +
                                        Character.toString(cursorValue.charAt(4)) +
                                        Character.toString(cursorValue.charAt(5)) +
                                        Character.toString(cursorValue.charAt(6)) + "-" +
                                        Character.toString(cursorValue.charAt(7)) +
                                        Character.toString(cursorValue.charAt(8)) +
                                        Character.toString(cursorValue.charAt(9)) +
                                        Character.toString(cursorValue.charAt(10));
                            }

                            if (columnName.equalsIgnoreCase("Phone1"))
                                formattedCustomerNumber = formattedNumber;
                            else if (columnName.equalsIgnoreCase("Tel1"))
                                formattedContactNumber = formattedNumber;
                        }
                    }
                }

                // StatusID drives the host's menu (refreshMenu).
                if (columnName.equals("StatusID")) {
                    // This check sits outside the non-empty test above, so the host's menu is
                    // refreshed on every load even when the status is empty.
                    refreshMenu(cursor.getString(i));
                } else if (columnName.equals("Building")) {
                    String tempBuildingNumberValue = cursor.getString(i);

                    if (TextUtils.isEmpty(tempBuildingNumberValue)
                            || tempBuildingNumberValue.equalsIgnoreCase("")) {
                        // Placeholder so that an empty building still shows text, both in the
                        // generic view and in the building label.
                        tempBuildingNumberValue = "-- --";
                    }

                    StringHelper.populateViewData(getView(), columnName, tempBuildingNumberValue);

                    TextView buildingNumberTextView = (TextView) getView().findViewById(R.id.fragment_call_detail_building_label);
                    buildingNumberTextView.setText(tempBuildingNumberValue);
                } else if (columnName.equals("Subject")) {
                    TextView subjectTextView = (TextView) getView().findViewById(R.id.call_detial_fragment_subject_value);
                    // Set even when empty, so a blank subject replaces earlier text.
                    subjectTextView.setText(cursorValue);
                } else {
                    if (TextUtils.isEmpty(cursorValue)) {
                        if (columnName.equalsIgnoreCase("FullAddress")) {
                            // Only FullAddress gets a placeholder; other empty columns reach
                            // populateViewData as they are.
                            cursorValue = "N/A";
                        }
                    }

                    StringHelper.populateViewData(getView(), columnName, cursorValue);
                }
            }

            // Coverage types come from a separate table keyed by the numeric call id.
            Cursor temp = CoverageTypesTable.getCoverageTypes(Integer.parseInt(mCallId));
            if (temp.getCount() > 0) {
                noContractTextView.setVisibility(View.INVISIBLE);
                coverageListView.setVisibility(View.VISIBLE);
                CoverageCursorAdapter adapter = new CoverageCursorAdapter(getActivity(), temp, 0, R.layout.item_call_coverage);
                coverageListView.setAdapter(adapter);
                // The previous cursor is closed only when a different one replaces it, since its
                // adapter has just been replaced.
                if (mCoverageCursor != null && mCoverageCursor != temp) mCoverageCursor.close();
                mCoverageCursor = temp;



                // Each coverage row is given 25dp and the list height covers the full count; e.g.
                // at density 2.0, (int)(25 * 2.0 + 0.5) = 50 px, so 3 rows make 150 px.
                int padding_in_dp = 25;
                final float scale = getResources().getDisplayMetrics().density;
                //convert the DP into pixel
                int pixel =  (int)(padding_in_dp * scale + 0.5f);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, temp.getCount() * pixel
                );
                coverageListView.setLayoutParams(params);

            } else {
                // With no coverage the cursor is closed at once, and the list and the no-coverage
                // label keep their earlier visibility.
                temp.close();
            }

        } else {
            SystemLog.LogError("Call Detail", "Unable to load cursor after onLoadFinished within Call Details!");
        }

        // Runs last because it reads commentsTextView as it stands after the columns above are
        // applied, and it applies the formatted numbers built in this loop.
        pluckPhoneNumbersFromComments();
    }


    /**
     * Scans the comments for runs of digits, '-', '(' and ')' and keeps each run with exactly 10
     * or 11 digits, dashed the same way as the stored numbers; any other character, a space
     * included, ends a run. For example "call 012-345-6789" yields 012-345-6789, while "(012)
     * 345-6789" splits at the space into runs of 3 and 7 digits and yields nothing.
     */
    private void pluckPhoneNumbersFromComments() {
        String source = commentsTextView.getText().toString().trim();
        Vector<String> directory = new Vector<String>();

        if (source != null && !source.equalsIgnoreCase("")) {
            char[] scanner = source.toCharArray();

            for (int i = 0; i < scanner.length; i++) {
                String regexNumber = null;

                // A run can only start on a digit, so a leading '(' is passed over by the outer
                // loop.
                if (Character.isDigit(scanner[i])) {
                    Vector<String> numberDigits = new Vector<String>();

                    while (i < scanner.length
                            && (Character.isDigit(scanner[i])
                            || (scanner[i] == '-') || (scanner[i] == '(')
                            || (scanner[i] == ')'))) {
                        if (Character.isDigit(scanner[i])) numberDigits.add(String.valueOf(scanner[i]));
                        else if (scanner[i] != '-' && scanner[i] != '(' && scanner[i] != ')') break;

                        // Leaves i on the first character outside the run; the outer loop's ++i
                        // then steps past it, and that character could not have started a run
                        // anyway.
                        ++i;
                    }

                    // Runs with any other digit count, such as 12 digits, are dropped.
                    if (numberDigits.size() == 10 || numberDigits.size() == 11) {
                        if (numberDigits.size() == 10) {
                            regexNumber =  new String(numberDigits.get(0) +
                                    numberDigits.get(1) +
                                    numberDigits.get(2) + "-" +
                                    numberDigits.get(3) +
                                    numberDigits.get(4) +
                                    numberDigits.get(5) + "-" +
                                    numberDigits.get(6) +
                                    numberDigits.get(7) +
                                    numberDigits.get(8) +
                                    numberDigits.get(9));
                        } else {
                            regexNumber = new String(numberDigits.get(0) + "-" +
                                    numberDigits.get(1) +
                                    numberDigits.get(2) +
                                    numberDigits.get(3) + "-" +
                                    numberDigits.get(4) +
                                    numberDigits.get(5) +
                                    numberDigits.get(6) + "-" +
                                    numberDigits.get(7) +
                                    numberDigits.get(8) +
                                    numberDigits.get(9) +
                                    numberDigits.get(10));
                        }

                        directory.add(regexNumber);
                    }

                    numberDigits.clear();
                }
            }
        }

        if (directory.size() > 0) {
            foundNumbersPanel.setVisibility(View.VISIBLE);
            // The adapter starts empty and gets the numbers added below, one row each, which is
            // the count the height below is given for.
            ArrayList<String> transferItems = new ArrayList<String>(directory);
            foundNumbersAdapter = new FoundNumberArrayAdapter(getContext(),
                    R.layout.item_found_number, transferItems);

            for (int i = 0; i < directory.size(); i++) {
                foundNumbersAdapter.add(directory.get(i));
            }

            foundNumbersListView.setAdapter(foundNumbersAdapter);


            // Each found-number row gets 62dp; e.g. 2 numbers at density 2.0 give 2 * 124 = 248
            // px.
            int padding_in_dp = 62;
            final float scale = getResources().getDisplayMetrics().density;
            //convert the DP into pixel
            int pixel =  (int)(padding_in_dp * scale + 0.5f);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, directory.size() * pixel
            );

            foundNumbersListView.setLayoutParams(params);
        }

        // Applied after the scan so the dashed forms replace the raw values set in onLoadFinished.
        if (formattedCustomerNumber != null) {
            phonenumberTextView.setText(formattedCustomerNumber);
        }

        if (formattedContactNumber != null) {
            contactPhonenumberTextView.setText(formattedContactNumber);
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * The call's stored row, read directly for the warranty card.
     */
    protected Cursor getCallCursor(String callId) {
        return new ServiceCallTable(getContext()).getServiceCallCursor(callId);
    }


    /**
     * The menu belongs to CallDetail, so this fragment must be hosted by it.
     */
    protected void refreshMenu(String statusId) {
        ((CallDetail) getActivity()).refreshMenu(statusId);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            // 461 is the request code used by checkForCallPermissions. After a grant this dials
            // the number that was tapped.
            case 461:
                // An empty results array, as delivered for an interrupted request, is treated as a
                // denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // The number that checkForCallPermissions stored before it asked.
                    String phonenumberText = mNumberToDial;
                    try {
                        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                        phoneIntent.setData(Uri.parse("tel:" + phonenumberText));
                        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // ACTION_CALL needs CALL_PHONE, so the permission is checked again; if it
                        // is missing, this returns without a message.
                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        startActivity(phoneIntent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getResources().getString(
                                R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(
                            R.string.result_call_permission_denied), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                // Other request codes go to the base Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }


    private void callCustomer(String _customerNumber) {
        // Null, empty and "N/A" in any case count as no number and only show a toast.
        if (_customerNumber != null && _customerNumber.length() != 0 && !(_customerNumber.equalsIgnoreCase("N/A"))) {
            // From Lollipop on, each dial goes through the permission flow. Earlier versions dial
            // directly, but only if CALL_PHONE is already held; otherwise they return silently.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkForCallPermissions(_customerNumber);
            } else {
                try {
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL);
                    phoneIntent.setData(Uri.parse("tel:" + _customerNumber));
                    phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    startActivity(phoneIntent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_customers_phone_number_is_not_available), Toast.LENGTH_SHORT).show();
        }
    }


    private void checkForCallPermissions(String _customerNumber) {
        // Stored before any request so that onRequestPermissionsResult knows what to dial after
        // the grant.
        mNumberToDial = _customerNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, an OK/Cancel dialog comes first and only OK makes the
                // request; otherwise the request is made directly. Cancel leaves the number stored
                // but dials nothing.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    showMessageOKCancel(getResources().getString(R.string.msg_you_need_to_allow_access_to_dial),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                                            461);
                                }
                            });

                    return;
                }

                requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                        461);
                return;
            }
        }

        // Reached only when the permission is already held; any exception from startActivity, such
        // as no app handling the call, becomes a toast.
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:" + _customerNumber));
            startActivity(phoneIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
        }
    }


    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Cancel has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, okListener)
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }
}
