package com.melbeno.forza.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: boots the app under Robolectric as the device does (see LaunchLauncher). */
public class RunApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchLauncher.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
