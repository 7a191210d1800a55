/*
 * Supplies the pages of a swipeable help screen. Each page is inflated from one layout and filled
 * with an image, title and text chosen by its position, plus buttons that open web help in a
 * browser. The page count comes from a string resource, so that resource and the position branches
 * in instantiateItem have to agree. Each page view is its own key: instantiateItem adds and
 * returns it, isViewFromObject compares by identity, and destroyItem removes it. The context must
 * be an Activity, because inflation goes through its layout inflater.
 */
package com.jalriren.tableup.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriren.tableup.ApplicationSettings;
import com.jalriren.tableup.R;

public class HelpPagerAdapter extends PagerAdapter {

    /**
     * Used for resources and settings lookups and to start the browser activities; it is cast to
     * Activity when inflating.
     */
    private Context context;

    public HelpPagerAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        // The resource holds the count as text, so it is parsed here; a value such as "4" gives
        // four pages, and a non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(context.getString(R.string.number_help_screens));
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        // attachToRoot is false so inflate returns the page itself rather than the container; the
        // page is added by hand further down and then returned as its key.
        View layout = inflater.inflate(R.layout.help_page_layout, collection, false);
        TextView tx = (TextView) layout.findViewById(R.id.helpTitleTextView);
        TextView text = (TextView) layout.findViewById(R.id.helpTextView);
        ImageView image = (ImageView) layout.findViewById(R.id.imageView);
        Button okButton = (Button) layout.findViewById(R.id.helpButton);
        final Button otherButton = (Button) layout.findViewById(R.id.otherButton);
        // Hidden by default; it is shown only when settings provide a non-empty button title.
        otherButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // First tries to launch one named browser activity directly with the help
                    // address. If that component is not installed, startActivity throws
                    // ActivityNotFoundException and the catch falls back to a plain ACTION_VIEW
                    // intent that the system resolves to any handler.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setData(Uri.parse("https://helpdesk.example/hc/en-us/categories/202650907-Android-Guest-Apps"));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/hc/en-us/categories/202650907-Android-Guest-Apps"));
                    context.startActivity(i);
                }
            }
        });

        // A null or empty title keeps the extra button hidden, though its click listener is still
        // attached below.
        if (ApplicationSettings.getInstance(context).getHelpButtonTitle() != null && ApplicationSettings.getInstance(context).getHelpButtonTitle().length() > 0) {
            otherButton.setVisibility(View.VISIBLE);
            otherButton.setText(ApplicationSettings.getInstance(context).getHelpButtonTitle());
        }
        otherButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The URL is read from settings when the button is clicked, not when the page
                    // is built, so it reflects the setting at click time.
                    intent.setData(Uri.parse(ApplicationSettings.getInstance(context).getHelpButtonURL()));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationSettings.getInstance(context).getHelpButtonURL()));
                    context.startActivity(i);
                }
            }
        });

        // Positions 0 to 3 each get their own image, title and text; any higher position, if the
        // count resource exceeds four, keeps the layout's defaults.
        if (position == 0) {
            image.setImageResource(R.drawable.helpone);
            tx.setText(R.string.help_title1);
            text.setText(R.string.help_text1);
        } else if (position == 1) {
            image.setImageResource(R.drawable.helptwo);
            tx.setText(R.string.help_title2);
            text.setText(R.string.help_text2);
        } else if (position == 2) {
            image.setImageResource(R.drawable.helpthree);
            tx.setText(R.string.help_title3);
            text.setText(R.string.help_text3);
        } else if (position == 3) {
            image.setImageResource(R.drawable.helpfour);
            tx.setText(R.string.help_title4);
            text.setText(R.string.help_text4);
        }

        // The pager expects instantiateItem to add the view to the container itself.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because each page view is its own key.
        return view == object;
    }

}
