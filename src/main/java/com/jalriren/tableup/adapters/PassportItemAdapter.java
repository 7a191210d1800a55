/*
 * Shows the rows of a passport card, each with a name and a circular button that carries a claim
 * count. The list mixes four item kinds. Menu items and menu item groups get their counts from the
 * card's claimed lists, while claimed items and claimed groups carry their own counts. getView
 * branches on the item's exact class.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.ClaimedPassportItem;
import com.jalriren.tableup.models.ClaimedPassportItemGroup;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.PassportCard;

import java.util.List;

public class PassportItemAdapter extends ArrayAdapter {

    private int selectedIndex = -1;

    /**
     * May be null; then menu items and groups are shown by name with no count.
     */
    private PassportCard passportCard;
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PassportItemAdapter(Context context, int resource) {
        super(context, resource);
    }

    public PassportItemAdapter(Context context, int resource, PassportCard passportCard, List<Object> objects) {
        super(context, resource, objects);
        this.passportCard = passportCard;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.passportcard_list_item, parent, false);
        }

        Object item = getItem(position);

        if (item != null) {
            TextView nameTextView = (TextView) convertView.findViewById(R.id.itemNameTextView);
            Button claimBtn = (Button)convertView.findViewById(R.id.claimCircleButton);
            // Hidden first because rows are recycled; it is shown again only when a count is found
            // for this item.
            claimBtn.setVisibility(View.INVISIBLE);
            // The class test is exact, so a subclass matches no branch and its row gets only the
            // hidden button.
            if(item.getClass() == CGMenuItem.class) {
                CGMenuItem menuItem = (CGMenuItem)item;
                nameTextView.setText(menuItem.showItemName());
                if(passportCard != null){
                    // Matches by menu item id. If the card lists the same item more than once, the
                    // last match's count is shown; for example, a matching entry with 3 claims
                    // shows "3".
                    for(ClaimedPassportItem cpi: passportCard.getClaimedItems()){
                        if(menuItem.getMenuItemId().intValue() == cpi.getMenuItem().getMenuItemId().intValue()) {
                            claimBtn.setVisibility(View.VISIBLE);
                            claimBtn.setText(Integer.toString(cpi.getNumberOfClaims()));
                        }
                    }
                }
            } else if (item.getClass() == MenuItemGroup.class){
                MenuItemGroup mig = (MenuItemGroup)item;
                nameTextView.setText(mig.getName());
                if(passportCard != null){
                    // The same lookup for groups, keyed by menu item group id.
                    for(ClaimedPassportItemGroup cpig: passportCard.getClaimedMenuItemGroups()){
                        if(mig.getMenuItemGroupId().intValue() == cpig.getMenuItemGroup().getMenuItemGroupId().intValue()) {
                            claimBtn.setVisibility(View.VISIBLE);
                            claimBtn.setText(Integer.toString(cpig.getNumberOfClaims()));
                        }
                    }
                }
            } else if (item.getClass() == ClaimedPassportItem.class){
                // Claimed entries always show their own count without consulting the card.
                ClaimedPassportItem cpi = (ClaimedPassportItem)item;
                nameTextView.setText(cpi.getMenuItem().getName());
                claimBtn.setVisibility(View.VISIBLE);
                claimBtn.setText(Integer.toString(cpi.getNumberOfClaims()));
            } else if (item.getClass() == ClaimedPassportItemGroup.class){
                ClaimedPassportItemGroup cpig = (ClaimedPassportItemGroup)item;
                nameTextView.setText(cpig.getMenuItemGroup().getName());
                claimBtn.setVisibility(View.VISIBLE);
                claimBtn.setText(Integer.toString(cpig.getNumberOfClaims()));
            }
        }
        return convertView;
    }
}
