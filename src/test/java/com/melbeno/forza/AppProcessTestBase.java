package com.melbeno.forza;


import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The steps to the loaded call list, and the download progress the app broadcasts. */
public abstract class AppProcessTestBase extends ForzaTestBase {
    static final List<String> ALL_CALLS = Arrays.asList("3101", "3102", "3103", "3104", "3105");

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
