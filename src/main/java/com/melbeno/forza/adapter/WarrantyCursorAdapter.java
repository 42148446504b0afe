/*
 * Displays warranty records from a cursor, writing each column into the row view by name. Install
 * and expiration dates are first reformatted to the device's date pattern, and empty values are
 * replaced with N/A. When animations are allowed in preferences and the public allowedToAnimate
 * flag is set, each row shakes on bind and plays a press animation on long press. A long press
 * copies the row's title text to the clipboard and shows a toast.
 */
package com.melbeno.forza.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WarrantyCursorAdapter extends BindingCursorAdapter {
    private Context mContext;
    private int layoutResourceId;

    /**
     * Callers set this flag; both it and the animation preference must be true for either
     * animation to play.
     */
    public boolean allowedToAnimate = false;

    static class ViewHolder {
        int position;
        CardView cardView;
        TextView titleTextView;
    }

    public WarrantyCursorAdapter(Context context, Cursor c, int flags, int layout) {
        super(context, c, flags, layout);

        mContext = context;
        layoutResourceId = layout;
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        String value;
        String column;

        for (int i = 0; i < c.getColumnCount(); i++) {
            column = c.getColumnName(i);
            value = c.getString(i);

            // Only these two columns are reformatted; a date that cannot be parsed comes back as
            // N/A.
            if ((column.equalsIgnoreCase("ExpirationDate")) ||
                    (column.equalsIgnoreCase("InstallDate"))) {
                value = formatWarrantyDate(value);
            }

            // This check runs after formatting, so a null or empty value in any column displays as
            // N/A.
            if (TextUtils.isEmpty(value)) {
                value = "N/A";
            }

            StringHelper.populateViewData(v, column, value);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder h;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResourceId, null);

            h = new ViewHolder();
            h.position = position;
            h.cardView = convertView.findViewById(R.id.card_warranty_item);
            
            h.titleTextView = convertView.findViewById(R.id.warranty_item_title_textview);

            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        PreferenceHelper ph = new PreferenceHelper(mContext);
        // This runs on every getView, so a row shakes again each time it is rebound or scrolled
        // back into view.
        if (ph.isAllowAnimations() && (allowedToAnimate))
        {
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.item_shake);
            h.cardView.setAnimation(anim);
            h.cardView.animate();
            anim.start();
        }

        h.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        h.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                PreferenceHelper ph = new PreferenceHelper(mContext);
                if (ph.isAllowAnimations() && (allowedToAnimate)) {
                    Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.held_down);
                    h.cardView.startAnimation(anim);
                    h.cardView.animate();
                    anim.start();
                }

                getCursor().moveToPosition(h.position);
                // This copies whatever text the title view currently shows rather than reading a
                // cursor column, so a displayed N/A is copied as is.
                String mPartNumber = h.titleTextView.getText().toString();

                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = android.content.ClipData.newPlainText(mContext.getResources().getString(R.string.inventory_part_item_code), mPartNumber);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, mContext.getResources().getString(R.string.inventory_item_has_been_copied_to_clipboard, mPartNumber), Toast.LENGTH_SHORT).show();

                return true;

            }
        });

        // move the cursor into position
        if (!getCursor().moveToPosition(position)) {
            // Thrown when position lies outside the cursor's rows; the cursor must be on this row
            // before bindView reads it.
            throw new IllegalStateException("couldn't move warranty cursor to position "
                    + position);
        }

        bindView(convertView, mContext, getCursor());

        return convertView;
    }

    /**
     * Parses a yyyy-MM-dd string and re-emits it in the pattern of the device's date format,
     * falling back to MM/dd/yyyy when that format exposes no pattern. A null or unparsable input
     * throws inside the try, and the method returns N/A.
     */
    private String formatWarrantyDate(String date) {
        String formatDateString;
        try {
            String format = null;
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mContext.getApplicationContext());
            // Only a SimpleDateFormat exposes its pattern; any other DateFormat leaves format
            // null, which triggers the fallback below.
            if(df instanceof SimpleDateFormat) {
                format = ((SimpleDateFormat) df).toPattern();
            }

            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);

            if (TextUtils.isEmpty(format)) {
                format = "MM/dd/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                formatDateString = sdf.format(d.getTime());
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                formatDateString = sdf.format(d.getTime());
            }
        } catch (Exception e) {
            return "N/A";
        }

        return formatDateString;
    }
}
