/*
 * Robolectric tests of the end-of-day report screen, opened from the drawer after sign-in. They
 * pick the date through a date picker, type values key by key, and submit through the menu and its
 * confirmation dialog. They then check what the test server received, the submitted-date record in
 * PreferenceHelper, and the alerts and toasts shown. The cases are a full submission, a date
 * already submitted, a failed submission without network, and hours that are not a number.
 */
package com.melbeno.forza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melbeno.forza.util.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** End of day (drawer 9): pick the date, fill the report, submit it to the web service. */
public class EndOfDayTest extends ForzaTestBase {

    /** Types the text key by key, so the field's input type decides what it takes. */
    private static void type(Activity screen, int fieldId, String text) {
        EditText field = screen.findViewById(fieldId);
        field.requestFocus();
        // Key events go through the field's key listener, unlike setText, so a numeric field drops
        // characters it does not accept.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }

    private ForzaMain openEndOfDay() {
        ForzaMain main = signIn(USER, PASSWORD).get();
        tapDrawerItem(main, ForzaMain.EOD_FRAGMENT);
        return main;
    }

    /** Picks submit in the menu and answers yes in the warning that follows. */
    private static void submitAndConfirm(ForzaMain main) {
        pickMenuItem(main, R.id.eod_menu_submit);
        // The confirmation is the dialog shown right after the menu pick, and BUTTON_POSITIVE
        // answers yes.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static String dateShown(ForzaMain main) {
        return ((TextView) main.findViewById(R.id.activityDateTextView)).getText().toString();
    }

    @Test
    public void submitsTheReportForThePickedDate() {
        ForzaMain main = openEndOfDay();
        assertEquals(main.getString(R.string.title_eod), main.getSupportActionBar().getTitle().toString());
        // Calendar months are zero-based, so MARCH is 2. The field shows the date as 3-07-2024:
        // month without a leading zero, day with one.
        pickDate(main.findViewById(R.id.activityDateTextView), 2024, Calendar.MARCH, 7);
        assertEquals("3-07-2024", dateShown(main));

        type(main, R.id.expenseEditText, "12.50");
        type(main, R.id.companyVehicleForWorkEditText, "40");
        type(main, R.id.companyVehicleForPersonalEditText, "3");
        type(main, R.id.personalVehicleForWorkEditText, "12");
        type(main, R.id.workHoursEditText, "7.5");
        type(main, R.id.workMinutesEditText, "20");
        type(main, R.id.schoolHoursEditText, "1");
        type(main, R.id.vacationMinutesEditText, "45");
        type(main, R.id.otherHoursEditText, "0");
        type(main, R.id.otherMinutesEditText, "10");
        submitAndConfirm(main);

        PreferenceHelper prefs = new PreferenceHelper(main);
        // The submission finishes in the background; the date being recorded in PreferenceHelper
        // shows it is done.
        waitUntil("the submission to be recorded", () -> prefs.isEODSubmitted("3-07-2024"));
        List<String> reports = server.eodReports(EMP_ID);
        assertEquals(1, reports.size());
        String report = reports.get(0);
        // The report's Date holds epoch seconds, which must fall on 2024-03-07 when formatted in
        // the default time zone.
        long seconds = Long.parseLong(report.replaceAll(".*<Date>(\\d+)</Date>.*", "$1"));
        assertEquals("2024-03-07", new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000)));
        // Hours are sent as minutes: 7.5 work hours is 450 minutes, plus 20 gives 470, and 1
        // school hour gives 60. Fields that were not typed, such as personal use of the personal
        // car and sick time, are sent as 0.
        assertTrue(report, report.endsWith("<Expense>12.50</Expense>"
                + "<CompanyCar><Business>40</Business><Personal>3</Personal></CompanyCar>"
                + "<PersonalCar><Business>12</Business><Personal>0</Personal></PersonalCar>"
                + "<WorkMins>470</WorkMins><SchoolMins>60</SchoolMins><SickMins>0</SickMins>"
                + "<VacationMins>45</VacationMins><OtherMins>10</OtherMins></TechEODEntry>"));
        // A successful submission clears the form.
        assertEquals("", ((EditText) main.findViewById(R.id.expenseEditText)).getText().toString());

        assertEquals(main.getString(R.string.eod_has_been_submitted), alertMessage());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // Closing the confirmation alert returns the pager to the calls page.
        assertEquals(ForzaMain.CALLS_FRAGMENT, ((ViewPager) main.findViewById(R.id.main_pager)).getCurrentItem());
    }

    @Test
    public void refusesADateAlreadySubmitted() {
        ForzaMain main = openEndOfDay();
        String today = dateShown(main);
        // Today is marked as submitted beforehand, so submitting must be refused.
        new PreferenceHelper(main).setEODSubmission(today);
        type(main, R.id.workHoursEditText, "8");
        // Done on the last field submits as the menu item does.
        ((EditText) main.findViewById(R.id.otherMinutesEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();

        String refusal = alertMessage();
        // The refusal names the date in the same form the date field shows.
        assertTrue(refusal, refusal.startsWith(main.getString(R.string.eod_already_submitted_for_the_date) + " " + today + "."));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Another day is not refused: its submission asks for confirmation.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(main.findViewById(R.id.activityDateTextView), yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        pickMenuItem(main, R.id.eod_menu_submit);
        // This confirmation is an AndroidX AlertDialog; button1 is its positive button.
        androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertTrue(((TextView) warning.findViewById(android.R.id.button1)).getText().toString()
                .equalsIgnoreCase(main.getString(R.string.button_yes_submit)));
        // Nothing reached the server: the first submission was refused, and the warning for
        // yesterday is left unanswered.
        assertTrue(server.posts("end_of_day").isEmpty());
    }

    @Test
    public void failedSubmissionLeavesTheDateOpen() {
        ForzaMain main = openEndOfDay();
        String today = dateShown(main);
        type(main, R.id.expenseEditText, "5");
        setWifiConnected(false);
        submitAndConfirm(main);

        // With Wi-Fi off the request fails, and the app shows this alert.
        waitForDialog("Failed to submit End of Day report.");
        assertFalse(new PreferenceHelper(main).isEODSubmitted(today));
        // The typed value stays, so the report can be sent again.
        assertEquals("5", ((EditText) main.findViewById(R.id.expenseEditText)).getText().toString());
        assertTrue(server.eodReports(EMP_ID).isEmpty());
    }

    @Test
    public void hoursThatAreNoNumberAreNotSent() {
        ForzaMain main = openEndOfDay();
        // A lone dot gets through a decimal field's key filter but is not a number.
        type(main, R.id.workHoursEditText, ".");
        submitAndConfirm(main);
        shadowOf(Looper.getMainLooper()).idle();

        // The app rejects the value with a toast before any request is sent.
        assertEquals("Please enter valid hours and minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(".", ((EditText) main.findViewById(R.id.workHoursEditText)).getText().toString());
        assertTrue(server.posts("end_of_day").isEmpty());
    }
}
