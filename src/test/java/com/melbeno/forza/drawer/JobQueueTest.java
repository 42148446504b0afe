/*
 * Signs tech1 in, opens the job queue from the drawer and checks the jobs, the queue filter, a
 * job's activities and its job detail against what the service returns. Each test starts with
 * openJobQueue, which leaves the signed-in main screen in the main field; openJob then brings a
 * job's detail up over main through the open step from DrawerTestBase. The activity tests fill the
 * create form and submit it. They then check what the service stored and what the screens show
 * after back returns through them. Dates are entered with zero-based months, so month 11 is
 * December.
 */
package com.melbeno.forza.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.melbeno.forza.ForzaMain;
import com.melbeno.forza.R;
import com.melbeno.forza.jobQueue.JobQueueCreateActivity;
import com.melbeno.forza.jobQueue.JobQueueDetail;
import com.melbeno.forza.jobQueue.JobQueueJobDetail;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job queue page (drawer item 2) of tech1, his job's activities and a new activity. */
public class JobQueueTest extends DrawerTestBase {
    /**
     * Position of the job queue entry in the drawer, as passed to tapDrawerItem.
     */
    private static final int JOB_QUEUE = 2;

    /**
     * Set by openJobQueue and used by openJob as the screen that launches the job detail, so
     * openJobQueue must run first in each test.
     */
    private ActivityController<ForzaMain> main;

    private ListView openJobQueue() {
        main = signIn(USER, PASSWORD);
        tapDrawerItem(main.get(), JOB_QUEUE);
        // The title only matches once it carries a number in parentheses, e.g. "Job Queue (3)",
        // which the test takes as the sign that the jobs have loaded.
        waitUntil("the jobs", () -> main.get().getSupportActionBar().getTitle().toString().matches("Job Queue \\(\\d+\\)"));
        return main.get().findViewById(R.id.job_queues_list);
    }

    /**
     * Finds the row whose call text is exactly "Call #" plus callId, clicks its card and brings up
     * the detail it started over main; fails the test when no row matches.
     */
    private ActivityController<JobQueueDetail> openJob(ListView list, String callId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            if (text(card, R.id.part_number_text).equals("Call #" + callId)) {
                card.findViewById(R.id.item_card_view).performClick();
                return open(main, JobQueueDetail.class);
            }
        }
        throw new AssertionError("no job " + callId);
    }

    private static void chooseQueue(Spinner queues, String queue) {
        // Selects each position whose item equals queue, and leaves the selection as it was when
        // none does. Idling the main looper lets work posted by the selection, such as the
        // spinner's listener, run before the asserts.
        for (int i = 0; i < queues.getCount(); i++) if (queues.getItemAtPosition(i).equals(queue)) queues.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jobsOfTheChosenQueueFromTheService() {
        ListView list = openJobQueue();
        // Three jobs in the default queue; choosing "Q-PM" narrows them to two, and "All" brings
        // the count back to three.
        assertEquals("Job Queue (3)", main.get().getSupportActionBar().getTitle().toString());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Call #8001", text(first, R.id.part_number_text));
        assertEquals("Prairie Clinic", text(first, R.id.job_customer));
        assertEquals("EQ-1004", text(first, R.id.job_serial));

        Spinner queues = main.get().findViewById(R.id.queue_id_spinner);
        chooseQueue(queues, "Q-PM");
        assertEquals("Job Queue (2)", main.get().getSupportActionBar().getTitle().toString());
        assertEquals("Preventive Maintenance", text(main.get(), R.id.queue_description));
        assertEquals("Dana Brooks", text(main.get(), R.id.queue_manager));
        assertEquals("Call #8002", text(list.getAdapter().getView(0, null, list), R.id.part_number_text));
        chooseQueue(queues, "All");
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void jobActivitiesAndJobDetail() {
        ListView list = openJobQueue();
        ActivityController<JobQueueDetail> detail = openJob(list, "8001");
        assertEquals("Call 8001 Activities (2)", detail.get().getTitle().toString());
        ListView activities = detail.get().findViewById(R.id.job_queues_activities_list);
        View latest = activities.getAdapter().getView(0, null, activities);
        assertEquals("Machine delivered", text(latest, R.id.activity_title));
        assertEquals("Delivery", text(latest, R.id.activity_type));
        assertEquals("tech1", text(latest, R.id.activity_user));
        // The first activity shows "-- --" as its note, while the second shows real note text.
        assertEquals("-- --", text(latest, R.id.activity_note));
        assertEquals("Dedicated 20A circuit present.", text(activities.getAdapter().getView(1, null, activities), R.id.activity_note));

        pickMenuItem(detail.get(), R.id.job_queue_detail_show_job_detail);
        // The job detail is opened from the detail screen's menu and comes up over it, so its
        // title names the same call.
        JobQueueJobDetail job = open(detail, JobQueueJobDetail.class).get();
        assertEquals("Call 8001 Job Detail", job.getTitle().toString());
        assertEquals("Install MX-5000 at Prairie Clinic", text(job, R.id.job_detail_subject));
        assertEquals("Prairie Clinic", text(job, R.id.job_detail_customer_name));
        assertEquals("Prairie Avenue Rochester IL, 62563 US", text(job, R.id.job_detail_customer_address));
        assertEquals("High", text(job, R.id.job_detail_priority));
        assertEquals("EQ-1004", text(job, R.id.job_detail_equipment_id));
        assertEquals("MSN-5004", text(job, R.id.job_detail_serial));
    }

    @Test
    public void newActivityIsStoredOnTheServiceAndListedAfterTheRefresh() {
        ListView list = openJobQueue();
        ActivityController<JobQueueDetail> detail = openJob(list, "8002");
        pickMenuItem(detail.get(), R.id.job_queue_detail_create_activity);
        ActivityController<JobQueueCreateActivity> create = open(detail, JobQueueCreateActivity.class);
        JobQueueCreateActivity form = create.get();

        Spinner types = form.findViewById(R.id.create_activity_spinner);
        for (int i = 0; i < types.getCount(); i++) if (types.getItemAtPosition(i).equals("Training")) types.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.job_queue_create_subject_line)).setText("Showed scan to email");
        ((EditText) form.findViewById(R.id.job_queue_create_activity_note_line)).setText("Front desk staff");
        // Start and end fall on 10 December 2025, 9:00 to 10:30, and the form shows them with the
        // month counted from one, as "9:00 AM 12-10-2025".
        pickDate(form.findViewById(R.id.job_queue_create_activity_update_start_date), 2025, 11, 10);
        pickTime(form.findViewById(R.id.job_queue_create_activity_update_start_time), 9, 0);
        pickDate(form.findViewById(R.id.job_queue_create_activity_update_end_date), 2025, 11, 10);
        pickTime(form.findViewById(R.id.job_queue_create_activity_update_end_time), 10, 30);
        assertEquals("9:00 AM 12-10-2025", text(form, R.id.job_queue_create_activity_start_time));
        assertEquals("10:30 AM 12-10-2025", text(form, R.id.job_queue_create_activity_end_time));

        pickMenuItem(form, R.id.job_queue_submit_activity);
        // The form finishes itself once the submit has gone through, so waiting on isFinishing
        // waits for the post.
        waitUntil("the activity to be stored", () -> form.isFinishing());
        assertEquals(2, server.activityCount("8002"));
        String posted = server.posts("add_activity").get(0);
        // The check is on one contiguous piece of the posted body, so the fields must appear in
        // this order; the dates are sent as whole seconds, as seconds computes them.
        assertTrue(posted, posted.contains("<CallID>8002</CallID><Details>Showed scan to email</Details><Type>Training</Type>"
                + "<Notes>Front desk staff</Notes><StartDate>" + seconds(2025, 11, 10, 9, 0) + "</StartDate><EndDate>"
                + seconds(2025, 11, 10, 10, 30) + "</EndDate>"));

        // The detail closes with the news and the job queue fetches the jobs again.
        back(create, detail);
        // The detail finishes once it has received the create form's result, so the next back step
        // returns to the queue.
        assertTrue(detail.get().isFinishing());
        back(detail, main);
        waitUntil("the refreshed jobs", () -> main.get().getSupportActionBar().getTitle().toString().equals("Job Queue (3)"));
        // Uses the same list view openJobQueue returned, which the refresh has filled again; the
        // new activity makes job 8002's count two and is listed first.
        ActivityController<JobQueueDetail> again = openJob(list, "8002");
        assertEquals("Call 8002 Activities (2)", again.get().getTitle().toString());
        ListView activities = again.get().findViewById(R.id.job_queues_activities_list);
        View added = activities.getAdapter().getView(0, null, activities);
        assertEquals("Showed scan to email", text(added, R.id.activity_title));
        assertEquals("Training", text(added, R.id.activity_type));
        assertEquals("tech1", text(added, R.id.activity_user));
    }

    @Test
    public void newActivityNeedsASubjectAndAnEndAfterTheStart() {
        ListView list = openJobQueue();
        ActivityController<JobQueueDetail> detail = openJob(list, "8003");
        // Job 8003 starts with no activities.
        assertEquals("Call 8003 Activities (0)", detail.get().getTitle().toString());
        pickMenuItem(detail.get(), R.id.job_queue_detail_create_activity);
        JobQueueCreateActivity form = open(detail, JobQueueCreateActivity.class).get();
        // The start shown before the picker is touched, kept to check that confirming the picker
        // leaves it unchanged.
        String start = text(form, R.id.job_queue_create_activity_start_time);

        // The date picker opens on the shown date; taking it as it is changes nothing.
        form.findViewById(R.id.job_queue_create_activity_update_start_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar today = Calendar.getInstance();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(today.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(start, text(form, R.id.job_queue_create_activity_start_time));

        pickMenuItem(form, R.id.job_queue_submit_activity);
        // With an empty subject the submit stops at the field error.
        assertEquals("Please enter a valid subject to submit", ((EditText) form.findViewById(R.id.job_queue_create_subject_line)).getError().toString());

        ((EditText) form.findViewById(R.id.job_queue_create_subject_line)).setText("Site check");
        // An end on 5 January of last year lies before a start taken from today, so the submit is
        // refused with a toast.
        pickDate(form.findViewById(R.id.job_queue_create_activity_update_end_date), today.get(Calendar.YEAR) - 1, 0, 5);
        pickMenuItem(form, R.id.job_queue_submit_activity);
        assertEquals("Start time cannot be after End time", ShadowToast.getTextOfLatestToast());
        // settle(300) allows time for any post before checking that nothing reached the service
        // and job 8003 still has no activities.
        settle(300);
        assertEquals(List.of(), server.posts("add_activity"));
        assertEquals(0, server.activityCount("8003"));
    }

    /**
     * Turns a local date and time, with a zero-based month, into seconds since the epoch. clear
     * drops the fields left over from the current time, such as milliseconds, so the result
     * depends only on the arguments.
     */
    private static long seconds(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis() / 1000;
    }
}
