/*
 * Tests joining a check by its number, redeeming a completed passport reward while joining, and
 * browsing the restaurant's point rewards, all against the test backend with user 1001 signed in.
 * Joining and redeeming both go through JoinCheckActivity: the number is typed, the join button
 * sends it, and the answer either starts CheckDetailActivity directly or first shows a Success
 * alert. The redeem test then reads the check back from the backend to see that the reward landed
 * on it.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.wrappers.RewardDetailWrapper;
import com.jalriren.tableup.models.wrappers.RewardWrapper;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckAndRewardsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startSignedOut();
        AppTestSupport.signIn("alex@example.com", "tableup1");
    }

    @Test
    public void aGuestJoinsTheirCheckByItsNumber() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), JoinCheckActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101));
        JoinCheckActivity activity = Robolectric.buildActivity(JoinCheckActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.checkNumberEditText)).setText("1042");
        activity.findViewById(R.id.joinCheckButton).performClick();

        // Joining is asynchronous, so the test waits for the started activity before taking it.
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckDetailActivity.class.getName(), next.getComponent().getClassName());
        Ticket ticket = (Ticket) next.getSerializableExtra("ticket");
        // The typed 1042 is the ticket's number; its id, 9001, is a separate value.
        assertEquals(Integer.valueOf(9001), ticket.getTicketId());
        assertEquals(Integer.valueOf(1042), ticket.getTicketNumber());
        assertTrue(next.getBooleanExtra("isFromJoinCheck", false));
    }

    @Test
    public void aCompletedPassportsRewardIsRedeemedOnTheJoinedCheck() throws Exception {
        // as PunchCardActivity -> RestaurantListActivity start it: the guest's Harbor Passport is complete (3 of 3)
        RewardMilestone passport = null;
        // The milestone is read from the backend's reward blocks so it is the object the app would
        // pass; if id 651 is absent, passport stays null and the test fails further on.
        RewardDetailWrapper rewards = new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/restaurantRewardAPI/"
                + "getRewardsAndRewardBlocks?restaurantId=101&showItems=false&userId=1001"), RewardWrapper.class).getRewardWrapper();
        // Every block and milestone is searched; if an id repeats, the last match wins.
        for (RewardBlock block : rewards.getRewardBlocks()) {
            for (RewardMilestone milestone : block.getRewardMilestones()) {
                if (milestone.getRewardMilestoneId() == 651) {
                    passport = milestone;
                }
            }
        }
        Intent start = new Intent(RuntimeEnvironment.getApplication(), JoinCheckActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101))
                .putExtra("isRedeemReady", true).putExtra("rewardMilestone", passport);
        JoinCheckActivity activity = Robolectric.buildActivity(JoinCheckActivity.class, start).setup().get();
        ((EditText) activity.findViewById(R.id.checkNumberEditText)).setText("1042");
        activity.findViewById(R.id.joinCheckButton).performClick();

        AppTestSupport.waitUntil(AppTestSupport::answerShown);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success", shadowOf(answer).getTitle().toString());
        // The detail screen starts only after the alert's positive button is pressed.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CheckDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The check is read fresh from the backend, so the assertion checks what was stored, not
        // the app's local copy.
        Ticket check = new ObjectMapper().readValue(new URL("http://localhost:8080/tableup/ticketMobileAPI/getTicketByTicketId?userId=1001&ticketId=9001"),
                TicketReturnWrapper.class).getTicketReturn().getTicket();
        assertEquals(passport.getReward().getName(), check.getRewardItems().get(0).getName());
    }

    @Test
    public void theRestaurantsRewardsOpenTheirDetail() throws Exception {
        // as RewardBlockListAdapter starts it from a spend block: restaurant, (no) ticket, balance as an Integer
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RewardsActivity.class)
                .putExtra("restaurant", AppTestSupport.restaurant(101)).putExtra("currentBalance", Integer.valueOf(200));
        // currentBalance goes as an Integer, as the caller passes it; 200 points buys the cheaper
        // reward but not the 250-point one.
        RewardsActivity activity = Robolectric.buildActivity(RewardsActivity.class, start).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.rewardsListView);
        AppTestSupport.waitUntil(() -> list.getAdapter() != null);

        // Laying out the list creates its child rows, so getChildAt reads what is on screen.
        AppTestSupport.layOut(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.rewardNameTextView)).getText().toString());
        }
        assertEquals("the rewards bought with points, cheapest first", "[Free Appetizer, 10% Off Your Check]", shown.toString());

        // Clicking row 1 with its view starts RewardDetailActivity for that reward.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10% Off Your Check", ((Reward) next.getSerializableExtra("reward")).getName());

        // the affordable Free Appetizer's row, scrolled on to 10% Off (250 of 200 points), is not in the affordable green
        TextView name = (TextView) list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.rewardNameTextView);
        // Passing row 0's view as convertView to getView(1, ...) mimics recycling; the color must
        // be set for each row, not only when it is affordable.
        assertNotEquals(activity.getResources().getColor(R.color.success_font_color), name.getCurrentTextColor());
    }
}
