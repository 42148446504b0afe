package com.melbeno.forza;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbeno.forza.database.DatabaseHelper;

import java.util.ArrayList;

/**
 * Developer screen, opened from ForzaMain's database menu item, that shows the rows of one SQLite
 * table at a time. The table is picked in a spinner filled from sqlite_master; the rows are shown
 * under a header of column names. Both queries go through DatabaseHelper.getData, whose message
 * cursor ("Success" or the SQL error) is shown above the rows. The views are built in code.
 */
public class AndroidDatabaseManager extends AppCompatActivity {

    private DatabaseHelper dbHelper;
    private TextView statusTextView;
    private TableLayout rowsTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.database_manager_title));

        dbHelper = DatabaseHelper.getInstance(this);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(16, 16, 16, 16);

        Spinner tableSpinner = new Spinner(this);
        statusTextView = new TextView(this);
        statusTextView.setPadding(0, 16, 0, 16);

        // Vertical scrolling outside, horizontal inside, so wide tables scroll both ways.
        ScrollView verticalScroll = new ScrollView(this);
        HorizontalScrollView horizontalScroll = new HorizontalScrollView(this);
        rowsTable = new TableLayout(this);
        horizontalScroll.addView(rowsTable);
        verticalScroll.addView(horizontalScroll);

        panel.addView(tableSpinner, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(statusTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(verticalScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(panel);

        ArrayList<String> tableNames = new ArrayList<String>();
        ArrayList<Cursor> tables = dbHelper.getData("SELECT name FROM sqlite_master WHERE type='table'");
        Cursor tableCursor = tables.get(0);
        if (tableCursor != null) {
            // getData leaves the cursor on its first row.
            do {
                tableNames.add(tableCursor.getString(0));
            } while (tableCursor.moveToNext());
            tableCursor.close();
        }
        tables.get(1).close();

        ArrayAdapter<String> tableAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, tableNames);
        tableSpinner.setAdapter(tableAdapter);
        tableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showTable(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the shown rows with all rows of the given table. getData returns no result cursor
     * for an empty table, so then only the message is shown, without a header.
     */
    private void showTable(String tableName) {
        rowsTable.removeAllViews();

        ArrayList<Cursor> results = dbHelper.getData("SELECT * FROM " + tableName);
        Cursor rows = results.get(0);
        Cursor message = results.get(1);

        message.moveToFirst();
        int rowCount = (rows == null) ? 0 : rows.getCount();
        statusTextView.setText(getResources().getString(R.string.database_manager_status,
                message.getString(0), rowCount));
        message.close();

        if (rows == null) {
            return;
        }

        TableRow header = new TableRow(this);
        for (int i = 0; i < rows.getColumnCount(); i++) {
            TextView cell = createCell(rows.getColumnName(i));
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            header.addView(cell);
        }
        rowsTable.addView(header);

        // getData leaves the cursor on its first row.
        do {
            TableRow row = new TableRow(this);
            for (int i = 0; i < rows.getColumnCount(); i++) {
                row.addView(createCell(String.valueOf(rows.getString(i))));
            }
            rowsTable.addView(row);
        } while (rows.moveToNext());
        rows.close();
    }

    private TextView createCell(String text) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setPadding(8, 4, 8, 4);
        return cell;
    }
}
