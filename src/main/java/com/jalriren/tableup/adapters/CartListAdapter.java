/*
 * Renders cart rows that hold either TicketItem or Reward objects, choosing how to fill the views
 * by the item's exact runtime class. Ticket items show a name, a quantity, a US-dollar price and a
 * multi-line summary of their modifiers. For pizza items, modifiers are grouped under
 * half-of-pizza headings and may be prefixed with a whole-pizza marker. Reward rows reuse the same
 * views for the name, the description and an items-or-points requirement. All amounts are integer
 * cents, divided by 100 before currency formatting.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.MenuModifier;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketItemModifier;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartListAdapter extends ArrayAdapter {

    /**
     * Overwritten on every ticket-item bind, so it reflects only the most recently bound row.
     */
    private List<MenuModifier> theChosenModifiers;

    public CartListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CartListAdapter(Context context, int resource, List<Object> objects) {
        super(context, resource, objects);
    }

    /**
     * Maps each TicketItemModifier to its MenuModifier in list order; a null MenuModifier passes
     * through, and the loops in getView skip such entries.
     */
    public List<MenuModifier> getItemModifiersFromTicketItem(TicketItem ticketItem){
        List<MenuModifier> menuModifiers = new ArrayList<MenuModifier>();
        List<TicketItemModifier> ticketItemModifiers = ticketItem.getModifiers();
        for (TicketItemModifier ticketItemModifier: ticketItemModifiers) {
            menuModifiers.add(ticketItemModifier.getMenuModifier());
        }
        return menuModifiers;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_item, null);
        }

        Object p = getItem(position);

        TextView tt = (TextView) v.findViewById(R.id.menuItemName);
        TextView qt = (TextView) v.findViewById(R.id.menuItemQuantity);
        TextView pt = (TextView) v.findViewById(R.id.menuItemPrice);
        TextView mt = (TextView) v.findViewById(R.id.menuItemModifiers);
        // The exact class comparison means a subclass of TicketItem or Reward matches neither
        // branch. A row of any other type keeps whatever text its recycled view already held.
        if (p.getClass() == TicketItem.class) {
            TicketItem ticketItem = (TicketItem) p;
            if (ticketItem != null) {

                theChosenModifiers = getItemModifiersFromTicketItem(ticketItem);

                if (tt != null) {
                    tt.setText(ticketItem.getMenuItem().showItemName());
                }

                if (qt != null) {
                    // A quantity of 2 shows as "2x".
                    qt.setText(ticketItem.getQuantity() + "x");
                }

                String menuModifierPriceString, menuItemPriceString;
                String menuItemModifierNamesString = "";

                NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);

                // A missing price leaves the price view empty rather than showing zero.
                if (ticketItem.getMenuItem().getPrice() != null) {
                    menuItemPriceString = formatter.format((double) ticketItem.getMenuItem().getPrice().intValue() / 100);
                } else {
                    menuItemPriceString = "";
                }

                if (pt != null) {
                    pt.setText(menuItemPriceString);
                }

                // An item without modifiers clears the modifier view, so a recycled row does not
                // keep another item's modifiers.
                if (theChosenModifiers.size() > 0) {
                    if (ticketItem.getMenuItem().isPizza()) {
                        // Once any modifier is a whole-pizza modifier, this stays true for the
                        // rest of the loop, and every later write prefixes the summary with WHOLE
                        // PIZZA.
                        boolean wholePizza = false;
                        // Every line after the first starts with a newline. In this loop the
                        // counter also rises on null entries, so a null first entry makes the next
                        // line start with a newline too.
                        int menuModifierCount = 1;
                        for (MenuModifier m : theChosenModifiers) {
                            menuModifierPriceString = "";
                            String leftHalfText = "LEFT HALF";
                            String rightHalfText = "RIGHT HALF";
                            if (m != null) {
                                if (m.getPizzaType() == MenuModifier.PizzaType.PizzaWhole) {
                                    wholePizza = true;
                                }
                                // The price on a modifier line scales with quantity: 150 cents at
                                // quantity 3 gives 450, shown as $4.50.
                                if (ticketItem.getQuantity() > 1) {
                                    menuModifierPriceString = formatter.format((((double) m.getPrice() * ticketItem.getQuantity())) / 100);
                                } else {
                                    menuModifierPriceString = formatter.format((double) m.getPrice().intValue() / 100);
                                }
                                // The two branches differ only for modifiers with neither side
                                // flag: a positive price appends " - $x.xx" to the indented name,
                                // and zero or less shows the name alone. A side-flagged modifier
                                // renders only its LEFT HALF or RIGHT HALF heading, and the left
                                // flag is checked first.
                                if (m.getPrice() > 0) {
                                    if (m.isIsPizzaLeftSide()) {
                                        if (menuModifierCount > 1) {
                                            menuItemModifierNamesString += "\n" + leftHalfText;
                                        } else {
                                            menuItemModifierNamesString += leftHalfText;
                                        }
                                    } else if (m.isIsPizzaRightSide()) {
                                        if (menuModifierCount > 1) {
                                            menuItemModifierNamesString += "\n" + rightHalfText;
                                        } else {
                                            menuItemModifierNamesString += rightHalfText;
                                        }
                                    } else if (!m.isIsPizzaLeftSide() && !m.isIsPizzaRightSide()) {
                                        if (menuModifierCount > 1) {
                                            menuItemModifierNamesString += "\n     " + m.showItemName() + " - " + menuModifierPriceString;
                                        } else {
                                            menuItemModifierNamesString += "     " + m.showItemName() + " - " + menuModifierPriceString;
                                        }
                                    }
                                } else {
                                    if (m.isIsPizzaLeftSide()) {
                                        if (menuModifierCount > 1) {
                                            menuItemModifierNamesString += "\n" + leftHalfText;
                                        } else {
                                            menuItemModifierNamesString += leftHalfText;
                                        }
                                    } else if (m.isIsPizzaRightSide()) {
                                        if (menuModifierCount > 1) {
                                            menuItemModifierNamesString += "\n" + rightHalfText;
                                        } else {
                                            menuItemModifierNamesString += rightHalfText;
                                        }
                                    } else if (!m.isIsPizzaLeftSide() && !m.isIsPizzaRightSide()) {
                                        if (menuModifierCount > 1) {
                                            menuItemModifierNamesString += "\n     " + m.showItemName();
                                        } else {
                                            menuItemModifierNamesString += "     " + m.showItemName();
                                        }
                                    }
                                }
                            }
                            // The view is rewritten on each pass, so after the last modifier it
                            // holds the full summary, with WHOLE PIZZA on its own first line if
                            // any whole-pizza modifier was seen.
                            if (wholePizza) {
                                mt.setText("WHOLE PIZZA" + "\n" + menuItemModifierNamesString);
                            } else {
                                mt.setText(menuItemModifierNamesString);
                            }
                            menuModifierCount++;
                        }
                    } else {
                        // Non-pizza modifiers are listed one per line, for example "+Extra -
                        // $1.50", then a newline and "+Other - $0.75". Here the counter rises only
                        // for non-null entries.
                        int menuModifierCount = 1;
                        for (MenuModifier m : theChosenModifiers) {
                            menuModifierPriceString = "";
                            if (m != null) {
                                if (ticketItem.getQuantity() > 1) {
                                    menuModifierPriceString = formatter.format((((double) m.getPrice() * ticketItem.getQuantity())) / 100);
                                } else {
                                    menuModifierPriceString = formatter.format((double) m.getPrice().intValue() / 100);
                                }
                                if (menuModifierCount > 1) {
                                    menuItemModifierNamesString += "\n" + "+" + m.showItemName() + " - " + menuModifierPriceString;
                                } else {
                                    menuItemModifierNamesString += "+" + m.showItemName() + " - " + menuModifierPriceString;
                                }
                                mt.setText(menuItemModifierNamesString);
                                menuModifierCount++;
                            }
                        }
                    }
                } else {
                    mt.setText(null);
                }
            }
        } else if (p.getClass() == Reward.class) {
            Reward reward = (Reward) p;
            if (reward != null) {
                tt.setText(reward.getName());
                // The quantity view is cleared so that a recycled ticket row's "2x" does not
                // remain.
                qt.setText("");
                mt.setText(reward.getDescription());
                String pointsText;
                // With at least one milestone, the requirement is the first milestone's item count
                // ("5 items"); otherwise it is the reward's points ("100 points").
                pointsText = ((reward.getRewardMilestones() != null) && (reward.getRewardMilestones().size() > 0)) ? reward.getRewardMilestones().get(0).getNumberOfItems().toString() + " items" : reward.getPoints().toString() + " points";
                // When there are milestones and the points are also positive, both are shown: 5
                // items and 100 points give "5 items or 100 points". Otherwise the previous text
                // stands.
                pointsText = ((reward.getRewardMilestones() != null) && (reward.getRewardMilestones().size() > 0) && ((reward.getPoints() != null) && (reward.getPoints() > 0))) ? reward.getRewardMilestones().get(0).getNumberOfItems().toString() + " items or " + reward.getPoints().toString() + " points" : pointsText;
                pt.setText(pointsText);
            }
        }
        return v;
    }
}
