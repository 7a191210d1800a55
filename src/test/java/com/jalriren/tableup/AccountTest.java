/*
 * Drives sign-up, sign-in, restart and log-off through the app's real screens under Robolectric,
 * against the stub backend. Each test starts signed out with fresh seed data. The helpers click
 * buttons, then idle the main looper until the screen finishes or an answer alert appears.
 * restartApp clears User's static instance by reflection, so the next User.getCurrentUser has to
 * rebuild the user from what was saved.
 */
package com.jalriren.tableup;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalriren.tableup.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The application context that every User.getCurrentUser and logOff call here shares.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The current user is static and survives from one test to the next, so each test must
        // begin from this signed-out state.
        AppTestSupport.startSignedOut();
    }

    @Test
    public void aNewGuestSignsUpThenLogsInWithIt() throws Exception {
        LoginActivity register = signUp("jo@example.com", "secret9", "Jo", "Park", "(617) 555-0199");
        assertTrue(register.isFinishing());
        assertEquals("6175550199", User.getCurrentUser(app).getCellphone1());
        assertFalse(User.getCurrentUser(app).getPhoneNumberVerified());

        User.getCurrentUser(app).logOff(app);
        // Signing in with the new credentials only works if the backend stored the account the
        // sign-up made.
        assertTrue(AppTestSupport.signIn("jo@example.com", "secret9").isFinishing());
        assertEquals("Park", User.getCurrentUser(app).getLastname());

        User.getCurrentUser(app).logOff(app);
        assertFalse(signUp("alex@example.com", "other1", "Al", "Rivera", "6175550111").isFinishing());
        assertEquals("An account with the email alex@example.com exists already.", message());
    }

    @Test
    public void aNewPasswordIsInNoRequestLine() throws Exception {
        // Captures the stub's request log until the signUp request appears, then checks that the
        // typed password occurs nowhere in it.
        String log = AppTestSupport.stubLog("/registrationMobileAPI/signUp", () -> signUp("jo@example.com", "secret9", "Jo", "Park", "6175550199"));
        assertEquals("Jo", User.getCurrentUser(app).getFirstname());
        assertFalse(log, log.contains("secret9"));
    }

    @Test
    public void theGuestStaysSignedInAcrossARestart() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        restartApp();

        User kept = User.getCurrentUser(app);
        assertEquals("1001", kept.getUserId());
        assertEquals("tableup1", kept.getPassword());
        assertEquals(2, kept.getUserCreditCards().size());
        // With a user kept across the restart, the reserve button goes straight to
        // ChooseReservationDate instead of the login screen.
        assertEquals(ChooseReservationDate.class.getName(), reserveFromVisitUs().getComponent().getClassName());
    }

    @Test
    public void loggingOffMakesScreensAskForALoginAgain() throws Exception {
        AppTestSupport.signIn("alex@example.com", "tableup1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Logging off must finish the profile screen and also clear the saved user, or the restart
        // below would bring the user back.
        profile.findViewById(R.id.logOffButton).performClick();
        assertTrue(profile.isFinishing());

        restartApp();
        assertNull(User.getCurrentUser(app));
        // Once signed out, the same reserve button has to send the guest to LoginActivity first.
        assertEquals(LoginActivity.class.getName(), reserveFromVisitUs().getComponent().getClassName());
    }

    private LoginActivity signUp(String email, String password, String first, String last, String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerButton).performClick();   // the first tap shows the fields of a new account
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        ((EditText) login.findViewById(R.id.firstNameEditText)).setText(first);
        ((EditText) login.findViewById(R.id.lastNameEditText)).setText(last);
        ((EditText) login.findViewById(R.id.phoneEditText)).setText(phone);
        // The second tap on the same button submits the filled-in fields.
        login.findViewById(R.id.registerButton).performClick();
        // Returns on either outcome, so callers decide success by isFinishing and read any failure
        // from the alert.
        AppTestSupport.waitUntil(() -> login.isFinishing() || AppTestSupport.answerShown());
        return login;
    }

    private Intent reserveFromVisitUs() throws Exception {
        // VisitUsActivity reads the restaurant from its "restaurant" extra, so restaurant 101 is
        // fetched from the stub as the app would fetch it.
        Intent start = new Intent(app, VisitUsActivity.class).putExtra("restaurant", AppTestSupport.restaurant(101));
        VisitUsActivity visitUs = Robolectric.buildActivity(VisitUsActivity.class, start).setup().get();
        visitUs.findViewById(R.id.makeReservationButton).performClick();
        // Robolectric records the intent the click started without launching its activity, so the
        // test only checks where it would go.
        return shadowOf(visitUs).getNextStartedActivity();
    }

    /** A new process: the user held in memory is gone, what User.save kept in the preferences is not. */
    private static void restartApp() throws Exception {
        // Looked up by name, so renaming User's static field breaks this at run time with
        // NoSuchFieldException.
        Field instance = User.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
    }

    private static String message() {
        // Reads the message text of the most recent alert, which is the one the sign-up or sign-in
        // answer showed.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
