package com.jalriren.tableup.services;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontService {

    /**
     * Keyed by asset path and kept for the life of the process, so each font file is read once.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    // Loads a font from the assets once and keeps it
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        // The lookup and put run under the class lock, because HashMap is not thread-safe.
        if (typeface == null) {
            // A missing asset throws here, and nothing is cached for it.
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }

    // Puts the typeface on the TextView, or on every TextView inside the view group
    public static void markAsIconContainer(View view, Typeface typeface) {
        // Group views are checked first. Views that are neither groups nor TextViews are left as
        // they are.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                markAsIconContainer(viewGroup.getChildAt(i), typeface);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }
}
