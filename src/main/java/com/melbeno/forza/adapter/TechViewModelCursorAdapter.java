/*
 * Binds rows of a technician cursor to cards that show name, open call count and contact number
 * and, outside simple view, the tech's active call. getView inflates or reuses a card, attaches a
 * click handler, moves the shared cursor to the row and calls bindView, which walks every column
 * and matches names without regard to case. A tap reads the call count back from the text bindView
 * set; if it is above zero, it repositions the cursor, looks up the tech by the Id column through
 * getTechId and opens the call list screen. The simple view flag is set by the constructor or
 * setSimpleView and applies from the next bind.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.database.TechViewModelTable;
import com.melbeno.forza.manageTechnician.ManageTechnicianCallList;
import com.melbeno.forza.model.TechViewModel;

public class TechViewModelCursorAdapter extends BindingCursorAdapter {
    /**
     * Read on every bind; true hides the active call section of each card.
     */
    private boolean mInSimpleView;
    private Context mContext;


    public TechViewModelCursorAdapter(Context context, Cursor c, int flags, int layout, boolean isSimpleView) {
        super(context, c, flags, layout);
        mInSimpleView = isSimpleView;
        mContext = context;
    }


    /**
     * Sets whether the views are in the simple view or not
     */
    public void setSimpleView(boolean isSimpleView) {
        // Already bound cards keep their look until they are bound again, for example on the next
        // scroll or data change.
        mInSimpleView = isSimpleView;
    }


    /**
     * What to do when the view is managed by the adapter
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Each known column updates only its own views, so column order does not matter and
        // columns with other names are ignored.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String columnName = cursor.getColumnName(i);
            String columnValue = cursor.getString(i);

            if (columnName.equalsIgnoreCase("FirstName")) {
                TextView firstNameTextView = (TextView) view.findViewById(R.id.tvm_first_name_textView);
                // The trailing space separates the first name from the last name shown in the next
                // text view.
                firstNameTextView.setText(columnValue + " ");
            }
            else if(columnName.equalsIgnoreCase("LastName")) {
                TextView firstNameTextView = (TextView) view.findViewById(R.id.tvm_last_name_textView);
                firstNameTextView.setText(columnValue);
            }
            else if(columnName.equalsIgnoreCase("CurrentServiceCallsCount")) {
                TextView callCountView = (TextView) view.findViewById(R.id.tvm_open_calls_textView);
                callCountView.setText(columnValue);

                // The count and its label turn light gray only for the exact text "0"; any other
                // count, such as "3", turns them black. Both branches set a color, so a recycled
                // card never keeps the color of an earlier row.
                if (columnValue.equalsIgnoreCase("0")) {
                    ((TextView) view.findViewById(R.id.tvm_open_calls_textView)).setTextColor(mContext.getResources().getColor(R.color.forza_light_gray));
                    ((TextView) view.findViewById(R.id.tvm_open_calls_preLabel)).setTextColor(mContext.getResources().getColor(R.color.forza_light_gray));
                }
                else {
                    ((TextView) view.findViewById(R.id.tvm_open_calls_textView)).setTextColor(mContext.getResources().getColor(R.color.black));
                    ((TextView) view.findViewById(R.id.tvm_open_calls_preLabel)).setTextColor(mContext.getResources().getColor(R.color.black));
                }
            }
            else if(columnName.equalsIgnoreCase("ContactNumber")){
                // A missing or empty number hides both the number and its label with GONE, which
                // also frees their space.
                if (columnValue == null || columnValue.length() == 0 || columnValue.equalsIgnoreCase("")) {
                    ((TextView) view.findViewById(R.id.tvm_contact_textView)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(R.id.tvm_contact_label)).setVisibility(View.GONE);
                }
                else {
                    ((TextView) view.findViewById(R.id.tvm_contact_textView)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.tvm_contact_label)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.tvm_contact_textView)).setText(columnValue);
                }
            }

            // This check runs once per column, so in simple view the active call layout is hidden
            // whatever the column, and no active call field is filled.
            if (mInSimpleView) {
                //Hide in simple view
                ((LinearLayout) view.findViewById(R.id.tvm_active_call_layout)).setVisibility(View.GONE);
            }
            else {
                if (columnName.equalsIgnoreCase("CallId")) {
                    // No call id, an empty one or "0" hides the id, its label and the whole active
                    // call layout. Any other id shows them, which is why the status, customer and
                    // address fields below each set their own visibility.
                    if (columnValue == null || columnValue.length() == 0 || columnValue.equalsIgnoreCase("0")) {
                        ((TextView) view.findViewById(R.id.tvm_activecall_callid_label)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_callid)).setVisibility(View.GONE);
                        ((LinearLayout) view.findViewById(R.id.tvm_active_call_layout)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView) view.findViewById(R.id.tvm_activecall_callid_label)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_callid)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_callid)).setText(columnValue);

                        ((LinearLayout) view.findViewById(R.id.tvm_active_call_layout)).setVisibility(View.VISIBLE);
                    }
                }
                else if (columnName.equalsIgnoreCase("StatusName")) {
                    // Status, customer code, customer name and address each hide their value and
                    // label when empty and show them otherwise, so a reused card does not show an
                    // earlier tech's call.
                    if (columnValue == null || columnValue.length() == 0 || columnValue.equalsIgnoreCase("")) {
                        ((TextView) view.findViewById(R.id.tvm_activecall_status_label)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_status)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView) view.findViewById(R.id.tvm_activecall_status_label)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_status)).setVisibility(View.VISIBLE);

                        ((TextView) view.findViewById(R.id.tvm_activecall_status)).setText(columnValue);
                    }
                }
                else if (columnName.equalsIgnoreCase("CustomerCode")) {
                    if (columnValue == null || columnValue.length() == 0 || columnValue.equalsIgnoreCase("")) {
                        ((TextView) view.findViewById(R.id.tvm_activecall_customercode_label)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_customercode)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView) view.findViewById(R.id.tvm_activecall_customercode_label)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_customercode)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_customercode)).setText(columnValue);
                    }
                }
                else if (columnName.equalsIgnoreCase("CustomerName")) {
                    if (columnValue == null || columnValue.length() == 0 || columnValue.equalsIgnoreCase("")) {
                        ((TextView) view.findViewById(R.id.tvm_activecall_customername_label)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_customername)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView) view.findViewById(R.id.tvm_activecall_customername_label)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_customername)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_customername)).setText(columnValue);
                    }
                }
                else if (columnName.equalsIgnoreCase("Address")) {
                    if (columnValue == null || columnValue.length() == 0 || columnValue.equalsIgnoreCase("")) {
                        ((TextView) view.findViewById(R.id.tvm_activecall_address_label)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_address)).setVisibility(View.GONE);
                    }
                    else {
                        ((TextView) view.findViewById(R.id.tvm_activecall_address_label)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_address)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvm_activecall_address)).setText(columnValue);
                    }
                }
            }
        }
    }


    /**
     * Populate the view. Reuse if already created.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The holder caches the card and the count view so the click handler can reach them
        // without searching the view tree.
        ViewHolder viewHolder;

        // Check to see if we have an already created view
        if (convertView == null) {
            // This view has NOT been created already
            LayoutInflater layoutInflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.item_tech_model_view, null);

            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.cardView = (CardView) convertView.findViewById(R.id.item_card_view_mt_tech);
            viewHolder.currentCallsTextView = (TextView) convertView.findViewById(R.id.tvm_open_calls_textView);
            // Hold the view object in an object, to reused more easily
            convertView.setTag(viewHolder);
        }
        else {
            // A reused view already carries the holder set when it was inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A new listener is set on every call so that it captures this call's position, replacing
        // the one from the row the view showed before.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is read from the view bound by bindView, not from the cursor. Empty
                // text does nothing; non-numeric text makes parseInt throw.
                String outstandingCallCountString = viewHolder.currentCallsTextView.getText().toString();
                if (!TextUtils.isEmpty(outstandingCallCountString)) {
                    int callCount = Integer.parseInt(outstandingCallCountString);
                    // Only a tech with at least one open call opens the call list; a count of 0
                    // does nothing.
                    if (callCount > 0) {
                        Intent callListActivity = new Intent(TechViewModelCursorAdapter.this.mContext, ManageTechnicianCallList.class);
                        // Other rows move the same cursor while binding, so it is moved back to
                        // this row before reading the tech id.
                        getCursor().moveToPosition(position);
                        TechViewModel techViewModel = TechViewModelTable.getTechViewModel(getTechId(getCursor()));
                        callListActivity.putExtra(ManageTechnicianCallList.PASSED_EMP_ID, techViewModel.getId());
                        callListActivity.putExtra(ManageTechnicianCallList.PASSED_FIRST_NAME, techViewModel.getFirst_name());
                        // The screen is started from the app's current activity with request code
                        // 0, so results go to that activity.
                        ForzaApp.getCurrentActivity().startActivityForResult(callListActivity, 0);
                    }
                }
            }
        });

        // When the cursor cannot reach the position, the view is returned without being bound.
        if (getCursor().moveToPosition(position)) {
            // Only bind when the cursor could move to this position.
            bindView(convertView, this.mContext, getCursor());
        }
        return convertView;
    }



    /**
     * Scans every column and keeps the value of the last one named Id in any case; returns an
     * empty string when the cursor has no such column.
     */
    public String getTechId(Cursor cursor) {
        String techId = "";
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String columnName = cursor.getColumnName(i);
            if (columnName.equalsIgnoreCase("Id")) {
                techId = cursor.getString(i);
            }
        }
        return techId;
    }



    /**
     * ViewHolder - Used to hold an view object, if the view has already been created
     */
    class ViewHolder {
        CardView cardView;
        TextView currentCallsTextView;
        /**
         * Set only when the view is inflated and not updated when the view is reused.
         */
        int position;
    }

}
