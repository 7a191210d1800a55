/*
 * Shows the last review screen for a restaurant order, lets the user pick a tip and a payment
 * method, and sends the order to the server. onCreate reads the restaurant, menu, ticket and
 * optional takeout date from the launching intent, sets up the tip, CVV and payment-list
 * listeners, and starts a background fetch of the user's saved cards. For cash, the place-order
 * button runs placeOrderTask directly. For a card, it asks for confirmation, runs VerifyCvvTask
 * against the card vault and chains placeOrderTask only when that check succeeds. The fields
 * cashSelected, selectedUserCreditCard, tipAmount, currentTicket, errorMessage and progressDialog
 * are shared by the UI callbacks and these tasks. After a successful order, orderSent blocks the
 * back button and reveals the Done menu action, which finishes the activity.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.adapters.SelectedPaymentListAdapter;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.POSMenuBuffer;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserCreditCard;
import com.jalriren.tableup.models.wrappers.CreditCard;
import com.jalriren.tableup.models.wrappers.CvvResponseWrapper;
import com.jalriren.tableup.models.wrappers.CvvWrapper;
import com.jalriren.tableup.models.wrappers.PaymentMethod;
import com.jalriren.tableup.models.wrappers.TicketWrapper;
import com.jalriren.tableup.models.wrappers.UserCreditCardsWrapper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class ReviewOrderActivity extends AppCompatActivity {
    private Button placeOrderButton;
    private TextView tipLabel;
    private TextView restaurantName;
    private TextView addressLabel;
    private TextView bufferLabel;
    private EditText tipEditText;
    private EditText cvvValue;
    private LinearLayout cvvLayout;
    private ListView selectedPaymentListView;
    private SelectedPaymentListAdapter selectedPaymentListAdapter;
    private POSMenu posMenu;
    private Restaurant restaurant;
    private UserCreditCard selectedUserCreditCard;
    private boolean cardChanged;
    private Context context;
    private TextView subtotalValueLabel;
    private TextView taxValueLabel;
    private TextView totalValueLabel;
    private RadioGroup radioTipGroup;
    private ProgressDialog progressDialog;
    private TextView acknowledgeLabel;
    private Ticket currentTicket;
    /**
     * Subtotal, tax and total hold cents as read from the ticket. tipAmount holds dollars once
     * resetPriceLabels has parsed the tip field, and is multiplied by 100 wherever cents are
     * needed.
     */
    private Double subTotalPrice;
    private Double salesTaxPrice;
    private Double totalPrice;
    private Double tipAmount;
    /**
     * Decides whether a CVV is required, whether the tip inputs are shown, and which request
     * placeOrderTask sends.
     */
    private boolean cashSelected;
    /**
     * Filled by the background tasks from a 4xx response body or a fixed login message. Their
     * onPostExecute reads it to choose between a specific and a generic error dialog.
     */
    private com.jalriren.tableup.models.Error errorMessage;
    private TicketReturn ticketReturn;
    /**
     * Non-null only when the launching intent carried a takeout date. It sends the order to the
     * scheduled-takeout endpoint whatever the payment type.
     */
    private Date takeoutDate;
    /**
     * Becomes true only after a successful order. It makes onBackPressed ignore back presses and
     * makes the options menu show Done.
     */
    private boolean orderSent;
    private Boolean isPayAtTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_order);

        this.cardChanged = false;
        this.orderSent = false;
        this.context = this;
        Intent myIntent = getIntent();
        this.restaurant = (Restaurant) myIntent.getSerializableExtra("restaurant");
        this.posMenu = (POSMenu) myIntent.getSerializableExtra("posMenu");
        this.currentTicket = (Ticket) myIntent.getSerializableExtra("currentTicket");
        this.ticketReturn = (TicketReturn) myIntent.getSerializableExtra("ticket");
        this.takeoutDate =  (Date) myIntent.getSerializableExtra("takeoutDate");
        // Reads false when the intent has no such extra.
        this.isPayAtTable = myIntent.getBooleanExtra("isPayAtTable", false);

        // A TicketReturn from the intent overrides the plain currentTicket extra. The pay-at-table
        // success dialog also reads the balance and passport cards from it.
        if(this.ticketReturn != null) {
            this.currentTicket = this.ticketReturn.getTicket();
        }

        this.restaurantName = (TextView) findViewById(R.id.restaurantName);
        this.acknowledgeLabel = (TextView) findViewById(R.id.acknowledgeLabel);
        selectedPaymentListView = (ListView) findViewById(R.id.selectedPaymentListView);
        addressLabel = (TextView) findViewById(R.id.addressLabel);
        bufferLabel = (TextView) findViewById(R.id.bufferLabel);
        this.tipLabel = (TextView) findViewById(R.id.tipLabel);
        this.placeOrderButton = (Button) findViewById(R.id.placeOrderButton);
        this.subtotalValueLabel = (TextView) findViewById(R.id.subtotalValueLabel);
        this.taxValueLabel = (TextView) findViewById(R.id.taxValueLabel);
        this.totalValueLabel = (TextView) findViewById(R.id.totalValueLabel);
        this.tipEditText = (EditText) findViewById(R.id.tipEditText);
        this.cvvValue = (EditText) findViewById(R.id.cvvValue);
        this.cvvLayout = (LinearLayout) findViewById(R.id.cvvLayout);
        // Runs before cashSelected is decided, so at this point the button follows only the CVV
        // length. The call is repeated at the end of onCreate.
        this.enableOrDisablePlaceButton();

        this.cvvValue.addTextChangedListener(new TextWatcher() {
            public void  afterTextChanged(Editable s) {
            }
            public  void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Each CVV keystroke re-applies the place-button rule, so a card order becomes
            // placeable once three characters are typed.
            public  void  onTextChanged(CharSequence s, int start, int before, int count) {
                enableOrDisablePlaceButton();
            }
        });
        this.radioTipGroup = (RadioGroup) findViewById(R.id.radioTipGroup);
        // Cleared before the change listener is attached, so no tip calculation runs here.
        this.radioTipGroup.clearCheck();
        this.tipEditText.addTextChangedListener(new TextWatcher() {
            public void  afterTextChanged(Editable s) {
            }
            public  void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public  void  onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher removes itself before setText so that writing the formatted value
                // does not call it again in a loop. It reattaches itself afterwards.
                tipEditText.removeTextChangedListener(this);

                // Treat the typed digits as cents and reformat as a dollar amount
                String tipDigits = s.toString().replaceAll("[$,.]", "");
                // Example: the field shows $1.23 and the user types 4, giving $1.234. Stripping $,
                // commas and dots leaves 1234, which formats as $12.34. Deleting everything leaves
                // an empty string, read as 0 and shown as $0.00.
                double tipDouble = tipDigits.isEmpty() ? 0 : Double.parseDouble(tipDigits);
                String formatted = NumberFormat.getCurrencyInstance(new Locale("en", "US")).format((tipDouble / 100));
                tipEditText.setText(formatted);
                // Keeps the cursor at the end so the next typed digit becomes the lowest cent.
                tipEditText.setSelection(formatted.length());
                tipEditText.addTextChangedListener(this);
                // Every tip change, including a radio-button choice, reaches the totals through
                // this call, since the radio listener writes into this field.
                resetPriceLabels();
            }
        });
        this.restaurantName.setText(this.restaurant.getName());
        this.addressLabel.setText(this.restaurant.getAddress1());
        // Built from the menu's buffers and the current clock.
        this.bufferLabel.setText(this.createBufferTimeString());
        this.acknowledgeLabel.setVisibility(View.INVISIBLE);
        // Cash is preselected only when the menu forbids cards and allows cash; otherwise the user
        // chooses in the payment picker.
        if( this.posMenu != null && !this.posMenu.getAllowCreditcards() && this.posMenu.getAllowCash()) {
            this.cashSelected = true;
        }
        resetPriceLabels();

        this.radioTipGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.tenPercentTip) {
                    // tipAmount is set here in cents. With subtotal 2000 and tax 160 it becomes
                    // 216, written as 2.16. That text fires the tip watcher, which shows $2.16 and
                    // calls resetPriceLabels, which re-reads 2.16 dollars into tipAmount.
                    tipAmount = (subTotalPrice + salesTaxPrice) * .1;
                    tipEditText.setText(String.format("%.2f", (tipAmount / 100)));
                } else if(checkedId == R.id.fifteeenPercentTip) {
                    tipAmount = (subTotalPrice + salesTaxPrice) * .15;
                    tipEditText.setText(String.format("%.2f", (tipAmount / 100)));
                } else if(checkedId == R.id.twentyPercentTip) {
                    tipAmount = (subTotalPrice + salesTaxPrice) * .20;
                    tipEditText.setText(String.format("%.2f", (tipAmount / 100)));
                }
                // Also covers a selection that matches no button, such as a cleared group, by
                // recomputing from the current field text.
                resetPriceLabels();
            }
        });

        List<UserCreditCard> userCreditCards = new ArrayList<UserCreditCard>();
        // Fetches saved cards in the background. Until it returns, the list shows the first card
        // the locally cached user already holds.
        getCreditCardsForUser getCreditCardsForUser = new getCreditCardsForUser();
        getCreditCardsForUser.execute();

        // The cached card list on User is used here and later replaced by the fetch result.
        if( User.getCurrentUser(context).getUserCreditCards() != null && User.getCurrentUser(context).getUserCreditCards().size() > 0) {
            this.selectedUserCreditCard = User.getCurrentUser(this.context).getUserCreditCards().get(0);
        } else {
            this.selectedUserCreditCard = null;
        }
        // The adapter always gets exactly one entry, and that entry is null when no card is known.
        userCreditCards.add(this.selectedUserCreditCard);
        selectedPaymentListAdapter = new SelectedPaymentListAdapter(this, R.layout.selected_payment_list_item, this.posMenu, userCreditCards, this.cashSelected);
        selectedPaymentListView.setAdapter(selectedPaymentListAdapter);
        selectedPaymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the CVV fires the CVV watcher, which disables the button while a card
                // is the payment method. The code for a newly chosen card must therefore be typed
                // again.
                cvvValue.setText("");
                Intent intent = new Intent(context, PaymentMethodsActivity.class);
                intent.putExtra("selectedUserCreditCard", selectedUserCreditCard);
                intent.putExtra("posMenu",posMenu);
                intent.putExtra("cashSelected",cashSelected);
                // Request code 1 is matched in onActivityResult, which receives the chosen card
                // and the cash flag.
                startActivityForResult(intent, 1);
            }
        });
        // With both methods allowed and no card on file, the user has to pick a payment method
        // first. The call at the end of onCreate then sets the final state from cashSelected and
        // the CVV text.
        if(this.posMenu.getAllowCash() && this.posMenu.getAllowCreditcards() && this.selectedUserCreditCard == null) {
            this.placeOrderButton.setEnabled(false);
        }
        this.placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart check uses the user's current ticket held by User, not the
                // currentTicket field read from the intent.
                if( User.getCurrentUser(context).getCurrentTicket() != null && User.getCurrentUser(context).getCurrentTicket().getTicketItems().size() > 0) {
                    if(!cashSelected) {
                        // A card order needs at least three CVV characters, the same rule as
                        // enableOrDisablePlaceButton.
                        if (cvvValue.getText().toString().length() < 3) {
                            Toast toast = Toast.makeText(ReviewOrderActivity.this, "Please fill your cvv", Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("Please Confirm Your Order")
                                    .setMessage("Are you sure you'd like to submit this takeout order to " + restaurant.getName() + "?")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The CVV is trimmed before verification.
                                            // placeOrderTask only starts from VerifyCvvTask's
                                            // onPostExecute, after the vault reports success.
                                            VerifyCvvTask verifyCvvTask = new VerifyCvvTask(cvvValue.getText().toString().trim());
                                            verifyCvvTask.execute();

                                            // The button stays grey and unclickable until a task's
                                            // onPostExecute restores it, which blocks a second tap
                                            // while the requests run.
                                            placeOrderButton.setBackgroundColor(Color.GRAY);
                                            placeOrderButton.setClickable(false);
                                            dialog.cancel();

                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // Cash orders skip the CVV check and submit at once.
                        placeOrderButton.setBackgroundColor(Color.GRAY);
                        placeOrderButton.setClickable(false);
                        new placeOrderTask().execute();
                    }
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("No items in cart")
                            .setMessage("There are no items in your cart.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });
        // Sets the final button state from cashSelected and the CVV text, after the payment-method
        // check above.
        this.enableOrDisablePlaceButton();
    }

    @Override
    protected void onResume() {
        // Android calls onActivityResult before this method when the user returns from the payment
        // picker. The list is therefore rebuilt with the newly chosen card, and the tip controls
        // follow the chosen method.
        super.onResume();
        List<UserCreditCard> userCreditCards = new ArrayList<UserCreditCard>();
        userCreditCards.add(this.selectedUserCreditCard);
        selectedPaymentListAdapter = new SelectedPaymentListAdapter(this, R.layout.selected_payment_list_item, this.posMenu, userCreditCards, this.cashSelected);
        selectedPaymentListView.setAdapter(selectedPaymentListAdapter);
        selectedPaymentListAdapter.notifyDataSetChanged();
        if (this.cashSelected) {
            this.tipEditText.setVisibility(View.GONE);
            this.radioTipGroup.setVisibility(View.GONE);
            this.tipLabel.setText("You can leave a tip when you pay for this order.");
        } else {
            this.tipEditText.setVisibility(View.VISIBLE);
            this.radioTipGroup.setVisibility(View.VISIBLE);
            this.tipLabel.setText("Tip");
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, from the payment list, is handled. A cancelled picker leaves the
        // previous card and cash choice untouched.
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                this.cardChanged = data.getBooleanExtra("cardChanged",false);
                this.selectedUserCreditCard = (UserCreditCard) data.getSerializableExtra("selectedUserCreditCard");
                this.cashSelected = data.getBooleanExtra("cashSelected", false);
                // The CVV row is hidden for cash and shown for a card.
                if(this.cashSelected) {
                    this.cvvLayout.setVisibility(View.GONE);
                } else {
                    this.cvvLayout.setVisibility(View.VISIBLE);
                }
                this.placeOrderButton.setEnabled(true);
            }
        }
    }

    private void enableOrDisablePlaceButton() {
        // Called from onCreate, the CVV watcher and the card fetch. A card payment needs at least
        // three CVV characters, while cash needs nothing more. Both the enabled state and the
        // colour are set, since other code greys the button by hand.
        if(!this.cashSelected && this.cvvValue.getText().toString().length() < 3) {
            this.placeOrderButton.setBackgroundColor(Color.GRAY);
            this.placeOrderButton.setEnabled(false);
        } else {
            this.placeOrderButton.setBackgroundColor(this.getResources().getColor(R.color.apptheme_color));
            this.placeOrderButton.setEnabled(true);
        }
    }

    public String createBufferTimeString() {
        // Returns the pickup estimate: the default label, or the window of the last menu buffer
        // whose 15-minute slot on today's weekday contains the current time. It reads the current
        // clock, not the takeoutDate field, which the local variable of the same name shadows.
        String bufferTimeLabel = "15-25 Minutes";
        Date takeoutDate = new Date();
        Calendar mcurrentTime = Calendar.getInstance();
        mcurrentTime.setTime(takeoutDate);
        int dayOfWeek = mcurrentTime.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minuteOfDay = mcurrentTime.get(Calendar.MINUTE);
        if (posMenu.getPosMenuBuffers().size() > 0) {
            Iterator<POSMenuBuffer> posMenuBufferIterator = posMenu.getPosMenuBuffers().iterator();
            while (posMenuBufferIterator.hasNext()) {
                POSMenuBuffer posMenuBuffer = posMenuBufferIterator.next();
                // Each buffer covers the 15 minutes following its start time
                int endHour = 0;
                int endMinute = 0;
                // A slot starting at minute 45 ends on the next hour, so 12:45 ends at 13:00. Any
                // other start adds 15 minutes, so 12:30 ends at 12:45.
                if (posMenuBuffer.getStartMinute() == 45) {
                    endHour = posMenuBuffer.getStartHour() + 1;
                    endMinute = 0;
                } else {
                    endHour = posMenuBuffer.getStartHour();
                    endMinute = posMenuBuffer.getStartMinute() + 15;
                }

                // Day numbers are compared directly with Calendar.DAY_OF_WEEK, so a buffer's day
                // must use the same numbering, where Sunday is 1.
                if (posMenuBuffer.getDayOfWeek() == dayOfWeek) {
                    if (hourOfDay >= posMenuBuffer.getStartHour() && hourOfDay <= endHour) {
                        // Example: for a 12:45 slot at 12:50, hour 12 lies within 12..13, minute
                        // 50 is at least 45 and hour 12 is below 13, so it matches. For a 12:30
                        // slot at 12:50, the hour equals the end hour and 50 exceeds 45, so it
                        // does not. The end minute counts, so 12:45 falls in both slots.
                        if ((hourOfDay > posMenuBuffer.getStartHour() || minuteOfDay >= posMenuBuffer.getStartMinute()) && (hourOfDay < endHour || minuteOfDay <= endMinute)) {
                            // A buffer of 20 gives "15-25 minutes". The loop never stops early, so
                            // a later match overwrites an earlier one.
                            bufferTimeLabel = (posMenuBuffer.getBufferTime() - 5) + "-" + (posMenuBuffer.getBufferTime() + 5) + " minutes";
                        }
                    }
                }
            }
        }
        return bufferTimeLabel;
    }

    /**
     * Sends the order on a background thread using one of three requests. A set takeoutDate uses
     * the scheduled-takeout endpoint, an immediate cash order uses the ticket-create endpoint, and
     * any other order uses the tokenized card-payment endpoint. Each path stores the ticket from
     * the response in currentTicket and reports success only when that ticket is non-null.
     */
    public class placeOrderTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog. In the card flow, VerifyCvvTask has already
            // dismissed its own dialog before starting this task.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("submitting your order...");

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(takeoutDate != null) {
                final String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/placeTakeOutLater/";
                RestTemplate restTemplate = new RestTemplate();
                UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
                // Scheduled takeout sends either the cash flag or the card token, never both.
                if (cashSelected) {
                    builder.queryParam("cashTicket", "true");
                } else {
                    builder.queryParam("token", selectedUserCreditCard.getToken());
                }
                builder.queryParam("ticketId", currentTicket.getTicketId());
                // The ticket total is truncated with intValue, while the tip is rounded to whole
                // cents: a tipAmount of 2.16 dollars becomes 216.
                builder.queryParam("ticketTotal", currentTicket.getTotal().intValue());
                builder.queryParam("tip", Math.round(tipAmount * 100));
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                // With the zone set to UTC, the Z pattern always writes +0000, whatever the
                // device's zone.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                builder.queryParam("takeOutDate", df.format(takeoutDate));
                // Adds a Jackson converter so the JSON response can be mapped to TicketWrapper.
                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                HttpHeaders headers = new HttpHeaders();
                // Only headers go in the entity; every order value travels in the query string.
                HttpEntity<?> requestEntity = new HttpEntity<Object>(headers);
                ResponseEntity<TicketWrapper> responseEntity = null;

                try {
                    Log.i("Sam", "Inside calling URL is -- " + url);
                    responseEntity = restTemplate.exchange(
                            builder.build().toUriString(),
                            HttpMethod.POST,
                            requestEntity,
                            TicketWrapper.class
                    );
                } catch (HttpClientErrorException hce) {
                    // A 4xx response is read as JSON and its error.message is kept for the dialog.
                    // If the body isn't JSON, setMessage is skipped. A missing field yields an
                    // empty string, and either way onPostExecute falls back to the generic text.
                    errorMessage = new com.jalriren.tableup.models.Error();
                    String jsonErrorMessage = hce.getResponseBodyAsString();
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // parse object from string
                        JsonNode root = mapper.readTree(jsonErrorMessage);
                        String message = root.path("error").path("message").asText();
                        errorMessage.setMessage(message);
                    } catch (Exception e) {
                    }
                    return false;
                } catch (Exception e) {
                    Log.i("Sam ex", e.getMessage());
                    return false;
                }

                if (responseEntity != null) {
                    // The server's ticket replaces currentTicket, and resetPriceLabels later shows
                    // its totals.
                    currentTicket = responseEntity.getBody().getTicket();
                    if (currentTicket != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (cashSelected) {
                // Immediate cash orders send the whole ticket as a JSON body, marked as a cash
                // ticket, instead of query parameters.
                final String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/create/";
                RestTemplate restTemplate = new RestTemplate();
                UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                // The active reward discount and the menu id are written onto the user's ticket
                // before it is serialised, so they travel in the request body.
                if(posMenu.getActiveRewardDiscount() != null) {
                    User.getCurrentUser(context).getCurrentTicket().setPosDiscountId(posMenu.getActiveRewardDiscount().getPosDiscount().getResourceId());
                }
                User.getCurrentUser(context).getCurrentTicket().setMenuId(posMenu.getPosMenuId());
                TicketWrapper ticketWrapper = new TicketWrapper();
                Ticket ticket = User.getCurrentUser(context).getCurrentTicket();
                ticketWrapper.setTicket(ticket);
                ticketWrapper.setCashTicket("true");
                HttpEntity<TicketWrapper> requestEntity = null;
                // Without a ticket the entity stays null, so the POST is sent with neither a body
                // nor the JSON content type.
                if(ticket != null) {
                    requestEntity = new HttpEntity<TicketWrapper>(ticketWrapper, headers);

                }
                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
                ResponseEntity<TicketWrapper> responseEntity = null;
                try {
                    responseEntity = restTemplate.exchange(
                            builder.build().toUriString(),
                            HttpMethod.POST,
                            requestEntity,
                            TicketWrapper.class
                    );
                } catch (HttpClientErrorException hce) {
                    errorMessage = new com.jalriren.tableup.models.Error();
                    String jsonErrorMessage = hce.getResponseBodyAsString();
                    ObjectMapper mapper = new ObjectMapper();
                    try
                    {
                        // parse object from string
                        JsonNode root = mapper.readTree(jsonErrorMessage);
                        String message = root.path("error").path("message").asText();
                        errorMessage.setMessage(message);
                    } catch (Exception e) {
                    }
                    return false;
                } catch (Exception e) {
                    Log.i("Sam ex",e.getMessage());
                    return false;
                }

                if (responseEntity != null) {
                    currentTicket = responseEntity.getBody().getTicket();
                    if (currentTicket != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {

                // The card payment for an existing ticket sends the ticket id, the saved-card
                // token, the tip in cents and the ticket total as query parameters.
                final String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/ticketMobileAPI/submitTokenizedPaymentForTicket/";
                RestTemplate restTemplate = new RestTemplate();
                // Math.round returns a long, which is narrowed with intValue below; a tip of 3.5
                // dollars becomes 350.
                Long tipInCents = Math.round(tipAmount * 100);
                UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
                builder.queryParam("ticketId", currentTicket.getTicketId());
                builder.queryParam("token", selectedUserCreditCard.getToken());
                builder.queryParam("tip", tipInCents.intValue());
                builder.queryParam("ticketTotal", currentTicket.getTotal().intValue());

                restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

                HttpHeaders headers = new HttpHeaders();
                HttpEntity<?> requestEntity = new HttpEntity<Object>(headers);
                ResponseEntity<TicketWrapper> responseEntity = null;

                try {
                    Log.i("Sam", "Inside calling URL is -- " + url);
                    responseEntity = restTemplate.exchange(
                            builder.build().toUriString(),
                            HttpMethod.POST,
                            requestEntity,
                            TicketWrapper.class
                    );
                } catch (HttpClientErrorException hce) {
                    errorMessage = new com.jalriren.tableup.models.Error();
                    String jsonErrorMessage = hce.getResponseBodyAsString();
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // parse object from string
                        JsonNode root = mapper.readTree(jsonErrorMessage);
                        String message = root.path("error").path("message").asText();
                        errorMessage.setMessage(message);
                    } catch (Exception e) {
                    }
                    return false;
                } catch (Exception e) {
                    Log.i("Sam ex", e.getMessage());
                    return false;
                }

                if (responseEntity != null) {
                    currentTicket = responseEntity.getBody().getTicket();
                    if (currentTicket != null) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The button is restored whatever the outcome; on success its text becomes DONE.
            placeOrderButton.setBackgroundColor(getResources().getColor(R.color.apptheme_color));
            placeOrderButton.setClickable(true);
            if (success) {
                acknowledgeLabel.setVisibility(View.VISIBLE);
                placeOrderButton.setText("DONE");

                // This check reads the old ticket, so it must stay before the ticket is replaced
                // below. A non-empty table id means staff collect payment at the table; otherwise
                // a confirmation email is promised.
                if(User.getCurrentUser(context).getCurrentTicket().getPosTableResourceId() != null && User.getCurrentUser(context).getCurrentTicket().getPosTableResourceId().length() > 0) {
                    acknowledgeLabel.setText("Order Successfully Sent\nSomeone will be over to collect payment.");
                } else
                    acknowledgeLabel.setText("Order Successfully Sent\nYou will receive a confirmation email to " + User.getCurrentUser(context).getUsername());
                acknowledgeLabel.setBackgroundColor(Color.rgb(120, 169, 66));
                acknowledgeLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                acknowledgeLabel.setTextColor(Color.WHITE);
                acknowledgeLabel.setTextSize(20);
                tipAmount = 0.00;
                // Setting orderSent and then invalidating the options menu makes
                // onPrepareOptionsMenu show Done, and onBackPressed starts ignoring back presses.
                orderSent = true;
                invalidateOptionsMenu();
                // Starts a fresh, empty ticket for the same restaurant and user so the cart is
                // cleared. currentTicket still holds the placed ticket from the server, which
                // resetPriceLabels then displays.
                User.getCurrentUser(context).setCurrentTicket(new Ticket(restaurant.getRestaurantId(), User.getCurrentUser(context).getUserId(), User.getCurrentUser(context).getPassword()));
                resetPriceLabels();

                // Pay-at-table opens the check detail screen after the OK tap. It reads
                // ticketReturn, which is set only when the launching intent carried a ticket
                // extra.
                if (isPayAtTable) {
                    new AlertDialog.Builder(context)
                            .setTitle("Check Paid")
                            .setMessage("You have successfully paid for this check and will receive an email confirmation shortly.")
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.cancel();
                                Intent intent = new Intent(context, CheckDetailActivity.class);
                                intent.putExtra("ticket", currentTicket);
                                intent.putExtra("currentBalance", ticketReturn.getCurrentBalance());
                                intent.putExtra("isFromJoinCheck", false);
                                ArrayList<Object> checkPassportCards = new ArrayList<Object>();
                                // Passport cards are copied into an ArrayList so they can be
                                // passed as a Serializable extra.
                                checkPassportCards.addAll(ticketReturn.getPassportCards());
                                intent.putExtra("passportCards", checkPassportCards);
                                startActivity(intent);
                            })
                            .show();
                }
            } else {
                // A message from the server is shown as it is; an empty or missing one falls back
                // to the generic text.
                if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong while placing your order.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_review_order, menu);
        MenuItem doneAction = menu.findItem(R.id.action_done);
        // Done is made visible only after an order is sent; otherwise it keeps the visibility set
        // in the menu resource.
        if(this.orderSent) {
            doneAction.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem doneAction = menu.findItem(R.id.action_done);
        // Runs again after invalidateOptionsMenu, which is how Done appears once the order
        // succeeds.
        if(this.orderSent) {
            doneAction.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_done) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Once an order has been sent, back presses are ignored, so the user leaves through Done.
        if(!this.orderSent){
            super.onBackPressed();
        }
    }

    public void resetPriceLabels() {
        // Recomputes the subtotal, tax and total labels from currentTicket and the tip field.
        // Ticket amounts are cents, divided by 100 for display. Example: subtotal 2000, tax 160
        // and tip text $2.16 give 2000 + 160 + 216 = 2376 cents, shown as $23.76.
        this.subTotalPrice = this.currentTicket.getSubTotal();
        this.salesTaxPrice = this.currentTicket.getTax();
        // A missing tax counts as zero, so the sum below never unboxes null.
        if(this.salesTaxPrice == null) {
            this.salesTaxPrice = new Double(0);
        }
        this.totalPrice = new Double(0);
        String tip = this.tipEditText.getText().toString();
        this.tipAmount = 0.0;
        // The tip text is read as dollars after dropping its first character and any commas. It
        // therefore expects a leading currency sign, as the tip watcher writes it.
        if(this.tipEditText.getText().toString().substring(1).length() > 0) {
            this.tipAmount = Double.parseDouble(this.tipEditText.getText().toString().replace(",", "").substring(1));
        }
        NumberFormat n = NumberFormat.getCurrencyInstance(Locale.US);
        String subtotalFormated = n.format(subTotalPrice / 100);
        if(subtotalValueLabel != null) {
            this.subtotalValueLabel.setText(subtotalFormated);
        }
        if(this.salesTaxPrice != null) {
            String salesTaxFormated = n.format(salesTaxPrice / 100);
            if (taxValueLabel != null) {
                this.taxValueLabel.setText(salesTaxFormated);
            }
        }
        // The tip is turned back into cents before it is added, so all three terms are in cents.
        this.totalPrice = this.subTotalPrice + this.salesTaxPrice + (this.tipAmount * 100);
        String totalPriceFormated = n.format(totalPrice / 100);
        if(totalValueLabel != null) {
            this.totalValueLabel.setText(totalPriceFormated);
        }

    }

    /**
     * Loads the user's saved cards from the server by user id. On success it stores them on User,
     * selects the first one and makes it the only entry of the payment list.
     */
    public class getCreditCardsForUser extends AsyncTask<Void, Void, Boolean> {
        private List<UserCreditCard> userCreditCards;

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<>();

            final String url = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userMobileAPI/getCreditCardsForUser";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            builder.queryParam("userId", User.getCurrentUser(context).getUserId().toString());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                // A null body counts as failure. Any exception, including an HTTP error status, is
                // printed and also reported as failure.
                UserCreditCardsWrapper creditCardsWrapper = restTemplate.getForObject(builder.build().toUriString(),UserCreditCardsWrapper.class);
                if(creditCardsWrapper != null) {
                    userCreditCards = creditCardsWrapper.getUserCreditCards();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                User.getCurrentUser(context).setUserCreditCards(userCreditCards);
                List<UserCreditCard> creditCards = new ArrayList<>();
                if( User.getCurrentUser(context).getUserCreditCards() != null && User.getCurrentUser(context).getUserCreditCards().size() > 0) {
                    // The first fetched card becomes the selection, replacing any card chosen
                    // earlier in this activity.
                    selectedUserCreditCard = User.getCurrentUser(context).getUserCreditCards().get(0);
                } else {
                    selectedUserCreditCard = null;
                }
                creditCards.add(selectedUserCreditCard);
                enableOrDisablePlaceButton();
                // The adapter's single entry is swapped in place and may be null when the user has
                // no cards.
                selectedPaymentListAdapter.clear();
                selectedPaymentListAdapter.addAll(creditCards);
                selectedPaymentListAdapter.notifyDataSetChanged();
            } else {
                // A failed fetch only shows a generic dialog; the list keeps the card chosen in
                // onCreate.
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }
    /**
     * Sends the typed CVV for the selected card's token to the card vault's recache endpoint. It
     * starts placeOrderTask only when the returned transaction reports success.
     */
    public class VerifyCvvTask extends AsyncTask<Void, Void, Boolean> {
        private String cvvCode;
        public VerifyCvvTask(String cvvCode) {
            super();
            this.cvvCode = cvvCode;
        }
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Verifying cvv...");

            if (progressDialog != null) {
                progressDialog.show();
            }
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<>();

            // Fills the {token} placeholder in the endpoint template when exchange expands the URI
            // variables.
            uriVariables.put("token", selectedUserCreditCard.getToken());

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString("https://core.spreedly.com/v1/payment_methods/{token}/recache.json");
            CreditCard card = new CreditCard(cvvCode);
            PaymentMethod paymentMethod = new PaymentMethod(card);
            CvvWrapper cvvWrapper = new CvvWrapper(paymentMethod);

            // The request uses HTTP Basic authentication, built from two string resources joined
            // by a colon and Base64-encoded.
            byte[] credentialBytes = Base64.encodeBase64((getString(R.string.environmentKey) + ":" + getString(R.string.accessSecret)).getBytes());
            String authCredentials = new String(credentialBytes);

            HttpHeaders headers = new HttpHeaders();
            headers.add("Authorization", "Basic " + authCredentials);
            HttpEntity<CvvWrapper> requestEntity = new HttpEntity<CvvWrapper>(cvvWrapper, headers);
            ResponseEntity<CvvResponseWrapper> responseEntity = null;
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {

                responseEntity = restTemplate.exchange(
                        builder.build().toUriString(),
                        HttpMethod.POST,
                        requestEntity,
                        CvvResponseWrapper.class,
                        uriVariables
                );
            } catch (HttpClientErrorException hce) {
                errorMessage = new com.jalriren.tableup.models.Error();
                // Status 401 or 403 gets a fixed login message instead of the message from the
                // response body.
                if (hce.getStatusCode().value() == 401 || hce.getStatusCode().value() == 403 ) {
                    errorMessage.setMessage("There seems to be an issue with your login.  Please click Login below and enter your email and password to continue");
                    return false;
                } else {
                    String jsonErrorMessage = hce.getResponseBodyAsString();
                    ObjectMapper mapper = new ObjectMapper();
                    try
                    {
                        // parse object from string
                        JsonNode root = mapper.readTree(jsonErrorMessage);
                        String message = root.path("error").path("message").asText();
                        errorMessage.setMessage(message);
                    } catch (Exception e) {

                    }
                    return false;
                }
            } catch (Exception e) {

                Log.i("Sam ex",e.getMessage());
                return false;
            }
            if (responseEntity != null) {
                // The result is the succeeded flag of the transaction in the response.
                return responseEntity.getBody().getTransaction().getSucceeded();
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On success the button stays grey and unclickable, since placeOrderTask restores it
            // when it finishes.
            if (success) {
                placeOrderTask placeOrderTask = new placeOrderTask();
                placeOrderTask.execute();
            } else {
                // On failure the button is restored. A dialog appears only when errorMessage holds
                // a non-empty message; otherwise the failure shows no dialog.
                placeOrderButton.setBackgroundColor(getResources().getColor(R.color.apptheme_color));
                placeOrderButton.setClickable(true);
                if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                            .show();
                }
            }
        }
    }
}
