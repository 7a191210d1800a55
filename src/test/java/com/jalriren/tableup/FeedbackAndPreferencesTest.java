/*
 * Robolectric tests for the feedback form and for guest preferences. Feedback screens are built as
 * the Social tab starts them, filled in through their widgets and submitted. A submit counts as
 * settled when the screen finishes or the latest dialog stops showing. The tests cover a signed-in
 * guest, a signed-out guest who must give a valid email, and a read-only view of feedback already
 * sent, opened from a visit. The preference tests check that a saved note comes back on a fresh
 * screen, and that a signed-out guest gets a Login alert instead of the screen.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.Feedback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndPreferencesTest {

    /**
     * No sign-in here: tests that need a user sign in themselves, so the signed-out form can be
     * tested too.
     */
    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    /** FeedbackActivity as the Social tab's "Leave Feedback" starts it. */
    private static FeedbackActivity feedbackScreen() throws Exception {
        // Restaurant 101 is the only extra; whether a user is signed in when setup() runs decides
        // which fields the form shows.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        return Robolectric.buildActivity(FeedbackActivity.class, start).setup().get();
    }

    /**
     * Blocks until one of two outcomes: the activity is finishing after a successful send, or the
     * latest dialog is no longer showing, as when a submit is refused and the form stays.
     */
    private static void submitAndWait(FeedbackActivity activity) throws Exception {
        activity.findViewById(R.id.submitButton).performClick();
        AppTestSupport.waitUntil(() -> activity.isFinishing() || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLoggedInGuestLeavesFeedback() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        FeedbackActivity activity = feedbackScreen();
        // Signed in, the form greets the current user by full name.
        assertEquals("Hi Alex Rivera", ((TextView) activity.findViewById(R.id.helloTextView)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.experienceSeekBar)).setProgress(85);
        ((CheckBox) activity.findViewById(R.id.includeEmailCheckBox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.commentsEditText)).setText("Great chowder");
        // An experience rating of 85, the include-email box and a comment are sent; success shows
        // as RESULT_OK on the form.
        submitAndWait(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aGuestWithoutLoginLeavesFeedbackWithAValidEmailOnly() throws Exception {
        FeedbackActivity activity = feedbackScreen();
        // Without a user the name field is visible, so name and email are typed in by hand.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nameEditText).getVisibility());
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("Jo");
        ((EditText) activity.findViewById(R.id.emailEditText)).setText("jo-at-example.com");
        ((SeekBar) activity.findViewById(R.id.serviceSeekBar)).setProgress(40);
        // An email without an @ sign must be refused, leaving the form open.
        submitAndWait(activity);
        assertFalse("refused: the form stays", activity.isFinishing());

        ((EditText) activity.findViewById(R.id.emailEditText)).setText("jo@example.com");
        // The same form with only the email corrected now succeeds; the name and service rating
        // are kept from the first try.
        submitAndWait(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aSubmittedFeedbackIsShownReadOnlyFromTheVisit() throws Exception {
        // as RestaurantVisitAdapter opens a visit that has feedback
        Feedback feedback = new ObjectMapper().readValue("{\"id\": 7101, \"comments\": \"Great chowder\", \"overallRating\": 85,"
                + " \"tasteRating\": 1, \"presentationRating\": 1, \"ambianceRating\": 1, \"serviceRating\": 40}", Feedback.class);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("visitId", 5001).putExtra("feedback", feedback);
        RestaurantActivity details = Robolectric.buildActivity(RestaurantActivity.class, start).setup().get();
        // Tab index 2 holds the Leave Feedback button; idling the main looper lets the tab's view
        // exist before it is looked up.
        details.getSupportActionBar().selectTab(details.getSupportActionBar().getTabAt(2));
        shadowOf(getMainLooper()).idle();
        Button button = (Button) details.findViewById(R.id.leaveFeedbackButton);
        // With feedback in the Intent the button reads Feedback Completed, yet a click still
        // starts the form.
        assertEquals("Feedback Completed", button.getText().toString());
        button.performClick();

        // The Intent the button started is replayed, so the form opens with that feedback: fields
        // filled, seek bar disabled and submit hidden.
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("Great chowder", ((EditText) activity.findViewById(R.id.commentsEditText)).getText().toString());
        assertEquals("Excellent", ((TextView) activity.findViewById(R.id.experienceScoreTextView)).getText().toString());
        assertFalse(activity.findViewById(R.id.experienceSeekBar).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.submitButton).getVisibility());
    }

    @Test
    public void savedPreferencesComeBackOnTheNextLoad() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GuestPreferencesActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        GuestPreferencesActivity first = Robolectric.buildActivity(GuestPreferencesActivity.class, start).setup().get();
        // Waits for the first load's dialog to close before typing, so the typed text is set after
        // the load.
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) first.findViewById(R.id.preferencesEditText)).setText("Window booth, no ice");
        first.findViewById(R.id.savePreferencesButton).performClick();
        // The screen finishing is taken as the sign that the save was answered.
        AppTestSupport.waitUntil(first::isFinishing);

        // A second screen built from the same Intent must load the saved text; waiting for
        // non-empty text keeps the field from being read before the load fills it.
        GuestPreferencesActivity again = Robolectric.buildActivity(GuestPreferencesActivity.class, start).setup().get();
        EditText shown = (EditText) again.findViewById(R.id.preferencesEditText);
        AppTestSupport.waitUntil(() -> shown.getText().length() > 0);
        assertEquals("Window booth, no ice", shown.getText().toString());
    }

    @Test
    public void aGuestWithoutLoginIsAskedToLogInForPreferences() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestaurantActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        RestaurantActivity details = Robolectric.buildActivity(RestaurantActivity.class, start).setup().get();
        ((ListView) details.findViewById(R.id.connectListView)).performItemClick(null, 4, 4); // Add Your Preferences
        // Row 4, Add Your Preferences, starts no activity for a signed-out guest and shows a Login
        // alert instead.
        assertEquals(null, shadowOf(details).getNextStartedActivity());
        assertEquals("Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
