/*
 * Renders each row of a payment-method list, choosing what to show from the menu's payment flags,
 * the current user's cards and the cash choice given at construction. getView first hides all four
 * row views, then takes one of four branches: cards only, cash only, both allowed (split by
 * cashSelected), or a fallback when the menu is null or allows neither. In the card branches a
 * one-time card on the current user takes precedence over the row's own saved card, so every row
 * then shows that same one-time card. The cash branches pick their message from whether the
 * current ticket has a table resource id. getView never reads selectedIndex; it is only stored and
 * returned.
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
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserCreditCard;

import java.util.List;

public class SelectedPaymentListAdapter extends ArrayAdapter {

    //define our member vars
    private int selectedIndex = -1;
    /**
     * The credit-card and cash flags of this menu pick the branch in getView. When it is null,
     * every row goes to the fallback branch.
     */
    private POSMenu posMenu;
    /**
     * Read only when the menu allows both cards and cash: true shows the cash message and false
     * shows card details. It is unboxed there, so it must be non-null in that case.
     */
    private Boolean cashSelected;

    /**
     * Getters/Setters
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Initializer
     */
    public SelectedPaymentListAdapter(Context context, int textViewResourceId) {
        // This constructor leaves posMenu and cashSelected unset and supplies no items, so any
        // rows would take the fallback branch.
        super(context, textViewResourceId);
    }

    public SelectedPaymentListAdapter(Context context, int textViewResourceId, POSMenu menu, List<UserCreditCard> objects, Boolean cashSelected) {
        // This list backs the adapter, and getView casts each element from getItem(position) to
        // UserCreditCard.
        super(context, textViewResourceId, objects);

        posMenu = menu;
        this.cashSelected = cashSelected;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Called as the system lays out each list item for the adapter
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. Inflating against parent with attachToRoot
        // false applies the parent's layout params without adding the row to it.
        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.selected_payment_list_item, parent, false);
        }
        ImageView imgCard = (ImageView)view.findViewById(R.id.creditCardImageView);
        TextView cardNum = (TextView)view.findViewById(R.id.cardNumberTextView);
        TextView expDate = (TextView)view.findViewById(R.id.expDateTextView);
        TextView payInfoLabel = (TextView)view.findViewById(R.id.paymentInfoRequiredTextView);
        // A recycled row keeps the visibility from its last bind, so every view is hidden first
        // and each branch then reveals only what it needs.
        imgCard.setVisibility(View.INVISIBLE);
        cardNum.setVisibility(View.INVISIBLE);
        expDate.setVisibility(View.INVISIBLE);
        payInfoLabel.setVisibility(View.INVISIBLE);

        // Fetched up front but read only in the branches that show saved cards. The one-time-card
        // paths ignore it.
        UserCreditCard item = (UserCreditCard)getItem(position);
        // Cards-only menu. The checks run in order: a one-time card first, then saved cards, and
        // otherwise only the payment-info label is shown. That last case does not set the label's
        // text here.
        if (posMenu != null && posMenu.getAllowCreditcards() == true && posMenu.getAllowCash() == false) {
            if (User.getCurrentUser(getContext()).getOneTimeCreditCard() != null) {
                imgCard.setVisibility(View.VISIBLE);
                cardNum.setVisibility(View.VISIBLE);
                expDate.setVisibility(View.VISIBLE);

                // Only the last four digits are shown, e.g. "xxxx - 1234".
                cardNum.setText("xxxx - " + User.getCurrentUser(getContext()).getOneTimeCreditCard().getLastFourDigits());
                String cardType = User.getCurrentUser(getContext()).getOneTimeCreditCard().getCardType();
                // Card type strings are matched case-sensitively to drawables. Any other type
                // leaves the image from the layout or the previous bind unchanged.
                if (cardType.equals("visa")) {
                    imgCard.setImageResource(R.drawable.visa_curved);
                }
                else if (cardType.equals("master")) {
                    imgCard.setImageResource(R.drawable.mastercard_curved);
                }
                else if (cardType.equals("american_express")) {
                    imgCard.setImageResource(R.drawable.american_express_curved);
                }
                else if (cardType.equals("discover")) {
                    imgCard.setImageResource(R.drawable.discover_curved);
                }
                // Month and year are joined with a slash exactly as the getters return them.
                expDate.setText(User.getCurrentUser(getContext()).getOneTimeCreditCard().getMonth() + "/" + User.getCurrentUser(getContext()).getOneTimeCreditCard().getYear());
            }
            else if (User.getCurrentUser(getContext()).getUserCreditCards().size() > 0) {
                imgCard.setVisibility(View.VISIBLE);
                cardNum.setVisibility(View.VISIBLE);
                expDate.setVisibility(View.VISIBLE);

                cardNum.setText("xxxx - " + item.getLastFourDigits());
                String cardType = item.getCardType();
                if (cardType.equals("visa")) {
                    imgCard.setImageResource(R.drawable.visa_curved);
                }
                else if (cardType.equals("master")) {
                    imgCard.setImageResource(R.drawable.mastercard_curved);
                }
                else if (cardType.equals("american_express")) {
                    imgCard.setImageResource(R.drawable.american_express_curved);
                }
                else if (cardType.equals("discover")) {
                    imgCard.setImageResource(R.drawable.discover_curved);
                }
                expDate.setText(item.getMonth() + "/" + item.getYear());
            }
            else {
                // With no card to show, only the label stays visible.
                imgCard.setVisibility(View.INVISIBLE);
                cardNum.setVisibility(View.INVISIBLE);
                expDate.setVisibility(View.INVISIBLE);
                payInfoLabel.setVisibility(View.VISIBLE);
            }
        }
        else if (posMenu != null && posMenu.getAllowCreditcards() == false && posMenu.getAllowCash() == true) {
            //cash only
            imgCard.setVisibility(View.INVISIBLE);
            cardNum.setVisibility(View.INVISIBLE);
            expDate.setVisibility(View.INVISIBLE);
            payInfoLabel.setVisibility(View.VISIBLE);

            // A non-null, non-empty table resource id on the current ticket selects the
            // collect-at-table message. A null or empty id gives the pick-up message.
            if (User.getCurrentUser(getContext()).getCurrentTicket().getPosTableResourceId() != null && User.getCurrentUser(getContext()).getCurrentTicket().getPosTableResourceId().length() > 0) {
                payInfoLabel.setText("Someone will be over to collect payment.");
            }
            else {
                payInfoLabel.setText("You will pay for this order when you pick it up at the restaurant.");
            }
        }
        else if (posMenu != null && posMenu.getAllowCreditcards() == true && posMenu.getAllowCash() == true) {
            //allow both.  check if cash is selected first
            if (cashSelected) {
                //show cash option
                imgCard.setVisibility(View.INVISIBLE);
                // Cash chosen on a menu that allows both: same hiding and the same ticket check as
                // the cash-only branch.
                cardNum.setVisibility(View.INVISIBLE);
                expDate.setVisibility(View.INVISIBLE);
                payInfoLabel.setVisibility(View.VISIBLE);

                if (User.getCurrentUser(getContext()).getCurrentTicket().getPosTableResourceId() != null && User.getCurrentUser(getContext()).getCurrentTicket().getPosTableResourceId().length() > 0) {
                    payInfoLabel.setText("Someone will be over to collect payment.");
                }
                else {
                    payInfoLabel.setText("You will pay for this order when you pick it up at the restaurant.");
                }
            }
            else {
                //show credit card option
                if (User.getCurrentUser(getContext()).getOneTimeCreditCard() != null) {
                    // Card chosen on a menu that allows both: repeats the cards-only order of a
                    // one-time card, then saved cards, then the bare label.
                    imgCard.setVisibility(View.VISIBLE);
                    cardNum.setVisibility(View.VISIBLE);
                    expDate.setVisibility(View.VISIBLE);

                    cardNum.setText("xxxx - " + User.getCurrentUser(getContext()).getOneTimeCreditCard().getLastFourDigits());
                    String cardType = User.getCurrentUser(getContext()).getOneTimeCreditCard().getCardType();
                    if (cardType.equals("visa")) {
                        imgCard.setImageResource(R.drawable.visa_curved);
                    }
                    else if (cardType.equals("master")) {
                        imgCard.setImageResource(R.drawable.mastercard_curved);
                    }
                    else if (cardType.equals("american_express")) {
                        imgCard.setImageResource(R.drawable.american_express_curved);
                    }
                    else if (cardType.equals("discover")) {
                        imgCard.setImageResource(R.drawable.discover_curved);
                    }
                    expDate.setText(User.getCurrentUser(getContext()).getOneTimeCreditCard().getMonth() + "/" + User.getCurrentUser(getContext()).getOneTimeCreditCard().getYear());
                }
                else if (User.getCurrentUser(getContext()).getUserCreditCards().size() > 0) {
                    imgCard.setVisibility(View.VISIBLE);
                    cardNum.setVisibility(View.VISIBLE);
                    expDate.setVisibility(View.VISIBLE);

                    cardNum.setText("xxxx - " + item.getLastFourDigits());
                    String cardType = item.getCardType();
                    if (cardType.equals("visa")) {
                        imgCard.setImageResource(R.drawable.visa_curved);
                    }
                    else if (cardType.equals("master")) {
                        imgCard.setImageResource(R.drawable.mastercard_curved);
                    }
                    else if (cardType.equals("american_express")) {
                        imgCard.setImageResource(R.drawable.american_express_curved);
                    }
                    else if (cardType.equals("discover")) {
                        imgCard.setImageResource(R.drawable.discover_curved);
                    }
                    expDate.setText(item.getMonth() + "/" + item.getYear());
                }
                else {
                    imgCard.setVisibility(View.INVISIBLE);
                    cardNum.setVisibility(View.INVISIBLE);
                    expDate.setVisibility(View.INVISIBLE);
                    payInfoLabel.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // Fallback for a null menu or one allowing neither method. The one-time card is not
            // considered here, and the user and card list are null-checked before the size is
            // read.
            if (User.getCurrentUser(getContext()) != null && User.getCurrentUser(getContext()).getUserCreditCards() != null && User.getCurrentUser(getContext()).getUserCreditCards().size() > 0) {
                imgCard.setVisibility(View.VISIBLE);
                cardNum.setVisibility(View.VISIBLE);
                expDate.setVisibility(View.VISIBLE);

                cardNum.setText("xxxx - " + item.getLastFourDigits());
                String cardType = item.getCardType();
                if (cardType.equals("visa")) {
                    imgCard.setImageResource(R.drawable.visa_curved);
                }
                else if (cardType.equals("master")) {
                    imgCard.setImageResource(R.drawable.mastercard_curved);
                }
                else if (cardType.equals("american_express")) {
                    imgCard.setImageResource(R.drawable.american_express_curved);
                }
                else if (cardType.equals("discover")) {
                    imgCard.setImageResource(R.drawable.discover_curved);
                }
                expDate.setText(item.getMonth() + "/" + item.getYear());
            }
            else {
                imgCard.setVisibility(View.INVISIBLE);
                cardNum.setVisibility(View.INVISIBLE);
                expDate.setVisibility(View.INVISIBLE);
                payInfoLabel.setVisibility(View.VISIBLE);
            }
        }

        // The same row view is returned whether it was inflated or recycled.
        return view;
    }
}
