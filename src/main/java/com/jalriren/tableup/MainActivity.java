/*
 * Hosts the app's three main sections in one container view and routes the options menu among
 * them. Every section change goes through showSection, which builds the section's fragment from
 * its number and swaps it into the container after clearing the back stack. onSectionAttached
 * turns the same section numbers into action bar titles. The profile and help items do not change
 * sections: profile opens another screen and help opens a full-screen paged dialog.
 */
package com.jalriren.tableup;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.jalriren.tableup.adapters.HelpPagerAdapter;
import com.jalriren.tableup.fragments.HomeFragment;
import com.jalriren.tableup.fragments.RestaurantVisitListFragment;
import com.jalriren.tableup.fragments.RewardListFragment;
import com.jalriren.tableup.models.User;

public class MainActivity extends AppCompatActivity {

    /**
     * Section numbers passed to each fragment's newInstance; onSectionAttached maps these same
     * values to titles, so a new section needs a case in both showSection and onSectionAttached.
     */
    private static final int SECTION_HOME = 1;
    private static final int SECTION_VISITS = 2;
    private static final int SECTION_REWARDS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a fresh start; after recreation the fragment manager restores the previous
        // fragment itself, and replacing it here would throw that section away.
        if (savedInstanceState == null) {
            showSection(SECTION_HOME);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_home) {
            showSection(SECTION_HOME);
            return true;
        } else if (id == R.id.action_visits) {
            showSection(SECTION_VISITS);
            return true;
        } else if (id == R.id.action_rewards) {
            showSection(SECTION_REWARDS);
            return true;
        } else if (id == R.id.action_profile) {
            User user = User.getCurrentUser(this);
            // Signed in means a stored user with a non-null user id; without both, the login
            // screen opens instead of the profile.
            startActivity(new Intent(this, user != null && user.getUserId() != null ? ProfileActivity.class : LoginActivity.class));
            return true;
        } else if (id == R.id.action_help) {
            // Help is a pager backed by HelpPagerAdapter inside a full-screen dialog with no title
            // bar, so the current section fragment stays in place underneath.
            ViewPager helpPager = new ViewPager(this);
            helpPager.setAdapter(new HelpPagerAdapter(this));
            Dialog helpDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
            helpDialog.setContentView(helpPager);
            helpDialog.show();
            return true;
        }

        // Any other item id is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void showSection(int sectionNumber) {
        Fragment fragment;
        // Any number other than visits or rewards falls back to the home fragment, so an unknown
        // section shows home.
        if (sectionNumber == SECTION_VISITS) {
            fragment = RestaurantVisitListFragment.newInstance(sectionNumber);
        } else if (sectionNumber == SECTION_REWARDS) {
            fragment = RewardListFragment.newInstance(sectionNumber);
        } else {
            fragment = HomeFragment.newInstance(sectionNumber);
        }

        FragmentManager fragmentManager = getFragmentManager();
        // a section starts from its own root, without the screens pushed in another section
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The transaction is not added to the back stack, and the stack was just emptied, so Back
        // leaves the activity rather than returning to the previous section.
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    public void onSectionAttached(int number) {
        // Numbers with no case leave the title unchanged.
        switch (number) {
            case SECTION_HOME:
                setActionBarTitle("Home");
                break;
            case SECTION_VISITS:
                setActionBarTitle("My Visits");
                break;
            case SECTION_REWARDS:
                setActionBarTitle("My Rewards");
                break;
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
