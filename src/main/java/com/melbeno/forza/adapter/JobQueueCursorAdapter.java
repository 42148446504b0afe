/*
 * Shows job queue rows from a Cursor as cards and reports a tapped job to a listener rather than
 * opening it directly. bindView copies named columns into text views, putting N/A or a resource
 * string in place of missing values, and joins the address parts into one line written after the
 * loop. getView inflates or reuses a card and may start a shake animation. It then sets a tap
 * handler that builds an Intent for JobQueueDetail carrying the row's CallID, moves the cursor to
 * the position and binds it.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.jobQueue.JobQueueDetail;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;

public class JobQueueCursorAdapter extends BindingCursorAdapter {


    private static final String TAG = "JobQueueCursorAdapter";

    /**
     * Animations run only when this is true and the user preference also allows them.
     */
    public boolean mAllowedToAnimate = false;

    private Context mContext;
    /**
     * Receives the prepared Intent on each tap. It must be non-null, or a tap throws
     * NullPointerException.
     */
    private JobQueueAdapterInterface mListener;


    public JobQueueCursorAdapter(Context context, Cursor c, int flags, int layout,
                                 JobQueueAdapterInterface listener) {
        super(context, c, flags, layout);
        mContext = context;
        mListener = listener;

    }


    public void bindView(View view, Context context, Cursor c) {

        // Address parts start empty, so a missing or null part drops out of the joined address.
        String block = "";
        String street = "";
        String city = "";
        String state = "";
        String zipCode = "";
        String country = "";

        for (int i = 0; i < c.getColumnCount(); i++) {
            String columnName = c.getColumnName(i);
            String rowData = c.getString(i);

            // A plain if rather than part of the else-if chain below, but CallID matches none of
            // those names, so each column still reaches at most one branch.
            if (columnName.equalsIgnoreCase("CallID")) {
                TextView tv = (TextView) view.findViewById(R.id.part_number_text);
                tv.setText(context.getResources().getString(R.string.job_queue_call_id, rowData));

            }

            if (columnName.equalsIgnoreCase("CustomerName")) {
                // A null customer shows a string resource, while the other null fields below show
                // N/A.
                if (rowData == null) {
                    TextView tv = (TextView) view.findViewById(R.id.job_customer);
                    tv.setText(context.getResources().getString(R.string.job_queue_undefined_customer));
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.job_customer);
                    tv.setText(rowData);
                }
            } else if (columnName.equalsIgnoreCase("Phone1")) {
                if (rowData == null) {
                    TextView tv = (TextView) view.findViewById(R.id.job_phone);
                    tv.setText("N/A");
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.job_phone);
                    tv.setText(rowData);
                }
            }
            else if (columnName.equalsIgnoreCase("CallType")) {
                if (rowData == null) {
                    TextView tv = (TextView) view.findViewById(R.id.job_type);
                    tv.setText("N/A");
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.job_type);
                    tv.setText(rowData);
                }
            }
            else if (columnName.equalsIgnoreCase("ProblemType")) {
                if (rowData == null) {
                    TextView tv = (TextView) view.findViewById(R.id.job_sym);
                    tv.setText("N/A");
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.job_sym);
                    tv.setText(rowData);
                }
            }
            else if (columnName.equalsIgnoreCase("Priority")) {
                if (rowData == null) {
                    TextView tv = (TextView) view.findViewById(R.id.job_pri);
                    tv.setText("N/A");
                } else {
                    TextView tv = (TextView) view.findViewById(R.id.job_pri);
                    tv.setText(rowData);
                }
            }
            else if (columnName.equalsIgnoreCase("Street")) {
                // Each part carries its own separator: a comma after the street and the state, a
                // space after the rest.
                if (rowData != null) {
                    street = rowData + ", ";
                }
            }
            else if (columnName.equalsIgnoreCase("City")) {
                if (rowData != null) {
                    city = rowData + " ";
                }
            }
            else if (columnName.equalsIgnoreCase("State")) {
                if (rowData != null) {
                    state = rowData + ", ";
                }
            }
            else if (columnName.equalsIgnoreCase("ZipCode")) {
                if (rowData != null) {
                    zipCode = rowData + " ";
                }
            }
            else if (columnName.equalsIgnoreCase("Country")) {
                if (rowData != null) {
                    country = rowData + " ";
                }
            }
            else if (columnName.equalsIgnoreCase("Block")) {
                if (rowData != null) {
                    block = rowData + " ";
                }
            }
            else if (columnName.equalsIgnoreCase("ManufSN")) {
                // TextUtils.isEmpty covers both null and empty text, so serial numbers show N/A in
                // either case.
                if (TextUtils.isEmpty(rowData)) {
                    rowData = "N/A";
                }

                TextView tv = (TextView) view.findViewById(R.id.job_equip);
                tv.setText(rowData);
            }
            else if (columnName.equalsIgnoreCase("InternalSN")) {
                if (TextUtils.isEmpty(rowData)) {
                    rowData = "N/A";
                }

                TextView tv = (TextView) view.findViewById(R.id.job_serial);
                tv.setText(rowData);
            }
        }

        // Joined in a fixed order whatever the column order, e.g. Block 5, Street Oak Rd, City
        // Leeds, State WY, ZipCode 82001 and Country US give "5 Oak Rd, Leeds WY, 82001 US " with
        // a trailing space. With no address columns, the line is empty.
        String address = block + street + city + state + zipCode + country;

        TextView tv = (TextView) view.findViewById(R.id.job_customer_address);
        tv.setText(address);

    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        ViewHolder viewHolder;
        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Always the card_job_queue layout, using parent only for its layout params and not
            // attaching to it.
            v = inflater.inflate(R.layout.card_job_queue, parent, false);

            // Create a ViewHolder for reuse with another view of the same type.
            viewHolder = new ViewHolder();
            viewHolder.position = position;

            viewHolder.cardView = (CardView) v.findViewById(R.id.item_card_view);
            viewHolder.panel = (LinearLayout) v.findViewById(R.id.item_job_queue_panel);
            v.setTag(viewHolder);
        } else {
            // Nothing in this class reads viewHolder.position; the click handler uses the captured
            // position parameter instead.
            viewHolder = (ViewHolder) v.getTag();
        }


        if (new PreferenceHelper(mContext).isAllowAnimations() && mAllowedToAnimate) {
            Animation animSlide = AnimationUtils.loadAnimation(mContext, R.anim.item_shake);
            viewHolder.panel.setAnimation(animSlide);
            viewHolder.panel.animate();
            animSlide.start();
        }

        // A new listener is set on every bind, so the captured position always matches the row the
        // card now shows.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The shared cursor is moved back to this row before CallID is read, since later
                // binds move it.
                getCursor().moveToPosition(position);

                Intent intent = new Intent(mContext, JobQueueDetail.class);

                String callID = DataHelper.getCursorStringValue(getCursor(), "CallID");
                intent.putExtra("Job_queue_call_id_passed", callID);
                // The adapter only builds the Intent; the listener decides whether and how to
                // start JobQueueDetail.
                mListener.jobSelected(intent);
            }
        });

        // A failed move throws rather than binding whatever row the cursor is on.
        if (!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("Unable to move cursor in Job Queue Cursor Adapter " + position);
        }

        bindView(v, mContext, getCursor());

        return v;
    }


    static class ViewHolder {
        LinearLayout panel; // your inner view in xml, just wrap it in a LinearLayout
        int position;
        CardView cardView;
    }

    /**
     * Callback given to the constructor; jobSelected receives the Intent built for a tapped card.
     */
    public interface JobQueueAdapterInterface {
        void jobSelected(Intent intent);
    }


}
