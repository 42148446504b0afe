/*
 * Shows one technician's details, passed in as intent extras, plus a status and customer block
 * read from a stored status record, and lets the user call, copy the number, add a contact or open
 * a text message. onCreate fills the views, draws the stored record through refreshLayouts, then
 * starts an AsyncRequest whose completion calls onTaskCompleted, which runs refreshLayouts again
 * to pick up what the request stored. Calls, contact inserts and messages go through
 * runtime-permission flows. Each flow asks with a request code, and onRequestPermissionsResult
 * resumes the action matching that code. The call flow keeps the tapped number in mNumberToDial
 * until the result arrives.
 */
package com.melbeno.forza;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.melbeno.forza.database.TechStatusRecordTable;
import com.melbeno.forza.handler.TechStatusHandler;
import com.melbeno.forza.model.TechStatusRecord;
import com.melbeno.forza.transport.AsyncRequest;
import com.melbeno.forza.transport.OnTaskCompleted;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;

import java.util.ArrayList;

/**
 * Implements OnTaskCompleted so that the AsyncRequest started in onCreate can report back to this
 * activity when the status request ends.
 */
public class TechDetail extends AppCompatActivity implements OnTaskCompleted {

    public static final String TAG = "TechDetail";

    /**
     * Intent extra keys. Employee number, user number and branch are read with getIntExtra, so a
     * missing one is shown as -1. Phone and name parts are read as strings.
     */
    public static final String PASSED_EMPLOYEE_NUMBER = "tech_detail_employee_number";
    public static final String PASSED_USER_NUMBER = "tech_detail_user_number";
    public static final String PASSED_BRANCH = "tech_detail_branch";
    public static final String PASSED_PHONE = "tech_detail_phone";
    public static final String PASSED_FIRST_NAME = "tech_detail_first_name";
    public static final String PASSED_MIDDLE_NAME = "tech_detail_middle_name";
    public static final String PASSED_LAST_NAME = "tech_detail_last_name";

    private TextView fullNameTextView;
    private TextView phoneTextView;
    private TextView employeeNumberTextView;
    private TextView userNumberTextView;
    private TextView branchTextView;
    private TextView statusTextView;
    private TextView customerNameTextView;
    private TextView customerPhoneTextView;
    private TextView customerAddressTextView;

    /**
     * Each label is hidden together with, or instead of, its value view when that value is empty.
     */
    private TextView label_employeeNumberTextView;
    private TextView label_userNumberTextView;
    private TextView label_branchTextView;
    private TextView label_statusTextView;
    private TextView label_customerNameTextView;
    private TextView label_customerPhoneTextView;
    private TextView label_customerAddressTextView;

    /**
     * Employee number as a decimal string, or "-1" when the extra is missing. refreshLayouts
     * parses it back to an int for the table lookup, and it also keys the TechStatusHandler
     * request.
     */
    private String empID;
    private LinearLayout panel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tech_detail);
        ForzaApp.setCurrentActivity(this);
        setTitle(getResources().getString(R.string.title_tech_info));


        // String.valueOf turns the int extra into text, so a missing extra becomes "-1", not an
        // empty string.
        empID = String.valueOf(getIntent().getIntExtra(PASSED_EMPLOYEE_NUMBER, -1));

        // get our fields
        fullNameTextView = (TextView) findViewById(R.id.full_tech_name);
        phoneTextView = (TextView) findViewById(R.id.tech_detail_phone);
        employeeNumberTextView = (TextView) findViewById(R.id.tech_detail_employee_number);
        userNumberTextView = (TextView) findViewById(R.id.tech_detail_user_number);
        branchTextView = (TextView) findViewById(R.id.tech_detail_branch);
        statusTextView = (TextView) findViewById(R.id.t_status);
        customerAddressTextView = (TextView) findViewById(R.id.t_customerAddress);
        customerPhoneTextView = (TextView) findViewById(R.id.t_customerPhoneNumber);
        customerNameTextView = (TextView) findViewById(R.id.t_customerName);

        // get our labels
        label_branchTextView = (TextView) findViewById(R.id.tech_detail_branch_label);
        label_employeeNumberTextView = (TextView) findViewById(R.id.tech_detail_employee_number_label);
        label_userNumberTextView = (TextView) findViewById(R.id.tech_detail_user_number_label);
        label_statusTextView = (TextView) findViewById(R.id.tlabel_status);
        label_customerAddressTextView = (TextView) findViewById(R.id.tlabel_customerAddress);
        label_customerPhoneTextView = (TextView) findViewById(R.id.tlabel_customerPhoneNumber);
        label_customerNameTextView = (TextView) findViewById(R.id.tlabel_customerName);

        // set our fields
        employeeNumberTextView.setText(empID);
        // Concatenating with "" turns the int into text, for example 5123 becomes "5123".
        userNumberTextView.setText("" + getIntent().getIntExtra(PASSED_USER_NUMBER, -1));
        branchTextView.setText("" + getIntent().getIntExtra(PASSED_BRANCH, -1));
        phoneTextView.setText(StringHelper.formatPhoneNumber(getIntent().getStringExtra(PASSED_PHONE)));
        fullNameTextView.setText(getFullName());

        // Draws whatever status record is already stored, so the screen has content before the
        // request started below returns.
        refreshLayouts();

        // check for phone number
        if (phoneTextView.getText().toString() == null || phoneTextView.getText().toString().length() == 0) {
            phoneTextView.setText("N/A");
        }

        // Reads the shown text rather than the extra, so the number passed to makeCall is the
        // formatted one.
        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneTextView.getText().toString();
                if (phone == null || phone.length() == 0 || phone.equalsIgnoreCase("N/A")) {
                    String error = getResources().getString(R.string.msg_phone_number_is_not_available);
                    // With a shown name "Ana Ruiz", the toast reads "Ana Ruiz's " followed by the
                    // resource message.
                    error = fullNameTextView.getText().toString().trim() + "'s " + error;
                    Toast.makeText(TechDetail.this, error, Toast.LENGTH_SHORT).show();
                } else {
                    makeCall(phone);
                }
            }
        });

        // Acts only while the customer phone view is visible. refreshLayouts hides it when no
        // customer phone is stored.
        customerPhoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check for phone number
                if (customerPhoneTextView.getVisibility() != View.GONE
                        && customerPhoneTextView.getText().toString() != null) {
                    String phone = customerPhoneTextView.getText().toString();
                    if (phone == null || phone.length() == 0 || phone.equalsIgnoreCase("N/A")) {
                        Toast.makeText(TechDetail.this, getResources().getString(R.string.msg_invalid_customer_phone_number), Toast.LENGTH_SHORT).show();
                    } else {
                        makeCall(phone);
                    }
                }
            }
        });

        // check for empty labels

        if (branchTextView.getText().toString() == null || branchTextView.getText().toString().length() == 0) {
            label_branchTextView.setVisibility(View.GONE);
        }

        if (userNumberTextView.getText().toString() == null || userNumberTextView.getText().toString().length() == 0) {
            label_userNumberTextView.setVisibility(View.GONE);
        }
        if (employeeNumberTextView.getText().toString() == null || employeeNumberTextView.getText().toString().length() == 0) {
            label_employeeNumberTextView.setVisibility(View.GONE);
        }

        // animate, if set
        panel = (LinearLayout) findViewById(R.id.tech_detail_panel);
        // Reads the animation preference each time the screen is created. When animations are off,
        // the panel appears without the grow effect.
        PreferenceHelper prefsHelper = new PreferenceHelper(this);
        if (prefsHelper.isAllowAnimations()) {
            Animation grow = AnimationUtils.loadAnimation(this, R.anim.fast_grow);
            panel.setAnimation(grow);
            panel.animate();
            grow.start();
        }

        // Runs after all views are looked up, because the completion callback calls
        // refreshLayouts, which writes to them.
        new AsyncRequest(new TechStatusHandler(empID), this).execute();

    }

    /**
     * The success flag is not checked. refreshLayouts rereads the stored record either way, so
     * after a failed request the screen keeps showing the record stored before.
     */
    @Override
    public void onTaskCompleted(boolean success) {
        refreshLayouts();
    }

    /**
     * Copies the stored status record for empID into the status and customer fields, shows them,
     * then hides each field and its label when the field is empty. Any exception is logged and the
     * screen stays as it was.
     */
    private void refreshLayouts() {
        try {
            // Parses empID back into the int key the table lookup expects. A parse failure lands
            // in the catch below and leaves the views untouched.
            int empIdInt = Integer.parseInt(empID);
            TechStatusRecord rec = TechStatusRecordTable.getTechStatusRecord(empIdInt);
            if (rec != null) {
                statusTextView.setText(rec.getStatus());
                customerNameTextView.setText(rec.getCustomerName());
                customerPhoneTextView.setText(rec.getCustomerPhone());
                customerAddressTextView.setText(rec.getFullAddress());
                // Turns all eight views back on, because an earlier pass may have hidden them
                // while no record was stored. Without this, fields hidden on the first draw would
                // stay hidden after the request stores data.
                for (View v : new View[] {statusTextView, label_statusTextView, customerNameTextView, label_customerNameTextView,
                        customerPhoneTextView, label_customerPhoneTextView, customerAddressTextView, label_customerAddressTextView})
                    v.setVisibility(View.VISIBLE);
            }
            // When no record was found, these checks run on the text left from an earlier pass, so
            // the visibility of each field follows that text.
            if (TextUtils.isEmpty(statusTextView.getText().toString())) {
                statusTextView.setVisibility(View.GONE);
                label_statusTextView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(customerNameTextView.getText().toString())) {
                customerNameTextView.setVisibility(View.GONE);
                label_customerNameTextView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(customerPhoneTextView.getText().toString())) {
                customerPhoneTextView.setVisibility(View.GONE);
                label_customerPhoneTextView.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(customerAddressTextView.getText().toString())) {
                customerAddressTextView.setVisibility(View.GONE);
                label_customerAddressTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            SystemLog.LogException(TAG, "Encountered exception in tech detail.", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tech_details, menu);
        return true;
    }

    /**
     * Home closes the screen. Adding a contact and sending a message need API 23 or higher, since
     * their wrappers call the Activity permission methods added there. On older versions a toast
     * explains this. Copy puts the shown phone number on the clipboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String errorText = getResources().getString(R.string.msg_cannot_use_this_feature_on_current_android_version);

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.tech_details_do_add_to_contacts) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                insertContactWrapper();
            } else
                Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.id.tech_details_do_copy) {
            // The clip label is the shown full name and the clip text is the shown phone text,
            // which may be "N/A".
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(fullNameTextView.getText().toString(), phoneTextView.getText().toString());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(this, getResources().getString(R.string.msg_tech_phone_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == R.id.tech_details_do_send_message) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendTextMessageWrapper();
            } else
                Toast.makeText(TechDetail.this, errorText, Toast.LENGTH_SHORT).show();

        }

        // Every selection except home ends here, so the menu result is whatever the superclass
        // returns for that item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "first middle last" from the extras, adding each space only after a non-empty part.
     * For example, first "Ana", no middle name and last "Ruiz" give "Ana Ruiz". A missing last
     * name gives "N/A", even when the first name is set.
     */
    private String getFullName() {
        StringBuilder fullName = new StringBuilder();

        // A missing first name becomes an empty string, so no "null " appears in the name.
        String firstName = getIntent().getStringExtra(PASSED_FIRST_NAME);
        firstName = TextUtils.isEmpty(firstName) ? "" : firstName + " ";
        String lastName = getIntent().getStringExtra(PASSED_LAST_NAME);
        String middleName = getIntent().getStringExtra(PASSED_MIDDLE_NAME);

        if (TextUtils.isEmpty(lastName)) {
            return "N/A";
        } else {

            fullName.append(firstName);

            if (middleName == null || middleName.length() == 0)
                middleName = "";
            else
                middleName = middleName + " ";

            fullName.append(middleName);
            fullName.append(lastName);

        }

        return fullName.toString();
    }


    /** The number tapped while the CALL_PHONE permission was asked for, dialed once it is granted. */
    private String mNumberToDial;
    /**
     * These codes tie each permission request to its branch in onRequestPermissionsResult: 123 for
     * contacts, 321 for SMS. The call permission uses the literal 461 in both places.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private final int REQUEST_CODE_ASK_SMS = 321;

    /**
     * Resumes the action that asked for a permission, chosen by request code. Each request asks
     * for one permission, so only grantResults[0] is read. An empty array counts as denied.
     * Unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    insertNewContact();

                } else {
                    // Permission Denied
                    Toast.makeText(this, getResources().getString(R.string.result_write_contacts_denied), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case REQUEST_CODE_ASK_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                    sendTextMessage();

                } else {
                    // Permission Denied
                    Toast.makeText(this, getResources().getString(R.string.result_send_sms_denied), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // Request code 461 is the one passed by checkForCallPermissions. After a grant this
            // dials the number that was tapped.
            case 461:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The number stored by checkForCallPermissions just before it asked for
                    // CALL_PHONE.
                    String phone = mNumberToDial;

                    try {
                        Intent in = new Intent(Intent.ACTION_CALL);
                        in.setData(Uri.parse("tel:" + phone));
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The permission is checked again before dialing. If it is not granted
                        // here, the method returns without a toast.
                        if (ActivityCompat.checkSelfPermission(TechDetail.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }

                        startActivity(in);
                    } catch (Exception e) {
                        Toast.makeText(this, getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Permission Denied
                    Toast.makeText(this, getResources().getString(R.string.result_call_permission_denied), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }


    /**
     * Adds the technician to the device contacts as one batch, using the shown name and phone
     * text.
     */
    private void insertNewContact() {
        // get info, which we assume is correct
        String fullName = fullNameTextView.getText().toString();
        String phone = phoneTextView.getText().toString();
        String title = getResources().getString(R.string.title_technicians);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Operation 0 creates the raw contact with no account. The later inserts take its id by
        // back-reference to index 0, so it must stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (fullName != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.RawContacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fullName)
                    .build());
        }
        if (phone != null) {

            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }

        // If the batch fails, the stack trace is printed and the success toast below is not shown.
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The toast text is the resource title, ": ", the full name, a space and the resource
        // message.
        String csv = title + ": " + fullName + " "
                + getResources().getString(R.string.msg_has_been_added_to_your_contacts);

        Toast.makeText(TechDetail.this, csv, Toast.LENGTH_SHORT).show();

    }

    /**
     * If WRITE_CONTACTS is already granted, inserts at once. Otherwise it asks for the permission
     * with REQUEST_CODE_ASK_PERMISSIONS, and the insert then happens in
     * onRequestPermissionsResult.
     */
    private void insertContactWrapper() {

        if (checkSelfPermission(Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system would not show its own rationale, this app's dialog is shown first
            // and the request runs only if the user presses OK. When a rationale is due, the
            // request is made directly.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)) {
                showMessageOKCancel(getResources().getString(R.string.msg_you_need_to_allow_access_to_contacts),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        });
                return;
            }
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS},
                    REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            insertNewContact();
        }
    }

    /**
     * Same flow as insertContactWrapper, but for SEND_SMS with REQUEST_CODE_ASK_SMS. A grant here,
     * or later in onRequestPermissionsResult, opens the message screen.
     */
    void sendTextMessageWrapper() {
        if (checkSelfPermission(Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                showMessageOKCancel(getResources().getString(R.string.msg_you_need_to_allow_access_to_send_sms),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                                        REQUEST_CODE_ASK_SMS);
                            }
                        });
                return;
            }
            requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                    REQUEST_CODE_ASK_SMS);
        } else {

            sendTextMessage();
        }
    }

    /**
     * Hands an sms: URI with the shown phone text to whichever app handles it. No message is sent
     * from this activity.
     */
    void sendTextMessage() {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneTextView.getText().toString()));
        startActivity(smsIntent);
    }

    /**
     * On API 23 and up, the call goes through the permission flow. On older versions the
     * permission granted at install is checked, and the call is silently skipped if it is missing.
     */
    private void makeCall(String phonenumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkForCallPermissions(phonenumber);
        } else {
            try {
                // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task. The number goes into
                // the tel: URI as it was shown.
                Intent in = new Intent(Intent.ACTION_CALL);
                in.setData(Uri.parse("tel:" + phonenumber));
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (ActivityCompat.checkSelfPermission(TechDetail.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                startActivity(in);
            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the number first, because when a permission request is needed the dial happens later
     * in onRequestPermissionsResult under code 461. When CALL_PHONE is already granted, it dials
     * at once, without the new-task flag used elsewhere. When it is not granted, it follows the
     * same dialog-then-request pattern as the contact and SMS wrappers.
     */
    private void checkForCallPermissions(final String phoneNumber) {
        mNumberToDial = phoneNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    showMessageOKCancel(getResources().getString(R.string.msg_you_need_to_allow_access_to_dial),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                                            461);
                                }
                            });
                    return;
                }
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                        461);
            } else {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));
                    startActivity(callIntent);
                } catch (Exception e) {
                    // An exception from startActivity, such as when no app can take the call
                    // intent, becomes a toast instead of a crash.
                    Toast.makeText(this, getResources().getString(R.string.msg_unable_to_dial_from_device), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog. The permission is not requested and
     * the pending action is dropped. OK runs the given listener, which in every caller here makes
     * the permission request.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, okListener)
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }
}
