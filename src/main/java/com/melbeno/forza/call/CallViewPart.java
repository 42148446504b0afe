/*
 * Activity that lists the parts recorded for one call. It reads the call id and a tech-list flag
 * from its launch intent, and the flag picks which ItemTable query supplies the entries. A
 * ViewPartArrayAdapter shows them, the title shows the call id and part count, and the home button
 * closes the screen.
 */
package com.melbeno.forza.call;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.ForzaApp;
import com.melbeno.forza.R;
import com.melbeno.forza.adapter.ViewPartArrayAdapter;
import com.melbeno.forza.database.ItemTable;
import com.melbeno.forza.model.Part;

import java.util.ArrayList;

public class CallViewPart extends AppCompatActivity {
    private String mCallId;
    private boolean mComesFromTechList;

    private ItemTable itemTable;
    private ListView mListView;
    private ViewPartArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_view_part);

        ForzaApp.setCurrentActivity(this);

        itemTable = new ItemTable(this);
        Intent callData = getIntent();
        // Keys are read exactly as written; if the extra is missing, mCallId is null and string
        // concatenation shows it as "null" in the title.
        mCallId = callData.getStringExtra(".call_id");
        // Defaults to false, which selects the ordinary call part entries.
        mComesFromTechList = callData.getBooleanExtra(".comes_from_tech_list", false);
        mListView = (ListView) findViewById(R.id.call_view_part_listview);

        ArrayList<Part> data = mComesFromTechList ? ItemTable.getManageTechCallPartEntries(mCallId) : ItemTable.getCallPartEntries(mCallId);
        mAdapter = new ViewPartArrayAdapter(this, R.layout.item_call_part_entry, data);
        mListView.setAdapter(mAdapter);

        // Example: call 42 with 3 entries gives the call title followed by "#42 Parts (3)".
        setTitle(getResources().getString(R.string.title_call) + "#" + mCallId + " Parts (" + mAdapter.getCount() + ")");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_call_view_part, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up button closes this activity and returns to the screen below it on the back
            // stack.
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
