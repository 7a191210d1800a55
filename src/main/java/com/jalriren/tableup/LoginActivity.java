/*
 * Signs an existing user in, or registers a new one, against the server. Sign-in POSTs the email
 * as a query parameter and the password as a form body. The register button reveals the extra
 * fields on its first tap; the next tap POSTs the sign-up request with them. Either task saves the
 * first returned user as the current user, together with the typed password, and then showResult
 * finishes with RESULT_OK. On failure, showResult shows a dialog with the server's message or a
 * status-based one. Both tasks share the activity's errorMessage and progressDialog fields and
 * reset them in onPreExecute.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalriren.tableup.models.ReturnUser;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.LoginWrapper;
import com.jalriren.tableup.models.wrappers.SignUpWrapper;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class LoginActivity extends AppCompatActivity {

    private Context context;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private LinearLayout registerLayout;
    private ProgressDialog progressDialog;
    /**
     * Written by a task's background thread and read afterwards by showResult on the main thread;
     * each task clears it before it starts.
     */
    private com.jalriren.tableup.models.Error errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;
        getSupportActionBar().setTitle("Login");

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        registerLayout = (LinearLayout) findViewById(R.id.registerLayout);
        // The registration fields start hidden; the first tap on Register reveals them.
        registerLayout.setVisibility(View.GONE);

        Button signInButton = (Button) findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fields are sent as typed, with no local check; an empty email or password is
                // left for the server to reject.
                new LoginTask(emailEditText.getText().toString(), passwordEditText.getText().toString()).execute();
            }
        });

        // The first tap shows the fields a new account needs, the second one signs up
        Button registerButton = (Button) findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (registerLayout.getVisibility() != View.VISIBLE) {
                    registerLayout.setVisibility(View.VISIBLE);
                } else {
                    new SignUpTask(emailEditText.getText().toString(), passwordEditText.getText().toString(),
                            firstNameEditText.getText().toString(), lastNameEditText.getText().toString(),
                            phoneEditText.getText().toString()).execute();
                }
            }
        });
    }

    // Makes the returned user the current one, keeping the password that was typed
    private void saveCurrentUser(ReturnUser returnUser, String password) {
        // Runs on the task's background thread. It creates the current user, copies the server's
        // fields, adds the typed password and then saves; the password is set after the copy so
        // the copy cannot replace it.
        User user = User.createCurrentUser(context);
        user.setUserFromReturnUser(returnUser);
        user.setPassword(password);
        user.save(context);
    }

    /**
     * RESULT_OK tells a caller that started this screen for a result that the sign-in worked; this
     * screen then closes.
     */
    private void showResult(Boolean success) {
        if (success) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Uses the task's message when it has text, and the generic retry text otherwise.
        String message = "Something went wrong.  Please try again.";
        if (errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
            message = errorMessage.getMessage();
        }
        new AlertDialog.Builder(context)
                .setTitle("There was a problem")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();   // a task may still be running; its dialog goes with the screen
        }
        super.onDestroy();
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;

        LoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Logging in...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Login uses the same base URL and prefix resources as the app's other screens.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/userMobileAPI/login";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("email", mEmail);
            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();   // the password goes in the form body, not the URL
            form.add("password", mPassword);

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders requestHeaders = new HttpHeaders();
            // RestTemplate's default form converter writes the map as a URL-encoded form body.
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            try {
                ResponseEntity<LoginWrapper> response =
                        restTemplate.exchange(builder.build().toUriString(), HttpMethod.POST, requestEntity, LoginWrapper.class);

                if (response != null && response.getBody() != null) {
                    // Only the first returned user is saved; an empty or missing list falls back
                    // to the body's error, if any.
                    List<ReturnUser> users = response.getBody().getUsers();
                    if (users != null && users.size() > 0) {
                        saveCurrentUser(users.get(0), mPassword);
                        return true;
                    } else {
                        errorMessage = response.getBody().getError();
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (HttpClientErrorException e) {
                // 403 means a wrong password and 404 means an unknown email; other client errors
                // leave the message empty, so the generic text appears.
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 403) {
                    errorMessage.setMessage("Sorry, that password isn't correct.  Please try again.");
                } else if (e.getStatusCode().value() == 404) {
                    errorMessage.setMessage("Sorry, no account with that email exists.  Please try again or tap the Register button.");
                }
                return false;
            } catch (Exception e) {
                // Network or parsing failures return false with no message and fall back to the
                // generic text.
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The dialog is dismissed before showResult, so it never stays behind the finishing
            // screen or the error dialog.
            showResult(success);
        }
    }

    private class SignUpTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;
        private final String mFirstname;
        private final String mLastname;
        private final String mMobilePhoneNumber;

        SignUpTask(String email, String password, String firstname, String lastname, String mobilePhoneNumber) {
            mEmail = email;
            mPassword = password;
            mFirstname = firstname;
            mLastname = lastname;
            mMobilePhoneNumber = mobilePhoneNumber;
        }

        @Override
        protected void onPreExecute() {
            errorMessage = null;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Signing up...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/registrationMobileAPI/signUp";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("email", mEmail);
            MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();   // the password goes in the form body, not the URL
            form.add("password", mPassword);
            // The name, phone and the app's group id resource go in the query string alongside the
            // email.
            builder.queryParam("firstname", mFirstname);
            builder.queryParam("lastname", mLastname);
            builder.queryParam("mobilePhoneNumber", mMobilePhoneNumber);
            builder.queryParam("groupId", getString(R.string.group_id));

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            HttpHeaders requestHeaders = new HttpHeaders();
            HttpEntity<?> requestEntity = new HttpEntity<Object>(form, requestHeaders);

            try {
                ResponseEntity<SignUpWrapper> response =
                        restTemplate.exchange(builder.build().toUriString(), HttpMethod.POST, requestEntity, SignUpWrapper.class);

                // A reply without users returns false with no message, since the sign-up body's
                // error is not read.
                if (response != null && response.getBody() != null) {
                    List<ReturnUser> users = response.getBody().getUsers();
                    if (users != null && users.size() > 0) {
                        saveCurrentUser(users.get(0), mPassword);
                        return true;
                    }
                }
                return false;
            } catch (HttpClientErrorException e) {
                errorMessage = new com.jalriren.tableup.models.Error();
                if (e.getStatusCode().value() == 422) {
                    try {
                        // For a 422, the text is taken from error.message in the JSON body; if
                        // that path is missing, Jackson gives an empty string and the generic text
                        // shows.
                        errorMessage.setMessage(new ObjectMapper().readTree(e.getResponseBodyAsString()).path("error").path("message").asText());
                    } catch (IOException ignored) {
                        // Only a body that cannot be parsed gets the fixed "already exists"
                        // message.
                        errorMessage.setMessage("An account with that email already exists.");
                    }
                }
                return false;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Uses the same result handling as login, so a successful sign-up also leaves the user
            // signed in.
            showResult(success);
        }
    }
}
