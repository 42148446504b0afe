/*
 * Builds the release notes list from two parallel string array resources, pairing names and dates
 * by index into ReleaseNoteListItem rows that a ReleaseNotesAdapter shows, and hides the network
 * indicator in the options menu.
 */
package com.melbeno.forza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.adapter.ReleaseNotesAdapter;

import java.util.ArrayList;

/**
 * Release notes page (drawer 12): the notes shipped in the release_note_names /
 * release_note_dates string arrays, listed with ReleaseNotesAdapter.
 */
public class ReleaseNotesFragment extends Fragment
{
    public static ReleaseNotesFragment newInstance()
    {
        return new ReleaseNotesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Without this the fragment's onCreateOptionsMenu is never called and the network
        // indicator stays visible.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_release_notes, container, false);

        String[] names = getResources().getStringArray(R.array.release_note_names);
        String[] dates = getResources().getStringArray(R.array.release_note_dates);
        ArrayList<ReleaseNoteListItem> notes = new ArrayList<>();
        // Entries pair by index and the loop stops at the shorter array, so 5 names and 4 dates
        // give 4 rows and the fifth name is dropped.
        for (int i = 0; i < names.length && i < dates.length; i++)
        {
            notes.add(new ReleaseNoteListItem(names[i], dates[i]));
        }

        ListView listView = (ListView) rootView.findViewById(R.id.release_notes_list);
        // The adapter inflates its rows through the Activity
        listView.setAdapter(new ReleaseNotesAdapter(getActivity(), R.layout.item_release_note, notes));

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the menu already holds menu_network_indicator from the host's inflation;
        // findItem returns null when it is absent.
        menu.findItem(R.id.menu_network_indicator).setVisible(false);
    }

    /**
     * One row of the release notes list.
     */
    public static class ReleaseNoteListItem
    {
        public String title;
        public String date;

        public ReleaseNoteListItem(String title, String date)
        {
            this.title = title;
            this.date = date;
        }
    }
}
