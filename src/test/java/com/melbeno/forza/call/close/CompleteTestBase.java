package com.melbeno.forza.call.close;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.ForzaTestBase;
import com.melbeno.forza.R;
import com.melbeno.forza.call.CallDetail;
import com.melbeno.forza.model.Part;
import com.melbeno.forza.util.DataHelper;
import com.melbeno.forza.util.PreferenceHelper;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The way to the close screens as a person takes it: sign in, let the refresh fill the call list and the van stock,
 * tap the arrived call 3103, pick "Complete" in its detail menu. Screens started for a result are run with the
 * started intent and their result is handed back to the screen that started them, as the device does.
 */
public abstract class CompleteTestBase extends ForzaTestBase {
    protected static final String CALL = "3103";
    /** When the technician was dispatched to and arrived at call 3103 (the stand-in's data). */
    protected static final long DISPATCHED = 1765256400000L, ARRIVED = 1765258500000L;
    protected static final long MINUTE = 60000L;

    protected ActivityController<ForzaMain> main;
    protected ActivityController<CallDetail> detail;
    protected ActivityController<Complete> complete;
    private final Map<Activity, Intent> started = new HashMap<>();

    protected Complete openComplete() throws Exception {
        main = signIn(USER, PASSWORD);
        runStartedServices();
        ListView list = main.get().findViewById(R.id.call_list_view);
        View[] row = new View[1];
        waitUntil("call " + CALL + " in the list", () -> (row[0] = row(list, R.id.card_call_id_text, CALL)) != null);
        // the van stock, and the assistants the general page offers
        waitForStockAndTechs();
        row[0].findViewById(R.id.call_card_view).performClick();
        idleFor(200);
        detail = child(main.get(), CallDetail.class);
        pickMenuItem(detail.get(), R.id.detail_do_complete);
        complete = child(detail.get(), Complete.class);
        return complete.get();
    }

    /** Lets work posted with a delay (the row-tap animations) run. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The position of the list row whose text view shows the text, or -1. */
    protected static int position(ListView list, int textId, String text) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            TextView t = a.getView(i, null, list).findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) return i;
        }
        return -1;
    }

    /** The row of a list whose text view shows the text. */
    protected static View row(ListView list, int textId, String text) {
        int i = position(list, textId, text);
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    /** Taps a row card and lets its delayed handling run. */
    protected static void tap(ListView list, int textId, String text, int cardId) {
        View r = row(list, textId, text);
        assertNotNull("row " + text, r);
        r.findViewById(cardId).performClick();
        idleFor(100);
    }

    protected static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    /** Turns to a page of Complete and returns its fragment. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int index, Class<T> type) {
        ViewPager pager = complete.get().findViewById(R.id.complete_pager);
        pager.setCurrentItem(index);
        idle();
        for (Fragment f : complete.get().getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The mark on a page's tab: true for the check, false for the red X. */
    protected boolean tabValid(int index) {
        idle();
        ViewPager pager = complete.get().findViewById(R.id.complete_pager);
        SpannableStringBuilder title = (SpannableStringBuilder) pager.getAdapter().getPageTitle(index);
        ImageSpan mark = title.getSpans(0, 1, ImageSpan.class)[0];
        return shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.check_on;
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    /** Picks the spinner entry showing the label, as a tap in its drop-down does. */
    protected static void select(Spinner spinner, String label) {
        SpinnerAdapter a = spinner.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((TextView) a.getDropDownView(i, null, spinner)).getText().toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Runs the screen an activity started (for a result) with the started intent. */
    protected <T extends Activity> ActivityController<T> child(Activity from, Class<T> type) {
        Intent intent = nextStarted(from, type);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        started.put(c.get(), intent);
        return c;
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    protected void returnResult(Activity from, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        shadowOf(from).receiveResult(started.remove(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The barcode scanner app answers the scan the screen started with the scanned text. */
    protected static void scan(Activity from, String content) {
        Intent scan = nextStarted(from, CaptureActivity.class);
        shadowOf(from).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        idle();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Fills the general page so it is complete. */
    protected void fillGeneral() {
        View v = page(Complete.GENERAL, CompleteGeneralFragment.class).getView();
        type(v, R.id.gen_miles_driven, "12");
        type(v, R.id.gen_resolution, "Replaced the fuser unit");
        select(v.findViewById(R.id.gen_solution), "Replaced Part");
    }

    /** A stroke across the signature pad. */
    protected static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 220, 40, 0));
    }

    /** Taps a meter card and enters count and copies in its dialog. */
    protected static void enterMeter(ListView meters, int index, String count, String copies) {
        meters.performItemClick(meters.getAdapter().getView(index, null, meters), index, index);
        AlertDialog entry = shownAlert();
        ((EditText) entry.findViewById(R.id.meter_entry_current)).setText(count);
        ((EditText) entry.findViewById(R.id.meter_entry_copies)).setText(copies);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** The call's meter rows: type count/copies. */
    protected static String meterRows(Cursor c) {
        StringBuilder sb = new StringBuilder("[");
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(DataHelper.getCursorStringValue(c, "Type")).append(' ').append(DataHelper.getCursorLongValue(c, "Count"))
                    .append('/').append(DataHelper.getCursorLongValue(c, "Copies"));
        }
        c.close();
        return sb.append(']').toString();
    }

    /** A part list saved for the call: number x quantity serial @location. */
    protected String saved(String list) {
        StringBuilder sb = new StringBuilder("[");
        for (Part p : new PreferenceHelper(complete.get()).getArrayListForCall(complete.get(), CALL, list)) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(p.getItemCode()).append(" x").append((int) p.getQuantity());
            if (list.equals(Complete.COMPLETED_PART_USED)) sb.append(' ').append(p.getSerial()).append(" @").append(p.getWarehouseLocationCode());
        }
        return sb.append(']').toString();
    }

    /** Sets the complete time, then the date, on the general page through its pickers (in the device's time zone). */
    protected static void setComplete(View general, long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        pickTime(general.findViewById(R.id.activity_complete_button_time), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        pickDate(general.findViewById(R.id.activity_complete_button_date), at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH));
    }
}
