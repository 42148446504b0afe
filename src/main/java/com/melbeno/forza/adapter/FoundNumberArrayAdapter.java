package com.melbeno.forza.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Phone numbers found in a call's texts (CallDetailFragment); each row is the layout's single
 * TextView showing one number, and a tap dials it. Like the other list adapters built from a list,
 * no items are passed to super: rows come from the caller's add calls, so each number shows once.
 */
public class FoundNumberArrayAdapter extends ArrayAdapter<String> {

    public FoundNumberArrayAdapter(Context context, int layoutId, ArrayList<String> numbers) {
        super(context, layoutId);
    }
}
