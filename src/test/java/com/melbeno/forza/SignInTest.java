package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melbeno.forza.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends ForzaTestBase {
    @Test
    public void signInOpensMainWithTheTechsData() {
        ActivityController<ForzaMain> main = signIn(USER, PASSWORD);
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        assertTrue(prefs.isUserLoggedIn());
        assertEquals(EMP_ID, prefs.getEmpID());
        main.pause().stop().destroy();
    }
}
