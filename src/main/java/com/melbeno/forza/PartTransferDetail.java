/*
 * Shows one part transfer's details, passed in as intent extras, and lets the user act on it from
 * the options menu. onCreate reads the extras into fields and views, and onCreateOptionsMenu shows
 * only the menu items that match the allowed-action code. performMenuSelection records the chosen
 * action in mActionTaken and usually enqueues a PartTransferUpdateHandler carrying the transfer
 * number, a serial (empty unless a serialized part is being completed) and a one-letter code.
 * Serialized completions get the serial from typed input in fetchEnteredSerial or from a barcode
 * scan returned through onActivityResult. processResponse then turns mActionTaken into the result
 * code for the caller and, on success, drops the transfer from PartTransferListTable for most
 * actions and closes the screen.
 */
package com.melbeno.forza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.melbeno.forza.database.PartTransferListTable;
import com.melbeno.forza.handler.PartTransferUpdateHandler;
import com.melbeno.forza.transport.RequestQueue;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.TimeHelper;

public class PartTransferDetail extends AppCompatActivity
{
    private TextView partNumberTextView;
    private TextView partQuantityTextView;
    private TextView transferNumberTextView;
    private TextView transferStatusTextView;
    private TextView transferDateTextView;
    private TextView transferNoteTextView;
    private TextView transferMessageTextView;
    private TextView cardViewTitleTextView;
    private TextView noteTextView;
    private LinearLayout panel;

    /**
     * Keys of the intent extras the caller must supply; PASSED_PART_ACTION carries one of the
     * CAN_* codes below, and a missing value reads as 0.
     */
    public static final String PASSED_PART_ACTION = "part_action";
    public static final String PASSED_PART_NUMBER = "part_number";
    public static final String PASSED_PART_QUANTITY = "part_quantity";
    public static final String PASSED_TRANSFER_NUMBER = "transfer_number";
    public static final String PASSED_STATUS = "transfer_status";
    public static final String PASSED_PART_IS_SERIALIZED = "part_is_serialized";
    public static final String PASSED_TRANSFER_DATE = "transfer_date";
    public static final String PASSED_TRANSFER_NOTE = "transfer_note";
    public static final String PASSED_PART_TRANSFER_MESSAGE = "part_transfer_message";
    /**
     * A transfer note equal to this text, ignoring case, marks the transfer as a tech transfer
     * rather than a warehouse transfer.
     */
    public static final String EXTRA_NULL_TECH_TRANSFER = "null tech transfer";

    /**
     * Allowed-action codes: each selects which options-menu items onCreateOptionsMenu makes
     * visible.
     */
    public static final int CAN_CANCEL_TRANSFER = 1;
    public static final int CAN_REMOVE_TRANSFER = 2;
    public static final int CAN_APPROVE_OR_DENY_TECH_TRANSFER = 3;
    public static final int CAN_DENY_TRANSFER = 4;
    public static final int CAN_COMPLETE_TRANSFER = 5;
    public static final int CAN_COMPLETE_OR_CANCEL_TRANSFER = 6;
    public static final int CAN_CONFIRM_DENIED_TRANSFER = 7;
    public static final int CAN_CONFIRM_CANCELLED_TRANSFER = 8;
    public static final int CAN_CONFIRM_COMPLETED_TRANSFER = 9;
    public static final int CAN_CONFIRM_WAREHOUSE_CANCELLED=10;

    /*DIFFERENT MENU SELECTIONS RETURN CODES*/
    public static final int REQUEST_WAS_CANCELLED = 100;
    /**
     * Besides its own menu item, this code is also the result set by processResponse after any
     * successful action in its switch.
     */
    public static final int REQUEST_WAS_REMOVED = 101;
    public static final int REQUEST_WAS_APPROVED = 102;
    public static final int REQUEST_WAS_DENIED = 103;
    public static final int REQUEST_WAS_COMPLETED = 104;
    public static final int DENIED_REQUEST_CONFIRMED = 105;
    public static final int CANCELLED_REQUEST_CONFIRMED = 106;
    public static final int COMPLETED_REQUEST_CONFIRMED = 107;

    /**
     * CAN_* code read from the intent; it is fixed for the life of the activity.
     */
    private int mAllowedAction;
    /**
     * REQUEST_* code of the last menu action chosen, or 0 before any choice; processResponse reads
     * it, so it must be set before the update request is enqueued.
     */
    private int mActionTaken;

    /**
     * True unless the note matches EXTRA_NULL_TECH_TRANSFER; it decides the card title, which
     * complete item is shown and which cancel code is sent.
     */
    private boolean mIsWarehouseTransfer;
    /**
     * When true, completing needs a serial number, either typed in or scanned.
     */
    private boolean mIsSerialized;

    /**
     * Sent with every update request; it is read from the same extra that processResponse and the
     * remove branch pass to PartTransferListTable.
     */
    private String mTransferNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_transfer_detail);

        //set current Activity for application
        ForzaApp.setCurrentActivity(this);

        //action allowed is one of CAN_COMPLETE_TRANSFER, CAN_APPROVE_OR_DENY_TECH_TRANSFER, etc
        mAllowedAction = getIntent().getIntExtra(PASSED_PART_ACTION, 0);
        // Any missing string extra comes back as null; the views later simply show nothing for it.
        mTransferNumber = getIntent().getStringExtra(PASSED_TRANSFER_NUMBER);
        mIsSerialized = getIntent().getBooleanExtra(PASSED_PART_IS_SERIALIZED, false);
        String transferStatus = getIntent().getStringExtra(PASSED_STATUS);

        /*
         * Traditional findViewById methods
         * */
        noteTextView = findViewById(R.id.note_label);
        panel = findViewById(R.id.transfer_detail_panel);
        partNumberTextView = findViewById(R.id.transfer_detail_item);
        partQuantityTextView = findViewById(R.id.transfer_detail_quantity);
        transferStatusTextView = findViewById(R.id.transfer_detail_status);
        transferNumberTextView = findViewById(R.id.transfer_detail_number);
        transferDateTextView = findViewById(R.id.transfer_detail_date);
        transferMessageTextView = findViewById(R.id.transfer_message);
        transferNoteTextView = findViewById(R.id.transfer_detail_note);
        cardViewTitleTextView = findViewById(R.id.part_transfer_detail_card_title);

        /************************************************************************************************
         * hide the note field and show appropriate card title if this is a tech transfer and not a
         * warehouse transfer
         ************************************************************************************************/

        mIsWarehouseTransfer = true;
        String transferNote = getIntent().getStringExtra(PASSED_TRANSFER_NOTE);
        if(!TextUtils.isEmpty(transferNote))
        {
            // Only this exact marker, in any letter case, makes it a tech transfer; any other
            // non-empty note is shown as it is.
            if (transferNote.equalsIgnoreCase(EXTRA_NULL_TECH_TRANSFER))
            {
                transferNoteTextView.setVisibility(View.GONE);
                noteTextView.setVisibility(View.GONE);
                mIsWarehouseTransfer = false;
            }
        }
        // An empty or missing note hides both the label and the value but still leaves the
        // transfer counted as a warehouse transfer.
        if(TextUtils.isEmpty(transferNote))
        {
            transferNoteTextView.setVisibility(View.GONE);
            noteTextView.setVisibility(View.GONE);
        }

        partNumberTextView.setText(getIntent().getStringExtra(PASSED_PART_NUMBER));
        partQuantityTextView.setText(getIntent().getStringExtra(PASSED_PART_QUANTITY));
        transferStatusTextView.setText(transferStatus);
        transferNumberTextView.setText(getIntent().getStringExtra(PASSED_TRANSFER_NUMBER));
        transferMessageTextView.setText(getIntent().getStringExtra(PASSED_PART_TRANSFER_MESSAGE));
        transferNoteTextView.setText(transferNote);

        // The title follows mIsWarehouseTransfer, so a tech transfer gets the tech title even
        // though its note views are hidden.
        cardViewTitleTextView.setText((mIsWarehouseTransfer) ? getString(R.string.transfer_request_card_title_warehouse) : getString(R.string.transfer_request_card_title_tech));


        PreferenceHelper pHelper = new PreferenceHelper(this);
        // Animations run only when the user preference allows them; the same helper is checked
        // again for the panel animation below.
        if(pHelper.isAllowAnimations())
        {
            //hover animation
            Animation a = AnimationUtils.loadAnimation(this, R.anim.hover);
            transferMessageTextView.setAnimation(a);
            transferMessageTextView.animate();
            a.start();
        }



        //get raw transfer date from intent
        String timeString = TimeHelper.getDateAndTimeDisplayString(TimeHelper.getMillisFromSAPDate(getIntent().getStringExtra(PASSED_TRANSFER_DATE)));
        // Keeps everything after the first eight characters of the display string, so the string
        // must be at least eight characters long or substring throws.
        String formattedDate = timeString.substring(8, timeString.length());
        transferDateTextView.setText(formattedDate);

        setTitle(getResources().getString(R.string.title_transfer_detail));

        if(pHelper.isAllowAnimations())
        {
            //grow animation
            Animation a = AnimationUtils.loadAnimation(this, R.anim.grow);
            panel.setAnimation(a);
            panel.animate();
            a.start();

            AnimationUtils.loadAnimation(this, R.anim.grow).start();
            AnimationUtils.loadAnimation(this, R.anim.grow).start();
        }

    }


    /**
     * Takes the outcome of the update request and relies on mActionTaken having been set by
     * performMenuSelection first.
     */
    public void processResponse(boolean success)
    {
        //if running from PartTransfer list, send info back
        setResult(mActionTaken);

        // On failure the activity stays open with the raw action code as its result, so the user
        // can try again.
        if(success)
        {
            //if running from PartTransferDetail, set the action performed result
            //so we know what task to run at the PartTransfer list
            switch (mActionTaken)
            {
                // Each of these successful actions takes the transfer out of the local list and
                // reports REQUEST_WAS_REMOVED, which replaces the code set above;
                // REQUEST_WAS_APPROVED is not listed, so an approval finishes with its own code as
                // the result.
                case REQUEST_WAS_REMOVED:
                case DENIED_REQUEST_CONFIRMED:
                case COMPLETED_REQUEST_CONFIRMED:
                case REQUEST_WAS_CANCELLED:
                case CANCELLED_REQUEST_CONFIRMED:
                case REQUEST_WAS_DENIED:
                case REQUEST_WAS_COMPLETED:
                    PartTransferListTable.removeElement(getIntent().getStringExtra(PASSED_TRANSFER_NUMBER));
                    setResult(REQUEST_WAS_REMOVED);
                    break;
            }
            // Any success closes the screen, including actions that the switch does not match.
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_part_transfer_detail, menu);
        // Stays null when mAllowedAction matches no branch, for example the default 0, so no
        // action item is made visible.
        MenuItem item = null;

        //shows menu selection based on allowed action
        if(mAllowedAction==CAN_CANCEL_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_cancel_transfer);
        }
        else if(mAllowedAction==CAN_DENY_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_deny_transfer);
        }
        else if(mAllowedAction==CAN_REMOVE_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_remove_transfer);
        }
        else if(mAllowedAction==CAN_APPROVE_OR_DENY_TECH_TRANSFER)
        {
            // Approve-or-deny shows two items: deny is made visible here, and approve is made
            // visible by the shared step at the end.
            item = menu.findItem(R.id.part_transfer_detail_deny_transfer);
            item.setVisible(true);
            item = menu.findItem(R.id.part_transfer_detail_approve_transfer);
        }
        else if(mAllowedAction==CAN_COMPLETE_TRANSFER)
        {
            // Warehouse and tech transfers use different complete items, and each sends a
            // different update code in performMenuSelection.
            if(mIsWarehouseTransfer)
            {
                item = menu.findItem(R.id.part_transfer_detail_complete_w_transfer);
            }
            else
            {
                item = menu.findItem(R.id.part_transfer_detail_complete_transfer);
            }

        }
        else if(mAllowedAction==CAN_COMPLETE_OR_CANCEL_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_complete_transfer);
            // Cancel is made visible here directly, because the shared step at the end only
            // handles the complete item.
            menu.findItem(R.id.part_transfer_detail_cancel_transfer).setVisible(true);
        }
        else if(mAllowedAction==CAN_CONFIRM_DENIED_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_confirm_denied);
        }
        else if(mAllowedAction==CAN_CONFIRM_CANCELLED_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_confirm_cancelled);
        }
        else if(mAllowedAction==CAN_CONFIRM_COMPLETED_TRANSFER)
        {
            item = menu.findItem(R.id.part_transfer_detail_confirm_completed);
        }
        else if(mAllowedAction==CAN_CONFIRM_WAREHOUSE_CANCELLED)
        {
            item = menu.findItem(R.id.part_transfer_detail_confirm_cancelled_warehouse);
        }

        if(item != null)
        {
            //make the selected menu item visible
            item.setVisible(true);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == android.R.id.home) {
            // Going back this way leaves the result unset, so the caller sees no action taken.
            finish();
            return true;
        }
        // Every other item is handled here before the default processing in the superclass.
        performMenuSelection(item.getItemId());
        return super.onOptionsItemSelected(item);
    }


    void performMenuSelection(int id){

        // Remove is handled locally: no update request is sent, the transfer is dropped from the
        // table, and the screen closes at once without going through processResponse.
        if( id == R.id.part_transfer_detail_remove_transfer ){

            mActionTaken = REQUEST_WAS_REMOVED;
            //removes the item from the database so it 
            //can be updated by a pull request from PartTransferList
            PartTransferListTable.removeElement(getIntent().getStringExtra(PASSED_TRANSFER_NUMBER));
            setResult(REQUEST_WAS_REMOVED);
            finish();
        }
        else if(id == R.id.part_transfer_detail_cancel_transfer) {

            //NOTE: cancel request with no serial, 'v' action for warehouse and 'x' action otherwise

            mActionTaken = REQUEST_WAS_CANCELLED;
            // Only this branch passes true as the last handler argument, and it also sends a
            // different code than a tech cancel.
            if(mIsWarehouseTransfer)
            {
                //send different update if it is a warehouse request
                PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "v", true);
                RequestQueue.getInstance().enqueue(req);
            }
            else
            {
                PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "x", false);
                RequestQueue.getInstance().enqueue(req);
            }

        }
        else if(id == R.id.part_transfer_detail_approve_transfer) {

            mActionTaken = REQUEST_WAS_APPROVED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "A", false);
            RequestQueue.getInstance().enqueue(req);

        }
        else if(id == R.id.part_transfer_detail_deny_transfer){

            mActionTaken = REQUEST_WAS_DENIED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "d", false);
            RequestQueue.getInstance().enqueue(req);

        }
        else if(id == R.id.part_transfer_detail_confirm_cancelled){

            mActionTaken = CANCELLED_REQUEST_CONFIRMED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "X", false);
            RequestQueue.getInstance().enqueue(req);

        }
        else if(id == R.id.part_transfer_detail_confirm_denied){

            mActionTaken = DENIED_REQUEST_CONFIRMED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "D", false);
            RequestQueue.getInstance().enqueue(req);

        }
        else if(id == R.id.part_transfer_detail_complete_transfer) {

            mActionTaken = REQUEST_WAS_COMPLETED;

            // Unserialized parts complete at once with an empty serial; serialized parts first ask
            // for a serial, and no request is sent until one is supplied.
            if (!mIsSerialized) {

                /* item is not serialized, so we can complete with no additional work on user side */

                PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "c", false);
                RequestQueue.getInstance().enqueue(req);

            }
            else {

                /* item IS serialized, so prompt user for how they want to get serial (by scanning or manually typing) */

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_please_enter_a_serial_number );
                // Type in opens fetchEnteredSerial's text dialog; Scan starts a barcode scan whose
                // result comes back through onActivityResult.
                builder.setPositiveButton(R.string.button_type_in, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        fetchEnteredSerial();

                    }
                });
                builder.setNegativeButton(R.string.button_scan, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // creates instance of the zxing integrator class
                        IntentIntegrator scanIntegrator = new IntentIntegrator(PartTransferDetail.this);
                        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        scanIntegrator.setPrompt(getResources().getString(R.string.msg_please_scan_barcode_to_complete_transfer));
                        // Asks the scanner for camera 0.
                        scanIntegrator.setCameraId(0);
                        scanIntegrator.initiateScan();


                    }
                });
                builder.show();
            }

        }
        else if( id == R.id.part_transfer_detail_complete_w_transfer )
        {
            // The warehouse complete never asks for a serial, even when mIsSerialized is true.
            mActionTaken = REQUEST_WAS_COMPLETED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "z", false);
            RequestQueue.getInstance().enqueue(req);
        }
        else if(id == R.id.part_transfer_detail_confirm_completed){

            mActionTaken = COMPLETED_REQUEST_CONFIRMED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "C", false);
            RequestQueue.getInstance().enqueue(req);

        }
        else if( id == R.id.part_transfer_detail_confirm_cancelled_warehouse)
        {
            // Confirming a warehouse cancellation records REQUEST_WAS_CANCELLED, so
            // processResponse handles it the same way as a cancel.
            mActionTaken = REQUEST_WAS_CANCELLED;
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, "", "V", false);
            RequestQueue.getInstance().enqueue(req);
        }



    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request code is not checked, so any result that is OK while the part is serialized
        // is treated as a scan result; a cancelled scan sends nothing.
        if(resultCode==Activity.RESULT_OK && mIsSerialized) {

            // returns a barcode scan result (should be serial #)
            String result = intent.getStringExtra(getResources().getString(R.string.BARCODE_CONTENT_DATA_ID));
            // Uses the same code as a typed serial, so a scanned completion reaches
            // processResponse as REQUEST_WAS_COMPLETED.
            PartTransferUpdateHandler req = new PartTransferUpdateHandler(this, mTransferNumber, result, "c", false);
            RequestQueue.getInstance().enqueue(req);

        }
    }


    /**
     * Builds a dialog holding one text field. Send enqueues a completion with the trimmed serial,
     * and Cancel does nothing, so mActionTaken stays REQUEST_WAS_COMPLETED but no request is made.
     */
    void fetchEnteredSerial() {

        // prompt user to type the associated serial # for the involved item
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.title_complete_transfer);
        dialog.setMessage(R.string.msg_please_type_in_associated_serial_to_complete_transfer);

        final EditText serialEditText = new EditText(this);
        serialEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        serialEditText.setHint(R.string.hint_type_in_serial_number);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The padding is in pixels, so its visible size depends on screen density.
        layout.setPadding(80, 80, 80, 80);
        layout.addView(serialEditText);

        dialog.setView(layout);

        dialog.setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The input is trimmed first, so a serial made only of spaces, such as "  ",
                // becomes empty and is rejected.
                String enteredSerial = serialEditText.getText().toString().trim();

                if(enteredSerial != null && enteredSerial.length() >= 1 && !enteredSerial.equalsIgnoreCase("")) {

                    PartTransferUpdateHandler req = new PartTransferUpdateHandler(PartTransferDetail.this, mTransferNumber, enteredSerial, "c", false);
                    RequestQueue.getInstance().enqueue(req);
                }
                else{

                    // A rejected serial only shows a toast; the dialog still closes, and the user
                    // must choose complete again to retry.
                    String errorMsg = PartTransferDetail.this.getResources().getString(R.string.msg_invalid_serial_entered_cannot_complete_transfer);
                    Toast.makeText(PartTransferDetail.this, errorMsg, Toast.LENGTH_LONG).show();
                }

            }
        });

        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //do nothing
            }
        });

        dialog.show();
    }



}
