package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RestaurantSingleWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against the backend replacement: starts it, and waits for the app's background calls. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The backend with its seed data, and no guest signed in (the current user outlives a test in the JVM). */
    static void startSignedOut() {
        // start is called on every test, and reset puts the seed data back.
        BackendServer.start();
        BackendServer.reset();
        // The current user is static and outlives a test within one JVM.
        User user = User.getCurrentUser(RuntimeEnvironment.getApplication());
        if (user != null) {
            user.logOff(RuntimeEnvironment.getApplication());
        }
    }

    /** Signs in through the app's own login screen; returns the screen once its answer has come. */
    static LoginActivity signIn(String email, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.signInButton).performClick();
        // The screen either finishes on success or shows an alert on failure.
        waitUntil(() -> login.isFinishing() || answerShown());
        return login;
    }

    /** An alert with the answer is up (not the progress dialog that waits for it). */
    static boolean answerShown() {
        // ProgressDialog is an AlertDialog, so the spinner would otherwise count as the answer.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    /** The restaurant as the app fetches it (getRestaurantById), e.g. for a screen's "restaurant" extra. */
    static Restaurant restaurant(int id) throws Exception {
        // Fetched over HTTP from the stub, so the test gets the same JSON the app parses.
        return new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/restaurantNativeMobileAPI/getRestaurantById?restaurantId=" + id),
                RestaurantSingleWrapper.class).getRestaurant();
    }

    /** Measures and lays out a list on a 1080 x 5000 screen, so that its rows exist as child views. */
    static void layOut(View list) {
        // EXACTLY forces the size. A height of 5000 lets a long list create all its rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** What the stub printed (a line for each request) while the action ran, up to its line for the path. */
    static String stubLog(String path, Callable<?> action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once, so the wait below can see it.
        System.setOut(new PrintStream(log, true));
        try {
            action.call();
            // The request can come from a background task after the action returns, so wait for
            // its line.
            waitUntil(() -> log.toString().contains(path));
        } finally {
            System.setOut(out);
            // Restores the real output and echoes what was captured, so it still shows in the test
            // log.
            out.print(log);
        }
        return log.toString();
    }

    /** Idles the main looper (where AsyncTask results land) until the condition holds, for at most 15 s. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls about every 20 ms, about 750 rounds at most.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling runs posted results, such as onPostExecute, on the main thread.
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Throws an AssertionError, so a caller never continues past a timeout.
        fail("timed out waiting for the app");
    }

    /** Holds back the app's background tasks started from now on (AsyncTask's serial queue) until the latch is counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch go = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task holds back every
        // later one. After 15 s it gives up and lets them run anyway.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                go.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the executor thread.
                Thread.currentThread().interrupt();
            }
        });
        return go;
    }

    /** Waits, without idling the main looper, until the tasks started so far have run in the background: their results wait there. */
    static void tasksDone() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind earlier tasks, so it counts down only after they finish. Their results
        // still wait on the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("timed out waiting for the app", done.await(15, TimeUnit.SECONDS));
    }
}
