/*
 * Robolectric tests of the reservation flow against the local backend on port 8080. They save a
 * reservation through MakeReservationActivity and then find it as a visit page and in My Visits.
 * They check that the booked slot no longer comes up in ChooseReservationDate and that a second
 * booking from the same account is refused. setUp pins the default time zone to New York and
 * tearDown restores it, so the epoch millis passed as selectedDateMilli and the times the screens
 * print agree. The helpers build each activity from an intent, click a view, wait for the next
 * non-progress alert dialog and read its message.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MakeReservationTest {

    /**
     * Used both for the booking day and as the default zone during each test, so hour 19 here is
     * the 7:00 PM the visit page prints.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    /**
     * Three days after today in New York, computed once per test instance, so every reservation in
     * a test falls on the same day.
     */
    private final LocalDate day = LocalDate.now(NEW_YORK).plusDays(3);
    /**
     * The default zone from before the test, kept so tearDown can put it back.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
        deviceZone = TimeZone.getDefault();
        // Set before any activity is built, so screens that format with the default zone use New
        // York too.
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));
    }

    @After
    public void tearDown() {
        // Restores the zone so later tests in the same JVM do not run in New York.
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void aReservationIsSavedItsSlotIsTakenAndTheSamePhoneCannotBookThatDayAgain() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // Books 19:00 at table 1106 for 8, with sheet notes that the screen is expected to show.
        MakeReservationActivity reserve = reservation(19, 1106, "Large party table: an 18% gratuity is added.", 8);
        TextView sheetNotes = (TextView) reserve.findViewById(R.id.sheetNotesTextView);
        assertEquals(View.VISIBLE, sheetNotes.getVisibility());
        assertEquals("Large party table: an 18% gratuity is added.", sheetNotes.getText().toString());
        ((EditText) reserve.findViewById(R.id.specialRequestsTextView)).setText("A high chair, please");
        // click skips the progress dialog shown during the save and returns the answer dialog.
        assertEquals("Your reservation was saved!", message(click(reserve.findViewById(R.id.completeReservationButton))));
        // Hour 19 prints as 7:00 PM, and the special request typed above comes back as the Notes
        // paragraph.
        assertEquals("<html><body><h1>Harbor Grill</h1><p>" + day.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy")) + " at 7:00 PM</p>"
                + "<p>Party of 8</p><p>Name: Alex Rivera</p><p>Notes: A high chair, please</p></body></html>", MainSectionsTest.visitPage(0));
        // My Visits: the reservation's row, scrolled on to the Harbor Grill visit, shows its feedback points again
        RecyclerView visits = MainSectionsTest.listShown(MainSectionsTest.section(R.id.action_visits));
        // The holder at position 0 is rebound to position 1, the Harbor Grill visit, to check that
        // rebinding makes the feedback points visible again.
        RecyclerView.ViewHolder row = visits.findViewHolderForAdapterPosition(0);
        visits.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.feedbackPointsTextView).getVisibility());
        // An id the rr path does not know gets a 404 from the backend.
        assertEquals(404, ((HttpURLConnection) new URL("http://localhost:8080/tableup/rr/no-such-id").openConnection()).getResponseCode());

        // The same restaurant, day, hour 19 and party of 8 as the booking above, so the search
        // finds nothing free.
        ChooseReservationDate choose = Robolectric.buildActivity(ChooseReservationDate.class, withRestaurant(ChooseReservationDate.class, 101)).setup().get();
        ((DatePicker) choose.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((TimePicker) choose.findViewById(R.id.timePicker)).setHour(19);
        ((TimePicker) choose.findViewById(R.id.timePicker)).setMinute(0);
        ((NumberPicker) choose.findViewById(R.id.partySizePicker)).setValue(8);
        AlertDialog times = click(choose.findViewById(R.id.findTableButton));
        assertEquals("No Tables Available", shadowOf(times).getTitle().toString());

        // A lunch booking on the same day with no table and no notes is refused by the
        // phone-number check, not by a slot clash.
        MakeReservationActivity lunch = reservation(12, 0, null, 2);
        assertEquals("A reservation with that phone number already exists.", message(click(lunch.findViewById(R.id.completeReservationButton))));
    }

    @Test
    public void aScreenClosedWhileItsReservationIsSavedLeavesNoDialogUp() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        // With the executor run inline, the save's background work ends during the click and only
        // its answer is left queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the save's answer waits on the main looper
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MakeReservationActivity.class).putExtra("restaurantId", 101)
                .putExtra("selectedDateMilli", day.atTime(19, 0).atZone(NEW_YORK).toInstant().toEpochMilli()).putExtra("partySize", 2);
        ActivityController<MakeReservationActivity> controller = Robolectric.buildActivity(MakeReservationActivity.class, start).setup();
        controller.get().findViewById(R.id.completeReservationButton).performClick();
        // The activity is destroyed before the looper delivers the answer, so the answer arrives
        // after the screen is gone.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theGatesSendAGuestToLogInOrToVerifyAndTellWhenTheKitchenIsClosedOrThereIsNoWait() throws Exception {
        // Signed out, both buttons lead to the login screen.
        assertEquals(LoginActivity.class.getName(), started(101, R.id.makeReservationButton).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), started(101, R.id.joinWaitListButton).getComponent().getClassName());

        AppTestSupport.signIn("sam@example.com", "tableup2");   // phone not verified
        // A guest whose phone is not verified is sent to the profile instead.
        assertEquals(ProfileActivity.class.getName(), started(101, R.id.makeReservationButton).getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), started(101, R.id.joinWaitListButton).getComponent().getClassName());

        // 103 answers with a closed-kitchen dialog and 102 with a no-wait dialog.
        assertEquals("The Kitchen is Closed", title(visitUs(103), R.id.joinWaitListButton));
        assertEquals("Currently No Wait", title(visitUs(102), R.id.joinWaitListButton));
    }

    @Test
    public void visitUsOpensTheRestaurantsOwnReservationsPage() throws Exception {
        // Restaurant 202 has its own reservations page, so the button opens WebActivity with that
        // URL.
        Intent page = started(202, R.id.makeReservationButton);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://reservations.westsidebakery.example", page.getStringExtra("url"));

        // 201 has neither, and the button answers with a dialog.
        assertEquals("neither online reservations nor a page of its own", "Visit The Restaurant", title(visitUs(201), R.id.makeReservationButton));
    }

    /**
     * Builds the intent as the table chooser would, with the hour turned into epoch millis on the
     * test day in New York.
     */
    private MakeReservationActivity reservation(int hour, int tableId, String sheetNotes, int partySize) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MakeReservationActivity.class)
                .putExtra("restaurantId", 101)
                .putExtra("selectedDateMilli", day.atTime(hour, 0).atZone(NEW_YORK).toInstant().toEpochMilli())
                .putExtra("tableId", tableId)
                .putExtra("selectedSheetNotes", sheetNotes)
                .putExtra("partySize", partySize);
        return Robolectric.buildActivity(MakeReservationActivity.class, start).setup().get();
    }

    private static Intent withRestaurant(Class<?> screen, int restaurantId) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("restaurant", AppTestSupport.restaurant(restaurantId));
    }

    private static VisitUsActivity visitUs(int restaurantId) throws Exception {
        return Robolectric.buildActivity(VisitUsActivity.class, withRestaurant(VisitUsActivity.class, restaurantId)).setup().get();
    }

    /**
     * Clicks the button on a fresh VisitUsActivity and returns the intent it started.
     */
    private static Intent started(int restaurantId, int button) throws Exception {
        VisitUsActivity activity = visitUs(restaurantId);
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String title(VisitUsActivity activity, int button) throws Exception {
        return shadowOf(click(activity.findViewById(button))).getTitle().toString();
    }

    /** Clicks the view and waits for the next dialog that is not a progress dialog. */
    private static AlertDialog click(View view) throws Exception {
        // Held by identity so that a dialog left from an earlier click is not taken as this
        // click's answer.
        final Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.performClick();
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Reads the message through the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
