/*
 * Draws each topping as a row with its name, its price and left, right and whole pizza buttons,
 * and keeps the caller's list of chosen toppings in step with taps on those buttons. getView first
 * resets a row to the unselected images and to the visibility of the listed item. Any chosen entry
 * with the same name then marks its placement and decides visibility. The three placement
 * listeners share one rule: a tap replaces the other placements of that topping name with the
 * tapped one, and isModfierInSelected keeps the new entry from being added twice. Each tap edits
 * the shared list and calls notifyDataSetChanged, so every row redraws from it.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.MenuModifier;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PizzaToppingListAdapter extends ArrayAdapter {

    /**
     * Stays -1 until a caller sets it through setSelectedIndex; getView draws rows without it.
     */
    private int selectedIndex = -1;
    private Context context;


    /**
     * Holds the caller's own list object, not a copy, so every add and remove done by the tap
     * listeners is seen by whoever passed it in.
     */
    ArrayList<MenuModifier> theChosenModifiers;


    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Passes only the row layout to ArrayAdapter; context and theChosenModifiers are left unset,
     * so only the four-argument constructor supplies a chosen list.
     */
    public PizzaToppingListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * items become the rows; theChosenModifiers holds the picked toppings with their placement and
     * is matched to rows by name.
     */
    public PizzaToppingListAdapter(Context context, int resource, List<MenuModifier> items, ArrayList<MenuModifier> theChosenModifiers) {
        super(context, resource, items);
        this.context = context;
        this.theChosenModifiers = theChosenModifiers;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever the last call drew, so every image and visibility below
        // has to be set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.pizza_list_item, parent, false);
        }


        final MenuModifier menuModifier = (MenuModifier) getItem(position);


        // A null item returns the reused row as it was last drawn.
        if (menuModifier != null) {
            //initialize the UI
            TextView modifierNameLabel = (TextView) convertView.findViewById(R.id.modifierNameLabel);
            TextView modifierPriceLabel = (TextView) convertView.findViewById(R.id.modifierPriceLabel);
            TextView removeTextView = (TextView) convertView.findViewById(R.id.removeTextView);

            final ImageView leftPizzaImageView = (ImageView) convertView.findViewById(R.id.leftPizzaImageView);
            final ImageView rightPizzaImageView = (ImageView) convertView.findViewById(R.id.rightPizzaImageView);
            final ImageView wholePizzaImageView = (ImageView) convertView.findViewById(R.id.wholePizzaImageView);

            // A recycled row can still show another topping's selected halves, so all three
            // buttons start unselected before the chosen list is applied.
            leftPizzaImageView.setImageResource(R.drawable.left_pizza_unselected);
            rightPizzaImageView.setImageResource(R.drawable.right_pizza_unselected);
            wholePizzaImageView.setImageResource(R.drawable.whole_pizza_unselected);

            if (modifierNameLabel != null) {
                modifierNameLabel.setText(menuModifier.showItemName());
            }

            if (modifierPriceLabel != null) {
                // The price is held in cents: 150 becomes 1.5 and is shown as $1.50 in US format,
                // while a price of zero or less leaves the label empty.
                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                String priceString = formatter.format((double) menuModifier.getPrice()/100.0);
                if (menuModifier.getPrice() > 0){
                    modifierPriceLabel.setText(priceString);
                } else {
                    modifierPriceLabel.setText("");
                }
            }

            // Visibility first follows the listed item; the remove label sets this flag false on
            // that item, which hides its remove label and buttons unless a chosen entry of the
            // same name shows them again.
            if (menuModifier.isToppingShown()) {
                removeTextView.setVisibility(View.VISIBLE);
                leftPizzaImageView.setVisibility(View.VISIBLE);
                rightPizzaImageView.setVisibility(View.VISIBLE);
                wholePizzaImageView.setVisibility(View.VISIBLE);

            } else {
                removeTextView.setVisibility(View.GONE);
                leftPizzaImageView.setVisibility(View.GONE);
                rightPizzaImageView.setVisibility(View.GONE);
                wholePizzaImageView.setVisibility(View.GONE);
            }


            // Every chosen entry whose name matches the row marks its own placement as selected
            // and overrides visibility with its own flag; entries made by the buttons always have
            // that flag set, so a chosen topping keeps its controls shown.
            if (theChosenModifiers.size() > 0) {
                for (MenuModifier modifier : theChosenModifiers) {
                    if (modifier != null && menuModifier.getName().equals(modifier.getName())) {
                        if (modifier.getPizzaType() == (MenuModifier.PizzaType.PizzaLeft)) {
                            leftPizzaImageView.setImageResource(R.drawable.left_pizza_selected);
                        } else if (modifier.getPizzaType() == (MenuModifier.PizzaType.PizzaWhole)) {
                            wholePizzaImageView.setImageResource(R.drawable.whole_pizza_selected);
                        } else if (modifier.getPizzaType() == (MenuModifier.PizzaType.PizzaRight)) {
                            rightPizzaImageView.setImageResource(R.drawable.right_pizza_selected);
                        }
                        if (modifier.isToppingShown()) {
                            removeTextView.setVisibility(View.VISIBLE);
                            leftPizzaImageView.setVisibility(View.VISIBLE);
                            rightPizzaImageView.setVisibility(View.VISIBLE);
                            wholePizzaImageView.setVisibility(View.VISIBLE);

                        } else {
                            removeTextView.setVisibility(View.GONE);
                            leftPizzaImageView.setVisibility(View.GONE);
                            rightPizzaImageView.setVisibility(View.GONE);
                            wholePizzaImageView.setVisibility(View.GONE);
                        }
                    }
                }

            }
            // the pizza buttons' row, with their words, shows only with them
            ((View) leftPizzaImageView.getParent()).setVisibility(leftPizzaImageView.getVisibility());


            // Remove clears the topping entirely: every chosen entry with this name is dropped,
            // whatever its placement.
            removeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<MenuModifier> toRemove = new ArrayList<MenuModifier>();
                    // Changes the listed item itself, so the row stays hidden after the redraw.
                    menuModifier.setToppingShown(false);
                    for (MenuModifier modifier : theChosenModifiers) {
                        if (modifier != null && modifier.getName().equals(menuModifier.getName())) {
                            toRemove.add(modifier);
                        }
                    }

                    // Matches are collected first and removed after the loop, because removing
                    // from the list while the for-each loop walks it would throw
                    // ConcurrentModificationException.
                    theChosenModifiers.removeAll(toRemove);

                    notifyDataSetChanged();

                }
            });

            // Left, right and whole taps run the same steps and differ only in the PizzaType given
            // to the new entry.
            leftPizzaImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A fresh entry copies the row item's fields with the tapped placement, so the
                    // listed item itself is never put into the chosen list.
                    MenuModifier newModifier = new MenuModifier(menuModifier.getName(), menuModifier.getResourceId(), menuModifier.getPrice(), menuModifier.getDisplayName(), menuModifier.isIsPizzaLeftSide(), menuModifier.isIsPizzaRightSide(), MenuModifier.PizzaType.PizzaLeft);
                    newModifier.setToppingShown(true);

                    List<MenuModifier> modifierToRemove = new ArrayList<MenuModifier>();
                    List<MenuModifier> modifierToAdd = new ArrayList<MenuModifier>();

                    // An empty chosen list takes the new entry directly, since the loop below has
                    // no elements to visit and would add nothing.
                    if (theChosenModifiers.size() > 0) {
                        for (MenuModifier selected_modifier : theChosenModifiers) {
                            // The placement already chosen is skipped and stays, so a second tap
                            // on a selected half does not clear it.
                            if (selected_modifier != null && selected_modifier.getName().equals(newModifier.getName()) && selected_modifier.getPizzaType() == newModifier.getPizzaType()) {
                                continue;
                            }

                            // Same name but another placement is queued for removal, so choosing
                            // left on a topping that was whole leaves only the left entry.
                            if (selected_modifier != null && selected_modifier.getName().equals(newModifier.getName())) {
                                modifierToRemove.add(selected_modifier);
                            }
                            // The new entry is queued at most once, and only if no entry with the
                            // same resource id and placement is already chosen. Example with
                            // distinct resource ids: chosen holds Pepperoni whole and Olive left;
                            // tapping left on Pepperoni queues Pepperoni whole for removal and
                            // Pepperoni left for adding on the first pass, the Olive pass finds it
                            // already queued, and the list ends as Olive left and Pepperoni left.
                            if(!isModfierInSelected(theChosenModifiers,newModifier)) {
                                if (!isModfierInSelected(modifierToRemove,newModifier)) {
                                    if (!isModfierInSelected(modifierToAdd,newModifier)) {
                                        modifierToAdd.add(newModifier);
                                    }
                                }
                            }

                        }
                    } else {
                        theChosenModifiers.add(newModifier);
                    }

                    // Both edits wait until the loop ends, for the same
                    // ConcurrentModificationException reason as in remove, and the redraw then
                    // rebuilds every row from the edited list.
                    theChosenModifiers.removeAll(modifierToRemove);
                    theChosenModifiers.addAll(modifierToAdd);
                    notifyDataSetChanged();

                }
            });

            // Same steps as the left button, with PizzaRight as the placement.
            rightPizzaImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MenuModifier newModifier = new MenuModifier(menuModifier.getName(), menuModifier.getResourceId(), menuModifier.getPrice(), menuModifier.getDisplayName(), menuModifier.isIsPizzaLeftSide(), menuModifier.isIsPizzaRightSide(), MenuModifier.PizzaType.PizzaRight);
                    newModifier.setToppingShown(true);

                    List<MenuModifier> modifierToRemove = new ArrayList<MenuModifier>();
                    List<MenuModifier> modifierToAdd = new ArrayList<MenuModifier>();
                    if (theChosenModifiers.size() > 0) {
                        for (MenuModifier selected_modifier : theChosenModifiers) {
                            if (selected_modifier != null && selected_modifier.getName().equals(newModifier.getName()) && selected_modifier.getPizzaType() == newModifier.getPizzaType()) {
                                continue;
                            }


                            if (selected_modifier != null && selected_modifier.getName().equals(newModifier.getName())) {
                                modifierToRemove.add(selected_modifier);
                            }

                            if(!isModfierInSelected(theChosenModifiers,newModifier)) {
                                if (!isModfierInSelected(modifierToRemove,newModifier)) {
                                    if (!isModfierInSelected(modifierToAdd,newModifier)) {
                                        modifierToAdd.add(newModifier);
                                    }
                                }
                            }

                        }
                    } else {
                        theChosenModifiers.add(newModifier);
                    }

                    theChosenModifiers.removeAll(modifierToRemove);
                    theChosenModifiers.addAll(modifierToAdd);
                    notifyDataSetChanged();

                }
            });

            // Same steps with PizzaWhole; after a tap, the tapped placement is the only one left
            // in the chosen list for that topping name.
            wholePizzaImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MenuModifier newModifier = new MenuModifier(menuModifier.getName(), menuModifier.getResourceId(), menuModifier.getPrice(), menuModifier.getDisplayName(), menuModifier.isIsPizzaLeftSide(), menuModifier.isIsPizzaRightSide(), MenuModifier.PizzaType.PizzaWhole);
                    newModifier.setToppingShown(true);

                    List<MenuModifier> modifierToRemove = new ArrayList<MenuModifier>();
                    List<MenuModifier> modifierToAdd = new ArrayList<MenuModifier>();
                    if (theChosenModifiers.size() > 0) {
                        for (MenuModifier selected_modifier : theChosenModifiers) {
                            if (selected_modifier != null && selected_modifier.getName().equals(newModifier.getName()) && selected_modifier.getPizzaType() == newModifier.getPizzaType()) {
                                continue;
                            }


                            if (selected_modifier != null && selected_modifier.getName().equals(newModifier.getName())) {
                                modifierToRemove.add(selected_modifier);
                            }

                            if(!isModfierInSelected(theChosenModifiers,newModifier)) {
                                if (!isModfierInSelected(modifierToRemove,newModifier)) {
                                    if (!isModfierInSelected(modifierToAdd,newModifier)) {
                                        modifierToAdd.add(newModifier);
                                    }
                                }
                            }

                        }

                    } else {
                        theChosenModifiers.add(newModifier);
                    }

                    theChosenModifiers.removeAll(modifierToRemove);
                    theChosenModifiers.addAll(modifierToAdd);
                    notifyDataSetChanged();


                }
            });


        }


        return convertView;
    }


    /**
     * Tells whether the list already holds an entry with the same placement and an equal resource
     * id; names are not compared, the search stops at the first match, and an empty list gives
     * false.
     */
    boolean isModfierInSelected(List<MenuModifier> modifiersInSelected,MenuModifier modifierToCompare){
        boolean isModifierAlreadyInList = false;
        for (MenuModifier modifier:modifiersInSelected){
            if(modifierToCompare.getPizzaType()== modifier.getPizzaType() && modifierToCompare.getResourceId().equals(modifier.getResourceId()) ){
                isModifierAlreadyInList = true;
                break;
            }
        }
        return isModifierAlreadyInList;
    }




}
