/*
 * Shows one part's details, passed in as intent extras, and lists the places that stock it,
 * fetched in two asynchronous steps. onCreate fills the header from the extras, looks up the
 * active service call id and starts a techs request. onTaskCompleted is called back once per
 * request: the first time it builds a Part and starts the part-location request, the second time
 * it reads quantity, price and serialized flag from the marker row and loads the location list.
 * Tapping a row opens a transaction screen for a result, and a result of 451 is passed back to the
 * caller, which also closes this screen. Tapping a location icon either dials a tech, after a
 * CALL_PHONE permission check that uses request code 461, or opens a maps query once the user
 * confirms.
 */
package com.melbeno.forza;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.adapter.PartLocationCursorAdapter;
import com.melbeno.forza.database.PartLocationTable;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.handler.PartLocationHandler;
import com.melbeno.forza.handler.TechsHandler;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.model.ServiceCall;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

public class PartSearchDetail extends AppCompatActivity implements
        OnTaskCompleted,
        PartLocationCursorAdapter.PartLocationAdapterInterface
{

    public final static String TAG = "PartSearchDetail";

    public final static String PASSED_PART_IS_SERIALIZED = "part_serialized";
    public final static String PASSED_PART_NUMBER = "part_number";
    public final static String PASSED_PART_DESCRIPTION = "part_description";
    /**
     * Callers must pass these exact constants; the vendor key has a space where the other keys use
     * an underscore, so writing it out by hand would not match.
     */
    public final static String PASSED_PART_VENDOR = "part vendor";
    public final static String PASSED_PART_QUANTITY = "part_quantity";
    public final static String PASSED_PART_PRICE = "part_price";


    private PartLocationCursorAdapter mAdapter;

    /**
     * Stays null when there is no active call or the lookup fails, and becomes "" when the active
     * call has an empty id. It is handed to PartLocationHandler in the first callback.
     */
    private String mActiveCallId;
    /**
     * Starts from the intent extra and is replaced by the marker row's Serialized column in the
     * second callback.
     */
    private boolean mIsSerialized;
    /**
     * Both requests report to the same onTaskCompleted, so this flag tells the techs reply (false)
     * apart from the locations reply (true).
     */
    private boolean mTechsLoaded;
    private TextView partNumberText;
    private TextView partDescriptionText;
    private TextView partVendorText;
    private TextView partQuantityText;
    private TextView partPriceText;
    private ListView mListView;
    private TextView emptyLabel;
    private LinearLayout partInfoPanel;
    /**
     * Kept so the home button can cancel whichever request is still pending.
     */
    private AsyncRequest mTechTask, mLocationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_search_detail);
        ForzaApp.setCurrentActivity(this);
        setTitle(R.string.title_inventory_summary);

        mIsSerialized = getIntent().getBooleanExtra(PASSED_PART_IS_SERIALIZED, false);

        try
        {
            // Get active call id if there's one.
            ServiceCallTable callTable = new ServiceCallTable(this);
            Cursor currentCallCursor = callTable.getActiveCall();
            // An empty cursor leaves mActiveCallId null, which is a different value from the ""
            // used for a call whose id is blank.
            if (currentCallCursor != null && currentCallCursor.getCount() > 0) {
                ServiceCall sCall = callTable.getServiceCallModelFromCursor(currentCallCursor);
                mActiveCallId = TextUtils.isEmpty(sCall.callID) ? "" : sCall.callID;
            }
            if (currentCallCursor != null)
                currentCallCursor.close();
        }
        catch (Exception exp) {
            // A failure is only logged, and the screen goes on with a null call id.
            SystemLog.LogException(TAG, "Unable to get active call id while looking for part locations.", exp);
        }

        partNumberText = (TextView) findViewById(R.id.part_number_text);
        partDescriptionText = (TextView) findViewById(R.id.part_description_text);
        partVendorText = (TextView) findViewById(R.id.part_vendor_text);
        partQuantityText = (TextView) findViewById(R.id.part_quantity_text);
        partPriceText = (TextView) findViewById(R.id.part_price_text);
        emptyLabel = (TextView) findViewById(R.id.part_search_detail_fetch_notice);

        // These header texts are read back in the first callback to build the Part sent to the
        // server, so they must be set before the techs request is started.
        partNumberText.setText(getIntent().getStringExtra(PASSED_PART_NUMBER));
        partDescriptionText.setText(getIntent().getStringExtra(PASSED_PART_DESCRIPTION));
        partVendorText.setText(getIntent().getStringExtra(PASSED_PART_VENDOR));

        partInfoPanel = (LinearLayout) findViewById(R.id.part_info_panel);

        // Allow animations?
        PreferenceHelper helper = new PreferenceHelper(this);
        if (helper.isAllowAnimations()) {
            Animation parentAnimation = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            partInfoPanel.setAnimation(parentAnimation);
            partInfoPanel.animate();
            parentAnimation.start();

            Animation labelAnimation = AnimationUtils.loadAnimation(this, R.anim.hover);
            emptyLabel.setAnimation(labelAnimation);
            emptyLabel.animate();
            labelAnimation.start();
        }

        // The adapter starts with no cursor, so the list stays empty until the second callback.
        // The serialized flag is a constructor argument, so that callback builds a new adapter
        // once the server's value is known.
        mAdapter = new PartLocationCursorAdapter(this, this, null, mIsSerialized, R.layout.item_part_location_part_search);

        mListView = (ListView) findViewById(R.id.part_detail_location_list);
        mListView.setAdapter(mAdapter);

        // Set flag to know when parts response gets back
        mTechsLoaded = false;

        // Fetch techs first; part locations are requested once they arrive.
        mTechTask = new AsyncRequest(new TechsHandler(), PartSearchDetail.this);
        // onTaskCompleted does not check the status argument, so the location request follows
        // whether or not the techs fetch succeeded.
        mTechTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the adapter's transition state
        if (mAdapter != null) {
            mAdapter.setInTransition(false);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_part_search_detail, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both pending requests are cancelled before the screen closes.
        if (id == android.R.id.home) {
            // If there's a task present
            if (mTechTask != null)
                mTechTask.cancel(true);

            if (mLocationTask != null)
                mLocationTask.cancel(true);

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The first call starts the location request and returns. Every later call refreshes the
     * header from the marker row and reloads the location list.
     */
    @Override
    public void onTaskCompleted(boolean status) {

        // If first pass, then Techs have been fetched, so get part locations.
        if (!mTechsLoaded) {

            // Set flag to inform this is second pass
            mTechsLoaded = true;

            // Get Markers of PartLocations
            Part part = new Part();
            part.setItemCode(partNumberText.getText().toString());
            part.setVendorNumber(partVendorText.getText().toString());
            part.setDescription(partDescriptionText.getText().toString());

            // The price extra is expected to be a currency string with a one-character symbol in
            // front, e.g. "$12.50" becomes "12.50" and then 12.5. A null, empty or "0" price is
            // logged and sent as 0. Any other text that Double.parseDouble cannot read once the
            // first character is dropped throws here, outside any try block.
            String priceStr = getIntent().getStringExtra(PASSED_PART_PRICE);

            if (TextUtils.isEmpty(priceStr) || (priceStr.equals("0"))) {
                priceStr = "0";
                SystemLog.LogError(TAG, "Unable to parse price value at Part Locations. Price:" + priceStr);
            }
            else {
                priceStr = priceStr.substring(1, priceStr.length()); // parse the $
            }
            part.setPrice(Double.parseDouble(priceStr));

            PartLocationHandler partLocTask =
                    new PartLocationHandler(partNumberText.getText().toString(),
                            part, ForzaApp.fCurrentLocation, mActiveCallId);

            mLocationTask = new AsyncRequest(partLocTask, PartSearchDetail.this);
            mLocationTask.execute();

            // Without this return, the second-pass code would run against marker data that has not
            // been fetched yet.
            return;
        }

        try {
            // Set quantity, price and serialized flag from the marker part table
            String quantityStr = "", priceStr = "", serializedStr = "";
            Cursor markerCursor = PartLocationTable.getMarkerPartLocationCursor();
            try {
                // If the marker cursor is null or empty, the exception this raises is logged by
                // the outer catch, and the header keeps its earlier values and the adapter is not
                // replaced.
                markerCursor.moveToFirst();
                // Columns are matched by name without regard to case, so their order does not
                // matter, and any other columns are ignored.
                for (int i = 0; i < markerCursor.getColumnCount(); i++) {
                    String colName = markerCursor.getColumnName(i);
                    String colVal = markerCursor.getString(i);
                    if (colName.equalsIgnoreCase("Price"))
                        priceStr = colVal;
                    else if (colName.equalsIgnoreCase("Qty"))
                        quantityStr = colVal;
                    else if (colName.equalsIgnoreCase("Serialized"))
                        serializedStr = colVal;
                }
            } finally {
                markerCursor.close();
            }

            partQuantityText.setText(quantityStr);

            // Only "Y", in any case, marks the part as serialized. An empty value or any other
            // text gives false.
            mIsSerialized = (TextUtils.isEmpty(serializedStr)||(!serializedStr.equalsIgnoreCase("Y")))
                    ? false
                    : true;
            mAdapter = new PartLocationCursorAdapter(this, this, null, mIsSerialized, R.layout.item_part_location_part_search);
            mListView.setAdapter(mAdapter);

            // This runs after the quantity and the new adapter are already applied, so if the
            // price does not parse (for example an empty string), only the price text is left
            // unchanged.
            partPriceText.setText(StringHelper.getCurrencyFromDouble(Double.parseDouble(priceStr)));


        } catch (Exception exp) {
            SystemLog.LogException(TAG, "Unable to update part location part info.", exp);
        }

        PreferenceHelper helper = new PreferenceHelper(this);
        if (helper.isAllowAnimations())
        {
            Animation priceAnimation = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            partPriceText.setAnimation(priceAnimation);
            partPriceText.animate();
            priceAnimation.start();

            Animation quantityAnimation = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            partQuantityText.setAnimation(quantityAnimation);
            partQuantityText.animate();
            quantityAnimation.start();
        }

        // Runs even when the marker block failed, filling whichever adapter is current with the
        // stored location rows.
        mAdapter.changeCursor(PartLocationTable.getPartLocationList());
        mAdapter.notifyDataSetChanged();

        // With no rows, the label stays visible and shows the server message. Otherwise its hover
        // animation is cleared before it is hidden.
        if (mListView.getCount() == 0) {
            emptyLabel.setText(R.string.msg_unable_to_contact_server);
        }
        else {
            emptyLabel.clearAnimation();
            emptyLabel.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If result code is 451, a transaction was completed.
        if (resultCode == 451) {
            // Back to invoker activity
            setResult(resultCode);
            finish();
        }
    }


    @Override
    public void partLocationSelected(Intent requestIntent) {
        // The request code is 0, and onActivityResult ignores it.
        startActivityForResult(requestIntent, 0);
    }



    /**
     * The permission callback comes later and has no access to the number, so the number is kept
     * here for it.
     */
    private String mTechPhoneNumber;

    @Override
    public void locationIconSelected(boolean toCallTech, final String fullAddress) {

        // toCallTech means fullAddress holds a phone number. Otherwise it holds a street address
        // for maps.
        if (TextUtils.isEmpty(fullAddress)) {
            // Do not do anything
            return;
        }
        if (toCallTech) {
            mTechPhoneNumber = fullAddress;
            callWithPhoneNumber(fullAddress);
        }
        else {
            // Build confirm dialog
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.msg_ask_to_go_to_maps_app);
            alert.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The address is encoded into the geo query. Maps is launched
                    // only if that app can handle the intent, and otherwise nothing happens.
                    Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(fullAddress));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

            // A null listener means Cancel only dismisses the dialog.
            alert.setNegativeButton(R.string.button_cancel,null);
            alert.show();
        }

    }

    private void callWithPhoneNumber(String number) {
        // A missing number, or "N/A" in any case, shows a toast instead of dialing.
        if (TextUtils.isEmpty(number) || (number.equalsIgnoreCase("N/A"))) {
            Toast.makeText(this,
                    getResources().getString(R.string.msg_phone_number_is_not_available), Toast.LENGTH_SHORT).show();

            return;
        }

        // Below API 23 the permission is granted at install and checkSelfPermission does not exist.
        int hasCallPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? checkSelfPermission(Manifest.permission.CALL_PHONE) : PackageManager.PERMISSION_GRANTED;

        if (hasCallPermission != PackageManager.PERMISSION_GRANTED) {

            // This returns false on a first request and after "don't ask again", and true after an
            // earlier denial. In the first case an explanation is shown and the permission is
            // requested only from its OK button. In the second the request is made at once. Below
            // API 23 this branch is not reached, because the permission counts as granted.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                showMessageOKCancel(getResources().getString(R.string.msg_you_need_to_allow_access_to_dial),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 461 must match the code checked in onRequestPermissionsResult.
                                requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                                        461);
                            }
                        });
                return;
            }
            requestPermissions(new String[] {Manifest.permission.CALL_PHONE},
                    461);

        }
        else {
            // ACTION_CALL places the call at once and depends on CALL_PHONE being granted, which
            // this branch has just confirmed.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our original CALL_PHONE request
        if (requestCode == 461) {
            // An empty result array, which is what an interrupted request gives, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + mTechPhoneNumber));
                startActivity(intent);
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.result_call_permission_denied), Toast.LENGTH_SHORT).show();
            }

        } else {
            // Request codes other than 461 are handed on unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Cancel only dismisses the dialog. The caller returns right after showing it, so the
     * permission request happens only through okListener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
    {
        new androidx.appcompat.app.AlertDialog.Builder(PartSearchDetail.this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, okListener)
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

}
