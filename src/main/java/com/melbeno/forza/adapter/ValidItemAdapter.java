/*
 * Binds cursor rows and, for rows from the meter_data table, checks each meter reading against its
 * previous reading and copy count. Each row's Name column becomes a title with a check or
 * red-cross icon in front of it. A failing row shows its error image view, with the message stored
 * as that view's tag. A failure clears a shared all-valid flag that stays false until swapCursor
 * resets it, and after every bind the flag is reported to the current activity when meter readings
 * are required.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.call.close.Complete;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.SystemLog;

public class ValidItemAdapter extends BindingCursorAdapter {
    private Context ctx;
    private int mTitleId;
    private int mErrorId;
    /**
     * This flag persists across binds: it is set true at construction and in swapCursor, and only
     * bindView clears it.
     */
    private boolean mAllValid;
    private String mDatabaseName;

    public ValidItemAdapter(Context context, String database_name, Cursor c, int flags, int layout, int titleTextViewId, int errorImageViewId) {
        super(context, c, flags, layout);
        ctx = context;
        mTitleId = titleTextViewId;
        mErrorId = errorImageViewId;
        mDatabaseName = database_name;

        mAllValid = true;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        String title = "";
        String error = "";
        Drawable drawable;

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Decoration happens only for the Name column and only when both view ids are
            // non-zero, so a zero id turns off the whole title and icon step.
            if ((cursor.getColumnName(i).equalsIgnoreCase("Name")) && (mTitleId != 0) && (mErrorId != 0)) {

                // The four leading spaces reserve index 0 for the icon span and keep the visible
                // text apart from the icon.
                title =
                        "    " + cursor.getString(i);

                // Only the meter_data table has a validator; any other name yields no error, so
                // its rows always show as valid.
                switch (mDatabaseName) {
                    case "meter_data":
                        error = ValidItemAdapter.validateMeters(context, cursor);
                        break;
                    default:
                        error = "";
                }

                ImageView mImageView = view.findViewById(mErrorId);
                if (TextUtils.isEmpty(error)) {
                    drawable = context.getResources().getDrawable(R.drawable.check_on);
                    mImageView.setVisibility(View.GONE);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.red_x);
                    mImageView.setTag(error);
                    mImageView.setVisibility(View.VISIBLE);
                    // Nothing here sets the flag back to true, so one bad row marks the whole list
                    // invalid until the cursor is swapped.
                    mAllValid = false;
                }

                SpannableStringBuilder sb = new SpannableStringBuilder(title);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                // The image replaces the first space of the title, while bold and white cover the
                // rest of the title from index 1 to the end.
                sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), 1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(Color.WHITE), 1, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                TextView mTextView = view.findViewById(mTitleId);
                mTextView.setText(sb);
            }
        }

        PreferenceHelper ph = new PreferenceHelper(context);
        if (ph.isMeterReadingRequired()) {
            // The cast requires the current activity to be a Complete; any exception, including a
            // failed cast, is only logged and binding continues.
            try {
                ((Complete) ForzaApp.getCurrentActivity()).setValid(1, mAllValid);
            }
            catch (Exception e) {
                SystemLog.LogException("ValidItemAdapter", "Unable to set complete meter valid status. Meter reading required.", e);
            }
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mAllValid = true;
        return super.swapCursor(newCursor);
    }

    public boolean isAllValid()
    {
        return mAllValid;
    }

    /**
     * Returns an empty string for a valid reading, or else a localized message. Example: with
     * previous 1000 and copies 50, a current reading of 1020 is below 1050 and fails as too low
     * unless the row is reset or suspect. A current reading of 900 is below 1000 and fails unless
     * the row is suspect, or meter roll is allowed and the row is reset.
     */
    public static String validateMeters(Context ctx, Cursor cursor) 
    {
        String error = "";

        long current_reading = DataHelper.getCursorLongValue(cursor, "Count");
        long copies = DataHelper.getCursorLongValue(cursor, "Copies");
        long previous_reading = DataHelper.getCursorLongValue(cursor, "PreviousCount");
        boolean is_reset = (DataHelper.getCursorIntValue(cursor, "Is_Reset") == 1);
        boolean is_suspect = (DataHelper.getCursorIntValue(cursor, "Is_Suspect") == 1);

        PreferenceHelper ph = new PreferenceHelper(ForzaApp.getCurrentActivity());
        if (current_reading < previous_reading) {
            if (((!ph.isAllowMeterRoll()) ||
                    (!is_reset)) && (!is_suspect)) {
                error = ctx.getString(R.string.complete_meters_error_current_reading_must_be_larger);
            }
        } else if ((current_reading < previous_reading + copies) && (!is_reset) && (!is_suspect)) {
            error = ctx.getString(R.string.complete_meters_error_reading_too_low_for_entered_copies);
        }

        return error;
    }
}
