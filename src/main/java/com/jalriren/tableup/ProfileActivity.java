/*
 * Shows the stored current user's profile in editable fields and keeps it in step with a REST
 * backend. onCreate fills the views from User.getCurrentUser, wires the buttons and starts a tag
 * lookup. Saving, birthday entry and phone verification each write the local user, call save, and
 * then run an AsyncTask inner class. Each task builds a URL from string resources and query
 * parameters, calls the server with RestTemplate and a Jackson converter on a background thread,
 * and copies any returned user back into the local user. It then reports through dialogs in
 * onPostExecute, with the fields returnUser, tags and errorMessage carrying results across.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriren.tableup.fragments.BirthdayFragment;
import com.jalriren.tableup.models.ReturnUser;
import com.jalriren.tableup.models.Tag;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.TagsWrapper;
import com.jalriren.tableup.models.wrappers.UserWrapper;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implements BirthdayFragment.OnCompleteListener so the birthday picker hands the chosen date back
 * through onComplete.
 */
public class ProfileActivity extends AppCompatActivity implements BirthdayFragment.OnCompleteListener {

    /**
     * Holds the activity itself so anonymous listeners and inner tasks can build dialogs and reach
     * User.getCurrentUser without an outer-class reference.
     */
    private Context context;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText mobilePhoneNumberEditText;
    private EditText allergyInfoEditText;
    private Button saveButton;
    private LinearLayout verifyLayout;
    private Button verifyButton;
    private Button verifyConfirmButton;
    private TextView verifyTextLabel;
    private TextView limitVerifyMessageLabel;
    private Button birthdayButton;
    /**
     * Loaded once in onCreate; the logoff handler, the decline path of the phone dialog and the
     * verification tasks' save calls use this field, while most other code fetches
     * User.getCurrentUser(context) each time.
     */
    private User currentUser;
    /**
     * Created in UpdateUserTask.onPreExecute and dismissed in its onPostExecute; null until the
     * first update starts.
     */
    private ProgressDialog progressDialog;
    /**
     * Written on the background thread by the two verification tasks with the server's copy of the
     * user; UpdateUserTask uses its own local variable instead.
     */
    private ReturnUser returnUser;
    private Integer responseCode;
    /**
     * Set only by UpdateUserTask when the server answers with a client error, then read in its
     * onPostExecute to pick the dialog text.
     */
    private com.jalriren.tableup.models.Error errorMessage;
    /**
     * Filled by getTagsForUser.doInBackground and read by its onPostExecute; it is non-null
     * whenever that task reports success.
     */
    private List<Tag> tags;
    private TextView tagsLabel;

    /**
     * Binds every view before touching user data, because the user branch and the listeners below
     * all write to these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        context = this;
        // The rest of onCreate reads this user; if it is null, the profile fields keep their
        // layout contents and only the listeners and the tag lookup are set up.
        currentUser = User.getCurrentUser(this);

        Button logOffButton = (Button) findViewById(R.id.logOffButton);
        logOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentUser.logOff(context);
                finish();
            }
        });

        firstNameEditText = (EditText) findViewById(R.id.firstName);
        lastNameEditText = (EditText) findViewById(R.id.lastName);
        emailEditText = (EditText) findViewById(R.id.email);
        mobilePhoneNumberEditText = (EditText) findViewById(R.id.mobilePhone);
        allergyInfoEditText = (EditText) findViewById(R.id.allergyInfo);
        verifyLayout = (LinearLayout) findViewById(R.id.verifyLayout);
        verifyButton = (Button) findViewById(R.id.verifyButton);
        verifyConfirmButton = (Button) findViewById(R.id.verifyConfirmButton);
        verifyTextLabel = (TextView) findViewById(R.id.verifyTextLabel);
        limitVerifyMessageLabel = (TextView) findViewById(R.id.limitVerifyMessageLabel);
        birthdayButton = (Button) findViewById(R.id.birthdayButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        tagsLabel = (TextView) findViewById(R.id.tagsLabel);
        // Stays hidden until getTagsForUser finds at least one active, customer-facing tag.
        tagsLabel.setVisibility(View.GONE);

        String firstName;
        String lastName;
        String email;
        String cellphone;
        // Only a user with a non-empty id has its values copied into the views; each blank or
        // missing text value is shown as the literal "Not Set", which the save handler later
        // relies on when comparing phones.
        if ((currentUser != null) && (currentUser.getUserId().length() > 0)) {

            if ((currentUser.getFirstname() != null) && (currentUser.getFirstname().length() > 0))
                firstName = currentUser.getFirstname();
            else
                firstName = "Not Set";

            if ((currentUser.getLastname() != null) && (currentUser.getLastname().length() > 0))
                lastName = currentUser.getLastname();
            else
                lastName = "Not Set";

            if ((currentUser.getUsername() != null) && (currentUser.getUsername().length() > 0))
                email = currentUser.getUsername();
            else
                email = "Not Set";

            if ((currentUser.getCellphone1() != null) && (currentUser.getCellphone1().length() > 0))
                cellphone = currentUser.getCellphone1();
            else
                cellphone = "Not Set";

            firstNameEditText.setText(firstName);
            firstNameEditText.setTextColor(Color.BLACK);
            lastNameEditText.setText(lastName);
            emailEditText.setText(email);
            mobilePhoneNumberEditText.setText(cellphone);

            // The setting is a Boolean that may be null; null counts as not hidden, so the allergy
            // field stays visible.
            if ((ApplicationSettings.getInstance(context).getHideAllergy() != null) && (ApplicationSettings.getInstance(context).getHideAllergy()))
                allergyInfoEditText.setVisibility(View.GONE);

            // Existing allergies go into the editable buffer; with none, only a hint is set, so
            // the field's text stays empty and a later save sends an empty string.
            if ((currentUser.getAllergies() != null) && (currentUser.getAllergies().length() > 0))
                allergyInfoEditText.setText(currentUser.getAllergies(), TextView.BufferType.EDITABLE);
            else
                allergyInfoEditText.setHint("Enter Allergy Info");

            // Both birthday parts must be present to show month/day; with either missing the
            // button reads "Not Set" and the picker can still open.
            if ((User.getCurrentUser(context).getBirthdayMonth() != null) && (User.getCurrentUser(context).getBirthdayDay() != null))
                setBirthday();
            else
                birthdayButton.setText("Not Set");

            // A verified phone hides the whole verify block. An unverified or unknown state shows
            // it, and the resend button depends on the code count: 0, 1 or 2 hides the limit
            // message and keeps the button, while 3 or more, or a null count, hides the button and
            // leaves the limit message as laid out.
            if ((User.getCurrentUser(context).getPhoneNumberVerified() != null) &&
                    (User.getCurrentUser(context).getPhoneNumberVerified() == true))
                verifyLayout.setVisibility(View.GONE);
            else if ((User.getCurrentUser(context).getPhoneNumberVerified() == null) ||
                    (User.getCurrentUser(context).getPhoneNumberVerified() == false)) {
                verifyLayout.setVisibility(View.VISIBLE);
                if ((User.getCurrentUser(context).getNumberOfRegCodeGenerated() != null) &&
                        (User.getCurrentUser(context).getNumberOfRegCodeGenerated() <= 2)) {
                    limitVerifyMessageLabel.setVisibility(View.GONE);
                } else {
                    verifyButton.setVisibility(View.GONE);
                }
            }
        }

        // Asks the server to send another verification text; resendVerifyTask then sets the button
        // and limit message from the returned count.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendVerifyTask resendVerifyTask = new resendVerifyTask();
                resendVerifyTask.execute();
            }
        });

        // Asks the server whether the phone is now verified; a verified reply closes the activity.
        verifyConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmVerificationTask confirmVerificationTask = new confirmVerificationTask();
                confirmVerificationTask.execute();
            }
        });

        // Hides the keyboard, then branches on whether the phone field changed: an unchanged phone
        // saves at once, and a changed one first asks for confirmation, as the dialog text warns
        // about re-verification.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hide the soft keypad
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can return null when no view has focus, so the keyboard is only
                // hidden when a window token can be taken from a focused view.
                View view = ((Activity)context).getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // a guest without a stored phone sees "Not Set" in its field
                String storedPhone = User.getCurrentUser(context).getCellphone1();
                // Compares the field against what onCreate would have shown, so an untouched "Not
                // Set" matches a missing stored phone. Example: stored phone null and field still
                // "Not Set" match, so the save goes ahead without a phone; stored "123" against a
                // field of "456" does not match, so the warning dialog appears.
                if ((TextUtils.isEmpty(storedPhone) ? "Not Set" : storedPhone).equals(mobilePhoneNumberEditText.getText().toString())) {

                    // The local user is updated and saved before the task starts, because
                    // UpdateUserTask reads every query value back from User.getCurrentUser;
                    // passing false keeps the phone out of the request.
                    User.getCurrentUser(context).setFirstname(firstNameEditText.getText().toString());
                    User.getCurrentUser(context).setLastname(lastNameEditText.getText().toString());
                    User.getCurrentUser(context).setUsername(emailEditText.getText().toString());
                    User.getCurrentUser(context).setAllergies(allergyInfoEditText.getText().toString());
                    // setBirthday only refreshes the button text from the stored birthday; the
                    // birthday itself is not edited on this path.
                    setBirthday();
                    User.getCurrentUser(context).save(context);
                    UpdateUserTask updateUserTask = new UpdateUserTask(new Boolean(false));
                    updateUserTask.execute((Void) null);
                }
                else {
                    new AlertDialog.Builder(context)
                            .setTitle("Warning")
                            .setMessage("Changing your phone number will remove your old phone number and require " +
                                    "you to verify this new phone number before regaining access to features " +
                                    "reserved for verified users. Do you wish to continue?")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // On confirmation the new phone is stored along with the other
                                    // fields, and passing true makes UpdateUserTask send
                                    // mobilePhoneNumber to the server.
                                    User.getCurrentUser(context).setFirstname(firstNameEditText.getText().toString());
                                    User.getCurrentUser(context).setLastname(lastNameEditText.getText().toString());
                                    User.getCurrentUser(context).setUsername(emailEditText.getText().toString());
                                    User.getCurrentUser(context).setCellphone1(mobilePhoneNumberEditText.getText().toString());
                                    User.getCurrentUser(context).setAllergies(allergyInfoEditText.getText().toString());
                                    setBirthday();
                                    User.getCurrentUser(context).save(context);
                                    UpdateUserTask updateUserTask = new UpdateUserTask(new Boolean(true));
                                    updateUserTask.execute((Void) null);
                                    dialog.cancel();
                                }
                            })

                            // Declining restores the fields from the stored user.
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // Nothing is saved or sent here; the views are reset from the
                                // currentUser field, and the birthday button is refreshed only
                                // when both birthday parts exist.
                                public void onClick(DialogInterface dialog, int which) {

                                    firstNameEditText.setText(currentUser.getFirstname());
                                    lastNameEditText.setText(currentUser.getLastname());
                                    emailEditText.setText(currentUser.getUsername());
                                    mobilePhoneNumberEditText.setText(currentUser.getCellphone1());
                                    if ((currentUser.getAllergies() != null) && (currentUser.getAllergies().length() > 0))
                                        allergyInfoEditText.setText(currentUser.getAllergies(), TextView.BufferType.EDITABLE);
                                    else
                                        allergyInfoEditText.setHint("Enter Allergy Info");
                                    if ((User.getCurrentUser(context).getBirthdayMonth() != null) && (User.getCurrentUser(context).getBirthdayDay() != null))
                                        setBirthday();
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
        });

        // Started after all views are bound, since its onPostExecute writes tagsLabel.
        getTagsForUser getTagsForUser = new getTagsForUser();
        getTagsForUser.execute();
    }

    /**
     * The View parameter is unused. Once both birthday parts are stored the method returns before
     * showing the picker, so a saved birthday cannot be replaced here, in line with the warning
     * shown in onComplete.
     */
    public void showBirthdayPickerDialog(View v) {
        DialogFragment newFragment = new BirthdayFragment();
        if ((User.getCurrentUser(context).getBirthdayMonth() != null) && (User.getCurrentUser(context).getBirthdayDay() != null))
            return;
        BirthdayFragment birthdayFragment = (BirthdayFragment) newFragment;
        // The fragment receives the activity as its context; the date the user picks comes back
        // through onComplete.
        birthdayFragment.setContext(context);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    private void setBirthday() {
        // Shows month then day joined by a slash; for example month "7" and day "4" give "7/4".
        birthdayButton.setText(User.getCurrentUser(context).getBirthdayMonth() + "/" + User.getCurrentUser(context).getBirthdayDay());
    }

    /**
     * Called with the picked date; nothing is stored until the user confirms. The month is stored
     * one higher than passed in, so month 0 with day 15 is saved as month "1" and day "15", then
     * shown as "1/15".
     */
    @Override
    public void onComplete(final int month, final int day) {
        new AlertDialog.Builder(context)
                .setTitle("Birthday Correct?")
                .setMessage("Please be sure your birthday is correct. You cannot change your birthday once it is saved.")

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing both parts here also makes showBirthdayPickerDialog refuse to
                        // open afterwards; the update that follows is sent without the phone.
                        User.getCurrentUser(context).setBirthdayDay(String.format("%d", day));
                        User.getCurrentUser(context).setBirthdayMonth(String.format("%d", month + 1));
                        setBirthday();
                        User.getCurrentUser(context).save(context);
                        UpdateUserTask updateUserTask = new UpdateUserTask(new Boolean(false));
                        updateUserTask.execute((Void) null);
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

    /**
     * Checks the verification state on the server; the request carries only the user id, and the
     * user in the response replaces the local fields.
     */
    public class confirmVerificationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Passed as the URI-variable map to getForObject; it stays empty, so it fills no
            // template placeholders.
            HashMap<String, Object> errorMap = new HashMap<String, Object>();

            // Set up request
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) +"/registrationMobileAPI/checkPhoneNumberVerification";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // Without a current user the request goes out with no userId parameter.
            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            // Adds a Jackson converter so the JSON response can be read into UserWrapper.
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
            UserWrapper userWrapper = null;
            try {
                // Make a request to the web service
                Log.i("Tobin", "Inside calling URL is -- " + builder.build().toUriString());
                // Any exception from the call, including the one RestTemplate throws for an HTTP
                // error status, is caught below and reported as false.
                userWrapper = restTemplate.getForObject(builder.build().toUriString(), UserWrapper.class, errorMap);

                if (userWrapper != null) {
                    returnUser = userWrapper.getUser();
                    if (returnUser != null) {
                        // Copies the server's user into the local one field by field; unlike
                        // UpdateUserTask, the password and card lists are not copied.
                        User.getCurrentUser(context).setUserId(returnUser.getUserId());
                        User.getCurrentUser(context).setUsername(returnUser.getUsername());
                        User.getCurrentUser(context).setFirstname(returnUser.getFirstname());
                        User.getCurrentUser(context).setLastname(returnUser.getLastname());
                        User.getCurrentUser(context).setCellphone1(returnUser.getCellphone1());
                        User.getCurrentUser(context).setPhoneNumberVerified(returnUser.getPhoneNumberVerified());
                        User.getCurrentUser(context).setNumberOfRegCodeGenerated(returnUser.getNumberOfRegCodeGenerated());
                        User.getCurrentUser(context).setAllergies(returnUser.getAllergies());
                        User.getCurrentUser(context).setBirthdayMonth(returnUser.getBirthdayMonth());
                        User.getCurrentUser(context).setBirthdayDay(returnUser.getBirthdayDay());
                        currentUser.save(context);
                    }
                    else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // success only means a user came back; the verified flag still decides between closing
            // the screen and telling the user the number is unverified.
            if (success) {
                if ((User.getCurrentUser(context).getPhoneNumberVerified() != null) &&
                   (User.getCurrentUser(context).getPhoneNumberVerified() == true)) {
                    verifyLayout.setVisibility(View.GONE);
                    // The profile screen closes once the phone is verified.
                    finish();
                }
                else {
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage("This phone number has still not been verified.")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }
            else {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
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
     * Looks up the user's tags within the restaurant group named by the group_id string resource.
     */
    public class getTagsForUser extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> errorMap = new HashMap<String, Object>();

            // Set up request
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/TagAPI/listTagsForUserAndRestaurantGroup";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // With no current user no request is made and the task returns false, which shows the
            // error dialog.
            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
                builder.queryParam("restaurantGroupId", context.getResources().getString(R.string.group_id));
                restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
                TagsWrapper tagsWrapper = null;
                try {
                    // Make a request to the web service
                    Log.i("Tobin", "Inside calling URL is -- " + builder.build().toUriString());
                    tagsWrapper = restTemplate.getForObject(builder.build().toUriString(), TagsWrapper.class, errorMap);

                    if (tagsWrapper != null) {
                        tags = tagsWrapper.getTags();
                        // A wrapper whose tag list is null counts as failure; an empty list counts
                        // as success and leaves the label hidden.
                        if (tags != null) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Builds the label from active, customer-facing tags, each prefixed with ", ", then
            // drops the first prefix. Example: tags A (active, facing), B (inactive) and C
            // (active, facing) give ", A, C" and then "A, C". With no matching tags the string
            // stays empty and the label stays hidden.
            if (success) {
                String tagsString = "";
                for (Tag tag : tags) {
                    if ((tag.getActive()) && (tag.getCustomerFacing()))
                        tagsString += ", " + tag.getName();
                }
                if ((tagsString.startsWith(", ")) && (tagsString.length() > 1))
                    tagsString = tagsString.substring(2);
                if (tagsString.length() > 0) {
                    tagsLabel.setText(tagsString);
                    tagsLabel.setVisibility(View.VISIBLE);
                }
            }
            else {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                            .show();
            }
        }
    }

    /**
     * Asks the server to resend the verification text; the returned user carries the updated code
     * count, which sets the button state afterwards.
     */
    public class resendVerifyTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> errorMap = new HashMap<String, Object>();

            // Set up request
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) +"/registrationMobileAPI/resendWelcomeTextMessage";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            if (User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
            UserWrapper userWrapper = null;
            try {
                // Make a request to the web service
                Log.i("Tobin", "Inside calling URL is -- " + builder.build().toUriString());
                userWrapper = restTemplate.getForObject(builder.build().toUriString(), UserWrapper.class, errorMap);

                if (userWrapper != null) {
                    returnUser = userWrapper.getUser();
                    if (returnUser != null) {
                        User.getCurrentUser(context).setUserId(returnUser.getUserId());
                        User.getCurrentUser(context).setUsername(returnUser.getUsername());
                        User.getCurrentUser(context).setFirstname(returnUser.getFirstname());
                        User.getCurrentUser(context).setLastname(returnUser.getLastname());
                        User.getCurrentUser(context).setCellphone1(returnUser.getCellphone1());
                        User.getCurrentUser(context).setPhoneNumberVerified(returnUser.getPhoneNumberVerified());
                        User.getCurrentUser(context).setNumberOfRegCodeGenerated(returnUser.getNumberOfRegCodeGenerated());
                        User.getCurrentUser(context).setAllergies(returnUser.getAllergies());
                        User.getCurrentUser(context).setBirthdayMonth(returnUser.getBirthdayMonth());
                        User.getCurrentUser(context).setBirthdayDay(returnUser.getBirthdayDay());
                        currentUser.save(context);
                    }
                    else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (success) {

                new AlertDialog.Builder(context)
                        .setTitle("Sent")
                        .setMessage("Verification Text Sent")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();

                // Uses the same count rule as onCreate, but sets both views explicitly, since an
                // earlier state may have left the label visible or the button hidden. Example: a
                // returned count of 3 shows the limit message and hides the button, and a count of
                // 2 does the reverse.
                if ((User.getCurrentUser(context).getNumberOfRegCodeGenerated() != null) &&
                        (User.getCurrentUser(context).getNumberOfRegCodeGenerated() <= 2)) {
                    limitVerifyMessageLabel.setVisibility(View.GONE);
                    verifyButton.setVisibility(View.VISIBLE);
                } else {
                    limitVerifyMessageLabel.setVisibility(View.VISIBLE);
                    verifyButton.setVisibility(View.GONE);
                }
            }
            else {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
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
     * Sends the locally stored profile to the server and replaces the local user with the server's
     * reply.
     */
    public class UpdateUserTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * When false, the mobilePhoneNumber parameter is left out, so a save that keeps the phone
         * does not send it.
         */
        private final Boolean mIsPhoneChanged;

        UpdateUserTask(Boolean isPhoneChanged) {
            mIsPhoneChanged = isPhoneChanged;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) +"/userMobileAPI/update";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            // Every value comes from the stored user, which callers save before executing this
            // task, and all of them travel as query parameters rather than in a body.
            builder.queryParam("allergies", User.getCurrentUser(context).getAllergies());
            builder.queryParam("birthdayDay", User.getCurrentUser(context).getBirthdayDay());
            builder.queryParam("birthdayMonth", User.getCurrentUser(context).getBirthdayMonth());
            builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            builder.queryParam("firstname", User.getCurrentUser(context).getFirstname());
            builder.queryParam("lastname", User.getCurrentUser(context).getLastname());
            builder.queryParam("email", User.getCurrentUser(context).getUsername());
            if (mIsPhoneChanged) {
                builder.queryParam("mobilePhoneNumber", User.getCurrentUser(context).getCellphone1());
            }
            Log.i("Tobin", "get Inside calling URL is -- " + builder.build().toUriString());
            restTemplate.getMessageConverters().add(new org.springframework.http.converter.json.MappingJackson2HttpMessageConverter());
            // The POST carries only an empty header set, since everything the server needs is
            // already in the URL built above.
            HttpHeaders requestHeaders = new HttpHeaders();
            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
            try {
                // exchange returns the status and body together; the body's user is read directly,
                // and if the body is null the call throws and the generic catch returns false.
                ResponseEntity<UserWrapper> response =
                        restTemplate.exchange(builder.build().toUriString(), HttpMethod.POST, requestEntity, UserWrapper.class);

                if (response != null) {
                    ReturnUser returnUser = response.getBody().getUser();
                    if (returnUser != null) {
                        // Falls back to creating a current user when none is stored, so the reply
                        // always has a user to be saved into.
                        User user = null;
                        if (User.getCurrentUser(context) != null) {
                            user = User.getCurrentUser(context);
                        } else {
                            user = User.createCurrentUser(context);
                        }
                        user.setUserId(returnUser.getUserId());
                        user.setUsername(returnUser.getUsername());
                        // Unlike the verification tasks, this also copies the password and the
                        // credit and gift card lists.
                        user.setPassword(returnUser.getPassword());
                        user.setFirstname(returnUser.getFirstname());
                        user.setLastname(returnUser.getLastname());
                        user.setCellphone1(returnUser.getCellphone1());
                        user.setPhoneNumberVerified(returnUser.getPhoneNumberVerified());
                        user.setNumberOfRegCodeGenerated(returnUser.getNumberOfRegCodeGenerated());
                        user.setAllergies(returnUser.getAllergies());
                        user.setBirthdayMonth(returnUser.getBirthdayMonth());
                        user.setBirthdayDay(returnUser.getBirthdayDay());
                        user.setUserCreditCards(returnUser.getUserCreditCards());
                        user.setUserGiftCards(returnUser.getUserGiftCards());
                        user.save(context);
                    }
                    else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 403) {
                    errorMessage.setMessage("Sorry, that password isn\'t correct.  Try again, or tap Forgot Password button below to reset.");
                }
                else if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                return false;
            }


            return true;
        }

        /**
         * Runs on the UI thread before the request, so the progress dialog is showing while
         * doInBackground works.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = null;    // only this request's failure is shown
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Updating User...");
            if (progressDialog != null)
                progressDialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The progress dialog is dismissed first in both outcomes, before any result dialog
            // appears.
            if (progressDialog != null)
                progressDialog.dismiss();

            // On failure this shows the stored message when it is present and non-empty, otherwise
            // the generic text, and returns before the saved dialog.
            if (!success) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage(errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage()) ? errorMessage.getMessage() : "Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                        .show();
                return;
            }

            // The success dialog has an empty message, so its title alone confirms the save.
            new AlertDialog.Builder(context)
                    .setTitle("Profile Saved")
                    .setMessage("")

                    // Specifying a listener allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }
    }
}
