package com.melbeno.forza.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.ForzaTestBase;
import com.melbeno.forza.R;
import com.melbeno.forza.database.ServiceCallTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Steps of the call jobs as a person takes them: the call list after sign-in, a tap on a call card, and a started
 * screen handing its result back to the one that started it.
 */
public abstract class CallScreenTestBase extends ForzaTestBase {
    protected ActivityController<ForzaMain> main;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException stoppedAlready) {
                c.destroy();
            }
        }
    }

    protected ListView openCallList() throws Exception {
        return openCallList(USER, PASSWORD, EMP_ID);
    }

    /** Signs in and lets the started refresh fill the call list with the tech's calls. */
    protected ListView openCallList(String user, String password, String empId) throws Exception {
        main = signIn(user, password);
        opened.add(main);
        runStartedServices();
        int calls = server.callIds(empId).size();
        waitUntil("the call list", () -> callList() != null && callList().getAdapter().getCount() == calls);
        return callList();
    }

    protected ListView callList() {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof CallsViewPagerFragment) {
                Fragment page = ((CallsViewPagerFragment) f).mAppSectionsPagerAdapter.getCurrentFragment();
                return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.call_list_view);
            }
        }
        return null;
    }

    /** The card of a call, scrolling the list to it. */
    protected View card(String callId) {
        ListView list = callList();
        for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
            list.setSelection(pos);
            settle(20);
            for (int i = 0; i < list.getChildCount(); i++) {
                View c = list.getChildAt(i);
                if (((TextView) c.findViewById(R.id.card_call_id_text)).getText().toString().equals(callId)) return c;
            }
        }
        throw new AssertionError("no card for call " + callId);
    }

    /** The status a call's card shows (its icon carries the call's StatusID). */
    protected String cardStatus(String callId) {
        return String.valueOf(card(callId).findViewById(R.id.call_status_icon).getTag());
    }

    /** Taps the call's card and opens the call detail the list starts. */
    protected ActivityController<CallDetail> openCall(String callId) {
        card(callId).findViewById(R.id.call_card_view).performClick();
        ActivityController<CallDetail> detail = started(main.get(), CallDetail.class);
        waitUntil("the call detail", () -> detail.get().findViewById(R.id.call_detail_customer_name) != null
                && ((TextView) detail.get().findViewById(R.id.fragment_call_detail_status_textView)).length() > 0);
        return detail;
    }

    /** The screen of the given class that {@code from} started for a result, shown over {@code from}. */
    protected <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil(from.getClass().getSimpleName() + " starting " + type.getSimpleName(), () -> {
            ShadowActivity.IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
            if (i != null && i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(type.getName())) next[0] = i;
            return next[0] != null;
        });
        ActivityController<T> c = Robolectric.buildActivity(type, next[0].intent).setup();
        controllerOf(from).pause().stop();
        opened.add(c);
        startedBy.put(c.get(), next[0].intent);
        settle(20);
        return c;
    }

    private final Map<Activity, Intent> startedBy = new HashMap<>();

    private ActivityController<?> controllerOf(Activity a) {
        for (ActivityController<?> c : opened) if (c.get() == a) return c;
        throw new AssertionError("not opened here: " + a);
    }

    /** Once {@code child} has finished, hands its result to {@code parent} as the system does; returns the code. */
    protected int returnResult(Activity parent, ActivityController<? extends Activity> child) {
        waitUntil(child.get().getClass().getSimpleName() + " finishing", () -> child.get().isFinishing());
        int code = shadowOf(child.get()).getResultCode();
        Intent data = shadowOf(child.get()).getResultIntent();
        ActivityController<?> back = controllerOf(parent).restart();
        shadowOf(parent).receiveResult(startedBy.get(child.get()), code, data);
        back.resume();
        child.pause().stop().destroy();
        opened.remove(child);
        settle(20);
        return code;
    }

    /** A column of the call's row in the app's database (what the list and the detail show). */
    protected String callValue(String callId, String column) {
        Cursor c = new ServiceCallTable(main.get()).getServiceCallCursor(callId);
        c.moveToFirst();
        String value = ServiceCallTable.getValue(c, column);
        c.close();
        return value;
    }

    /** Leaves {@code child} with the back key and returns to {@code parent}. */
    protected void goBack(Activity parent, ActivityController<? extends Activity> child) {
        child.get().onBackPressed();
        returnResult(parent, child);
    }
}
