/*
 * Exercises ProfileActivity against the backend for several guests. It covers saving edited
 * fields, a refused save, a changed phone that loses its verification, setting the birthday
 * through a date-picker dialog fragment, and the phone verification texts. Most steps go through
 * click, which waits for a new dialog that is not a progress dialog; title and message then read
 * that dialog. What the backend kept is checked by logging off and signing in again, or by reading
 * the cached current User. The reserve helper shows where Make Reservation leads, which turns on
 * whether the guest's phone is verified.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void theGuestEditsAndSavesTheProfileAndSeesTheirTags() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView tags = (TextView) profile.findViewById(R.id.tagsLabel);
        // The tags label becomes visible only after the profile has loaded, so the test waits for
        // it.
        AppTestSupport.waitUntil(() -> tags.getVisibility() == View.VISIBLE);
        assertEquals("only the active tags the guest may see", "VIP, Wine Club", tags.getText().toString());

        ((EditText) profile.findViewById(R.id.firstName)).setText("Alexandra");
        ((EditText) profile.findViewById(R.id.allergyInfo)).setText("Peanuts, shellfish");
        assertNull("no field has focus", profile.getCurrentFocus());
        // click waits past any progress dialog to the answer of the save.
        assertEquals("Profile Saved", title(click(profile.findViewById(R.id.saveButton))));

        // Logging off and signing in again reloads the guest, so the checks below see what the
        // save stored on the backend.
        User.getCurrentUser(RuntimeEnvironment.getApplication()).logOff(RuntimeEnvironment.getApplication());
        AppTestSupport.signIn("alex@example.com", "tableup1");   // the backend kept it
        assertEquals("Alexandra", User.getCurrentUser(RuntimeEnvironment.getApplication()).getFirstname());
        assertEquals("Peanuts, shellfish", User.getCurrentUser(RuntimeEnvironment.getApplication()).getAllergies());
    }

    @Test
    public void aGuestWithoutAStoredPhoneSavesAndARefusedSaveIsShownAsAProblem() throws Exception {
        AppTestSupport.signIn("robin@example.com", "tableup3");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A guest with no stored phone sees Not Set in the phone field, and the save still
        // succeeds.
        assertEquals("Not Set", ((EditText) profile.findViewById(R.id.mobilePhone)).getText().toString());
        ((EditText) profile.findViewById(R.id.lastName)).setText("Parker");
        assertEquals("Profile Saved", title(click(profile.findViewById(R.id.saveButton))));

        ((EditText) profile.findViewById(R.id.email)).setText("alex@example.com");     // another guest's
        assertEquals("There was a problem", title(click(profile.findViewById(R.id.saveButton))));
    }

    @Test
    public void aChangedPhoneIsSentAndMustBeVerifiedAgain() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.mobilePhone)).setText("6175550177");
        // This save first shows a dialog, and its positive button must be pressed before Profile
        // Saved appears.
        profile.findViewById(R.id.saveButton).performClick();
        assertEquals("Profile Saved", title(click(positive())));
        assertEquals("6175550177", User.getCurrentUser(RuntimeEnvironment.getApplication()).getCellphone1());
        // The new number is stored as unverified.
        assertFalse(User.getCurrentUser(RuntimeEnvironment.getApplication()).getPhoneNumberVerified());

        // no code has been sent to the new number yet, so confirming does not verify it
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // A fresh activity reads the updated user, and confirming answers that the number is not
        // verified.
        assertEquals("This phone number has still not been verified.", message(click(again.findViewById(R.id.verifyConfirmButton))));
    }

    @Test
    public void theBirthdayIsSetOnce() throws Exception {
        AppTestSupport.signIn("sam@example.com", "tableup2");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Button birthday = (Button) profile.findViewById(R.id.birthdayButton);
        assertEquals("Not Set", birthday.getText().toString());
        birthday.performClick();
        // Idling the main looper lets the fragment transaction run, so the picker can be found by
        // its datePicker tag.
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) profile.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from zero, so 6 is July: the button then shows 7/15 and the
        // stored month is 7.
        picker.updateDate(1990, 6, 15);
        // Accepting the date asks Birthday Correct?, and accepting that saves the profile.
        assertEquals("Birthday Correct?", title(click(picker.getButton(DialogInterface.BUTTON_POSITIVE))));
        assertEquals("Profile Saved", title(click(positive())));
        assertEquals("7/15", birthday.getText().toString());

        birthday.performClick();
        shadowOf(getMainLooper()).idle();
        // Once a birthday has been saved, the button opens no picker.
        assertNull("a birthday once saved is not asked again", profile.getFragmentManager().findFragmentByTag("datePicker"));
        // Signing in again reloads the user, so the month checked is the one the backend stored.
        AppTestSupport.signIn("sam@example.com", "tableup2");
        assertEquals("7", User.getCurrentUser(RuntimeEnvironment.getApplication()).getBirthdayMonth());
    }

    @Test
    public void aBirthdayPickedAfterARotationIsAskedToBeConfirmed() throws Exception {
        AppTestSupport.signIn("sam@example.com", "tableup2");
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        controller.get().findViewById(R.id.birthdayButton).performClick();
        shadowOf(getMainLooper()).idle();
        // recreate rebuilds the activity as a rotation would, and the fragment manager restores
        // the picker dialog.
        ProfileActivity turned = controller.recreate().get();   // the picker comes back, built by the system
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) turned.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // The restored picker's positive button must still lead to the confirmation.
        assertEquals("Birthday Correct?", title(click(picker.getButton(DialogInterface.BUTTON_POSITIVE))));
    }

    @Test
    public void theGuestResendsTheTextUpToTheLimitThenConfirmsThePhone() throws Exception {
        AppTestSupport.signIn("sam@example.com", "tableup2");
        // With Sam's unverified phone, Make Reservation opens Profile.
        assertEquals("an unverified phone opens Profile", ProfileActivity.class.getName(), reserve().getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.homeListView)).performItemClick(null, 2, 2);   // ORDER ONLINE
        // The start happens asynchronously, hence the wait before reading the intent.
        AppTestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("ordering too", ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        View resend = profile.findViewById(R.id.verifyButton);
        View limit = profile.findViewById(R.id.limitVerifyMessageLabel);
        // The verification section is shown while the phone is unverified.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.verifyLayout).getVisibility());
        assertEquals("Verification Text Sent", message(click(resend)));
        // After the first resend the button stays; after the second it is hidden and the limit
        // label appears.
        assertEquals("a second text may follow", View.VISIBLE, resend.getVisibility());
        assertEquals("Verification Text Sent", message(click(resend)));
        assertEquals(View.GONE, resend.getVisibility());
        assertEquals(View.VISIBLE, limit.getVisibility());
        // The user's count of generated codes reads 3 after the two resends in this test.
        assertEquals(Integer.valueOf(3), User.getCurrentUser(RuntimeEnvironment.getApplication()).getNumberOfRegCodeGenerated());

        profile.findViewById(R.id.verifyConfirmButton).performClick();
        // Confirming the phone finishes the profile screen, so the wait ends when it is finishing.
        AppTestSupport.waitUntil(profile::isFinishing);
        assertTrue(User.getCurrentUser(RuntimeEnvironment.getApplication()).getPhoneNumberVerified());
        // Once the phone is verified, Make Reservation leads to ChooseReservationDate.
        assertEquals(ChooseReservationDate.class.getName(), reserve().getComponent().getClassName());
    }

    /**
     * Opens VisitUsActivity for restaurant 101, presses Make Reservation and returns the intent it
     * started, taking it off the queue.
     */
    private static Intent reserve() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VisitUsActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        VisitUsActivity visitUs = Robolectric.buildActivity(VisitUsActivity.class, start).setup().get();
        visitUs.findViewById(R.id.makeReservationButton).performClick();
        return shadowOf(visitUs).getNextStartedActivity();
    }

    /**
     * The positive button of the latest alert dialog, used to accept a confirmation.
     */
    private static View positive() {
        return ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Clicks the view and waits for the next dialog that is not a progress dialog. */
    private static AlertDialog click(View view) throws Exception {
        // The dialog that is latest before the click is kept so the wait needs a newer one; a
        // ProgressDialog is an AlertDialog too, hence the second condition.
        final android.app.Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        view.performClick();
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static String message(AlertDialog dialog) {
        // Reads the text from the dialog's standard android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
