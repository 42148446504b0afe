package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.database.AppDataTable;
import com.melbeno.forza.database.PartTransferListTable;
import com.melbeno.forza.database.TechsTable;
import com.melbeno.forza.model.AppDataItem;
import com.melbeno.forza.model.PartTransfer;
import com.melbeno.forza.model.Tech;
import com.melbeno.forza.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Cursor adapter for the part transfer list; each row gets a message and an icon chosen from the
 * transfer's status and from whether the current user is the receiving party.
 */
public class PartTransferListCursorAdapter extends BindingCursorAdapter {
    private Context context;
    private Vector<String> transferMessage;
    private int iconResourceId;


    public PartTransferListCursorAdapter(Context context, Cursor c, int flags, int layout) {
        super(context, c, flags, layout);
        this.context = context;
        this.transferMessage = new Vector<>();
        // Default icon until getTransferMessage picks one; the field keeps the last value chosen,
        // so every branch below has to set it.
        this.iconResourceId = R.drawable.requested;
    }


    /**
     * What to do when the view is managed by the adapter
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The parent bindView runs once per column with the same cursor, so it repeats the same
        // binding columnCount times; columnName is read but never used.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String columnName = cursor.getColumnName(i);
            super.bindView(view, context, cursor);
        }

        TextView messageTextView = (TextView) view.findViewById(R.id.card_part_transfer_first_message);
        // getTransferMessage also sets iconResourceId as a side effect, so it must run before the
        // icon is applied further down.
        String messageString = getTransferMessage(cursor);
        messageTextView.setText(messageString);
        // Holds only the message of the row bound last, so rebinds of recycled rows do not make it
        // grow.
        transferMessage.clear();
        transferMessage.add(messageTextView.getText().toString());

        ImageView transferIcon = (ImageView) view.findViewById(R.id.part_transfer_transaction_icon);
        // Reads the icon that getTransferMessage just chose for this same row.
        transferIcon.setImageResource(this.iconResourceId);
    }


    /**
     * Builds the row text from the status mode and the other party's name, and sets iconResourceId
     * to match. An unrecognised mode falls back to the generic unknown message and the
     * unknown_call icon.
     */
    private String getTransferMessage(Cursor cursor) {
        String returnMessage = "";

        // The ToWarehouse column counts as true only for "Y", in any letter case.
        boolean toWarehouse = PartTransferListTable.getSpecificValue(cursor, "ToWarehouse").equalsIgnoreCase("Y");
        boolean isWarehouseTransfer = PartTransferListTable.getSpecificValueBoolean(cursor, "IsWarehouseTransfer");
        String transferFrom = PartTransferListTable.getSpecificValue(cursor, "TransferFrom");
        String transferTo = PartTransferListTable.getSpecificValue(cursor, "TransferTo");
        String transferStatus = PartTransferListTable.getSpecificValue(cursor, "Status");
        // A warehouse transfer matches TransferTo against the stored carstock value; a
        // tech-to-tech transfer matches it against the stored employee ID.
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        boolean techIsRequestingParts = false;

        //See if this is an incoming or an outgoing message...if it is warehouse, just see if its Carstock
        if (isWarehouseTransfer) {
            if (preferenceHelper.getCarstock().equals(transferTo)) {
                techIsRequestingParts = true;
            }
        }
        else {
            if (preferenceHelper.getEmpID().equals(transferTo)) {
                techIsRequestingParts = true;
            }
        }

        //Determine which message we need to show.
        String messageMode = PartTransfer.getTransferStatusMessage(transferStatus, transferFrom, transferTo, toWarehouse, isWarehouseTransfer, techIsRequestingParts);

        //Get full name of who the transfer is with
        String fullNameOfTransferParty = getFullName(cursor, isWarehouseTransfer, techIsRequestingParts);


        if (isWarehouseTransfer) {
            //we are looking at warehouse messages
            if (messageMode.equals("WarehouseRequestRequested")) {
                ///we are requesting parts from warehouse
                returnMessage = context.getResources().getString(R.string.transfer_request_message_you_requested_a_part_from, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_request_pending;
            }
            else if (messageMode.equals("WarehouseRequestIncomingApproved")) {
                ///our part request to the warehouse was approved
                returnMessage = context.getResources().getString(R.string.transfer_request_message_approved_your_part_request, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_request_approved;
            }
            else if (messageMode.equals("WarehouseRequestIncomingCancelled")) {
                ///our part request to the warehouse was cancelled
                returnMessage = context.getResources().getString(R.string.transfer_request_message_cancelled_your_part_request_confirm_it, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_request_cancelled;
            }
            else if (messageMode.equals("WarehouseRequestCompleted")) {
                ///we requested a part and it is now in our car stock
                returnMessage = context.getResources().getString(R.string.transfer_request_message_requested_part_is_completed, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_request_completed;
            }
            else if (messageMode.equals("WarehouseRequestCancelled")) {
                ///we requested a part and the request was cancelled
                returnMessage = context.getResources().getString(R.string.transfer_request_message_requested_part_is_cancelled, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_request_cancelled;
            }
            else if (messageMode.equals("Warehouse Denied")) {
                ///we requested from warehouse and the request was denied
                returnMessage = context.getResources().getString(R.string.transfer_request_message_requested_part_is_denied, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_request_denied;
            }
            else if (messageMode.equals("WarehouseReturnRequested")) {
                ///we returned parts to warehouse
                returnMessage = context.getResources().getString(R.string.transfer_request_message_you_returned_a_part_to, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_return_pending;
            }
            else if (messageMode.equals("WarehouseReturnIncomingApproved")) {
                ///our part return to the warehouse was approved
                returnMessage = context.getResources().getString(R.string.transfer_request_message_approved_your_part_return, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_return_approved;
            }
            else if (messageMode.equals("WarehouseReturnIncomingCancelled")) {
                ///our part return to the warehouse was cancelled
                returnMessage = context.getResources().getString(R.string.transfer_request_message_cancelled_your_part_return_confirm_it, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_return_cancelled;
            }
            else if (messageMode.equals("WarehouseReturnCompleted")) {
                ///we returned a part and it is now in warehouse stock
                returnMessage = context.getResources().getString(R.string.transfer_request_message_returned_part_is_completed, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_return_completed;
            }
            else if (messageMode.equals("WarehouseReturnCancelled")) {
                ///we returned a part and the return was cancelled
                returnMessage = context.getResources().getString(R.string.transfer_request_message_returned_part_is_cancelled, fullNameOfTransferParty);
                iconResourceId = R.drawable.warehouse_return_cancelled;
            } else {
                //We are missing something.
                returnMessage = context.getResources().getString(R.string.transfer_request_message_unknown_warehouse_transfer_status);
                iconResourceId = R.drawable.unknown_call;
            }
        } else {
            //we are looking at tech to tech messages
            if (messageMode.equals("TechOutgoingRequested")) {
                ///we requested a part from someone and they haven't approved it yet
                returnMessage = context.getResources().getString(R.string.transfer_request_message_you_requested_a_part_from, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_outgoing_requested;
            }
            else if (messageMode.equals("TechIncomingRequested")) {
                ///someone has requested a part from us and we have to approve it
                returnMessage = context.getResources().getString(R.string.transfer_request_message_requested_a_part_from_you, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_incoming_requested;
            }
            else if (messageMode.equals("TechOutgoingApproved")) {
                ///someone has requested a part from us and we have approved it
                returnMessage = context.getResources().getString(R.string.transfer_request_message_you_approved_request, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_incoming_approved;
            }
            else if (messageMode.equals("TechIncomingApproved")) {
                ///we requested a part from someone and they approved it
                returnMessage = context.getResources().getString(R.string.transfer_request_message_approved_your_request, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_incoming_approved;
            }
            else if (messageMode.equals("TechIncomingDenied")) {
                ///we requested a part from someone and they denied us
                returnMessage = context.getResources().getString(R.string.transfer_request_message_denied_your_request, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_incoming_denied;
            }
            else if (messageMode.equals("TechIncomingCancelled")) {
                ///we requested a part from someone and they cancelled it
                returnMessage = context.getResources().getString(R.string.transfer_request_message_cancelled_your_request, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_incoming_cancelled;
            }
            else if (messageMode.equals("TechIncomingComopleted")) {
                ///we requested a part from someone and they completed it
                returnMessage = context.getResources().getString(R.string.transfer_request_message_completed_your_request_confirm_it, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_completed;
            }
            else if (messageMode.equals("Tech Denied")) {
                ///the transfer with another tech was denied
                returnMessage = context.getResources().getString(R.string.transfer_request_message_request_with_is_denied, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_outgoing_denied;
            }
            else if (messageMode.equals("TechCancelled")) {
                ///the transfer with another tech was cancelled
                returnMessage = context.getResources().getString(R.string.transfer_request_message_request_with_is_cancelled, fullNameOfTransferParty);
                iconResourceId = R.drawable.tech_outgoing_cancelled;
            }
            else if (messageMode.equals("TechCompleted")) {
                ///the transfer with another tech was completed
                iconResourceId = R.drawable.tech_completed;
                returnMessage = context.getResources().getString(R.string.transfer_request_message_request_with_is_completed, fullNameOfTransferParty);
            } else {
                //We are missing something.
                returnMessage = context.getResources().getString(R.string.transfer_request_message_unknown_tech_transfer_status);
                iconResourceId = R.drawable.unknown_call;
            }
        }

        return returnMessage;
    }


    /**
     * Resolves the other party's display name. A warehouse is looked up in app data; a tech is
     * looked up in the tech list by employee number, and if several match, the last one wins. An
     * empty or missing name falls back to the raw value from the column.
     */
    private String getFullName(Cursor cursor, boolean isWarehousePart, boolean outgoing) {
        String fullName = null;
        String empNumberOfPartyInvolved = null;

        //who are we looking up the name of?
        if (outgoing) {
            empNumberOfPartyInvolved = PartTransferListTable.getSpecificValue(cursor, "TransferFrom");
        }
        else {
            empNumberOfPartyInvolved = PartTransferListTable.getSpecificValue(cursor, "TransferTo");
        }

        //get the name of who is getting involved.
        if (isWarehousePart) {
            fullName = AppDataTable.getValueFromKey(empNumberOfPartyInvolved, AppDataItem.WAREHOUSE_TYPE);
        }
        else {
            // The whole tech list is loaded and scanned on every row bind.
            ArrayList<Tech> techList = TechsTable.getTechListAsModel(TechsTable.getTechList());
            for (int i = 0; i < techList.size(); i++) {
                // The comparison is string-based, so the employee number has to format exactly the
                // way the column stores it.
                if (String.valueOf(techList.get(i).getEmployee_num()).equals(empNumberOfPartyInvolved)) {
                    fullName = techList.get(i).getFirst_name() + " " + techList.get(i).getLast_name();
                }
            }
        }

        // TextUtils.isEmpty covers both null and "", so a lookup that finds nothing still shows an
        // identifier.
        if (TextUtils.isEmpty(fullName)) {
            fullName = empNumberOfPartyInvolved;
        }

        return fullName;
    }

}
