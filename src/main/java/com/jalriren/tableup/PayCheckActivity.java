/*
 * Shows a restaurant check, lets the user pick a tip and a saved card, and submits payment for the
 * ticket to a backend. On create it reads the ticket and restaurant from the intent, starts a card
 * fetch and a POS refresh of the ticket, and keeps PAY disabled until that refresh finishes.
 * Pressing PAY fetches the ticket from the POS again. If the subtotal still matches, it asks for
 * confirmation and posts the tip and card token; otherwise it adopts the new ticket and asks the
 * user to pay again. The tasks share the fields ticket, ticketReturn, selectedUserCreditCard,
 * tipAmount and orderSent, with prices kept in cents and the tip field in dollars.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.adapters.CartListAdapter;
import com.jalriren.tableup.adapters.SelectedPaymentListAdapter;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserCreditCard;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;
import com.jalriren.tableup.models.wrappers.TicketWrapper;
import com.jalriren.tableup.models.wrappers.UserCreditCardsWrapper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class PayCheckActivity extends AppCompatActivity {

    private ListView checkListView;
    private Restaurant restaurant;
    private Ticket ticket;
    /**
     * Latest POS response for the ticket. The refresh tasks write it on a background thread and
     * read it back in their onPostExecute.
     */
    private TicketReturn ticketReturn;
    private TextView subtotalValueLabel;
    private TextView taxValueLabel;
    private TextView totalValueLabel;
    private TextView tipLabel;
    private TextView acknowledgeLabel;
    private EditText tipEditText;
    private TextView restaurantName;
    private TextView addressLabel;
    private Button placeOrderButton;
    private TextView bufferLabel;
    private ProgressDialog progressDialog;
    private RadioGroup radioTipGroup;
    /**
     * subTotalPrice, salesTaxPrice and totalPrice hold cents. tipAmount holds dollars as parsed
     * from the tip field, except briefly inside the radio listener, where it holds cents.
     */
    private Double subTotalPrice;
    private Double salesTaxPrice;
    private Double tipAmount;
    private Double totalPrice;
    private Context context;
    private CartListAdapter cartListAdapter;
    private ListView selectedPaymentListView;
    private SelectedPaymentListAdapter selectedPaymentListAdapter;



    /**
     * Card whose token is sent with the payment. PAY stays disabled after the first refresh while
     * this is null.
     */
    private UserCreditCard selectedUserCreditCard;
    private boolean cashSelected;
    /**
     * Becomes true only after a successful payment. From then on the PAY button acts as DONE, back
     * is ignored and the done menu item is shown.
     */
    private boolean orderSent;
    /**
     * Message parsed from a 4xx response body by placeOrderTask, shown instead of the generic
     * failure text when it is not empty.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_check);

        //set context
        context = this;


        //get intent values
        Intent myIntent = getIntent(); // gets the previously created intent
        // ticket may be absent, so code that builds the cart list checks it for null.
        ticket = (Ticket)myIntent.getSerializableExtra("ticket");
        restaurant = (Restaurant)myIntent.getSerializableExtra("restaurant");


        //get UI elements
        tipLabel = (TextView) findViewById(R.id.tipLabel);
        placeOrderButton = (Button)findViewById(R.id.placeOrderButton);
        subtotalValueLabel = (TextView)findViewById(R.id.subtotalValueLabel);
        taxValueLabel = (TextView)findViewById(R.id.taxValueLabel);
        totalValueLabel = (TextView)findViewById(R.id.totalValueLabel);
        acknowledgeLabel = (TextView)findViewById(R.id.acknowledgeLabel);
        tipEditText = (EditText)findViewById(R.id.tipEditText);
        radioTipGroup = (RadioGroup)findViewById(R.id.radioTipGroup);
        // Starts with no tip preset, so the tip is zero until the user chooses one.
        radioTipGroup.clearCheck();


        tipEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change to the field, including the setText calls made by the radio
                // listener, so the totals always follow the field's current text.
                resetPriceLabels();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        acknowledgeLabel.setVisibility(View.INVISIBLE);

        // First pricing comes from the ticket passed in the intent; refreshPOSCheck reprices once
        // the POS copy arrives.
        resetPriceLabels();


        radioTipGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // Computes the tip in cents from subtotal plus tax, then writes dollars into the
                // field. For example, 1000 + 80 cents with this button gives 194.4 cents, shown as
                // "1.94". The ten button applies .18, the fifteen button .20 and the twenty button
                // .25.
                if (checkedId ==  R.id.tenPercentTip){
                    tipAmount = (subTotalPrice + salesTaxPrice) * .18;
                    tipEditText.setText(String.format("%.2f", tipAmount/100));

                }else if(checkedId ==  R.id.fifteeenPercentTip){
                    tipAmount = (subTotalPrice + salesTaxPrice) * .20;
                    tipEditText.setText(String.format("%.2f", tipAmount/100));

                }else if (checkedId ==  R.id.twentyPercentTip){
                    tipAmount = (subTotalPrice + salesTaxPrice) * .25;
                    tipEditText.setText(String.format("%.2f", tipAmount/100));
                }

                // setText above has already repriced through the text watcher, so this repeats the
                // same calculation.
                resetPriceLabels();
            }
        });


        checkListView = (ListView)findViewById(R.id.checkListView);

        if (ticket != null) {
            // Builds the cart rows from the intent's ticket. refreshPOSCheck replaces this adapter
            // when the POS copy loads.
            cartListAdapter = new CartListAdapter(this, R.layout.list_item, ticket.generateAllCartItems());
            checkListView.setAdapter(cartListAdapter);
        }

        selectedPaymentListView = (ListView)findViewById(R.id.selectedPaymentListView);
        List<UserCreditCard> listContents = new ArrayList<UserCreditCard>();

        // Fetches the user's saved cards. getCreditCardsForUser's onPostExecute then selects the
        // first card and refills the payment list.
        new getCreditCardsForUser().execute();

        //get credit cards for user


            if (User.getCurrentUser(context).getUserCreditCards() != null && User.getCurrentUser(context).getUserCreditCards().size() > 0) {
                // Picks from cards already cached on the current user, so a card can be shown
                // before the fetch returns.
                selectedUserCreditCard = User.getCurrentUser(context).getUserCreditCards().get(0);
            } else {
                selectedUserCreditCard = null;
            }


        listContents.add(selectedUserCreditCard);

        // Tapping the selected payment row opens the picker with request code 1, which
        // onActivityResult matches to read back the chosen card.
        selectedPaymentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PayCheckActivity.this.context, PaymentMethodsActivity.class);
                intent.putExtra("selectedUserCreditCard", selectedUserCreditCard);
                intent.putExtra("cashSelected", false);
                startActivityForResult(intent, 1);
            }
        });


        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful payment the same button reads DONE and returns to
                // MainActivity with a cleared task. Before that, it starts the pre-payment
                // refresh, which leads to payment only if the POS subtotal is unchanged.
                if (orderSent) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    PayCheckActivity.this.finish();
                } else {
                    //REFRESH CHECK HERE
                    new refreshPOSCheckBeforePay().execute();
                }
            }
        });

        // Keeps payment from starting until refreshPOSCheck has loaded the POS ticket and enabled
        // the button.
        placeOrderButton.setText("Refreshing Check Details");
        placeOrderButton.setEnabled(false);

        new refreshPOSCheck().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the payment-method picker started with code 1 is handled. A cancelled result keeps
        // the previous selection.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                selectedUserCreditCard = (UserCreditCard)data.getSerializableExtra("selectedUserCreditCard");
                cashSelected = data.getBooleanExtra("cashSelected", false);
                // A payment method has been chosen, so PAY is enabled.
                placeOrderButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds a one-row list from selectedUserCreditCard on every resume, so a card chosen in
        // the picker shows when the user returns. The row may hold null when no card is selected.
        List<UserCreditCard> listContents = new ArrayList<>();
        listContents.add(selectedUserCreditCard);
        // This adapter is the one getCreditCardsForUser's onPostExecute later clears and refills.
        selectedPaymentListAdapter = new SelectedPaymentListAdapter(this, R.layout.selected_payment_list_item, null, listContents, false);
        selectedPaymentListView.setAdapter(selectedPaymentListAdapter);
        selectedPaymentListAdapter.notifyDataSetChanged();
        // Makes the tip controls visible again each time the screen resumes.
        tipEditText.setVisibility(View.VISIBLE);
        radioTipGroup.setVisibility(View.VISIBLE);
        tipLabel.setText("Tip");
    }


    /**
     * Recomputes every amount from the ticket and the tip field and writes the labels. It is
     * called on each tip edit, on radio changes, after refreshes and after payment.
     */
    public void resetPriceLabels(){

        // A null ticket or missing subtotal or tax counts as zero cents, so the labels still
        // render.
        if(ticket != null && ticket.getSubTotal() != null) {
            subTotalPrice = ticket.getSubTotal();
        }else{
            subTotalPrice = new Double(0);
        }

        if(ticket != null && ticket.getTax() != null) {
            salesTaxPrice = ticket.getTax();
        }else{
            salesTaxPrice = new Double(0);
        }

        totalPrice = new Double(0);
        String tipString = tipEditText.getText().toString();
        tipAmount = new Double(0);

        // An empty field gives a zero tip, and text that fails to parse also falls back to zero.
        if(tipEditText.getText().toString().length() > 0){
            try {
                // the tip field takes the locale's decimal separator; a lone separator is no tip yet
                tipAmount = Double.parseDouble(tipString.replace(',', '.'));
            } catch (NumberFormatException e) {
                tipAmount = new Double(0);
            }
        }

        // Amounts are kept in cents and formatted in US dollars after dividing by 100.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);
        String subTotalString = numberFormat.format(subTotalPrice/100);
        if (subtotalValueLabel != null) {
            subtotalValueLabel.setText(subTotalString);
        }

        String taxPriceString = numberFormat.format(salesTaxPrice/100);
        if (taxValueLabel != null) {
            taxValueLabel.setText(taxPriceString);
        }

        // The tip is converted back to cents before adding. For example, 1000 + 80 + 1.94 * 100
        // gives 1274 cents, shown as $12.74.
        totalPrice = subTotalPrice + salesTaxPrice + tipAmount*100;
        String totalPriceString = numberFormat.format(totalPrice/100);
        if (totalValueLabel != null) {
            totalValueLabel.setText(totalPriceString);
        }



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_review_order, menu);
        MenuItem menuItem = menu.findItem(R.id.action_done);
        // The done item only becomes visible once payment has gone through.
        if (orderSent) {
            menuItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        // Runs each time the menu is prepared, so the done item also appears after orderSent
        // changes.
        MenuItem menuItem = menu.findItem(R.id.action_done);
        if (orderSent) {
            menuItem.setVisible(true);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // After payment, back does nothing, so the user leaves through the DONE button, which
        // clears the task.
        if (!orderSent) {
            super.onBackPressed();
        }
    }

    /**
     * Loads the current user's saved cards from the backend and makes the first one the selected
     * payment.
     */
    public class getCreditCardsForUser extends AsyncTask<Void,Void,Boolean> {

        private List<UserCreditCard> userCreditCards;

        @Override
        protected void onPreExecute() {

        }


        @Override
        protected Boolean doInBackground(Void... v) {
            Map<String,Object> retVal=new HashMap<String,Object>();

            // The endpoint URL is built from the base and prefix string resources plus the path.
            String api_url_base = context.getString(R.string.api_url_base);
            String api_url_prefix = context.getString(R.string.api_url_prefix);
            String transactionUrl = api_url_base + api_url_prefix + "/userMobileAPI/getCreditCardsForUser";

            RestTemplate restTemplate = new RestTemplate();

            String resourceUrl = transactionUrl;
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(resourceUrl);

            // The user is identified only by the userId query parameter.
            builder.queryParam("userId", User.getCurrentUser(context).getUserId().toString());

            // Adds a Jackson converter so the JSON response can be read into the wrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                UserCreditCardsWrapper userCreditCardsWrapper;

                Log.i("Dana", "get cards -- Inside calling URL is -- " + builder.build().toUriString());
                userCreditCardsWrapper = restTemplate.getForObject(builder.build().toUriString(), UserCreditCardsWrapper.class);

                // A null body is treated as failure; any exception, such as a network or HTTP
                // error, also returns false.
                if (userCreditCardsWrapper != null) {

                    userCreditCards = userCreditCardsWrapper.getUserCreditCards();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                String ex = e.getMessage();
                System.out.println(ex);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {
                // Caches the fetched cards on the current user, which onCreate reads the next time
                // this screen opens.
                User.getCurrentUser(context).setUserCreditCards(userCreditCards);
                List<UserCreditCard> listContents = new ArrayList<>();

                if (User.getCurrentUser(context).getUserCreditCards() != null && User.getCurrentUser(context).getUserCreditCards().size() > 0) {
                    selectedUserCreditCard = User.getCurrentUser(context).getUserCreditCards().get(0);
                } else {
                    selectedUserCreditCard = null;
                }


                listContents.add(selectedUserCreditCard);
                // Replaces the single payment row in place, so it relies on the adapter created in
                // onResume.
                selectedPaymentListAdapter.clear();
                selectedPaymentListAdapter.addAll(listContents);
                selectedPaymentListAdapter.notifyDataSetChanged();
            }
            else{
                // A failed fetch only shows a dialog and keeps whatever card was selected from the
                // cache.
                new AlertDialog.Builder(context).setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }}).show();
            }
        }

    }

    /**
     * Posts the tip and the selected card's token for the ticket, then switches the screen to its
     * paid state. It is started only from the confirmation dialog after the pre-payment refresh.
     */
    public class placeOrderTask extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {

            // Shows a progress dialog for the length of the request; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("submitting your order...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            String api_url_base = getString(R.string.api_url_base);
            String api_url_prefix = getString(R.string.api_url_prefix);
            String transactionUrl = api_url_base + api_url_prefix + "/ticketMobileAPI/onlySubmitTokenizedPaymentForTicket/";

            RestTemplate restTemplate = new RestTemplate();

            // Converts the dollar tip to whole cents with rounding, so 1.94 becomes 194 and 1.945
            // becomes 195.
            Long tipAmountLong = Math.round(tipAmount * 100);


            String resourceUrl = transactionUrl;
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(resourceUrl);
            // All payment data travels as query parameters: the ticket id, card token, tip in
            // cents and the ticket total truncated to an int.
            builder.queryParam("ticketId", ticket.getTicketId());
            builder.queryParam("token", selectedUserCreditCard.getToken());
            builder.queryParam("tip", tipAmountLong.intValue());
            builder.queryParam("ticketTotal", ticket.getTotal().intValue());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            HttpHeaders headers = new HttpHeaders();
            HttpEntity<?> entity = new HttpEntity<>(headers);
            ResponseEntity<TicketWrapper> response = null;


            try {

                // the full URL carries the card token, so only the base URL is logged
                Log.i("Dana", "Inside calling URL is -- " + resourceUrl);
                // Sends a POST with empty headers and no body, expecting a TicketWrapper in
                // return.
                response = restTemplate.exchange(
                        builder.build().toUriString(), HttpMethod.POST, entity, TicketWrapper.class);

            }
            catch(HttpClientErrorException httpClientErrorException){

                // For a 4xx response, the JSON body's error.message is stored for the failure
                // dialog. Any parse failure still returns false, leaving the message empty.
                errorMessage = new com.jalriren.tableup.models.Error();

                String jsonInString = httpClientErrorException.getResponseBodyAsString();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode actualObj = mapper.readTree(jsonInString);
                    // path() yields a missing node when a key is absent, and asText() on it gives
                    // an empty string, so onPostExecute falls back to the generic message.
                    String errorMessageString = actualObj.path("error").path("message").asText();
                    errorMessage.setMessage(errorMessageString);
                } catch (Exception e) {
                    return false;
                }

                return false;
            }catch(Exception e){
                Log.i("Dana ex", e.getMessage());
                return false;
            }


            // Success requires a response whose body carries a ticket, and that ticket replaces
            // the activity's own.
            if(response != null){
                ticket = response.getBody().getTicket();
                if(ticket != null){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }


        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // Shows a green confirmation banner with the user's username and relabels the
                // button DONE, so the next click leaves the screen.
                acknowledgeLabel.setVisibility(View.VISIBLE);
                placeOrderButton.setText("DONE");
                acknowledgeLabel.setText("Order Successfully Sent\n" +
                        "You will receive a confirmation email to " + User.getCurrentUser(context).getUsername());
                acknowledgeLabel.setBackgroundColor(Color.rgb(120, 169, 66));
                acknowledgeLabel.setGravity(Gravity.CENTER_HORIZONTAL);
                acknowledgeLabel.setTextColor(Color.WHITE);
                acknowledgeLabel.setTextSize(20);

                tipAmount = new Double(0);
                // Setting orderSent changes the button, back and menu behaviour described on the
                // field.
                orderSent = true;
                // Gives the current user a fresh ticket for the same restaurant, so the next order
                // does not reuse the paid one.
                User.getCurrentUser(context).setCurrentTicket(new Ticket(restaurant.getRestaurantId(), User.getCurrentUser(context).getUserId(), User.getCurrentUser(context).getPassword()));
                resetPriceLabels();
            } else{

                // Prefers the server's message and uses the generic text when none was parsed.
                if(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())){

                    new AlertDialog.Builder(context).setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }}).show();
                }
                else
                {
                    new AlertDialog.Builder(context).setTitle("There was a problem")
                        .setMessage("Something went wrong while placing your order.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }}).show();}
            }
        }

    }

    /**
     * Fetches the ticket from the POS just before paying, to check that the amount the user saw is
     * still current.
     */
    private class refreshPOSCheckBeforePay extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Boolean doInBackground(Void... v) {

            Map<String,Object> retVal=new HashMap<String,Object>();

            String api_url_base = getString(R.string.api_url_base);
            String api_url_prefix = getString(R.string.api_url_prefix);
            String transactionUrl = api_url_base + api_url_prefix + "/ticketMobileAPI/getTicketByTicketIdFromPOS";

            RestTemplate restTemplate = new RestTemplate();

            String resourceUrl = transactionUrl;
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(resourceUrl);
            // Assumes ticket is not null here, since its id is read directly.
            builder.queryParam("ticketId", ticket.getTicketId());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                TicketReturnWrapper ticketReturnWrapper;
                Log.i("Dana", "Inside calling URL is -- " + builder.build().toUriString());
                ticketReturnWrapper = restTemplate.getForObject(builder.build().toUriString(), TicketReturnWrapper.class);
                // Counts as success only when the wrapper, return, ticket and subtotal are all
                // present, so onPostExecute can compare subtotals without null checks on the new
                // data.
                if (ticketReturnWrapper != null && ticketReturnWrapper.getTicketReturn() != null && ticketReturnWrapper.getTicketReturn().getTicket() != null
                        && ticketReturnWrapper.getTicketReturn().getTicket().getSubTotal() != null){
                    ticketReturn = ticketReturnWrapper.getTicketReturn();
                    return true;
                }else{
                    return false;
                }

            }catch(Exception e){
                String ex = e.getMessage();
                System.out.println(ex);
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {


            if(success){

                // Compares subtotals as ints, so fractional cents are dropped. For example, local
                // 1000.0 against POS 1000.4 counts as a match, while 1000 against 1250 goes to the
                // changed branch.
                if(ticket.getSubTotal() != null && ticketReturn.getTicket().getSubTotal().intValue() == ticket.getSubTotal().intValue()){

                    new AlertDialog.Builder(context).setTitle("Please Confirm Your Order")
                            .setMessage("Are you sure you'd like to submit payment?")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                                // Payment starts only after the user confirms; cancelling leaves
                                // the screen as it was.
                                placeOrderTask placeOrderTask = new placeOrderTask();
                                placeOrderTask.execute();
                                dialog.cancel();
                            }}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();

                }else{

                    //reset ticket to reflect new ticket
                    ticket = ticketReturn.getTicket();
                    // The POS ticket has already replaced the local one, so the labels show the
                    // new amounts, and the next PAY press compares against this ticket and will
                    // normally match.
                    resetPriceLabels();

                    new AlertDialog.Builder(context).setTitle("Check Total Changed")
                            .setMessage("The check total has been updated and you must reauthorize")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }}).show();
                }
            } else {
                // Refresh failures share the dialog in showRefreshProblem.
                showRefreshProblem();
            }
        }
    }

    /**
     * Loads the POS copy of the ticket when the screen opens, then fills the cart list, reprices
     * and enables PAY.
     */
    private class refreshPOSCheck extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Boolean doInBackground(Void... v) {

            Map<String,Object> retVal=new HashMap<String,Object>();

            String api_url_base = getString(R.string.api_url_base);
            String api_url_prefix = getString(R.string.api_url_prefix);
            String transactionUrl = api_url_base + api_url_prefix + "/ticketMobileAPI/getTicketByTicketIdFromPOS";

            RestTemplate restTemplate = new RestTemplate();

            String resourceUrl = transactionUrl;
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(resourceUrl);
            builder.queryParam("ticketId", ticket.getTicketId());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                TicketReturnWrapper ticketReturnWrapper;
                Log.i("Dana", "Inside calling URL is -- " + builder.build().toUriString());
                ticketReturnWrapper = restTemplate.getForObject(builder.build().toUriString(), TicketReturnWrapper.class);
                // Success needs only a non-null wrapper. A null ticketReturn throws inside the try
                // and is reported as failure, while a null ticket keeps the intent's ticket.
                if (ticketReturnWrapper != null){
                    ticketReturn = ticketReturnWrapper.getTicketReturn();

                    if (ticketReturnWrapper.getTicketReturn().getTicket() != null) {
                        ticket = ticketReturnWrapper.getTicketReturn().getTicket();
                    }

                    return true;
                }else{
                    return false;
                }

            }catch(Exception e){
                String ex = e.getMessage();
                System.out.println(ex);
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if(success){

                // Reprices from the ticket that may have just been replaced in doInBackground.
                resetPriceLabels();

                if (ticket != null) {
                    // A null ticket gives an empty cart list instead of keeping the old adapter.
                    cartListAdapter = new CartListAdapter(context, R.layout.list_item, ticket.generateAllCartItems());
                } else {
                    cartListAdapter = new CartListAdapter(context, R.layout.list_item, new ArrayList<>());
                }

                checkListView.setAdapter(cartListAdapter);
                cartListAdapter.notifyDataSetChanged();

                // PAY is enabled and themed here, then disabled again below when there is no card
                // to charge.
                placeOrderButton.setEnabled(true);
                placeOrderButton.setText("PAY");
                placeOrderButton.setBackgroundColor(getResources().getColor(R.color.apptheme_color));


                // Without a card no token can be sent, so payment waits until onActivityResult
                // returns a chosen card.
                if (selectedUserCreditCard == null) {
                    //disable place order button
                    placeOrderButton.setEnabled(false);

                }
            } else {
                showRefreshProblem();
            }
        }
    }

    /**
     * Shared error dialog for both POS refresh tasks; it only closes itself and leaves PAY in its
     * current state.
     */
    private void showRefreshProblem() {
        new AlertDialog.Builder(context).setTitle("There was a problem")
                .setMessage("Something went wrong while refreshing your check.  Please try again.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }}).show();
    }

}
