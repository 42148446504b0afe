/*
 * Robolectric test of the connection test screen, opened from the network indicator in the main
 * toolbar. Each check's result is read as the resource name of its icon, so results() gives three
 * names: internet, web service and database. The test runs with the server up, then with the
 * server stopped, then with Wi-Fi off. It also checks that the main toolbar's indicator shows the
 * lost connection.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConnectionTestActivityTest extends AppProcessTestBase {

    private static String icon(ConnectionTestActivity screen, int id) {
        ImageView v = screen.findViewById(id);
        // An ImageView with no drawable yields an empty name instead of failing on the shadow
        // lookup.
        return v.getDrawable() == null ? "" : screen.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    private static String results(ConnectionTestActivity screen) {
        return icon(screen, R.id.internet_connection_icon) + " " + icon(screen, R.id.webservice_connection_icon) + " "
                + icon(screen, R.id.database_connection_icon);
    }

    /** Presses "Test Connection" and waits until the test is over (the button reads "Test Connection" again). */
    private static void runTest(ConnectionTestActivity screen) {
        Button test = screen.findViewById(R.id.connection_test_button);
        test.performClick();
        // A run counts as over only when the button text is back and no icon's resource name
        // contains "uploading".
        waitUntil("the connection test", () -> "Test Connection".contentEquals(test.getText()) && !results(screen).contains("uploading"));
    }

    private static String networkIndicator(ForzaMain main) {
        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        return main.getResources().getResourceEntryName(
                shadowOf(toolbar.getMenu().findItem(R.id.menu_network_indicator).getIcon()).getCreatedFromResId());
    }

    @Test
    public void networkIndicatorOpensTheTestWhichShowsItsChecks() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        pickMenuItem(main, R.id.menu_network_indicator);
        // The menu item starts the test screen; its intent is taken from the shadow activity and
        // used to build the screen.
        Intent i = shadowOf(main).getNextStartedActivity();
        ConnectionTestActivity screen = Robolectric.buildActivity(ConnectionTestActivity.class, i).setup().get();
        assertEquals("Connection Test", screen.getTitle().toString());
        // The queue text is filled in asynchronously, hence the wait.
        waitUntil("the queue text", () -> "No pending call requests...".contentEquals(((TextView) screen.findViewById(R.id.connection_test_queue_textView)).getText()));

        runTest(screen);
        assertEquals("close_call close_call close_call", results(screen));

        // With the web service stopped, its check and the token check fail; the main screen shows the loss.
        server.stop();
        runTest(screen);
        assertEquals("close_call close_call_upload_failed close_call_upload_failed", results(screen));
        // The stopped server is also reflected in the main screen's toolbar icon.
        assertEquals("ic_network_indicator_disconnected", networkIndicator(main));

        // Without a network all three fail.
        setWifiConnected(false);
        screen.findViewById(R.id.connection_test_button).performClick();
        // Here a fixed settle of 100 replaces runTest's wait before the three icons are read.
        settle(100);
        assertEquals("close_call_upload_failed close_call_upload_failed close_call_upload_failed", results(screen));
    }
}
