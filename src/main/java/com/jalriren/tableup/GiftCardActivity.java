/*
 * Lets the current user view, add and remove gift cards, each shown with its balance. onCreate
 * fills a list adapter from a copy of the stored user's cards. It wires the add button and list
 * taps to background tasks, then starts one balance lookup per stored card. Each task calls a REST
 * endpoint through RestTemplate, writes the server's card list or balance into the current User
 * and saves it. Back on the UI thread it either reloads the adapter from the User's list or shows
 * an alert. The tasks share the activity's errorMessage and progressDialog fields, so each resets
 * or replaces them before it starts.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalriren.tableup.adapters.UserGiftCardListAdapter;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.ReturnUser;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserGiftCard;
import com.jalriren.tableup.models.wrappers.UserGiftCardWrapper;
import com.jalriren.tableup.models.wrappers.UserWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class GiftCardActivity extends AppCompatActivity {

    private ListView giftCardsList;
    private Button addGiftCardButton;
    private EditText cardNumberEditText;
    /**
     * Backing list of the adapter. It is rebuilt wholesale with clear() and addAll() from the
     * User's list, never edited card by card.
     */
    private List<UserGiftCard> userGiftCards;
    private UserGiftCardListAdapter userGiftCardListAdapter;
    /**
     * Filled by a task's doInBackground when the server answers with a 4xx status, and reset to
     * null in every onPreExecute. onPostExecute reads it to choose between a specific alert and
     * the generic "Something went wrong" alert.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    private Context context;
    /**
     * Card the user tapped. removeGiftCardTask reads its id in the background, so this must be set
     * before that task is executed.
     */
    private UserGiftCard removedUserGiftCard;
    private ReturnUser returnUser;
    /**
     * Taken from the "restaurant" intent extra. addGiftCardTask sends its id with every add
     * request.
     */
    private Restaurant restaurant;
    private Integer responseCode;
    /**
     * Holds the dialog of the most recent add or remove task. Each of those tasks replaces it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card);

        context = this;
        this.restaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");

        giftCardsList = (ListView) findViewById(R.id.giftCardsList);
        addGiftCardButton = (Button) findViewById(R.id.addGiftCardButton);
        cardNumberEditText = (EditText) findViewById(R.id.cardNumberEditText);

        // Guarantees a non-null list, so the copy below and the balance loop at the end of
        // onCreate can iterate without a null check.
        if (User.getCurrentUser(context).getUserGiftCards() == null) {
            User.getCurrentUser(context).setUserGiftCards(new ArrayList<UserGiftCard>());
        }
        // the adapter's own copy: its clear() must not empty the user's list
        userGiftCards = new ArrayList<>(User.getCurrentUser(context).getUserGiftCards());
        userGiftCardListAdapter = new UserGiftCardListAdapter(this, R.layout.giftcard_list_item, userGiftCards);
        giftCardsList.setAdapter(userGiftCardListAdapter);

        addGiftCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a zero-length entry is rejected, so a number made only of spaces is still
                // sent to the server.
                if (cardNumberEditText.getText().toString().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Missing Card Number").
                            setMessage("The gift card number cannot be blank").
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            }).
                            show();
                } else {
                    // The text is read at click time and kept by the task, so edits made while the
                    // request runs do not change what is sent.
                    new addGiftCardTask(cardNumberEditText.getText().toString()).execute();
                }
            }
        });

        giftCardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The card comes from the adapter's list, so position matches what is displayed
                // even after a refresh.
                removedUserGiftCard = (UserGiftCard) userGiftCardListAdapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Remove Gift Card " + removedUserGiftCard.getCardNumber())
                        .setMessage("Are you sure you want to remove this gift card from your account?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The task only reads removedUserGiftCard, which is already set,
                                // so cancelling the dialog right after starting it is harmless.
                                new removeGiftCardTask().execute();
                                dialogInterface.cancel();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });

        // This local shadows the field and walks the User's own list, not the adapter copy. With
        // three stored cards, three balance tasks are queued. On the default AsyncTask executor
        // they run one after another, and each successful one reloads the list.
        List<UserGiftCard> userGiftCards = User.getCurrentUser(context).getUserGiftCards();
        for (UserGiftCard userGiftCard : userGiftCards ) {
            new getGiftCardBalanceTask(userGiftCard.getUserGiftCardId()).execute();
        }
    }

    /**
     * Dismissing here keeps a still-running add or remove task from leaving its progress dialog
     * attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();   // a task may still be running; its dialog goes with the screen
        }
        super.onDestroy();
    }

    /**
     * Asks the server to drop removedUserGiftCard from the user's account, then replaces the
     * stored card list with the one the server returns.
     */
    private class removeGiftCardTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Clears any message left by an earlier task, so an old failure's text is not shown
            // for this request.
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("removing card...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> postDataParams = new HashMap();
            String url = getString(R.string.api_url_base) +  getString(R.string.api_url_prefix) + "/userMobileAPI/removeGiftCard";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);

            // The userId parameter is added only when a current user exists. Otherwise the request
            // carries just the card id.
            if (User.getCurrentUser(context) != null) {
                uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            uriComponentsBuilder.queryParam("giftCardId", removedUserGiftCard.getUserGiftCardId());
            Log.i("Alex", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());

            // Adds the Jackson converter so the JSON response can be turned into a UserWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders httpHeaders = new HttpHeaders();
            HttpEntity<Object> requestEntity = new HttpEntity<>(httpHeaders);

            try {
                // Sent as a POST with empty headers and no body. All inputs travel as query
                // parameters in the URL.
                ResponseEntity<UserWrapper> responseEntity = restTemplate.exchange(uriComponentsBuilder.build().toUriString(),
                        HttpMethod.POST,
                        requestEntity,
                        UserWrapper.class);
                // Success means the wrapped user is non-null. Its card list then replaces the
                // stored one entirely and is saved to the device before returning true.
                if (responseEntity != null) {
                    ReturnUser returnUser = responseEntity.getBody().getUser();;
                    if (returnUser != null) {
                        //SAVE ALL CURRENT USER INOFORMATION
                        User user;
                        if (User.getCurrentUser(context) != null) {
                            user = User.getCurrentUser(context);
                        } else {
                            // When no user is stored yet, a new current user is created so the
                            // returned cards still have somewhere to be saved.
                            user = User.createCurrentUser(context);
                        }

                        user.setUserGiftCards(returnUser.getUserGiftCards());
                        user.save(context);
                        return true;
                    }
                }
            } catch (HttpClientErrorException hce) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (hce.getStatusCode().value() == HttpStatus.FORBIDDEN.value()) {
                    errorMessage.setMessage("Sorry, that password isn't correct.  Try again, or tap Forgot Password button below to reset.");
                } else if (hce.getStatusCode().value() == HttpStatus.NOT_FOUND.value()) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
            // Reached when the response body carries no user. Nothing is saved and the generic
            // alert follows.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. The dialog is closed before any alert, so the two never
            // stack.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success) {
                // Reloads the adapter from the freshly saved User list, so the removed card
                // disappears from the screen.
                userGiftCardListAdapter.clear();
                userGiftCardListAdapter.addAll(User.getCurrentUser(context).getUserGiftCards());
                userGiftCardListAdapter.notifyDataSetChanged();
            } else if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage()) && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a problem")
                        .setMessage(errorMessage.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            } else if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }

    /**
     * Registers a typed card number for the current user at the intent's restaurant. On success it
     * hands off to a balance lookup for the new card.
     */
    private class addGiftCardTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Card number exactly as typed. onPostExecute also uses it to find the new card in the
         * returned list.
         */
        private final String mGiftCardNumber;

        addGiftCardTask(String giftCardNumber) {
            mGiftCardNumber = giftCardNumber;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Adding card...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Same request pattern as the remove task: the URL carries the parameters, the POST
            // has no body, and the response's user card list replaces the stored one.
            HashMap<String, String> postDataParams = new HashMap();
            String url = getString(R.string.api_url_base) +  getString(R.string.api_url_prefix) + "/userMobileAPI/addGiftCard";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);

            if (User.getCurrentUser(context) != null) {
                uriComponentsBuilder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            uriComponentsBuilder.queryParam("cardNumber", mGiftCardNumber);
            // The restaurant id comes from the intent extra read in onCreate.
            uriComponentsBuilder.queryParam("restaurantId", restaurant.getRestaurantId());
            Log.i("Alex", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders httpHeaders = new HttpHeaders();
            HttpEntity<Object> requestEntity = new HttpEntity<>(httpHeaders);

            try {
                ResponseEntity<UserWrapper> responseEntity = restTemplate.exchange(uriComponentsBuilder.build().toUriString(),
                        HttpMethod.POST,
                        requestEntity,
                        UserWrapper.class);
                if (responseEntity != null) {
                    ReturnUser returnUser = responseEntity.getBody().getUser();;
                    if (returnUser != null) {
                        //SAVE ALL CURRENT USER INOFORMATION
                        User user;
                        if (User.getCurrentUser(context) != null) {
                            user = User.getCurrentUser(context);
                        } else {
                            user = User.createCurrentUser(context);
                        }

                        user.setUserGiftCards(returnUser.getUserGiftCards());
                        user.save(context);
                        return true;
                    }
                }
            } catch (HttpClientErrorException hce) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (hce.getStatusCode().value() == HttpStatus.FORBIDDEN.value()) {
                    errorMessage.setMessage("Sorry, that password isn't correct.  Try again, or tap Forgot Password button below to reset.");
                } else if (hce.getStatusCode().value() == HttpStatus.NOT_FOUND.value()) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Success does not reload the list here. If the user typed "1234" and the returned
            // list holds a card whose number equals "1234", only that first match gets a balance
            // task. That task's success reloads the adapter with the new card and its balance. If
            // no number matches, the screen is not refreshed by this task.
            if (success) {
                // fetch the balance of the newly added card
                List<UserGiftCard> userGiftCards = User.getCurrentUser(context).getUserGiftCards();
                for (UserGiftCard userGiftCard : userGiftCards) {
                    if (userGiftCard.getCardNumber().equals(mGiftCardNumber)) {
                        new getGiftCardBalanceTask(userGiftCard.getUserGiftCardId()).execute();
                        break;
                    }
                }
                // The field is cleared only on success, so after a failure the user can correct
                // the number and retry.
                cardNumberEditText.setText("");
            } else if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage()) && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a problem")
                        .setMessage(errorMessage.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            } else if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }

    /**
     * Fetches one card's current balance and copies it onto the matching card in the stored User.
     * It runs without a progress dialog, since one is started per card from onCreate.
     */
    private class getGiftCardBalanceTask extends AsyncTask<Void, Void, Boolean> {
        private final Integer mGiftCardId;

        getGiftCardBalanceTask(Integer giftCardId) {
            mGiftCardId = giftCardId;
        }

        @Override
        protected void onPreExecute() {
            // Shares the activity-wide error field with the other tasks, so it is reset before
            // every lookup.
            errorMessage = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> postDataParams = new HashMap();
            String url = getString(R.string.api_url_base) +  getString(R.string.api_url_prefix) + "/userGiftCardMobileAPI/show";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);

            // Only the card id is sent, with no userId, and the request is a plain GET.
            uriComponentsBuilder.queryParam("giftCardId", mGiftCardId);
            Log.i("Alex", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {

                UserGiftCardWrapper userGiftCardWrapper
                        = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(), UserGiftCardWrapper.class);

                // A null wrapper or a null card inside it counts as failure and produces the
                // generic alert.
                if (userGiftCardWrapper != null) {
                    UserGiftCard userGiftCard = userGiftCardWrapper.getGiftCard();
                    if (userGiftCard != null) {
                        // update the stored balance of the matching card
                        List<UserGiftCard> userGiftCards = User.getCurrentUser(context).getUserGiftCards();
                        for (final UserGiftCard listUserGiftCard : userGiftCards) {
                            // Ids are compared with intValue because == on two Integer objects
                            // checks identity. For example, two separate Integer objects both
                            // holding 200 are not ==, but their intValue results are equal.
                            if (listUserGiftCard.getUserGiftCardId().intValue() == userGiftCard.getUserGiftCardId().intValue()) {
                                listUserGiftCard.setAmountBalance(userGiftCard.getAmountBalance());
                                // Only the first card with a matching id is updated, and the User
                                // is saved right away so the balance survives a restart.
                                User.getCurrentUser(context).save(context);
                                break;
                            }
                        }
                        // Returns true even when no stored card matched the returned id, so the
                        // adapter is still reloaded.
                        return true;
                    }
                }
            } catch (HttpClientErrorException hce) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (hce.getStatusCode().value() == HttpStatus.FORBIDDEN.value()) {
                    errorMessage.setMessage("Sorry, that password isn't correct.  Try again, or tap Forgot Password button below to reset.");
                } else if (hce.getStatusCode().value() == HttpStatus.NOT_FOUND.value()) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Reloads the adapter from the User's list, which now holds the updated balance and
            // any card saved by a completed add or remove.
            if (success) {
                userGiftCardListAdapter.clear();
                userGiftCardListAdapter.addAll(User.getCurrentUser(context).getUserGiftCards());
                userGiftCardListAdapter.notifyDataSetChanged();
            } else if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage()) && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a problem")
                        .setMessage(errorMessage.getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            } else if (!isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }
}
