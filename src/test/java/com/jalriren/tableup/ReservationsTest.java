/*
 * Checks the reservation entry screens under Robolectric with the JVM default time zone set to New
 * York. That way the epoch milliseconds the app computes line up with those computed here from
 * LocalDate. One test picks a date three days ahead at 7 PM for 8 guests, chooses 7:00 PM in the
 * times dialog and checks the extras handed to MakeReservationActivity. The other checks that
 * Visit Us forwards Harbor Grill to both the reservation and wait-list screens.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.jalriren.tableup.models.Restaurant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    /**
     * Used both as the device default and to compute the expected values.
     */
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
        // Saved so tearDown can restore it. TimeZone.setDefault is JVM-wide and would otherwise
        // carry into later tests.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));   // the guest's phone is in the restaurants' time zone
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void aChosenFreeTimeGoesOnToMakeTheReservation() throws Exception {
        ChooseReservationDate activity = Robolectric.buildActivity(ChooseReservationDate.class, withHarborGrill(ChooseReservationDate.class)).setup().get();
        // Three days ahead keeps the date in the future. DatePicker months start at 0, hence the
        // minus one.
        LocalDate day = LocalDate.now(NEW_YORK).plusDays(3);
        ((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((TimePicker) activity.findViewById(R.id.timePicker)).setHour(19);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setMinute(0);
        ((NumberPicker) activity.findViewById(R.id.partySizePicker)).setValue(8);
        activity.findViewById(R.id.findTableButton).performClick();

        // The loading ProgressDialog is also an AlertDialog, so the wait ends only when the list
        // of times is showing.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog times = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // indexOf gives -1 when 7:00 PM is missing, and the assertion then prints the offered
        // items.
        int seven = Arrays.asList(times.getItems()).indexOf("7:00 PM");
        assertTrue(Arrays.toString(times.getItems()), seven >= 0);
        times.clickOnItem(seven);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MakeReservationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("restaurantId", 0));
        // Expected value: 19:00 on the chosen day in New York, as epoch milliseconds.
        assertEquals(day.atTime(19, 0).atZone(NEW_YORK).toInstant().toEpochMilli(), next.getLongExtra("selectedDateMilli", 0));
        assertEquals("the only table for 8", 1106, next.getIntExtra("tableId", 0));
        assertEquals("Large party table: an 18% gratuity is added.", next.getStringExtra("selectedSheetNotes"));
        assertEquals(8, next.getIntExtra("partySize", 0));
    }

    @Test
    public void visitUsSendsAVerifiedGuestToReserveOrToTheWaitList() throws Exception {
        // This test needs a login, while the first one runs signed out.
        AppTestSupport.signIn("alex@example.com", "tableup1");
        VisitUsActivity activity = Robolectric.buildActivity(VisitUsActivity.class, withHarborGrill(VisitUsActivity.class)).setup().get();

        activity.findViewById(R.id.makeReservationButton).performClick();
        Intent reserve = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseReservationDate.class.getName(), reserve.getComponent().getClassName());
        assertEquals("Harbor Grill", ((Restaurant) reserve.getSerializableExtra("restaurant")).getName());

        // getNextStartedActivity removes each intent from the queue, so this read sees only the
        // wait-list start.
        activity.findViewById(R.id.joinWaitListButton).performClick();
        Intent waitList = shadowOf(activity).getNextStartedActivity();
        assertEquals(JoinWaitListActivity.class.getName(), waitList.getComponent().getClassName());
        assertEquals("Harbor Grill", ((Restaurant) waitList.getSerializableExtra("restaurant")).getName());
    }

    /**
     * Restaurant 101 is the one the assertions name Harbor Grill.
     */
    private static Intent withHarborGrill(Class<?> screen) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("restaurant", AppTestSupport.restaurant(101));
    }
}
