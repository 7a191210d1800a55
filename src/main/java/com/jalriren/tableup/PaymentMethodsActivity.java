/*
 * Lets the user pick a saved card, a pay-later option or a new card, and returns the choice to the
 * launching activity as a result Intent. onCreate reads the current selection and menu from the
 * launching Intent and fills three lists: saved cards, an optional pay-later row and an add-card
 * row. It then starts a background fetch of the user's cards. Tapping a card or the pay-later row
 * returns RESULT_OK with cardChanged and cashSelected extras and finishes. Tapping add-card opens
 * a web page under request code 1, and a cancelled return from it fetches the cards again. The
 * progress dialog and the card adapter are fields shared by the activity and its inner task.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalriren.tableup.adapters.AddCreditCardAdapter;
import com.jalriren.tableup.adapters.CashAdapter;
import com.jalriren.tableup.adapters.PaymentListAdapter;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserCreditCard;
import com.jalriren.tableup.models.wrappers.UserCreditCardsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class PaymentMethodsActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners and the inner task can reach it for
     * dialogs, resources and the current user.
     */
    private Context context;
    private POSMenu posMenu;
    private Restaurant restaurant;
    private ProgressDialog progressDialog;
    private UserCreditCard selectedUserCreditCard;
    private boolean cashSelected;
    private ListView paymentsList, cashListView, addPaymentList;
    private PaymentListAdapter paymentListAdapter;
    private AddCreditCardAdapter addCreditCardAdapter;
    private CashAdapter cashAdapter;
    private List<UserCreditCard> allCreditCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);
        context = this;

        final Intent intent = getIntent();
        selectedUserCreditCard = (UserCreditCard) intent.getSerializableExtra("selectedUserCreditCard");
        posMenu = (POSMenu) intent.getSerializableExtra("posMenu");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        // Defaults to false when the caller sends no cashSelected extra; the adapter receives it
        // along with the selected card.
        cashSelected = intent.getBooleanExtra("cashSelected", false);

        cashListView = (ListView) findViewById(R.id.cashList);
        paymentsList = (ListView) findViewById(R.id.paymentsList);
        addPaymentList = (ListView) findViewById(R.id.addPaymentList);

        List<String> addPaymentMethodStrings = new ArrayList<String>();
        addPaymentMethodStrings.add("Add a New Credit Card");

        // The pay-later row is filled only when a menu was passed and it allows cash; otherwise
        // cashListView gets no adapter and shows nothing.
        if (posMenu != null && posMenu.getAllowCash()) {
            List<String> cashNames = new ArrayList<String>();
            cashNames.add("Pay Later");
            cashAdapter = new CashAdapter(this, R.layout.item_list_layout, cashNames);
            cashListView.setAdapter(cashAdapter);
        }

        addCreditCardAdapter = new AddCreditCardAdapter(this, R.layout.add_credit_card_list_item, addPaymentMethodStrings);
        addPaymentList.setAdapter(addCreditCardAdapter);

        // The one-time card, when present, is appended after the saved cards so it appears last in
        // the list.
        allCreditCards = User.getCurrentUser(context).getUserCreditCards();
        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getOneTimeCreditCard() != null) {
            allCreditCards.add (User.getCurrentUser(context).getOneTimeCreditCard());
        }

        paymentListAdapter = new PaymentListAdapter(this,
                R.layout.payment_list_item, posMenu, selectedUserCreditCard, allCreditCards, cashSelected);
        paymentsList.setAdapter(paymentListAdapter);

        paymentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped row's card becomes the result: cashSelected false and cardChanged
                // true tell the caller that a card replaces any earlier cash choice.
                selectedUserCreditCard = (UserCreditCard) paymentListAdapter.getItem(position);

                Intent return_intent = new Intent();
                return_intent.putExtra("selectedUserCreditCard", selectedUserCreditCard);
                return_intent.putExtra("cashSelected", false);
                return_intent.putExtra("cardChanged", true);
                setResult(RESULT_OK, return_intent);
                finish();
            }
        });

        addPaymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The current user's id goes in the query string so the web page adds the card to
                // that user's account.
                String url = "https://www.dinerhub.example/userCreditCard/addCard?userId=" + User.getCurrentUser(context).getUserId();
                Intent web_intent = new Intent (context, WebActivity.class);
                web_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                web_intent.putExtra("url", url);
                // Request code 1 is the only code that onActivityResult handles.
                startActivityForResult(web_intent, 1);
            }
        });

        cashListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A cash pick sends no card extra and sets cardChanged false, so the caller keeps
                // its previous card object.
                Intent return_intent = new Intent();
                return_intent.putExtra("cardChanged", false);
                return_intent.putExtra("cashSelected", true);
                setResult(RESULT_OK, return_intent);
                finish();
            }
        });

        // The list built above from the user object shows at once, and this fetch replaces it when
        // it succeeds.
        new getCreditCardsForUser().execute();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra("result");
            }
            if (resultCode == RESULT_CANCELED) {
                Log.i("phil", "onActivityResult() was called");
                new getCreditCardsForUser().execute();
            }
        }
    }

    /**
     * Fetches the user's cards with an HTTP GET off the UI thread, then replaces the adapter
     * contents on the UI thread, showing the activity's progress dialog meanwhile.
     */
    public class getCreditCardsForUser extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only on success and read by onPostExecute only when the result is true.
         */
        private List<UserCreditCard> userCreditCards;
        @Override
        protected void onPreExecute(){
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("refreshing...");
            if(progressDialog != null) progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            HashMap<String, String> arguments = new HashMap<String, String>();
            // Built from two string resources plus a fixed path, with the userId added as a query
            // parameter below.
            String url = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/userMobileAPI/getCreditCardsForUser";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder url_builder = UriComponentsBuilder.fromUriString(url);
            url_builder.queryParam("userId", User.getCurrentUser(context).getUserId().toString());
            // The Jackson converter lets the JSON response body be mapped into
            // UserCreditCardsWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            UserCreditCardsWrapper userCreditCardsWrapper;

            try {

                Log.i("Phil", "get cards -- Inside calling URL is -- " +  url_builder.build().toUriString());
                // Any exception from the request, such as a network error, an HTTP error status or
                // a parse failure, is caught below and leads to false.
                userCreditCardsWrapper = restTemplate.getForObject(url_builder.build().toUriString(), UserCreditCardsWrapper.class);

                // A null body also falls through to false and the error alert.
                if (userCreditCardsWrapper != null) {
                    userCreditCards = userCreditCardsWrapper.getUserCreditCards();
                    return true;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());


            }

            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null) progressDialog.dismiss();
            // On success the old rows are cleared, the one-time card is appended to the fetched
            // list so it stays last, and the combined list is added.
            if (result) {
                paymentListAdapter.clear();
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getOneTimeCreditCard() != null) {
                    userCreditCards.add(User.getCurrentUser(context).getOneTimeCreditCard());
                }
                paymentListAdapter.addAll(userCreditCards);
                paymentListAdapter.notifyDataSetChanged();
            } else {
                // On failure the list keeps its previous rows, and the alert's OK button only
                // closes the alert.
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
}
