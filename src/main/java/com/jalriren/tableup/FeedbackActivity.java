/*
 * Shows a feedback form for one restaurant from the launching Intent, with five rating sliders and
 * a comment box, and sends it as a GET request with query parameters. onCreate sets up one of two
 * layouts: when a current user with an id exists, that user's first name is sent, and their
 * username goes as the email only if the checkbox is ticked; otherwise the typed name and email
 * are sent when non-empty. When a Feedback extra is present, the form is filled from it and
 * locked, and the submit button is removed. Either submit task shows the shared progressDialog and
 * sends the request off the UI thread; on success it returns RESULT_OK with a "result" extra and
 * finishes.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriren.tableup.models.Feedback;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.FeedbackWrapper;
import com.jalriren.tableup.models.wrappers.VisitsWrapper;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class FeedbackActivity extends AppCompatActivity {
    /**
     * Read from the "visitId" extra and set to -1 when that extra is missing.
     */
    private Integer visitId;
    private Context context;
    private Restaurant restaurant;
    /**
     * Shared by both submit tasks and onDestroy; each task's onPreExecute replaces it with a new
     * dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Non-null only when the Intent carries a "feedback" extra, which turns the screen into a
     * read-only view of that feedback.
     */
    private Feedback feedback;

    private CheckBox includeEmailCheckBox;
    private EditText emailEditText;
    private EditText nameEditText;
    private EditText commentEditText;
    private SeekBar experienceSeekBar;
    private SeekBar foodTasteSeekBar;
    private SeekBar foodPresentationSeekBar;
    private SeekBar ambianceSeekBar;
    private SeekBar serviceSeekBar;

    private TextView experienceScoreTextView;
    private TextView foodScoreTextView;
    private TextView foodPresentationScoreTextView;
    private TextView ambianceScoreTextView;
    private TextView serviceScoreTextView;

    /**
     * True only when User.getCurrentUser returns a user whose getUserId is non-null; it picks
     * which submit task the button runs.
     */
    private boolean isGuestLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        context = this;
        Intent intent = getIntent();
        visitId = intent.getIntExtra("visitId", -1);
        // Expected to be non-null, since getName below and both tasks' getRestaurantId calls use
        // it directly.
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        feedback = intent.getParcelableExtra("feedback");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Leave Feedback");

        TextView leaveFeedbackMessageTextView = (TextView)findViewById(R.id.leaveFeedbackMessageTextView);
        leaveFeedbackMessageTextView.setText("Leave Feedback for " + restaurant.getName());

        TextView emailTextView = (TextView)findViewById(R.id.emailTextView);
        TextView helloTextView = (TextView)findViewById(R.id.helloTextView);

        includeEmailCheckBox = (CheckBox) findViewById(R.id.includeEmailCheckBox);
        emailEditText = (EditText)findViewById(R.id.emailEditText);
        nameEditText = (EditText)findViewById(R.id.nameEditText);

        // A user with an id hides the name and email inputs and shows their stored name and
        // username instead.
        if ( User.getCurrentUser(context) != null &&
             User.getCurrentUser(context).getUserId() != null ) {
            isGuestLoggedIn = true;
            emailEditText.setVisibility(View.GONE);
            nameEditText.setVisibility(View.GONE);
            helloTextView.setText("Hi " + User.getCurrentUser(context).getFirstname() + " " + User.getCurrentUser(context).getLastname());
            emailTextView.setText(User.getCurrentUser(context).getUsername());
        } else {
            isGuestLoggedIn = false;
            emailEditText.setVisibility(View.VISIBLE);
            nameEditText.setVisibility(View.VISIBLE);
            // INVISIBLE keeps these views' layout space while hiding them; GONE, used for the
            // inputs above, removes it.
            includeEmailCheckBox.setVisibility(View.INVISIBLE);
            helloTextView.setVisibility(View.INVISIBLE);
            emailTextView.setVisibility(View.INVISIBLE);
        }

        commentEditText = (EditText)findViewById(R.id.commentsEditText);
        experienceSeekBar = (SeekBar)findViewById(R.id.experienceSeekBar);
        foodTasteSeekBar = (SeekBar)findViewById(R.id.foodTasteSeekBar);
        foodPresentationSeekBar = (SeekBar)findViewById(R.id.foodPresentationSeekBar);
        ambianceSeekBar = (SeekBar)findViewById(R.id.ambianceSeekBar);
        serviceSeekBar = (SeekBar)findViewById(R.id.serviceSeekBar);
        experienceScoreTextView = (TextView)findViewById(R.id.experienceScoreTextView);
        foodScoreTextView = (TextView)findViewById(R.id.foodScoreTextView);
        foodPresentationScoreTextView = (TextView)findViewById(R.id.foodPresentationScoreTextView);
        ambianceScoreTextView = (TextView)findViewById(R.id.ambianceScoreTextView);
        serviceScoreTextView = (TextView)findViewById(R.id.serviceScoreTextView);

        Button submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGuestLoggedIn) {
                    new SubmitFeedbackTask().execute();
                } else {
                    new SubmitFeedbackNoLoginTask().execute();
                }
            }
        });

        // Read-only mode: the saved ratings fill the sliders, and the inputs are then disabled.
        if (feedback != null) {
            leaveFeedbackMessageTextView.setText("Feeback Successfully Sent");
            if (feedback.getComments() != null && feedback.getComments().length() > 0) {
                commentEditText.setText(feedback.getComments());
            }
            experienceSeekBar.setProgress(feedback.getOverallRating());
            foodTasteSeekBar.setProgress(feedback.getTasteRating());
            foodPresentationSeekBar.setProgress(feedback.getPresentationRating());
            ambianceSeekBar.setProgress(feedback.getAmbianceRating());
            serviceSeekBar.setProgress(feedback.getServiceRating());

            // setupScoreTextViews is not called in this branch, so no slider listeners exist and
            // each label is set by hand from the same rating.
            experienceScoreTextView.setText(getScoreTextFromScore(feedback.getOverallRating()));
            foodScoreTextView.setText(getScoreTextFromScore(feedback.getTasteRating()));
            foodPresentationScoreTextView.setText(getScoreTextFromScore(feedback.getPresentationRating()));
            ambianceScoreTextView.setText(getScoreTextFromScore(feedback.getAmbianceRating()));
            serviceScoreTextView.setText(getScoreTextFromScore(feedback.getServiceRating()));

            // Disabling the inputs and removing the submit button means the shown feedback cannot
            // be edited or sent again from this screen.
            includeEmailCheckBox.setEnabled(false);
            commentEditText.setEnabled(false);
            experienceSeekBar.setEnabled(false);
            foodTasteSeekBar.setEnabled(false);
            foodPresentationSeekBar.setEnabled(false);
            ambianceSeekBar.setEnabled(false);
            serviceSeekBar.setEnabled(false);
            submitButton.setVisibility(View.GONE);
        } else {
            // Labels only change once a slider's progress changes; the listeners are attached
            // here.
            setupScoreTextViews();
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();   // a task may still be running; its dialog goes with the screen
        }
        super.onDestroy();
    }

    /**
     * Submit path for a signed-in user: the name and optional email come from the current user
     * rather than the text fields.
     */
    private class SubmitFeedbackTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible while the
            // request is in flight.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving Feedback...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Two string resources plus a fixed path; the no-login task posts to the same
            // endpoint.
            String baseUrl = getString(R.string.api_url_base)+getString(R.string.api_url_prefix);
            String suffix = "/restaurantVisitMobileAPI/saveNonWaitFeedback";
            String url = baseUrl + suffix;
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            builder.queryParam("id",restaurant.getRestaurantId());

             // passed as name
             builder.queryParam("name", User.getCurrentUser(context).getFirstname());

            // The username is sent as the email only when the user ticks the checkbox.
            if (includeEmailCheckBox.isChecked()) {
                builder.queryParam("email",User.getCurrentUser(context).getUsername() );
            }

            // Slider positions are read here on the background thread, at the moment the task
            // runs.
            int overallRating = experienceSeekBar.getProgress();
            int tasteRating = foodTasteSeekBar.getProgress();
            int presentationRating = foodPresentationSeekBar.getProgress();
            int ambianceRating = ambianceSeekBar.getProgress();
            int serviceRating = serviceSeekBar.getProgress();

            // ratings of zero are sent as 1
            if (tasteRating == 0) {
                tasteRating = 1;
            }
            if (presentationRating == 0) {
                presentationRating = 1;
            }
            if (ambianceRating == 0) {
                ambianceRating = 1;
            }
            if (serviceRating == 0) {
                serviceRating = 1;
            } if (overallRating == 0) {
                overallRating = 1;
            }

            // Example: a slider left at 0 is sent as overallRating=1, and one at 73 is sent as 73.
            builder.queryParam("overallRating", overallRating);
            builder.queryParam("tasteRating", tasteRating);
            builder.queryParam("presentationRating", presentationRating);
            builder.queryParam("ambianceRating", ambianceRating);
            builder.queryParam("serviceRating", serviceRating);

            // An empty box gives a zero-length string, which the length test leaves out of the
            // query.
            String c = commentEditText.getText().toString();
            if (c != null && c.length() > 0) {  // comments are not required
                builder.queryParam("comments", c);
            }

            // Adds Jackson so the JSON body can be read into a VisitsWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                // encode() percent-encodes the query values, such as spaces in a comment. Any
                // non-null body counts as success; any exception is printed and the task returns
                // false.
                VisitsWrapper result = restTemplate.getForObject(builder.build().encode().toUri(), VisitsWrapper.class);
                if (result != null) {
                    return true;
                }
            } catch (Exception e){
                System.out.println(e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed before the toast in both outcomes.
            if (progressDialog != null) { progressDialog.dismiss();  }

            if (success) {
                Toast.makeText(context, "Thank You!  Your feedback was submitted.",Toast.LENGTH_LONG).show();

                // The caller receives RESULT_OK with "result" set to true, and this screen then
                // closes.
                Intent intent = new Intent();
                intent.putExtra("result", success);
                setResult(RESULT_OK, intent);

                FeedbackActivity.this.finish();
            } else {
                // The screen stays open with every input intact, so the user can press submit
                // again.
                Toast.makeText(context, "Your feedback could not be sent.  Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Submit path without a signed-in user: name and email come from the text fields, and the
     * response is read as a FeedbackWrapper.
     */
    private class SubmitFeedbackNoLoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving Feedback...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String baseUrl = getString(R.string.api_url_base)+getString(R.string.api_url_prefix);
            String suffix = "/restaurantVisitMobileAPI/saveNonWaitFeedback";
            String url = baseUrl + suffix;
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            // Both name and email are optional; an empty field adds no parameter.
            String email = emailEditText.getText().toString();
            if (email != null && email.length() > 0) {  // email is not required
                builder.queryParam("email", email);
            }

            String name = nameEditText.getText().toString();
            if (name != null && name.length() > 0) {
                builder.queryParam("name", name);
            }

            builder.queryParam("id",restaurant.getRestaurantId());


            // Unlike the signed-in task, zero ratings are not raised to 1 here, so a slider left
            // at 0 is sent as 0.
            int overallRating = experienceSeekBar.getProgress();
            int tasteRating = foodTasteSeekBar.getProgress();
            int presentationRating = foodPresentationSeekBar.getProgress();
            int ambianceRating = ambianceSeekBar.getProgress();
            int serviceRating = serviceSeekBar.getProgress();

            builder.queryParam("overallRating", overallRating);
            builder.queryParam("tasteRating", tasteRating);
            builder.queryParam("presentationRating", presentationRating);
            builder.queryParam("ambianceRating", ambianceRating);
            builder.queryParam("serviceRating", serviceRating);

            String c = commentEditText.getText().toString();
            if (c != null && c.length() > 0) {  // comments are not required
                builder.queryParam("comments", c);
            }

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                // Same success rule as the other task: any non-null body means true, and an
                // exception or null body means false.
                FeedbackWrapper result = restTemplate.getForObject(builder.build().encode().toUri(), FeedbackWrapper.class);
                if (result != null) {
                    return true;
                }
            } catch (Exception e){
                System.out.println(e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) { progressDialog.dismiss();  }

            if (success) {
                Toast.makeText(context, "Thank You!  Your feedback was submitted.",Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.putExtra("result", success);
                setResult(RESULT_OK, intent);
                FeedbackActivity.this.finish();
            } else {
                Toast.makeText(context, "Your feedback could not be sent.  Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Gives each of the five sliders a listener that rewrites its label from the current progress.
     * fromUser is ignored, so setProgress calls also update the labels.
     */
    private void setupScoreTextViews() {
        experienceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The int is boxed because getScoreTextFromScore takes an Integer; it is never
                // null here.
                String scoreText = getScoreTextFromScore(new Integer(progress));
                experienceScoreTextView.setText(scoreText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        foodTasteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String scoreText = getScoreTextFromScore(new Integer(progress));
                foodScoreTextView.setText(scoreText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        foodPresentationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String scoreText = getScoreTextFromScore(new Integer(progress));
                foodPresentationScoreTextView.setText(scoreText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ambianceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String scoreText = getScoreTextFromScore(new Integer(progress));
                ambianceScoreTextView.setText(scoreText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        serviceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String scoreText = getScoreTextFromScore(new Integer(progress));
                serviceScoreTextView.setText(scoreText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Maps a score to a word in bands of 20: below 20 Poor, 20–39 Fair, 40–59 Average, 60–79 Good,
     * 80 and up Excellent. For example, 45 gives Average and 80 gives Excellent. A null score also
     * gives Average, and negative scores give Poor.
     */
    private String getScoreTextFromScore(Integer score) {
        String scoreText = "Average";

        if (score != null) {
            if (score.intValue() < 20) {
                scoreText = "Poor";
            } else if (score.intValue() >= 20 && score.intValue() < 40) {
                scoreText = "Fair";
            } else if (score.intValue() >= 40 && score.intValue() < 60) {
                scoreText = "Average";
            } else if (score.intValue() >= 60 && score.intValue() < 80) {
                scoreText = "Good";
            } else if (score.intValue() >= 80) {
                scoreText = "Excellent";
            }
        }

        return scoreText;
    }

    /**
     * Adds no menu items; returning true still lets the options menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
