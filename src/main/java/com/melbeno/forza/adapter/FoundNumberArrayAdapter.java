package com.melbeno.forza.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Phone numbers found in a call's texts (CallDetailFragment); each row is the layout's single
 * TextView showing one number, and a tap dials it. As in CompletePartArrayAdapter, the list is not
 * passed to super: the caller adds the rows, so each number shows once.
 */
public class FoundNumberArrayAdapter extends ArrayAdapter<String> {

    public FoundNumberArrayAdapter(Context context, int layoutId, ArrayList<String> numbers) {
        super(context, layoutId);
    }
}
