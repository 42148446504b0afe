/*
 * Shows each release note as a list row with its title and date. getView inflates the row layout
 * on first use, caches both text views in a ViewHolder kept as the row's tag, and gives them
 * custom margins; recycled rows reuse the holder and only get new text.
 */
package com.melbeno.forza.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.ReleaseNotesFragment;

import java.util.ArrayList;

/**
 * An adapter for the release notes list.
 */
public class ReleaseNotesAdapter extends ArrayAdapter<ReleaseNotesFragment.ReleaseNoteListItem> {

    private final Context context;
    /**
     * Same list handed to the superclass, so getView reads the rows that the ArrayAdapter counts.
     */
    private final ArrayList<ReleaseNotesFragment.ReleaseNoteListItem> data;
    private final int layoutResourceId;


    public ReleaseNotesAdapter(Context context, final int layoutResourceId, ArrayList<ReleaseNotesFragment.ReleaseNoteListItem> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        if (view == null) {
            // The context is cast to Activity to reach its inflater, so this adapter must be built
            // with an Activity, not an application context, or the cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.release_note_name);
            holder.dateTextView = (TextView) view.findViewById(R.id.release_note_date);

            // Margins are in pixels and are set only when a row is inflated; recycled rows keep
            // them. The title gets 28 left and 40 top, and the date 40 bottom, so each title and
            // date pair is spaced as one block.
            LinearLayout.LayoutParams llParamsTitle = new LinearLayout.LayoutParams(holder.titleTextView.getLayoutParams());
            llParamsTitle.setMargins(28, 40, 0, 0);
            LinearLayout.LayoutParams llParamsDate = new LinearLayout.LayoutParams(holder.dateTextView.getLayoutParams());
            llParamsDate.setMargins(28, 0, 0, 40);

            holder.titleTextView.setLayoutParams(llParamsTitle);
            holder.dateTextView.setLayoutParams(llParamsDate);


            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // The position comes from the list and indexes the same data list, so it stays in range
        // while the list and adapter agree on the count.
        ReleaseNotesFragment.ReleaseNoteListItem note = data.get(position);
        holder.titleTextView.setText(note.title);
        holder.dateTextView.setText(note.date);

        return view;
    }

    /**
     * ViewHolder
     */
    static class ViewHolder {
        TextView titleTextView;
        TextView dateTextView;
    }

}
