/*
 * Picks a date and time on TakeoutLaterDateActivity for Harbor Grill's takeout-later option and
 * checks the intent it starts. The JVM's default time zone is set to New York for the test so the
 * pickers mean the same instant the test computes, and it is restored afterwards.
 */
package com.jalriren.tableup;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TakeoutLaterTest {

    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    /**
     * The default zone before the test, kept so tearDown can restore it.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
        deviceZone = TimeZone.getDefault();
        // TimeZone.setDefault is global to the JVM, which is why tearDown must restore it.
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));   // the guest's phone is in the restaurant's time zone
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void aLaterPickupTimeOpensTheMenuOpenThen() throws Exception {
        Restaurant harborGrill = AppTestSupport.restaurant(101);
        DiningOption takeoutLater = null;
        // Keeps the last option named TAKEOUTLATER; if there is none, null goes into the intent.
        for (DiningOption option : harborGrill.getDiningOptions()) {
            if ("TAKEOUTLATER".equals(option.getDiningType().getName())) {
                takeoutLater = option;
            }
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TakeoutLaterDateActivity.class)
                .putExtra("restaurant", harborGrill).putExtra("selectedDiningOption", takeoutLater);
        TakeoutLaterDateActivity activity = Robolectric.buildActivity(TakeoutLaterDateActivity.class, start).setup().get();

        // Three days ahead at 19:00 sharp, the same time the pickers are set to below, so the Date
        // built from it matches exactly.
        ZonedDateTime pickup = ZonedDateTime.now(NEW_YORK).plusDays(3).withHour(19).withMinute(0).withSecond(0).withNano(0);
        ((DatePicker) activity.findViewById(R.id.datePicker)).updateDate(pickup.getYear(), pickup.getMonthValue() - 1, pickup.getDayOfMonth());
        ((TimePicker) activity.findViewById(R.id.timePicker)).setHour(19);
        ((TimePicker) activity.findViewById(R.id.timePicker)).setMinute(0);
        // Continue reads the pickers and moves on with that date and time.
        activity.findViewById(R.id.continueButton).performClick();

        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuListActivity.class.getName(), next.getComponent().getClassName());
        // Equal only if the pickers were read in New York time, which is the default zone set up
        // in setUp.
        assertEquals(Date.from(pickup.toInstant()), next.getSerializableExtra("takeoutDate"));
        // At 19:00 the brunch menu is not offered for takeout, so the takeout menu All Day opens.
        assertEquals("the takeout menu (brunch is dine-in only)", "All Day", ((POSMenu) next.getSerializableExtra("posMenu")).getName());
    }
}
