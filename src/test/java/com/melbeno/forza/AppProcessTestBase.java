package com.melbeno.forza;

import com.melbeno.forza.database.AbstractTable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * ForzaTestBase with one more static of the app's process cleared around each test (the tables' shared
 * database handle, AbstractTable, which would otherwise point at an earlier test's database), and the steps
 * to the loaded call list.
 */
public abstract class AppProcessTestBase extends ForzaTestBase {
    static final List<String> ALL_CALLS = Arrays.asList("3101", "3102", "3103", "3104", "3105");

    @Before
    @After
    public void forgetTableHandles() throws Exception {
        for (String name : new String[] {"db", "helper", "context"}) {
            Field f = AbstractTable.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Signs in and waits for the refresh service to load tech1's calls into the list. */
    protected ForzaMain openCallList() throws Exception {
        ForzaMain main = signIn(USER, PASSWORD).get();
        runStartedServices();
        MainSteps.waitForCalls(main, ALL_CALLS);
        return main;
    }

    /** Collects the download progress (percent) the app broadcasts under the given action. */
    static List<Double> progressOf(String action) {
        List<Double> percents = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                percents.add(intent.getDoubleExtra("flag_percent", -1));
            }
        }, new IntentFilter(action));
        return percents;
    }
}
