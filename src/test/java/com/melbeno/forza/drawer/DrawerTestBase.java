package com.melbeno.forza.drawer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.melbeno.forza.ForzaTestBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Steps a person takes on the drawer pages: list rows, permission answers, screens opening and closing. */
public abstract class DrawerTestBase extends ForzaTestBase {
    private final Set<Activity> askedForResult = new HashSet<>();

    /** The person answers the system's permission dialog for the activity's last request, handed back as the device does. */
    protected static void answerPermission(Activity a, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertNotNull("a permission request", request);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the given one launched comes up over it, as on the device. */
    protected <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> target) {
        Intent intent = nextStarted(from.get(), target);
        ShadowActivity.IntentForResult forResult = shadowOf(from.get()).peekNextStartedActivityForResult();
        boolean wantsResult = forResult != null && forResult.intent.filterEquals(intent);
        if (wantsResult) shadowOf(from.get()).getNextStartedActivityForResult();
        from.pause();
        ActivityController<T> c = Robolectric.buildActivity(target, intent).setup();
        from.stop();
        if (wantsResult) askedForResult.add(c.get());
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The screen closes (or the person presses back) and the one under it comes back, with the result if it asked. */
    protected void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        Activity c = child.get();
        if (!c.isFinishing()) c.finish();
        child.pause();
        if (askedForResult.remove(c)) shadowOf(parent.get()).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        parent.restart().resume();
        child.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
