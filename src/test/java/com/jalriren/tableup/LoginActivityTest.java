/*
 * Robolectric tests of LoginActivity, driven through AppTestSupport.signIn, which returns the
 * login screen after the attempt. A correct password must finish with RESULT_OK and store the user
 * with id 1001, the password and a verified phone. A wrong one must keep the screen open, show the
 * backend's own message and leave no user id. Another test captures the request log for the login
 * path and checks that the password appears nowhere in it.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.jalriren.tableup.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        AppTestSupport.startSignedOut();
    }

    @Test
    public void signInMakesTheGuestTheCurrentUser() throws Exception {
        LoginActivity login = AppTestSupport.signIn("alex@example.com", "tableup1");

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = User.getCurrentUser(RuntimeEnvironment.getApplication());
        assertEquals("1001", user.getUserId());
        assertEquals("tableup1", user.getPassword());
        assertTrue(user.getPhoneNumberVerified());
    }

    @Test
    public void thePasswordIsInNoRequestLine() throws Exception {
        // The returned log string doubles as the failure message, so a failing run prints the
        // captured lines.
        String log = AppTestSupport.stubLog("/userMobileAPI/login", () -> AppTestSupport.signIn("alex@example.com", "tableup1"));
        assertEquals("1001", User.getCurrentUser(RuntimeEnvironment.getApplication()).getUserId());
        assertFalse(log, log.contains("tableup1"));
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() throws Exception {
        LoginActivity login = AppTestSupport.signIn("alex@example.com", "nope");

        assertFalse(login.isFinishing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // Text starting with Something went wrong is taken as the app's generic message; the
        // backend's own text is required instead.
        assertFalse(message, message.startsWith("Something went wrong"));
        // After a failed login a current user object still exists, but its id is null.
        assertNull(User.getCurrentUser(RuntimeEnvironment.getApplication()).getUserId());
    }
}
