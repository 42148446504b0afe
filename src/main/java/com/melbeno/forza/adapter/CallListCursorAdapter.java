/*
 * Shows service calls as cards: each cursor column is written into the card by name, with the call
 * id, status icon and ETA range handled specially. getView replaces the usual CursorAdapter flow,
 * reusing cards through a ViewHolder, attaching tap and long-press listeners, then moving the
 * cursor and calling bindView. A tap is ignored while the shared transition flag is set. Otherwise
 * it waits for an optional animation, reads the call id and status back from the card, looks up
 * the schedule id (plus the internal SN for technician lists) and passes an Intent to the
 * listener. A long press copies the call id to the clipboard.
 */
package com.melbeno.forza.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.call.CallDetail;
import com.melbeno.forza.database.ServiceCallTable;
import com.melbeno.forza.database.TechServiceCallTable;
import com.melbeno.forza.manageTechnician.ManageTechnicianCallDetail;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.ImageHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;
import com.melbeno.forza.util.SystemLog;
import com.melbeno.forza.util.TimeHelper;

public class CallListCursorAdapter extends BindingCursorAdapter {
    private static final String TAG = "CallListCursorAdapter";

    private Context mContext;
    private int mResourceLayoutId;
    private int mStatusIconLayoutId;
    private int mCallIdTextViewId;
    private CallListCursorInterface mListener;
    /**
     * techId defaults to "-1" and is sent only in intents built for technician lists;
     * isTechCallListAdapter picks the call table and target activity on a tap.
     */
    public String techId;
    public boolean isTechCallListAdapter = false;

    public CallListCursorAdapter(Context ctx, Cursor cursor, CallListCursorInterface listener, int flags, int layoutId) {
        super(ctx, cursor, flags, layoutId);
        this.mContext = ctx;
        this.mResourceLayoutId = layoutId;
        this.mStatusIconLayoutId = R.id.call_status_icon;
        this.mCallIdTextViewId = R.id.card_call_id_text;
        this.mListener = listener;
        this.techId = "-1";
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // LocalStatusID and EtaRange are read before the loop so they are available whatever the
        // column order; the cursor must contain both columns, since getColumnIndex returns -1 for
        // a missing one.
        int localStatus = cursor.getInt(cursor.getColumnIndex("LocalStatusID"));
        String etaRangeText = cursor.getString(cursor.getColumnIndex("EtaRange"));
        for (int i=0; i < cursor.getColumnCount(); i++) {
            String columnName = cursor.getColumnName(i);
            String columnValue = cursor.getString(i);

            // The _id value becomes the call id text that the tap and long-press handlers later
            // read back.
            if (columnName.equalsIgnoreCase("_id")) {
                ((TextView) view.findViewById(mCallIdTextViewId)).setText(String.valueOf(cursor.getInt(i)));
            } else if(columnName.equalsIgnoreCase("StatusID")){
                int statusIconResource = ImageHelper.getStatusIcon(localStatus);
                ImageView imageView = (ImageView)view.findViewById(mStatusIconLayoutId);
                imageView.setImageResource(statusIconResource);
                imageView.setTag(columnValue);
            } else if (columnName.contains("Long")) {
                if(columnName.equalsIgnoreCase("EtaTimeLong")) {
                    // Null values or values of five characters or fewer are bound unchanged, as is
                    // any ETA without a range (null, empty or "0"); otherwise the card_call_eta
                    // text is replaced with the range from configureEtaRange.
                    if(columnValue == null || columnValue.length() <= 5) {
                        StringHelper.populateViewData(view, columnName, columnValue);
                    } else {
                        if(etaRangeText == null || etaRangeText.length() <= 0 || etaRangeText.equals("0")) {
                            StringHelper.populateViewData(view, columnName, columnValue);
                        } else {
                            // Shows the ETA row (hidden on a reused card of a call without ETA) before the range is written.
                            StringHelper.populateViewData(view, columnName, columnValue);
                            ((TextView) view.findViewById(R.id.card_call_eta)).setText(configureEtaRange(columnValue, etaRangeText));
                        }
                    }
                }
            } else {
                StringHelper.populateViewData(view, columnName, columnValue);
            }
        }
    }

    /**
     * Holds the card's child views and the row position; the position is rewritten on each getView
     * because a recycled card can show a different row.
     */
    static class ViewHolder {
        TextView callIdTextView;
        ImageView iconImageView;
        CardView cardView;
        LinearLayout panel;
        int position;
    }

    public interface CallListCursorInterface {
        public void callSelected(Intent intent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new card is inflated without a parent and tagged with its holder; recycled cards
            // already carry one.
            convertView = vi.inflate(mResourceLayoutId, null);

            ViewHolder holder = new ViewHolder();
            holder.position = position;
            holder.cardView = (CardView) convertView.findViewById(R.id.call_card_view);
            holder.callIdTextView = (TextView) convertView.findViewById(R.id.card_call_id_text);
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.call_status_icon);
            holder.panel = (LinearLayout) convertView.findViewById(R.id.item_call_panel_cell);
            convertView.setTag(holder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.position = position;
        // Listeners are replaced on every getView; they read the holder, not the position
        // argument, so a recycled card acts on the row it currently shows.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the delayed work and is not cleared in this class, so
                // further taps are ignored until setInTransition(false) is called.
                if(isInTransition()) {
                    return;
                }
                setInTransition(true);
                long delayTime = 0;
                // With animations allowed, the intent is built 100 ms later so the selected
                // animation can start; otherwise the delay is 0.
                if(new PreferenceHelper(mContext).isAllowAnimations()) {
                    delayTime  = 100;
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.selected);
                    viewHolder.panel.startAnimation(animation);
                    viewHolder.panel.animate();
                    animation.start();
                }

                // The no-argument Handler uses the looper of the thread handling the click, so the
                // runnable runs on that thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Set an intent with the necessary fields and make call for the listener
                            getCursor().moveToPosition(viewHolder.position);
                            // Both values rely on bindView having run on this card: the id is the
                            // _id text and the status is the StatusID tag.
                            String callId = viewHolder.callIdTextView.getText().toString();
                            String statusId = viewHolder.iconImageView.getTag().toString();
                            Intent intent;
                            if(isTechCallListAdapter) {
                                TechServiceCallTable callTable = new TechServiceCallTable(mContext);
                                Cursor callData = callTable.getTechServiceCallCursor(callId);
                                int scheduleId;
                                String internalSN;
                                // The lookup cursor is closed in finally even if reading fails;
                                // any exception in the runnable is caught and logged below instead
                                // of propagating.
                                try {
                                    callData.moveToFirst();
                                    scheduleId = DataHelper.getCursorIntValue(callData, "ScheduleID");
                                    internalSN = DataHelper.getCursorStringValue(callData, "InternalSN");
                                } finally {
                                    callData.close();
                                }
                                intent = new Intent(mContext, ManageTechnicianCallDetail.class);
                                intent.putExtra("com.melbeno.call_dataarg_passable_tech_id_mtv", techId);
                                intent.putExtra("com.melbeno.call_data.schedule_id", scheduleId);
                                intent.putExtra("com.melbeno.call_data.intenral_sn", internalSN);
                            } else {
                                ServiceCallTable callTable = new ServiceCallTable(mContext);
                                Cursor callData = callTable.getServiceCallCursor(callId);
                                int scheduleId;
                                try {
                                    callData.moveToFirst();
                                    scheduleId = DataHelper.getCursorIntValue(callData, "ScheduleID");
                                } finally {
                                    callData.close();
                                }
                                intent = new Intent(mContext, CallDetail.class);
                                intent.putExtra("com.melbeno.call_data.schedule_id", scheduleId);
                            }
                            intent.putExtra("com.melbeno.call_data.index", viewHolder.position);
                            intent.putExtra("com.melbeno.call_data.status_id", statusId);
                            intent.putExtra("com.melbeno.call_data.call_id", callId);
                            intent.putExtra("com.melbeno.call_data.comes_from_tech_list", isTechCallListAdapter);
                            mListener.callSelected(intent);
                        } catch (Exception ex) {
                            SystemLog.LogException(TAG, "Error when tapped call cell in call list!", ex);
                        }
                    }
                }, delayTime);
            }
        });

        viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press does not check or set the transition flag.
                if(new PreferenceHelper(mContext).isAllowAnimations()) {
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.held_down);
                    viewHolder.panel.startAnimation(animation);
                    viewHolder.panel.animate();
                    animation.start();
                }
                String callId = viewHolder.callIdTextView.getText().toString();
                getCursor().moveToPosition(viewHolder.position);

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(mContext.getResources().getString(R.string.card_call_id_title), callId);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, mContext.getResources().getString(R.string.call_list_call_id_has_been_copied_to_clipboard, callId), Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so no click is delivered for the same
                // touch.
                return true;
            }
        });

        // A position the cursor cannot reach throws instead of binding whatever row the cursor is
        // on.
        if(!getCursor().moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(convertView, mContext, getCursor());
        return convertView;
    }

    /**
     * Builds an ETA range text from a center time in epoch milliseconds and a range in minutes:
     * each bound is the center plus or minus range × 60000 ms, so a range of "15" gives ±900000
     * ms. Both bounds are formatted by TimeHelper; the first eight characters of each serve as the
     * dates and the rest of the upper bound as the time, giving "lowerDate - upperDate  time".
     * Both inputs must parse as longs and the formatted strings need at least eight characters.
     */
    public String configureEtaRange(String columnValue, String etaRange) {
        long upper = Long.parseLong(columnValue) + Long.parseLong(etaRange) * 60000;
        long lower = Long.parseLong(columnValue) - Long.parseLong(etaRange) * 60000;
        String upperTimeString = TimeHelper.getDateAndTimeDisplayString(upper);
        String lowerTimeString = TimeHelper.getDateAndTimeDisplayString(lower);
        String timeOfDay = upperTimeString.substring(8, upperTimeString.length());
        String upperDate = upperTimeString.substring(0, 8);
        String lowerDate = lowerTimeString.substring(0, 8);
        String dateRange = lowerDate + " - " + upperDate;
        String result = dateRange + "  " + timeOfDay;
        return result;
    }
}
