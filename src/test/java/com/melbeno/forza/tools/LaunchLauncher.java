package com.melbeno.forza.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.ForzaTestBase;
import com.melbeno.forza.LoginMenu;
import com.melbeno.forza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test (its name matches no surefire pattern): started by RunApp. Starts the web-service stand-in on this
 * machine, boots the app from its manifest (ForzaApp, then the launcher activity), prints what the sign-in screen
 * shows, then signs in with an account pointing at the stand-in and prints the main screen with the call list.
 */
public class LaunchLauncher extends ForzaTestBase {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        if (Boolean.getBoolean("forza.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        System.out.println("web service stand-in on " + serverAddress());
        System.out.println("application: " + ctx.getClass().getName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(cls, launch).setup().get();
        show(first);
        if (!(first instanceof LoginMenu)) return;

        LoginMenu login = (LoginMenu) first;
        String user = System.getProperty("forza.user", USER);
        addAccount(login, user, serverAddress());
        System.out.println("\n(added account " + user + " @ " + serverAddress() + ", signing in)");
        show(login);
        pressSignIn(login, System.getProperty("forza.password", PASSWORD));
        Intent main = nextStarted(login, ForzaMain.class);
        ForzaMain forzaMain = Robolectric.buildActivity(ForzaMain.class, main).setup().get();
        runStartedServices();
        ListView calls = forzaMain.findViewById(R.id.call_list_view);
        waitUntil("the call list", () -> calls != null && calls.getAdapter() != null && calls.getAdapter().getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        show(forzaMain);
    }

    private static void show(Activity a) {
        System.out.println("\n=== " + a.getClass().getName() + "  title=\"" + a.getTitle() + "\"");
        dump(a.getWindow().getDecorView(), "");
    }

    /** Prints the visible views: texts, fields (with their hints) and buttons, list rows included. */
    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE || (v.getParent() instanceof View && !v.getGlobalVisibleRect(new Rect()))) return;
        String s = ind + v.getClass().getSimpleName();
        if (v.getId() > 0) {
            try {
                s += " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                // a view id that is not a resource
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s += " \"" + t.getText() + "\"";
            if (v instanceof EditText && t.getHint() != null) s += " hint=\"" + t.getHint() + "\"";
        }
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
        }
    }
}
