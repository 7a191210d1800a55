package com.jalriren.tableup.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.ReturnUser;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserCreditCard;
import com.jalriren.tableup.models.wrappers.UserWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class PaymentListAdapter extends ArrayAdapter {

    private int selectedIndex = -1;
    private Context context;
    private UserCreditCard selectedUserCreditCard;
    private POSMenu posMenu;
    private Boolean cashSelected;
    private ProgressDialog progressDialog;
    private UserCreditCard removedUserCreditCard;


    public  int getSelectedIndex(){
        return selectedIndex;
    }

    public PaymentListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public PaymentListAdapter(Context context, int resource, POSMenu posMenu, UserCreditCard selectedUserCreditCard, List<UserCreditCard> userCreditCards, Boolean cashSelected) {
        super(context, resource, userCreditCards);
        this.context = context;
        this.posMenu = posMenu;
        this.selectedUserCreditCard = selectedUserCreditCard;
        this.cashSelected = cashSelected;
    }

    public void setSelectedIndex(int index){
        selectedIndex = index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.payment_list_item, parent, false);
        }

        //initialize the UI
        ImageView creditCardImageView = (ImageView) convertView.findViewById(R.id.creditCardImageView);
        CheckedTextView cardNumberTextView = (CheckedTextView) convertView.findViewById(R.id.cardNumberTextView);
        TextView expDateTextView = (TextView) convertView.findViewById(R.id.expDateTextView);
        TextView removeCardTextView = (TextView) convertView.findViewById(R.id.removeCardTextView);

        //set the data on the UI
        UserCreditCard userCreditCard = (UserCreditCard) getItem(position);
        cardNumberTextView.setText("xxxx - " + userCreditCard.getLastFourDigits());
        cardNumberTextView.setChecked(false);
        String cardType = userCreditCard.getCardType();
        if (cardType.equals("visa")) {
            creditCardImageView.setImageResource(R.drawable.visa_curved);
        } else if (cardType.equals("master")) {
            creditCardImageView.setImageResource(R.drawable.mastercard_curved);
        } else if (cardType.equals("american_express")) {
            creditCardImageView.setImageResource(R.drawable.american_express_curved);
        } else if (cardType.equals("discover")) {
            creditCardImageView.setImageResource(R.drawable.discover_curved);
        }

        expDateTextView.setText(userCreditCard.getMonth() + "/" + userCreditCard.getYear());
        if (!cashSelected) {
            if (selectedUserCreditCard != null && selectedUserCreditCard.getUserCreditCardId() != null && selectedUserCreditCard.getUserCreditCardId() > 0) {
                cardNumberTextView.setChecked(false);
                if (userCreditCard.getUserCreditCardId() != null && selectedUserCreditCard.getUserCreditCardId().intValue() == userCreditCard.getUserCreditCardId().intValue()) {
                    cardNumberTextView.setChecked(true);
                }
            }
        }

        //add a listener for the removeTextView
        removeCardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removedUserCreditCard = (UserCreditCard) getItem(position);
                String alertMessage = "Are you sure you want to remove the " + removedUserCreditCard.getCardType() + " card with last four digits " + removedUserCreditCard.getLastFourDigits();
                new AlertDialog.Builder(context)
                        .setTitle("Remove Card?")
                        .setMessage(alertMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new removeCreditCardTask().execute();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
        return convertView;
    }

    private class removeCreditCardTask extends AsyncTask<Void, Void, Boolean> {
        //DO NOT EDIT UI ELEMENTS IN THE doInBackground
        //You will get very strange errors and issues trying to do so
        //Please use the onPostExecute to change things on the UI
        protected Boolean doInBackground(Void... postParams) {
            User user;
            Map<String, Object> postVariables = new HashMap<String, Object>();
            String url = PaymentListAdapter.this.context.getString(R.string.api_url_base) + PaymentListAdapter.this.context.getString(R.string.api_url_prefix) + "/userMobileAPI/removeCreditCard";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            if (User.getCurrentUser(PaymentListAdapter.this.context) != null) {
                user = User.getCurrentUser(PaymentListAdapter.this.context);
                builder.queryParam("userId", user.getUserId());
            }
            builder.queryParam("creditCardId", removedUserCreditCard.getUserCreditCardId());
            Log.i("Jordan", "get Inside calling URL is -- " + builder.build().toUriString());
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders httpHeaders = new HttpHeaders();
            HttpEntity<?> entity = new HttpEntity<Object>(httpHeaders);
            try {
                ResponseEntity<UserWrapper> responseEntity = restTemplate.exchange(builder.build().toUriString(), HttpMethod.POST, entity, UserWrapper.class);
                if (responseEntity != null) {
                    UserWrapper userWrapper = responseEntity.getBody();
                    ReturnUser returnUser = userWrapper.getUser();
                    if (returnUser != null) {
                        if (User.getCurrentUser(PaymentListAdapter.this.context) != null) {
                            user = User.getCurrentUser(PaymentListAdapter.this.context);
                        } else {
                            user = User.createCurrentUser(PaymentListAdapter.this.context);
                        }
                        user.setUserCreditCards(returnUser.getUserCreditCards());
                        user.save(PaymentListAdapter.this.context);
                        return true;
                    } else {
                        //returnUser came in as null
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
        }

        //when the task is called this is the first thing that will be
        //executed.  Use this to set up your UI like an alert dialog or progress dialog
        @Override
        protected void onPreExecute() {
            // display a progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("removing card...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * once the doInBackground is finished, the post execute will execute
         **/
        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success) {
                PaymentListAdapter.this.clear();
                PaymentListAdapter.this.addAll(User.getCurrentUser(PaymentListAdapter.this.context).getUserCreditCards());
                PaymentListAdapter.this.notifyDataSetChanged();

            } else {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }
}
