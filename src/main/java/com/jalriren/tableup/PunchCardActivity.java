/*
 * Shows one loyalty punch card for a reward block and lets the user redeem, reset or reach a check
 * from it. onCreate reads the restaurant, reward block and ticket from the launching intent, picks
 * the milestone with the largest item count and wires the redeem and reset buttons. onResume and
 * the refresh menu item fetch the user's card in a background task. When that fetch succeeds,
 * setupPunchCard shows the grid sized to the milestone count and updateViews rewrites the status
 * text and redeem button. Redeem and reset tasks call the REST API off the main thread and, on
 * success, fetch the card again so the grid matches the server.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.PassportCardWrapper;
import com.jalriren.tableup.models.wrappers.RewardRedemptionWrapperWrapper;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;
import com.jalriren.tableup.services.FontService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Expects a "rewardBlock" extra with at least one milestone. The "restaurant" and "ticket" extras
 * may be absent; they are then null, which the redeem logic treats as no restaurant and no
 * connected check.
 */
public class PunchCardActivity extends AppCompatActivity {

    /**
     * Shared by getCurrentTicketForUser and the reset and redeem tasks. Each of their onPreExecute
     * methods replaces it with a new dialog, and each onPostExecute dismisses whatever the field
     * holds at that moment. The card fetch task declares its own dialog of the same name, so it
     * neither reads nor replaces this one.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled once in onCreate with the block's name.
     */
    private TextView punchNameTextView;
    private TextView descriptionTextView;
    /**
     * Holds the status line. Both the setupPunchCardN methods and updateViews write it; the later
     * write wins.
     */
    private TextView orderLeftTextView;
    /**
     * Its text and visibility change with card progress and reward type in updateViews. Its click
     * listener from onCreate chooses between redeeming, opening a check, joining a check and
     * logging in.
     */
    private Button redeemButton;
    /**
     * Hidden at creation and again at the start of every setupPunchCard. It is shown only when the
     * fetched card waits for a reset and the block's reset status is USERMANUALRESET.
     */
    private Button resetPassportButton;

    /**
     * Read from the intent in onCreate and never reassigned. Its milestones fix
     * highestRewardMilestone, and its id goes into the card fetch and reset requests.
     */
    private RewardBlock rewardBlock;
    /**
     * Set by the card fetch task from whatever the response wrapper holds, so a response without a
     * card sets it back to null. It stays null while no user is logged in, and each check then
     * treats it as an empty card.
     */
    private PassportCard passportCard;
    /**
     * Used only as the extra handed to JoinCheckActivity.
     */
    private Restaurant restaurant;

    /**
     * The milestone with the largest item count. Its count picks the grid size and is the target
     * for every "you need" figure. Its reward decides which redeem path the button takes, and its
     * id is sent with the redeem calls.
     */
    private RewardMilestone highestRewardMilestone;
    /**
     * This activity, kept so anonymous listeners and inner tasks have a Context for dialogs,
     * intents and User lookups.
     */
    private Context context;

    /**
     * One layout per grid size from 4 to 15 slots. All of them are hidden in onCreate, and
     * setupPunchCard makes only the one matching the milestone count visible.
     */
    private LinearLayout punch4Layout;
    private LinearLayout punch5Layout;
    private LinearLayout punch6Layout;
    private LinearLayout punch7Layout;
    private LinearLayout punch8Layout;
    private LinearLayout punch9Layout;
    private LinearLayout punch10Layout;
    private LinearLayout punch11Layout;
    private LinearLayout punch12Layout;
    private LinearLayout punch13Layout;
    private LinearLayout punch14Layout;
    private LinearLayout punch15Layout;

    /**
     * Icon views for the grids: slot k of the N-slot grid is punchN_kView. Each group is looked up
     * again by its own setupPunchCardN on every redraw and is not read anywhere else.
     */
    private TextView punch4_1View;
    private TextView punch4_2View;
    private TextView punch4_3View;
    private TextView punch4_4View;

    private TextView punch5_1View;
    private TextView punch5_2View;
    private TextView punch5_3View;
    private TextView punch5_4View;
    private TextView punch5_5View;

    private TextView punch6_1View;
    private TextView punch6_2View;
    private TextView punch6_3View;
    private TextView punch6_4View;
    private TextView punch6_5View;
    private TextView punch6_6View;

    private TextView punch7_1View;
    private TextView punch7_2View;
    private TextView punch7_3View;
    private TextView punch7_4View;
    private TextView punch7_5View;
    private TextView punch7_6View;
    private TextView punch7_7View;

    private TextView punch8_1View;
    private TextView punch8_2View;
    private TextView punch8_3View;
    private TextView punch8_4View;
    private TextView punch8_5View;
    private TextView punch8_6View;
    private TextView punch8_7View;
    private TextView punch8_8View;

    private TextView punch9_1View;
    private TextView punch9_2View;
    private TextView punch9_3View;
    private TextView punch9_4View;
    private TextView punch9_5View;
    private TextView punch9_6View;
    private TextView punch9_7View;
    private TextView punch9_8View;
    private TextView punch9_9View;

    private TextView punch10_1View;
    private TextView punch10_2View;
    private TextView punch10_3View;
    private TextView punch10_4View;
    private TextView punch10_5View;
    private TextView punch10_6View;
    private TextView punch10_7View;
    private TextView punch10_8View;
    private TextView punch10_9View;
    private TextView punch10_10View;

    private TextView punch11_1View;
    private TextView punch11_2View;
    private TextView punch11_3View;
    private TextView punch11_4View;
    private TextView punch11_5View;
    private TextView punch11_6View;
    private TextView punch11_7View;
    private TextView punch11_8View;
    private TextView punch11_9View;
    private TextView punch11_10View;
    private TextView punch11_11View;

    private TextView punch12_1View;
    private TextView punch12_2View;
    private TextView punch12_3View;
    private TextView punch12_4View;
    private TextView punch12_5View;
    private TextView punch12_6View;
    private TextView punch12_7View;
    private TextView punch12_8View;
    private TextView punch12_9View;
    private TextView punch12_10View;
    private TextView punch12_11View;
    private TextView punch12_12View;

    private TextView punch13_1View;
    private TextView punch13_2View;
    private TextView punch13_3View;
    private TextView punch13_4View;
    private TextView punch13_5View;
    private TextView punch13_6View;
    private TextView punch13_7View;
    private TextView punch13_8View;
    private TextView punch13_9View;
    private TextView punch13_10View;
    private TextView punch13_11View;
    private TextView punch13_12View;
    private TextView punch13_13View;

    private TextView punch14_1View;
    private TextView punch14_2View;
    private TextView punch14_3View;
    private TextView punch14_4View;
    private TextView punch14_5View;
    private TextView punch14_6View;
    private TextView punch14_7View;
    private TextView punch14_8View;
    private TextView punch14_9View;
    private TextView punch14_10View;
    private TextView punch14_11View;
    private TextView punch14_12View;
    private TextView punch14_13View;
    private TextView punch14_14View;

    private TextView punch15_1View;
    private TextView punch15_2View;
    private TextView punch15_3View;
    private TextView punch15_4View;
    private TextView punch15_5View;
    private TextView punch15_6View;
    private TextView punch15_7View;
    private TextView punch15_8View;
    private TextView punch15_9View;
    private TextView punch15_10View;
    private TextView punch15_11View;
    private TextView punch15_12View;
    private TextView punch15_13View;
    private TextView punch15_14View;
    private TextView punch15_15View;

    /**
     * The check the user is connected to. It comes from the intent, or is replaced by
     * getCurrentTicketForUser after a login. Null means no connected check, which sends the
     * POS-discount redeem path to joining a check instead.
     */
    private Ticket currentTicket;

    /**
     * Written and read only by getCardForUserAndRewardBlock, which clears it in onPreExecute and
     * fills it on failure. The reset and redeem tasks each declare their own errorMessage, which
     * hides this field inside them.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or the lookups return
        // null.
        setContentView(R.layout.activity_punch_card);

        // The listeners and tasks below run with "this" bound to themselves, so they use this
        // field to reach the activity.
        context = this;

        final Intent intent = getIntent();

        // Every grid size has its own layout in the XML. All twelve are looked up so any one of
        // them can be shown later.
        punch4Layout = (LinearLayout) findViewById(R.id.punch4Layout);
        punch5Layout = (LinearLayout) findViewById(R.id.punch5Layout);
        punch6Layout = (LinearLayout) findViewById(R.id.punch6Layout);
        punch7Layout = (LinearLayout) findViewById(R.id.punch7Layout);
        punch8Layout = (LinearLayout) findViewById(R.id.punch8Layout);
        punch9Layout = (LinearLayout) findViewById(R.id.punch9Layout);
        punch10Layout = (LinearLayout) findViewById(R.id.punch10Layout);
        punch11Layout = (LinearLayout) findViewById(R.id.punch11Layout);
        punch12Layout = (LinearLayout) findViewById(R.id.punch12Layout);
        punch13Layout = (LinearLayout) findViewById(R.id.punch13Layout);
        punch14Layout = (LinearLayout) findViewById(R.id.punch14Layout);
        punch15Layout = (LinearLayout) findViewById(R.id.punch15Layout);

        // All grids start hidden so that only the one chosen by setupPunchCard appears. A
        // milestone count outside 4 to 15 keeps every grid hidden.
        punch4Layout.setVisibility(View.GONE);
        punch5Layout.setVisibility(View.GONE);
        punch6Layout.setVisibility(View.GONE);
        punch7Layout.setVisibility(View.GONE);
        punch8Layout.setVisibility(View.GONE);
        punch9Layout.setVisibility(View.GONE);
        punch10Layout.setVisibility(View.GONE);
        punch11Layout.setVisibility(View.GONE);
        punch12Layout.setVisibility(View.GONE);
        punch13Layout.setVisibility(View.GONE);
        punch14Layout.setVisibility(View.GONE);
        punch15Layout.setVisibility(View.GONE);

        // getSerializableExtra returns null for a missing key. A missing rewardBlock would make
        // the setText call just below throw.
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        rewardBlock = (RewardBlock) intent.getSerializableExtra("rewardBlock");
        currentTicket = (Ticket) intent.getSerializableExtra("ticket");

        punchNameTextView = (TextView) findViewById( R.id.punchNameTextView );
        descriptionTextView = (TextView) findViewById( R.id.descriptionTextView );
        orderLeftTextView = (TextView) findViewById( R.id.orderLeftTextView );
        redeemButton = (Button) findViewById( R.id.redeemButton );

        // The name also appears in the reset confirmation text built in the reset listener.
        punchNameTextView.setText( rewardBlock.getName() );

        descriptionTextView.setText( rewardBlock.getRewardBlockDescription() );

        // Computed once from the intent's block. A later refresh changes the card but never the
        // target.
        highestRewardMilestone = getHighestRewardMileStoneForRewardBlock( rewardBlock );

        resetPassportButton = (Button) findViewById( R.id.resetPassportButton );
        // Stays hidden until a fetched card shows it is waiting for a manual reset.
        resetPassportButton.setVisibility( View.GONE );
        // Asks for confirmation before resetting, because the reset starts the block over for this
        // user.
        resetPassportButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Start Again?")
                        .setMessage("You've completed " + rewardBlock.getName() + ".  Would you like to reset it and start again?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Starts the reset for this block. The confirmation dialog closes
                                // at once, while the task shows its own "Resetting..." progress
                                // dialog.
                                new resetPassportForUserTask( rewardBlock.getRewardBlockId() ).execute((Void) null);
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });

        // A complete card redeems through one of three server calls, chosen by the reward. An
        // incomplete card sends a logged-in user to a check or restaurant screen. Without a
        // logged-in user it opens the login screen.
        redeemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Complete means the card count is at least the highest milestone. For example,
                // with a 10-punch milestone, a card at 10 or more redeems, while a card at 9 falls
                // through to the navigation branches below. With no card fetched yet, this branch
                // is skipped.
                if( passportCard != null
                        && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {

                    // The auto-redeem flag is checked before the reward type, so an auto-redeem
                    // reward never reaches the POS or standard paths. A null flag counts as false.
                    if( highestRewardMilestone.getReward().getIsCounterAutoRedeem() != null
                            && highestRewardMilestone.getReward().getIsCounterAutoRedeem() ) {

                        // Asks the user to give their phone number at the counter before
                        // confirming, because confirming claims the reward on the server.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Redeem Reward")
                                .setMessage("To redeem this reward, please provide your phone number to the counter person, then tap the Confirm button below.")
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Sends only the reward id; the task adds the user id
                                        // itself.
                                        new redeemAutoClaimReward( highestRewardMilestone.getReward().getRewardId() ).execute((Void) null);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else if( highestRewardMilestone.getReward().getRewardType() != null
                            && highestRewardMilestone.getReward().getRewardType().getName().equals( "POSDOLLARDISCOUNT" ) ) {

                        // The ticket captured here is the one whose id the task sends; a later
                        // change to currentTicket does not affect a task already started.
                        if( currentTicket != null ) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setTitle("Redeem Reward")
                                    .setMessage("You are about to redeem this reward, which cannot be undone.  If your check subtotal is less than the discount being applied, you will forfeit the remainder.  Continue?")
                                    .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The milestone id is not passed in; the task reads it
                                            // from highestRewardMilestone while running.
                                            new RedeemPOSRewardTask( highestRewardMilestone.getReward().getRewardId(),  currentTicket.getTicketId() ).execute((Void) null);
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        } else {
                            // show that they're not connected to a check yet, do they wish to join
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            // Without a ticket, no redemption call is made. Choosing "Join Check"
                            // only opens the restaurant list.
                            alertDialogBuilder.setTitle("Not Connected to a Check")
                                    .setMessage("You are currently not connected to a check.  Please pick your restaurant and join your check in order to redeem.  Continue?")
                                    .setPositiveButton("Join Check", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent( context, RestaurantListActivity.class);
                                            // The milestone and an isRedeemReady flag travel with
                                            // the intent to the restaurant list.
                                            intent.putExtra("rewardMilestone", highestRewardMilestone );
                                            intent.putExtra("isRedeemReady", true );
                                            startActivity(intent);
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Every other reward type is redeemed directly. The warning text matters
                        // because the success dialog that follows is what the user shows to staff.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Redeem Reward")
                                .setMessage("Please be sure you are in the restaurant and your server or bartender is present.  You will need to show them the next success screen.  If you are not in the restaurant, do not tap to redeem as you will lose this reward.")
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Claims the highest milestone's reward. On success the
                                        // task shows a dialog with the redemption date and time.
                                        new RedeemRewardTask( highestRewardMilestone.getReward().getRewardId() ).execute((Void) null);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }

                } else if (User.getCurrentUser(context) != null
                        && User.getCurrentUser(context).getUserId() != null) {
                    // Reached only for an incomplete card with a logged-in user who has a non-null
                    // id. Java binds && tighter than ||, so this reads as (on check && ticket
                    // present && ticket open) || (ticket present && status CLOSEDUNCLAIMED). A
                    // closed-unclaimed ticket therefore opens the check screen even when the user
                    // is not flagged as on a check.
                    if (User.getCurrentUser(context).getUserOnCheck() != null
                            && currentTicket != null
                            && currentTicket.isOpen()
                            || (currentTicket != null && currentTicket.getTicketStatus().getName().equals("CLOSEDUNCLAIMED"))) {
                        // Opens the check screen for the current ticket.
                        Intent intent = new Intent(context, CheckDetailActivity.class);
                        intent.putExtra("ticket", currentTicket);
                        // The list holds the current card when one exists and is empty otherwise;
                        // it is never null.
                        ArrayList<PassportCard> passportCards = new ArrayList<PassportCard>();
                        if (passportCard != null) passportCards.add(passportCard);
                        intent.putExtra("passportCards", passportCards);
                        startActivity(intent);
                    } else if( ApplicationSettings.getInstance(context).getIsGroupLoyalty() ) {
                        Intent intent = new Intent(context, RestaurantListActivity.class);
                        startActivity(intent);
                    } else {
                        // Otherwise the user joins a check at this card's restaurant, which may be
                        // null if the intent had none.
                        Intent intent = new Intent(context, JoinCheckActivity.class);
                        intent.putExtra("restaurant", restaurant );
                        startActivity(intent);
                    }
                } else {
                    // Request code 1 is the only code onActivityResult handles. A successful login
                    // there reloads the ticket and then the card.
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on first launch right after onCreate, and again each time the screen returns to the
        // foreground.
        super.onResume();

        // The grid is drawn only after this fetch finishes, so it reflects the server state each
        // time the screen is shown.
        new getCardForUserAndRewardBlock().execute((Void) null);
    }

    /**
     * Runs after setupPunchCard on each successful fetch. It overwrites the status text set there
     * and decides the redeem button's text and visibility from card progress, reward type and app
     * settings.
     */
    private void updateViews() {

        String orderLeftText = "";
        // Rewards of these four types are redeemed by asking the server staff, so a complete card
        // hides the button instead of offering an in-app redeem.
        List<String> specialRewardTypes = new ArrayList<String>();
        specialRewardTypes.add( "TOASTCHECKFIXED" );
        specialRewardTypes.add( "TOASTCHECKPERCENTAGE" );
        specialRewardTypes.add( "TOASTITEMFIXED" );
        specialRewardTypes.add( "TOASTITEMPERCENTAGE" );

        // Same completeness test as the button listener, so the visible text and the click
        // behaviour agree on whether the card is finished.
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {

            if( highestRewardMilestone.getReward().getRewardType() != null
                    && ( specialRewardTypes.contains( highestRewardMilestone.getReward().getRewardType().getName() ) ) ) {

                // Only the text changes here; no redeem call is made from this screen for these
                // types.
                orderLeftText = "You can redeem by telling your server";
                redeemButton.setVisibility( View.GONE );
            } else {
                orderLeftText = "You Finished! Tap below to redeem";
                // The button is labelled with the reward's own name, so the user sees what they
                // will receive.
                redeemButton.setText( highestRewardMilestone.getReward().getName() );
                redeemButton.setVisibility( View.VISIBLE );

            }
        } else {
            if( this.passportCard != null ) {
                // Remaining punches are target minus count. For example, with a 12-punch milestone
                // and 5 punches, the text is "you need: 7 punches".
                orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
            } else {
                // With no card fetched, as when logged out, the full target is shown. With a
                // 12-punch milestone the text is "you need: 12 punches".
                orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
            }

            // For an incomplete POS discount card, the button leads to the check flow rather than
            // redeeming. The click listener then opens the check screen or the join/list screens.
            if( highestRewardMilestone.getReward().getRewardType() != null
                    && ( highestRewardMilestone.getReward().getRewardType().getName().equals( "POSDOLLARDISCOUNT" ) ) ) {

                // When the app settings turn off check connection, the button is removed.
                if( !ApplicationSettings.getInstance(context).getIsConnectCheck() ) {
                    redeemButton.setVisibility( View.GONE );
                } else if( currentTicket != null ) {
                    // Otherwise only the label changes with whether a ticket is connected; this
                    // branch does not change visibility.
                    redeemButton.setText( "View My Check" );
                } else {
                    redeemButton.setText( "Connect My Check" );
                }
            } else {
                // Incomplete cards of any other reward type have nothing to act on, so the button
                // is hidden.
                redeemButton.setVisibility( View.GONE );
            }
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Starts from the first milestone and moves only on a strictly larger count, so ties keep the
     * earliest one. For example, counts 5, 10, 10 give the first 10. An empty milestone list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    private RewardMilestone getHighestRewardMileStoneForRewardBlock( RewardBlock rewardBlock ) {

        RewardMilestone returnRewardMilestone = rewardBlock.getRewardMilestones().get( 0 );

        for( RewardMilestone nextRewardMilestone : rewardBlock.getRewardMilestones() ) {
            if( nextRewardMilestone.getNumberOfItems() > returnRewardMilestone.getNumberOfItems() ) {
                returnRewardMilestone = nextRewardMilestone;
            }
        }

        return returnRewardMilestone;
    }

    /**
     * Draws the 4-slot grid. Each slot is first reset to an empty circle, then the first
     * punchCount slots are turned into check marks. For example, 3 punches give three checks and
     * one empty circle. Slots are reset on every call because the same views are reused on each
     * refresh.
     */
    private void setupPunchCard4() {

        punch4Layout.setVisibility(View.VISIBLE);

        // Obtains the icon font from FontService. The glyphs set below are characters from this
        // font, so the views need it to render them as icons.
        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch4_1View = (TextView) findViewById(R.id.punch4_1View );
        punch4_2View = (TextView) findViewById(R.id.punch4_2View );
        punch4_3View = (TextView) findViewById(R.id.punch4_3View );
        punch4_4View = (TextView) findViewById(R.id.punch4_4View );

        // List order equals slot order, which is what lets the loop's counter mark the leftmost
        // slots first.
        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch4_1View );
        punchViews.add( punch4_2View );
        punchViews.add( punch4_3View );
        punchViews.add( punch4_4View );

        // A missing card, or a card with a null count, draws as zero punches.
        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        // The counter starts at 1, so slot k is checked when k is at most the punch count. A count
        // above 4 simply checks every slot.
        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            // Every slot is reset to the empty look before the check below, so a slot checked on
            // an earlier draw does not stay checked after a reset.
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // Slots past the count keep the empty circle in the secondary colour set just above.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // Sets a provisional status line. updateViews rewrites it right after, when called from
        // the card fetch.
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 5-slot grid the same way as setupPunchCard4. For example, 2 punches give two
     * checks and three empty circles.
     */
    private void setupPunchCard5() {

        punch5Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch5_1View = (TextView) findViewById(R.id.punch5_1View );
        punch5_2View = (TextView) findViewById(R.id.punch5_2View );
        punch5_3View = (TextView) findViewById(R.id.punch5_3View );
        punch5_4View = (TextView) findViewById(R.id.punch5_4View );
        punch5_5View = (TextView) findViewById(R.id.punch5_5View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch5_1View );
        punchViews.add( punch5_2View );
        punchViews.add( punch5_3View );
        punchViews.add( punch5_4View );
        punchViews.add( punch5_5View );

        Integer punchCount = 0;

        // A null count leaves punchCount at zero, so all five slots stay empty.
        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // Slot k is checked when k is at most the punch count. For example, with 5 or more
            // punches every slot is checked.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 3 of 5 gives "you need: 2 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 6-slot grid the same way. For example, 4 punches check slots 1 to 4 and leave 5
     * and 6 empty.
     */
    private void setupPunchCard6() {

        punch6Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch6_1View = (TextView) findViewById(R.id.punch6_1View );
        punch6_2View = (TextView) findViewById(R.id.punch6_2View );
        punch6_3View = (TextView) findViewById(R.id.punch6_3View );
        punch6_4View = (TextView) findViewById(R.id.punch6_4View );
        punch6_5View = (TextView) findViewById(R.id.punch6_5View );
        punch6_6View = (TextView) findViewById(R.id.punch6_6View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch6_1View );
        punchViews.add( punch6_2View );
        punchViews.add( punch6_3View );
        punchViews.add( punch6_4View );
        punchViews.add( punch6_5View );
        punchViews.add( punch6_6View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, a count of 0 leaves all six slots as empty circles.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 6 of 6 shows the finished text.
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 7-slot grid the same way. Its status line compares the local punchCount rather
     * than the card's raw count.
     */
    private void setupPunchCard7() {

        punch7Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch7_1View = (TextView) findViewById(R.id.punch7_1View );
        punch7_2View = (TextView) findViewById(R.id.punch7_2View );
        punch7_3View = (TextView) findViewById(R.id.punch7_3View );
        punch7_4View = (TextView) findViewById(R.id.punch7_4View );
        punch7_5View = (TextView) findViewById(R.id.punch7_5View );
        punch7_6View = (TextView) findViewById(R.id.punch7_6View );
        punch7_7View = (TextView) findViewById(R.id.punch7_7View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch7_1View );
        punchViews.add( punch7_2View );
        punchViews.add( punch7_3View );
        punchViews.add( punch7_4View );
        punchViews.add( punch7_5View );
        punchViews.add( punch7_6View );
        punchViews.add( punch7_7View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // Because punchCount is 0 for a missing card or a null count, a card with a null count
        // reads as "you need: 7 punches" here. For example, 4 punches give "you need: 3 punches".
        if( punchCount >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - punchCount ) + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 8-slot grid the same way. For example, 8 punches check every slot and show the
     * finished text.
     */
    private void setupPunchCard8() {

        punch8Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch8_1View = (TextView) findViewById(R.id.punch8_1View );
        punch8_2View = (TextView) findViewById(R.id.punch8_2View );
        punch8_3View = (TextView) findViewById(R.id.punch8_3View );
        punch8_4View = (TextView) findViewById(R.id.punch8_4View );
        punch8_5View = (TextView) findViewById(R.id.punch8_5View );
        punch8_6View = (TextView) findViewById(R.id.punch8_6View );
        punch8_7View = (TextView) findViewById(R.id.punch8_7View );
        punch8_8View = (TextView) findViewById(R.id.punch8_8View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch8_1View );
        punchViews.add( punch8_2View );
        punchViews.add( punch8_3View );
        punchViews.add( punch8_4View );
        punchViews.add( punch8_5View );
        punchViews.add( punch8_6View );
        punchViews.add( punch8_7View );
        punchViews.add( punch8_8View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, with 5 punches slots 1 to 5 are checked and slots 6 to 8 stay empty.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 6 of 8 gives "you need: 2 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 9-slot grid the same way. For example, 1 punch checks only the first slot.
     */
    private void setupPunchCard9() {

        punch9Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch9_1View = (TextView) findViewById(R.id.punch9_1View );
        punch9_2View = (TextView) findViewById(R.id.punch9_2View );
        punch9_3View = (TextView) findViewById(R.id.punch9_3View );
        punch9_4View = (TextView) findViewById(R.id.punch9_4View );
        punch9_5View = (TextView) findViewById(R.id.punch9_5View );
        punch9_6View = (TextView) findViewById(R.id.punch9_6View );
        punch9_7View = (TextView) findViewById(R.id.punch9_7View );
        punch9_8View = (TextView) findViewById(R.id.punch9_8View );
        punch9_9View = (TextView) findViewById(R.id.punch9_9View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch9_1View );
        punchViews.add( punch9_2View );
        punchViews.add( punch9_3View );
        punchViews.add( punch9_4View );
        punchViews.add( punch9_5View );
        punchViews.add( punch9_6View );
        punchViews.add( punch9_7View );
        punchViews.add( punch9_8View );
        punchViews.add( punch9_9View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // Slots beyond the count keep the secondary colour; checked slots use the success
            // colour.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 1 of 9 gives "you need: 8 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 10-slot grid the same way. For example, 7 punches check slots 1 to 7 and leave
     * three empty.
     */
    private void setupPunchCard10() {

        punch10Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch10_1View = (TextView) findViewById(R.id.punch10_1View );
        punch10_2View = (TextView) findViewById(R.id.punch10_2View );
        punch10_3View = (TextView) findViewById(R.id.punch10_3View );
        punch10_4View = (TextView) findViewById(R.id.punch10_4View );
        punch10_5View = (TextView) findViewById(R.id.punch10_5View );
        punch10_6View = (TextView) findViewById(R.id.punch10_6View );
        punch10_7View = (TextView) findViewById(R.id.punch10_7View );
        punch10_8View = (TextView) findViewById(R.id.punch10_8View );
        punch10_9View = (TextView) findViewById(R.id.punch10_9View );
        punch10_10View = (TextView) findViewById(R.id.punch10_10View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch10_1View );
        punchViews.add( punch10_2View );
        punchViews.add( punch10_3View );
        punchViews.add( punch10_4View );
        punchViews.add( punch10_5View );
        punchViews.add( punch10_6View );
        punchViews.add( punch10_7View );
        punchViews.add( punch10_8View );
        punchViews.add( punch10_9View );
        punchViews.add( punch10_10View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, a count of 12 on this grid checks all ten slots; the extra punches have
            // no slot.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 7 of 10 gives "you need: 3 punches", and a card at 12 shows the
        // finished text.
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 11-slot grid the same way. Like the 7-slot version, its status line uses the local
     * punchCount.
     */
    private void setupPunchCard11() {

        punch11Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch11_1View = (TextView) findViewById(R.id.punch11_1View );
        punch11_2View = (TextView) findViewById(R.id.punch11_2View );
        punch11_3View = (TextView) findViewById(R.id.punch11_3View );
        punch11_4View = (TextView) findViewById(R.id.punch11_4View );
        punch11_5View = (TextView) findViewById(R.id.punch11_5View );
        punch11_6View = (TextView) findViewById(R.id.punch11_6View );
        punch11_7View = (TextView) findViewById(R.id.punch11_7View );
        punch11_8View = (TextView) findViewById(R.id.punch11_8View );
        punch11_9View = (TextView) findViewById(R.id.punch11_9View );
        punch11_10View = (TextView) findViewById(R.id.punch11_10View );
        punch11_11View = (TextView) findViewById(R.id.punch11_11View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch11_1View );
        punchViews.add( punch11_2View );
        punchViews.add( punch11_3View );
        punchViews.add( punch11_4View );
        punchViews.add( punch11_5View );
        punchViews.add( punch11_6View );
        punchViews.add( punch11_7View );
        punchViews.add( punch11_8View );
        punchViews.add( punch11_9View );
        punchViews.add( punch11_10View );
        punchViews.add( punch11_11View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // A card with a null count counts as zero here. For example, 6 punches give "you need: 5
        // punches".
        if( punchCount >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - punchCount ) + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 12-slot grid the same way. For example, 9 punches leave the last three slots
     * empty.
     */
    private void setupPunchCard12() {

        punch12Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch12_1View = (TextView) findViewById(R.id.punch12_1View );
        punch12_2View = (TextView) findViewById(R.id.punch12_2View );
        punch12_3View = (TextView) findViewById(R.id.punch12_3View );
        punch12_4View = (TextView) findViewById(R.id.punch12_4View );
        punch12_5View = (TextView) findViewById(R.id.punch12_5View );
        punch12_6View = (TextView) findViewById(R.id.punch12_6View );
        punch12_7View = (TextView) findViewById(R.id.punch12_7View );
        punch12_8View = (TextView) findViewById(R.id.punch12_8View );
        punch12_9View = (TextView) findViewById(R.id.punch12_9View );
        punch12_10View = (TextView) findViewById(R.id.punch12_10View );
        punch12_11View = (TextView) findViewById(R.id.punch12_11View );
        punch12_12View = (TextView) findViewById(R.id.punch12_12View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch12_1View );
        punchViews.add( punch12_2View );
        punchViews.add( punch12_3View );
        punchViews.add( punch12_4View );
        punchViews.add( punch12_5View );
        punchViews.add( punch12_6View );
        punchViews.add( punch12_7View );
        punchViews.add( punch12_8View );
        punchViews.add( punch12_9View );
        punchViews.add( punch12_10View );
        punchViews.add( punch12_11View );
        punchViews.add( punch12_12View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, with 12 punches every slot is checked.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 9 of 12 gives "you need: 3 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 13-slot grid the same way. For example, 10 punches check slots 1 to 10.
     */
    private void setupPunchCard13() {

        punch13Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch13_1View = (TextView) findViewById(R.id.punch13_1View );
        punch13_2View = (TextView) findViewById(R.id.punch13_2View );
        punch13_3View = (TextView) findViewById(R.id.punch13_3View );
        punch13_4View = (TextView) findViewById(R.id.punch13_4View );
        punch13_5View = (TextView) findViewById(R.id.punch13_5View );
        punch13_6View = (TextView) findViewById(R.id.punch13_6View );
        punch13_7View = (TextView) findViewById(R.id.punch13_7View );
        punch13_8View = (TextView) findViewById(R.id.punch13_8View );
        punch13_9View = (TextView) findViewById(R.id.punch13_9View );
        punch13_10View = (TextView) findViewById(R.id.punch13_10View );
        punch13_11View = (TextView) findViewById(R.id.punch13_11View );
        punch13_12View = (TextView) findViewById(R.id.punch13_12View );
        punch13_13View = (TextView) findViewById(R.id.punch13_13View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch13_1View );
        punchViews.add( punch13_2View );
        punchViews.add( punch13_3View );
        punchViews.add( punch13_4View );
        punchViews.add( punch13_5View );
        punchViews.add( punch13_6View );
        punchViews.add( punch13_7View );
        punchViews.add( punch13_8View );
        punchViews.add( punch13_9View );
        punchViews.add( punch13_10View );
        punchViews.add( punch13_11View );
        punchViews.add( punch13_12View );
        punchViews.add( punch13_13View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, with 0 punches all thirteen slots stay as empty circles.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 10 of 13 gives "you need: 3 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the 14-slot grid the same way. For example, 14 punches check every slot.
     */
    private void setupPunchCard14() {

        punch14Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch14_1View = (TextView) findViewById(R.id.punch14_1View );
        punch14_2View = (TextView) findViewById(R.id.punch14_2View );
        punch14_3View = (TextView) findViewById(R.id.punch14_3View );
        punch14_4View = (TextView) findViewById(R.id.punch14_4View );
        punch14_5View = (TextView) findViewById(R.id.punch14_5View );
        punch14_6View = (TextView) findViewById(R.id.punch14_6View );
        punch14_7View = (TextView) findViewById(R.id.punch14_7View );
        punch14_8View = (TextView) findViewById(R.id.punch14_8View );
        punch14_9View = (TextView) findViewById(R.id.punch14_9View );
        punch14_10View = (TextView) findViewById(R.id.punch14_10View );
        punch14_11View = (TextView) findViewById(R.id.punch14_11View );
        punch14_12View = (TextView) findViewById(R.id.punch14_12View );
        punch14_13View = (TextView) findViewById(R.id.punch14_13View );
        punch14_14View = (TextView) findViewById(R.id.punch14_14View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch14_1View );
        punchViews.add( punch14_2View );
        punchViews.add( punch14_3View );
        punchViews.add( punch14_4View );
        punchViews.add( punch14_5View );
        punchViews.add( punch14_6View );
        punchViews.add( punch14_7View );
        punchViews.add( punch14_8View );
        punchViews.add( punch14_9View );
        punchViews.add( punch14_10View );
        punchViews.add( punch14_11View );
        punchViews.add( punch14_12View );
        punchViews.add( punch14_13View );
        punchViews.add( punch14_14View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, with 11 punches slots 12 to 14 stay empty.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 11 of 14 gives "you need: 3 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Draws the largest grid, 15 slots, the same way. For example, 15 or more punches check every
     * slot.
     */
    private void setupPunchCard15() {

        punch15Layout.setVisibility(View.VISIBLE);

        Typeface fontAwesomeTypeFace = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf" );
        punch15_1View = (TextView) findViewById(R.id.punch15_1View );
        punch15_2View = (TextView) findViewById(R.id.punch15_2View );
        punch15_3View = (TextView) findViewById(R.id.punch15_3View );
        punch15_4View = (TextView) findViewById(R.id.punch15_4View );
        punch15_5View = (TextView) findViewById(R.id.punch15_5View );
        punch15_6View = (TextView) findViewById(R.id.punch15_6View );
        punch15_7View = (TextView) findViewById(R.id.punch15_7View );
        punch15_8View = (TextView) findViewById(R.id.punch15_8View );
        punch15_9View = (TextView) findViewById(R.id.punch15_9View );
        punch15_10View = (TextView) findViewById(R.id.punch15_10View );
        punch15_11View = (TextView) findViewById(R.id.punch15_11View );
        punch15_12View = (TextView) findViewById(R.id.punch15_12View );
        punch15_13View = (TextView) findViewById(R.id.punch15_13View );
        punch15_14View = (TextView) findViewById(R.id.punch15_14View );
        punch15_15View = (TextView) findViewById(R.id.punch15_15View );

        List<TextView> punchViews = new ArrayList<TextView>();
        punchViews.add( punch15_1View );
        punchViews.add( punch15_2View );
        punchViews.add( punch15_3View );
        punchViews.add( punch15_4View );
        punchViews.add( punch15_5View );
        punchViews.add( punch15_6View );
        punchViews.add( punch15_7View );
        punchViews.add( punch15_8View );
        punchViews.add( punch15_9View );
        punchViews.add( punch15_10View );
        punchViews.add( punch15_11View );
        punchViews.add( punch15_12View );
        punchViews.add( punch15_13View );
        punchViews.add( punch15_14View );
        punchViews.add( punch15_15View );

        Integer punchCount = 0;

        if( passportCard != null && passportCard.getNumberOfItems() != null ) {
            punchCount = passportCard.getNumberOfItems();
        }

        Integer counter = 1;
        for( TextView nextPunchView : punchViews ) {
            FontService.markAsIconContainer( nextPunchView, fontAwesomeTypeFace );
            nextPunchView.setText( getString(R.string.fa_circle_o) );
            nextPunchView.setTextColor( getResources().getColor( R.color.secondary_font_color ) );

            // For example, with 8 punches slots 9 to 15 stay empty.
            if( counter <= punchCount ) {
                nextPunchView.setText( getString(R.string.fa_check_circle) );
                nextPunchView.setTextColor( getResources().getColor( R.color.success_font_color ) );
            }

            ++counter;
        }

        String orderLeftText = "";

        // For example, a card at 8 of 15 gives "you need: 7 punches".
        if( passportCard != null
                && passportCard.getNumberOfItems() >= highestRewardMilestone.getNumberOfItems() ) {
            orderLeftText = "You Finished! Tap below to redeem";
        } else if( this.passportCard != null ) {
            orderLeftText = "you need: " + ( highestRewardMilestone.getNumberOfItems() - this.passportCard.getNumberOfItems() ) + " punches";
        } else {
            orderLeftText = "you need: " + highestRewardMilestone.getNumberOfItems() + " punches";
        }

        orderLeftTextView.setText( orderLeftText );
    }

    /**
     * Called after each successful card fetch. It hides the reset button, draws the grid that
     * matches the target count, then shows the reset button again only when the card needs a
     * manual reset.
     */
    private void setupPunchCard() {

        // Hiding first means a card that is no longer waiting for a reset loses the button on
        // refresh.
        resetPassportButton.setVisibility( View.GONE );

        // The switch unboxes the Integer count, and each case shows exactly one grid layout. The
        // milestone never changes after onCreate, so repeated calls always show the same layout.
        switch( highestRewardMilestone.getNumberOfItems() ) {
            case 4:
                setupPunchCard4();
                break;
            case 5:
                setupPunchCard5();
                break;
            case 6:
                setupPunchCard6();
                break;
            case 7:
                setupPunchCard7();
                break;
            case 8:
                setupPunchCard8();
                break;
            case 9:
                setupPunchCard9();
                break;
            case 10:
                setupPunchCard10();
                break;
            case 11:
                setupPunchCard11();
                break;
            case 12:
                setupPunchCard12();
                break;
            case 13:
                setupPunchCard13();
                break;
            case 14:
                setupPunchCard14();
                break;
            case 15:
                setupPunchCard15();
                break;
            // Counts outside 4 to 15 draw no grid. updateViews still sets the status text and
            // redeem button.
            default:

        }

        // All of these must hold: a card exists, its waiting flag is true rather than null, and
        // the block's reset status is USERMANUALRESET. The card fetch task checks the same
        // condition again after this call.
        if( passportCard != null && passportCard.getWaitingForReset() != null && passportCard.getWaitingForReset() && rewardBlock.getResetStatus() != null && rewardBlock.getResetStatus().getName().equals( "USERMANUALRESET" ) ) {
            resetPassportButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the refresh item from this menu is handled in this activity; other items go to the
        // superclass.
        getMenuInflater().inflate(R.menu.menu_passport_check_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh) {
            // Starts the same fetch as onResume, redrawing the grid with the latest server data.
            new getCardForUserAndRewardBlock().execute((Void) null);
            // Returning true marks the item as handled, so the superclass does not see it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this result before onResume. After a successful login, the ticket
        // lookup here and onResume's card fetch therefore both start.
        Log.i("Morgan", "calling onActivityResult");

        switch (requestCode) {
            case (1): {
                // Only a successful login refreshes. A cancelled login leaves the ticket as it
                // was.
                if (resultCode == Activity.RESULT_OK) {
                    // load updated rewards...
                    new getCurrentTicketForUser().execute((Void) null);
                }
                break;
            }
        }
    }

    /**
     * Looks up the logged-in user's current ticket, stores it in currentTicket, sets the user's
     * on-check flag to match, and always fetches the card afterwards.
     */
    private class getCurrentTicketForUser extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... urls) {

            Map<String, String> uriVariables = new HashMap<String, String>();

            String urlTemplate = getResources().getString( R.string.api_url_base )
                    + getResources().getString( R.string.api_url_prefix )
                    + "/ticketMobileAPI/getCurrentTicketForUser";


            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString( urlTemplate );

            // Without a logged-in user with an id, no request is made and the task reports
            // failure. onPostExecute still fetches the card.
            if( User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null ) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId() );
            } else {
                return false;
            }

            // The group id comes from string resources, so the lookup is limited to this app's
            // group.
            builder.queryParam( "groupId", getString( R.string.group_id ) );

            // Adds Jackson so the JSON response body can be mapped onto the wrapper class.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                Log.i("Morgan", "Inside calling URL is -- " + builder.build().toUriString());
                // A non-null wrapper counts as success even when it holds no ticket. That case
                // clears currentTicket.
                TicketReturnWrapper ticketReturnWrapper = restTemplate.getForObject( builder.build().toUriString(), TicketReturnWrapper.class );

                if( ticketReturnWrapper != null ) {
                    // Written on the background thread. onPostExecute reads it on the main thread
                    // after AsyncTask finishes the background step.
                    currentTicket = ticketReturnWrapper.getTicketReturn().getTicket();
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                // Any failure, including HTTP errors, is printed and reported as false, which
                // still leads to a card fetch.
                System.out.println( e.getMessage() );
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is stored in the shared activity field, and onPostExecute closes
            // it through dismissProgressDialog.
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("looking for checks...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // If the activity was destroyed while the request ran, nothing is touched: no dialog
            // dismissal and no follow-up fetch.
            if (isDestroyed()) {
                return;
            }

            dismissProgressDialog();

            if (success) {

                // Success implies a logged-in user, so getCurrentUser is not null here. The
                // on-check flag mirrors whether a ticket came back, and the redeem listener later
                // reads it.
                if( currentTicket != null ) {
                    User.getCurrentUser(context).setUserOnCheck(true);
                } else {
                    User.getCurrentUser(context).setUserOnCheck(false);
                }

                // Fetching the card redraws the grid and updateViews, whose labels depend on the
                // new ticket.
                new getCardForUserAndRewardBlock().execute((Void) null);

            } else {

                // Failure also fetches the card, so the screen is still drawn after a failed
                // ticket lookup.
                new getCardForUserAndRewardBlock().execute((Void) null);
            }
        }
    }

    /**
     * Checks isShowing as well as null, so calling it when no dialog is open does nothing.
     */
    private void dismissProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Resets the user's card for one reward block on the server, then fetches the card again so
     * the grid starts over.
     */
    public class resetPassportForUserTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardBlockId;

        private com.jalriren.tableup.models.Error errorMessage;

        /**
         * The id comes from the block in the confirmation listener.
         */
        resetPassportForUserTask(Integer rewardBlockId) {
            mRewardBlockId = rewardBlockId;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared activity dialog, which onPostExecute dismisses.
            progressDialog = new ProgressDialog( context );
            progressDialog.setMessage("Resetting...");
            if( progressDialog != null ) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Map<String, String> uriVariables = new HashMap<String, String>();

            String urlTemplate = getString( R.string.api_url_base )
                    + getString( R.string.api_url_prefix )
                    + "/userPassportCardMobileAPI/resetPassportForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString( urlTemplate );
            // The block id is always sent. The user id is added only when a user exists, so
            // without one the request goes out without it.
            builder.queryParam( "rewardBlockId", mRewardBlockId.toString() );

            if( User.getCurrentUser(context) != null ) {
                builder.queryParam( "userId", User.getCurrentUser(context).getUserId() );
            }

            restTemplate.getMessageConverters().add( new MappingJackson2HttpMessageConverter() );

            try {
                // Any non-null wrapper counts as success. The returned card is not used here; the
                // follow-up fetch reloads it.
                PassportCardWrapper cardWrapper = restTemplate.getForObject( builder.build().toUriString(), PassportCardWrapper.class );
                if( cardWrapper != null ) {
                    return true;
                } else {
                    return false;
                }

            } catch (HttpClientErrorException e) {
                // RestTemplate throws HttpClientErrorException for 4xx responses. A 404 gets a
                // fixed message; any other 4xx leaves the message empty, which leads to the
                // generic text.
                errorMessage = new com.jalriren.tableup.models.Error();
                if( e.getStatusCode().value() == 404 ) {
                    errorMessage.setMessage( "You already claimed this item." );
                }
                return false;
            } catch (Exception e) {
                // Other failures, such as I/O errors, are printed and show the generic problem
                // dialog.
                System.out.println( e.getMessage() );
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Dismisses the shared dialog before any follow-up dialog or fetch.
            if( progressDialog != null ) {
                progressDialog.dismiss();
            }

            if (success) {
                // A fresh fetch redraws the grid and hides the reset button if the card no longer
                // waits for a reset.
                new getCardForUserAndRewardBlock().execute((Void) null);

            } else {

                // The specific text is shown only when one was set and is non-empty; otherwise the
                // generic retry message is shown.
                if( errorMessage != null && !TextUtils.isEmpty( errorMessage.getMessage() ) ) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage( errorMessage.getMessage() )
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Claims an auto-redeem reward for the user, then refreshes the card. On success there is no
     * confirmation dialog, only the refreshed grid.
     */
    public class redeemAutoClaimReward extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;

        private com.jalriren.tableup.models.Error errorMessage;

        /**
         * Receives the reward id of the highest milestone from the confirmation listener.
         */
        redeemAutoClaimReward(Integer rewardId ) {
            mRewardId = rewardId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog( context );
            progressDialog.setMessage("Redeeming...");
            if( progressDialog != null ) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Map<String, String> uriVariables = new HashMap<String, String>();

            String urlTemplate = getString( R.string.api_url_base )
                    + getString( R.string.api_url_prefix )
                    + "/restaurantRewardMobileAPI/redeemAutoClaimReward";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString( urlTemplate );

            // The reward id is sent as text. The user id is added below only when a user exists.
            builder.queryParam( "rewardId", mRewardId.toString() );

            if( User.getCurrentUser(context) != null ) {
                builder.queryParam( "userId", User.getCurrentUser(context).getUserId() );
            }

            restTemplate.getMessageConverters().add( new MappingJackson2HttpMessageConverter() );

            try {
                Log.i("Morgan", "Inside calling URL is -- " + builder.build().toUriString());
                // Success needs a wrapper, an inner wrapper, and no error message in it. A server
                // error message is kept and shown later; any other shape reports failure with the
                // generic text.
                RewardRedemptionWrapperWrapper wrapper = restTemplate.getForObject( builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, uriVariables );

                if( wrapper != null ) {
                    if( wrapper.getRewardRedemptionWrapper() != null ) {
                        if( wrapper.getRewardRedemptionWrapper().getErrorMessage() != null ) {
                            errorMessage = wrapper.getRewardRedemptionWrapper().getErrorMessage();
                        } else {
                            return true;
                        }
                    }
                }

                return false;

            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // 422 and 404 map to fixed texts. Other 4xx codes leave the message empty and show
                // the generic dialog.
                if( e.getStatusCode().value() == 422 ) {
                    errorMessage.setMessage( "You are already on the wait list." );
                } else if( e.getStatusCode().value() == 404 ) {
                    errorMessage.setMessage( "Sorry, no account with that email exists.  Please try again or tap the Register button." );
                }
                return false;
            } catch (Exception e) {
                // Other exceptions are not printed; they simply show the generic dialog.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if( progressDialog != null ) {
                progressDialog.dismiss();
            }

            if (success) {
                // On success only the card is refreshed; no success dialog is shown.
                new getCardForUserAndRewardBlock().execute((Void) null);
            } else {

                // A server-supplied or HTTP-mapped message is shown when non-empty; otherwise the
                // generic retry text.
                if( errorMessage != null && !TextUtils.isEmpty( errorMessage.getMessage() ) ) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage( errorMessage.getMessage() )
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Redeems the highest milestone's reward for the user and shows the redemption time. The
     * response is kept in a field so onPostExecute can read the date after the background step.
     */
    public class RedeemRewardTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;

        private com.jalriren.tableup.models.Error errorMessage;

        RewardRedemptionWrapperWrapper wrapper = null;

        /**
         * Receives the reward id; the milestone id is read from highestRewardMilestone while
         * running.
         */
        RedeemRewardTask(Integer rewardId ) {
            mRewardId = rewardId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog( context );
            progressDialog.setMessage("Redeeming...");
            if( progressDialog != null ) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Map<String, String> uriVariables = new HashMap<String, String>();

            String urlTemplate = getString( R.string.api_url_base )
                    + getString( R.string.api_url_prefix )
                    + "/restaurantRewardMobileAPI/redeemPassportRewardForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString( urlTemplate );

            builder.queryParam( "rewardId", mRewardId.toString() );
            // Both ids are sent as text. The milestone id comes from the activity field, so it
            // always refers to the highest milestone.
            builder.queryParam( "rewardMilestoneId", highestRewardMilestone.getRewardMilestoneId().toString() );

            if( User.getCurrentUser(context) != null ) {
                builder.queryParam( "userId", User.getCurrentUser(context).getUserId() );
            }

            restTemplate.getMessageConverters().add( new MappingJackson2HttpMessageConverter() );

            try {
                Log.i("Morgan", "Inside calling URL is -- " + builder.build().toUriString());
                // Stored in the field rather than a local, because onPostExecute needs it for the
                // success message.
                wrapper = restTemplate.getForObject( builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, uriVariables );

                if( wrapper != null ) {
                    if( wrapper.getRewardRedemptionWrapper() != null ) {

                        // A server error message in an otherwise valid response counts as failure,
                        // and that text is shown to the user.
                        if( wrapper.getRewardRedemptionWrapper().getErrorMessage() != null ) {
                            errorMessage = wrapper.getRewardRedemptionWrapper().getErrorMessage();
                        } else {
                            return true;
                        }
                    }
                }

                return false;

            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // 422 and 404 map to fixed texts. Other 4xx codes produce an empty message and so
                // the generic dialog.
                if( e.getStatusCode().value() == 422 ) {
                    errorMessage.setMessage( "You are already on the wait list." );
                } else if( e.getStatusCode().value() == 404 ) {
                    errorMessage.setMessage( "Sorry, no account with that email exists.  Please try again or tap the Register button." );
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if( progressDialog != null ) {
                progressDialog.dismiss();
            }

            if (success) {


                // The refresh starts before the dialog is built, so the grid updates behind the
                // success dialog.
                new getCardForUserAndRewardBlock().execute((Void) null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // The success text needs the response to include a redemption with a creation
                // date. That date is formatted twice, once as a date and once as a time.
                alertDialogBuilder.setTitle("Success")
                        .setMessage("You've redeemed this reward on " + getCurrentDate( wrapper.getRewardRedemptionWrapper().getRewardRedemption().getRedemption().getDateCreated() ) + " at " + getTime( wrapper.getRewardRedemptionWrapper().getRewardRedemption().getRedemption().getDateCreated() ) + ".")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        })
                        .show();
            } else {

                // On failure the card is not refreshed; the grid keeps its current state.
                if( errorMessage != null && !TextUtils.isEmpty( errorMessage.getMessage() ) ) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage( errorMessage.getMessage() )
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Applies a POS dollar-discount reward to the connected ticket. Like RedeemRewardTask, it
     * keeps the response so the success dialog can show the redemption time.
     */
    public class RedeemPOSRewardTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRewardId;
        private final Integer mTicketId;

        private com.jalriren.tableup.models.Error errorMessage;

        RewardRedemptionWrapperWrapper wrapper = null;

        /**
         * Both ids come from the confirmation listener, which only starts this task when
         * currentTicket is not null.
         */
        RedeemPOSRewardTask(Integer rewardId, Integer ticketId ) {
            mRewardId = rewardId;
            mTicketId = ticketId;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog( context );
            progressDialog.setMessage("Redeeming...");
            if( progressDialog != null ) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Map<String, String> uriVariables = new HashMap<String, String>();

            String urlTemplate = getString( R.string.api_url_base )
                    + getString( R.string.api_url_prefix )
                    + "/restaurantRewardMobileAPI/redeemPOSDiscountRewardForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString( urlTemplate );

            // The milestone id is passed as an Integer; queryParam accepts any object and renders
            // it as text.
            builder.queryParam( "rewardMilestoneId", highestRewardMilestone.getRewardMilestoneId() );
            builder.queryParam( "rewardId", mRewardId.toString() );
            // The ticket id ties the discount to the check the user is connected to.
            builder.queryParam( "ticketId", mTicketId.toString() );

            if( User.getCurrentUser(context) != null ) {
                builder.queryParam( "userId", User.getCurrentUser(context).getUserId() );
            }

            restTemplate.getMessageConverters().add( new MappingJackson2HttpMessageConverter() );

            try {
                // Success again means a wrapper with an inner wrapper and no error message. A
                // server error message is shown as is.
                wrapper = restTemplate.getForObject( builder.build().toUriString(), RewardRedemptionWrapperWrapper.class, uriVariables );

                if( wrapper != null ) {
                    if( wrapper.getRewardRedemptionWrapper() != null ) {

                        if( wrapper.getRewardRedemptionWrapper().getErrorMessage() != null ) {
                            errorMessage = wrapper.getRewardRedemptionWrapper().getErrorMessage();
                        } else {
                            return true;
                        }
                    }
                }

                return false;

            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // 422 and 404 map to fixed texts. Other 4xx codes leave the message empty and show
                // the generic dialog.
                if( e.getStatusCode().value() == 422 ) {
                    errorMessage.setMessage( "You are already on the wait list." );
                } else if( e.getStatusCode().value() == 404 ) {
                    errorMessage.setMessage( "Sorry, no account with that email exists.  Please try again or tap the Register button." );
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if( progressDialog != null ) {
                progressDialog.dismiss();
            }

            if (success) {


                // The refresh redraws the grid behind the success dialog.
                new getCardForUserAndRewardBlock().execute((Void) null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // The redemption time comes from the response's creation date, formatted by
                // getCurrentDate and getTime.
                alertDialogBuilder.setTitle("Success")
                        .setMessage("You've redeemed this reward on " + getCurrentDate( wrapper.getRewardRedemptionWrapper().getRewardRedemption().getRedemption().getDateCreated() ) + " at " + getTime( wrapper.getRewardRedemptionWrapper().getRewardRedemption().getRedemption().getDateCreated() ) + ".")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        })
                        .show();
            } else {

                // On failure the grid is left as it was and only a problem dialog appears.
                if( errorMessage != null && !TextUtils.isEmpty( errorMessage.getMessage() ) ) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage( errorMessage.getMessage() )
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }


    /**
     * Fetches the user's card for this block and, on success, redraws the grid and buttons. Every
     * other flow ends by starting this task. With no logged-in user it makes no request and still
     * reports success, so an empty grid is drawn.
     */
    private class getCardForUserAndRewardBlock extends AsyncTask<Void, Void, Boolean> {

        /**
         * Hides the activity's progressDialog, so this task's dialog is separate from the one the
         * other tasks share.
         */
        private ProgressDialog progressDialog;

        protected Boolean doInBackground(Void... urls) {

            Map<String, String> uriVariables = new HashMap<String, String>();

            // Builds the endpoint from the same resource base and prefix as the other tasks, read
            // through the context field.
            String urlTemplate = context.getString( R.string.api_url_base )
                    + context.getString( R.string.api_url_prefix )
                    + "/userPassportCardMobileAPI/getCardForUserAndRewardBlock";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString( urlTemplate );
            // Requires a user with a non-empty id. Otherwise the else branch returns true without
            // a request.
            if( User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null && User.getCurrentUser(context).getUserId().length() > 0 ) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId() );
                // The block id ties the card to this screen's reward block. fullRefresh and
                // showItems are sent as fixed text values.
                builder.queryParam("rewardBlockId", rewardBlock.getRewardBlockId() );
                builder.queryParam("fullRefresh", "true" );
                builder.queryParam("showItems", "false" );
                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                Log.i("Morgan", "get Inside calling URL is -- " + builder.build().toUriString());
                try {
                    PassportCardWrapper cardWrapper = restTemplate.getForObject( builder.build().toUriString(), PassportCardWrapper.class );
                    if( cardWrapper != null ) {
                        // Assigned before the null check, so a response without a card clears any
                        // earlier card, even though the task then reports failure.
                        passportCard = cardWrapper.getPassportCard();

                        if( passportCard != null ) {
                            return true;
                        } else if( cardWrapper.getError() != null ) {
                            errorMessage = cardWrapper.getError();
                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }

                } catch (HttpClientErrorException e) {
                    errorMessage = new com.jalriren.tableup.models.Error();
                    // A 404 gets a fixed text; other 4xx codes leave it empty and show the generic
                    // text.
                    if( e.getStatusCode().value() == 404 ) {
                        errorMessage.setMessage( "You already claimed this item." );
                    }
                    return false;
                } catch (Exception e) {
                    // Other exceptions are printed and reported as failure.
                    System.out.println( e.getMessage() );
                    return false;
                }
            } else {
                // not logged in
                return true;
            }
        }

        @Override
        protected void onPreExecute() {
            // Clears the message from any earlier run, so a previous failure's text is not shown
            // again.
            errorMessage = null;
            if (context != null) {
                // Skipped if context is null, in which case onPostExecute finds no dialog to
                // dismiss.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("getting passport...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Dismisses only this task's own dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {

                // Order matters: setupPunchCard draws the grid and its provisional status text,
                // then updateViews rewrites the text and redeem button.
                setupPunchCard();

                // The same reset condition setupPunchCard already applied, checked again with the
                // same data.
                if( passportCard != null && passportCard.getWaitingForReset() != null && passportCard.getWaitingForReset() && rewardBlock.getResetStatus() != null && rewardBlock.getResetStatus().getName().equals( "USERMANUALRESET" ) ) {
                    resetPassportButton.setVisibility(View.VISIBLE);
                }

                updateViews();
            } else if( !isFinishing() && errorMessage != null && !TextUtils.isEmpty( errorMessage.getMessage() ) ) {

                // Skipped while the activity is finishing, so no dialog is shown on a closing
                // screen. The server or HTTP-mapped message is shown.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("There was a problem")
                        .setMessage( errorMessage.getMessage() )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else if( !isFinishing() ) {

                // Any other failure on a live activity shows the generic retry text.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Formats a redemption date with the full month name, a two-digit day and a four-digit year in
     * the default locale. A new formatter is made on each call, so no SimpleDateFormat instance is
     * shared.
     */
    private String getCurrentDate( Date date ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
        return dateFormat.format( date );
    }

    /**
     * Formats the time of day on a 12-hour clock: two-digit hour and minute plus the AM/PM marker
     * of the default locale.
     */
    private String getTime( Date date ) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm a");
        return dateFormat.format( date );
    }

}
