/*
 * Shows service-call history, one row per call, filling each row with the call's own columns and
 * four nested lists: labor, meter readings, ordered parts and entered parts. On every bind the row
 * adapter reformats dates and titles the row. It then queries the four child cursors with the
 * call's CallID and R_CallID and swaps them into the row's ListViews after releasing the previous
 * cursors. Finally it sizes each list to the full height of its rows.
 */
package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import androidx.cursoradapter.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallRecordTable;
import com.melbeno.forza.util.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CallHistoryCursorAdapter extends BindingCursorAdapter {

    private OrderedPartsCursorAdapter orderedPartsCursorAdapter;
    private MeterEntryCursorAdapter meterEntryCursorAdapter;
    private LaborListCursorAdapter laborListCursorAdapter;
    private EnteredPartsCursorAdapter enteredPartsCursorAdapter;

    private ListView orderedPartsListView;
    private ListView meterEntryListView;
    private ListView laborListListView;
    private ListView partEntryListView;

    String mCallID;

    public CallHistoryCursorAdapter(Context context, Cursor cursor, int flags, int layoutId, String callId) {
        super(context, cursor, flags, layoutId);
        mCallID = callId;
        View.inflate(context, layoutId, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // rCallId and currentCallId start empty and are filled as the loop passes the R_CallID and
        // CallID columns; the child queries after the loop use whatever values were seen.
        String columnName, columnValue, rCallId = "", currentCallId = "";
        for (int i=0; i < cursor.getColumnCount(); i++) {
            columnName = cursor.getColumnName(i);
            columnValue = cursor.getString(i);

            // Empty values become "N/A" before any other check, so an empty R_CallID or CallID
            // reaches the child queries as "N/A", and an empty date reaches the length test below
            // as a three-character string.
            if (columnValue.equals("")){
                columnValue = "N/A";
            }

            // CallID is captured before the date branch runs, so the CompDate title only shows the
            // id if the cursor lists CallID before CompDate.
            if(columnName.equals("CallID")) {
                currentCallId = columnValue;
            }

            if(columnName.equals("R_CallID")) {
                rCallId = columnValue;
            } else if (columnName.equals("OpenDate") || columnName.equals("CompDate")) {
                // Values of four or more characters are parsed as epoch milliseconds and formatted
                // as MM/dd/yyyy in the device's default time zone; shorter values, including
                // "N/A", stay "N/A". A non-numeric value of four or more characters makes
                // Long.parseLong throw.
                if(columnValue.length() >= 4) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Long.parseLong(columnValue));
                    columnValue = dateFormat.format(calendar.getTime()).toString();
                } else {
                    columnValue = "N/A";
                }
                // CompDate also writes the history_closed_on string, built from the call id and
                // the formatted date, into the row's title.
                if(columnName.equalsIgnoreCase("CompDate")) {
                    String complete = context.getResources().getString(R.string.history_closed_on, currentCallId, columnValue);
                    ((TextView) view.findViewById(R.id.history_title)).setText(complete);
                }
            }
            // Every column, including CallID and R_CallID, is still written into the row under its
            // name, using the replaced value where one was set.
            StringHelper.populateViewData(view, columnName, columnValue);
        }
        // Four child queries and adapters are created on every bind; the cursors of the adapters
        // they replace are closed below.
        Cursor laborCursor = ServiceCallRecordTable.PartRecordTable.getPartRecords(rCallId, currentCallId, ServiceCallRecordTable.CATEGORY_LABOR);
        Cursor meterCursor = ServiceCallRecordTable.MeterRecordTable.getMeterRecords(rCallId, currentCallId);
        Cursor orderedPartsCursor = ServiceCallRecordTable.OrderedPartRecordTable.getOrderedPartRecords(rCallId, currentCallId);
        Cursor enteredPartsCursor = ServiceCallRecordTable.PartRecordTable.getPartRecords(rCallId, currentCallId, ServiceCallRecordTable.CATEGORY_INVENTORY);

        orderedPartsCursorAdapter = new OrderedPartsCursorAdapter(context, orderedPartsCursor, 0, R.layout.item_call_history_ordered_parts);
        meterEntryCursorAdapter = new MeterEntryCursorAdapter(context, meterCursor, 0, R.layout.item_call_history_meter_entry_list);
        laborListCursorAdapter = new LaborListCursorAdapter(context, laborCursor, 0, R.layout.item_call_history_labor_list);
        // Entered parts reuse the labor list row layout.
        enteredPartsCursorAdapter = new EnteredPartsCursorAdapter(context, enteredPartsCursor, 0, R.layout.item_call_history_labor_list);

        orderedPartsListView = (ListView) view.findViewById(R.id.call_history_ordered_parts);
        meterEntryListView = (ListView) view.findViewById(R.id.call_history_meters);
        laborListListView = (ListView) view.findViewById(R.id.call_history_labor_list);
        partEntryListView = (ListView) view.findViewById(R.id.call_history_part_entries);

        // These calls must come before setAdapter: they read the adapter left by the previous bind
        // of this recycled row and release its cursor through changeCursor(null), which closes it.
        // On a row's first bind the lists have no adapter and nothing is closed.
        closeAdapterCursor(orderedPartsListView);
        closeAdapterCursor(meterEntryListView);
        closeAdapterCursor(laborListListView);
        closeAdapterCursor(partEntryListView);

        orderedPartsListView.setAdapter(orderedPartsCursorAdapter);
        meterEntryListView.setAdapter(meterEntryCursorAdapter);
        laborListListView.setAdapter(laborListCursorAdapter);
        partEntryListView.setAdapter(enteredPartsCursorAdapter);

        // Heights are set only after setAdapter because the sizing reads the adapter back from
        // each ListView.
        setListViewHeightBasedOnChildren(laborListListView);
        setListViewHeightBasedOnChildren(meterEntryListView);
        setListViewHeightBasedOnChildren(orderedPartsListView);
        setListViewHeightBasedOnChildren(partEntryListView);

        TextView orderedPartsEmpty = (TextView) view.findViewById(R.id.item_call_history_ordered_parts_empty);
        TextView metersEmpty = (TextView) view.findViewById(R.id.item_call_history_meters_empty);
        TextView laborsEmpty = (TextView) view.findViewById(R.id.item_call_history_labors_empty);
        TextView partsEmpty = (TextView) view.findViewById(R.id.item_call_history_part_entry_empty);

        // Empty labels are hidden when their list has rows and shown again when it is empty.
        if(orderedPartsCursorAdapter.getCount() > 0) {
            orderedPartsEmpty.setVisibility(View.GONE);
        } else {
            orderedPartsEmpty.setVisibility(View.VISIBLE);
        }

        if(meterEntryCursorAdapter.getCount() > 0) {
            metersEmpty.setVisibility(View.GONE);
        } else {
            metersEmpty.setVisibility(View.VISIBLE);
        }

        if(laborListCursorAdapter.getCount() > 0) {
            laborsEmpty.setVisibility(View.GONE);
        } else {
            laborsEmpty.setVisibility(View.VISIBLE);
        }

        if(enteredPartsCursorAdapter.getCount() > 0) {
            partsEmpty.setVisibility(View.GONE);
        } else {
            partsEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or non-cursor adapter fails the instanceof test and is left alone.
     */
    private static void closeAdapterCursor(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof CursorAdapter) {
            ((CursorAdapter) adapter).changeCursor(null);
        }
    }

    /**
     * Makes a ListView as tall as all its rows by measuring every row through the adapter, summing
     * the heights and adding one divider between each pair. For three rows of 40 px and a 2 px
     * divider, the height becomes 120 + 2 × 2 = 124 px. Without an adapter the height is left
     * unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // The current width goes into an UNSPECIFIED spec, so rows are measured without a width
        // limit; before layout that width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convert view, so one view can be rebound and
            // measured for each position.
            view = listAdapter.getView(i, view, listView);
            // Layout parameters are set only on the first row; later rows that reuse the same view
            // keep them.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With zero rows no divider height is added.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    class OrderedPartsCursorAdapter extends BindingCursorAdapter {
        public OrderedPartsCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
            super(context, cursor, flags, layoutId);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binding goes through BindingCursorAdapter.bindView, which writes all columns except
            // those with "Long" in their name; each pass of this loop binds the same columns
            // again.
            for (int i=0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                super.bindView(view, context, cursor);
            }
        }
    }

    /**
     * Meter rows wrap the Count and Copies values in the history_meters_value and
     * history_meters_credit format strings and bind every other column unchanged, including
     * columns named with "Long".
     */
    class MeterEntryCursorAdapter extends BindingCursorAdapter {
        public MeterEntryCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
            super(context, cursor, flags, layoutId);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            for (int i=0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                String value = cursor.getString(i);

                if(columnName.equals("Count")) {
                    String stringValue = context.getResources().getString(R.string.history_meters_value, value);
                    value = stringValue;
                } else if (columnName.equals("Copies")) {
                    String stringValue = context.getResources().getString(R.string.history_meters_credit, value);
                    value = stringValue;
                }
                StringHelper.populateViewData(view, columnName, value);
            }
        }
    }

    /**
     * Labor rows bind every column as its raw string, with no "Long" filtering.
     */
    class LaborListCursorAdapter extends BindingCursorAdapter {
        public LaborListCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
            super(context, cursor, flags, layoutId);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            for (int i=0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                StringHelper.populateViewData(view, columnName, cursor.getString(i));
            }
        }
    }

    class EnteredPartsCursorAdapter extends BindingCursorAdapter {
        public EnteredPartsCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
            super(context, cursor, flags, layoutId);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // As in the ordered parts adapter, each pass binds the full row through the base
            // class.
            for (int i=0; i < cursor.getColumnCount(); i++) {
                String columnName = cursor.getColumnName(i);
                super.bindView(view, context, cursor);
            }
        }
    }
}
