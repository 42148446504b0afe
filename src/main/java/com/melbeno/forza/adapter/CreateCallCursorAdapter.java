/*
 * Lists either equipment or active customers for call creation from a cursor, chosen by a fixed
 * flag. getView inflates the matching layout, moves the cursor to the row, and fills the views
 * from column names via bindView. It then reads the marker text back as the row's key. The
 * selected key lives in PreferenceHelper, kept separately for the equipment and BP lists. The
 * matching row is highlighted and, if allowed, shaken, and a click reports the key to the listener
 * and then rebinds all rows.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melbeno.forza.R;
import com.melbeno.forza.util.PreferenceHelper;
import com.melbeno.forza.util.StringHelper;

public class CreateCallCursorAdapter extends BindingCursorAdapter {

    private static final String TAG = CreateCallCursorAdapter.class.getSimpleName();

    public interface CreateCallItemClickListener {
        void onCreateCallItemClick(View v, int position, boolean fromEquipment, String key,
                                   String insId, boolean cardViewSelected);
    }

    private CreateCallItemClickListener mListener;

    private PreferenceHelper mPrefs;
    /**
     * Fixed for the adapter's lifetime. It picks the layout, which extra views exist, which
     * preference holds the selection, and the highlight color.
     */
    private boolean mIsSetForEquipment;
    private Context mContext;

    public CreateCallCursorAdapter(Context context, Cursor c, int flags, int layout,
                                   boolean equipment, CreateCallItemClickListener listener) {
        super(context, c, flags, layout);
        mIsSetForEquipment = equipment;
        mPrefs = new PreferenceHelper(context);
        mContext = context;
        mListener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every column goes to populateViewData by name, and getView later reads the key and
        // equipment name back from the views this fills.
        for (int i =0; i < cursor.getColumnCount(); i++) {
            String key = cursor.getColumnName(i);
            String value = cursor.getString(i);
            StringHelper.populateViewData(view, key, value);
        }

    }

    class ViewHolder {
        TextView keyTextView;
        int position;
        LinearLayout linearLayout;
        CardView cardView;

        // to show in equipments
        TextView equipmentNameTextView;
        LinearLayout equipmentInsIdLayout;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder = null;

        // New rows are inflated with a null parent, so the list's layout parameters are not
        // applied at inflation.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            int layoutToInflate;
            if (mIsSetForEquipment) {
                layoutToInflate = R.layout.item_create_call_equipment;
            } else {
                layoutToInflate = R.layout.item_create_call_active_customer;
            }

            v = vi.inflate(layoutToInflate, null);
            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.cardView = (CardView) v.findViewById(R.id.item_create_call_cardview);
            viewHolder.linearLayout = (LinearLayout) v.findViewById(R.id.item_create_call_linear_layout);
            viewHolder.keyTextView = (TextView) v.findViewById(R.id.create_call_marker_textview);

            if (mIsSetForEquipment) {
                viewHolder.equipmentInsIdLayout = (LinearLayout) v.findViewById(R.id.create_call_equipment_ins_id_layout);
                viewHolder.equipmentNameTextView = (TextView) v.findViewById(R.id.create_call_equipment_name);
            }
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Because getView is overridden here, the cursor must be positioned by hand before
        // binding. A failed move throws instead of binding the wrong row.
        if (!getCursor().moveToPosition(position)) {

            throw new IllegalStateException("couldn't move cursor to position " + position);
        }


        bindView(v, mContext, getCursor());

        if (mIsSetForEquipment) {
            // The ins-id section is hidden on every bind of an equipment row.
            viewHolder.equipmentInsIdLayout.setVisibility(View.GONE);
        }




        // The key is whatever bindView left in the marker view, so binding must come before this
        // read.
        final String key = viewHolder.keyTextView.getText().toString();

        final String equipmentName;

        if (mIsSetForEquipment) {
            // The equipment name read from the view is what the listener receives as insId.
            equipmentName = viewHolder.equipmentNameTextView.getText().toString();
        } else {
            equipmentName = "";
        }

        boolean selectedEquip = false;

        if (mIsSetForEquipment) {

            // equals is called directly on the preference values, so these getters must not return
            // null.
            if (mPrefs.getCreateCallSelectedEquipment().equals(key)) {
                selectedEquip = true;
            } else {
                selectedEquip = false;
            }
        } else {

            if (mPrefs.getCreateCallSelectedBP().equals(key)) {
                selectedEquip = true;
            } else {
                // not selected
                selectedEquip = false;
            }
        }

        // set the backgroundColor accordingly
        viewHolder.linearLayout.setBackgroundColor(selectedEquip ? getSelectedColor() : Color.TRANSPARENT);

        // The shake plays only for the row whose key equals the saved selection. clearAnimation on
        // the others stops a shake a recycled card may still carry.
        if (key.equals(getSavedSelectedKey()) && mPrefs.isAllowAnimations()) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.item_soft_shake);
            viewHolder.cardView.startAnimation(animation);
        } else {
            // stop any running animation on this item
            viewHolder.cardView.clearAnimation();
        }

        // The final background is again chosen by comparing the key with the saved selection for
        // the current mode.
        viewHolder.linearLayout.setBackgroundColor(key.equals(getSavedSelectedKey()) ? getSelectedColor() : Color.TRANSPARENT);

        final ViewHolder finalViewHolder2 = viewHolder;
        finalViewHolder2.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The last argument is true when the tapped key differs from the saved one, e.g.
                // false for the highlighted row. notifyDataSetChanged then rebinds every row,
                // which rereads the selection from preferences.
                mListener.onCreateCallItemClick(v, position, mIsSetForEquipment, key, equipmentName, !key.equals(getSavedSelectedKey()));

                notifyDataSetChanged();
            }
        });

        return v;
    }

    /**
     * Writes the key to the same preference that getSavedSelectedKey reads for the current mode.
     */
    private void saveSelectedKey(String selectedKey) {
        if (mIsSetForEquipment) {
            mPrefs.setCreateCallSelectedEquipment(selectedKey);
        } else {
            mPrefs.setCreateCallSelectedBp(selectedKey);
        }
    }

    private String getSavedSelectedKey() {
        return mIsSetForEquipment ?
                mPrefs.getCreateCallSelectedEquipment() : mPrefs.getCreateCallSelectedBP();
    }

    // highlight color for the selected item
    private int getSelectedColor() {
        // Red for equipment lists, green for customer lists.
        return mIsSetForEquipment ? Color.RED : Color.GREEN;
    }

}
