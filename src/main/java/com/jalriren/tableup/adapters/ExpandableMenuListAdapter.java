/*
 * Supplies an expandable menu in which each group is a MenuCategory and its children come from the
 * map entry keyed by that category's name. Children may be CGMenuItem, MenuItemGroup or Reward
 * objects. getChildType sorts menu items into image and no-image rows, and getChildView picks a
 * layout and fills it according to the child's exact class. The category list and the map are kept
 * as given, so every category name needs a map entry; otherwise getChild and getChildrenCount hit
 * a null list.
 */
package com.jalriren.tableup.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.R;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuCategory;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardMilestone;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExpandableMenuListAdapter extends BaseExpandableListAdapter {

    /**
     * View types 1 and 2 mark menu items with and without an image; every other child reports type
     * 0.
     */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_NO_IMAGE = 2;

    private Activity context;
    private List<MenuCategory> menuCategories;
    private Map<String, List<Object>> menuItems;

    public ExpandableMenuListAdapter(Activity context, List<MenuCategory> menuCategories,
                                     Map<String, List<Object>> menuItems) {
        this.context = context;
        this.menuCategories = menuCategories;
        this.menuItems = menuItems;
    }

    public Object getChild(int groupPosition, int childPosition) {
        MenuCategory menuCategory = this.menuCategories.get(groupPosition);
        // The child list is looked up by category name, so two categories with the same name share
        // one list.
        return this.menuItems.get(menuCategory.getName()).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within the group, so children in different groups can share an id.
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        final Object childItem = getChild(groupPosition, childPosition);
        int childType = 0;

        // Only an exact CGMenuItem gets type 1 or 2; a menu item whose image URL is null or empty
        // gets type 2.
        if (childItem.getClass() == CGMenuItem.class) {
            CGMenuItem menuItem = (CGMenuItem) childItem;

            if (menuItem != null) {
                if ((menuItem.getProfileImageURL() != null) && (menuItem.getProfileImageURL().length() > 0)) {
                    //there is an image
                    childType = TYPE_IMAGE;
                } else {
                    childType = TYPE_NO_IMAGE;
                }
            }
        }

        return childType;
    }

    @Override
    public int getChildTypeCount() {
        // Three types cover the values 0, 1 and 2, so the list keeps a separate pool of recycled
        // views for each.
        return 3;
    }

    public View getChildView(int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

        final Object childItem = getChild(groupPosition, childPosition);
        int childType = getChildType(groupPosition, childPosition);
        LayoutInflater inflator = this.context.getLayoutInflater();

        // Menu item and MenuItemGroup rows are inflated fresh on every call, so the convertView
        // passed in is not reused for them.
        if (childItem.getClass() == CGMenuItem.class) {
            if (childType == TYPE_IMAGE) {
                convertView = inflator.inflate(R.layout.child_image_menu_item, null);

                //Set the label
                TextView menuItemNameTextView = (TextView) convertView.findViewById(R.id.menuItemName);
                TextView menuItemPriceTextView = (TextView) convertView.findViewById(R.id.menuItemPrice);
                ImageView profileImage = (ImageView) convertView.findViewById(R.id.profileImage);

                CGMenuItem item = (CGMenuItem) childItem;

                menuItemNameTextView.setText(item.showItemName());

                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);

                // The price is divided by 100 before US currency formatting, so 1250 shows as
                // $12.50; a price of zero or below leaves the price text empty.
                double dblValue = (double) item.getPrice();
                String text = nf.format((dblValue / 100));

                // Ion loads the image from the URL into the image view in the background.
                Ion.with(profileImage).load(item.getProfileImageURL());

                if(item.getPrice()>0) {
                    menuItemPriceTextView.setText(text);
                } else {
                    menuItemPriceTextView.setText("");
                }
            } else {
                convertView = inflator.inflate(R.layout.child_menu_item, null);

                //Set the label
                TextView menuItemNameTextView = (TextView) convertView.findViewById(R.id.menuItemName);
                TextView menuItemDescriptionTextView = (TextView) convertView.findViewById(R.id.menuItemDescription);
                TextView menuItemPriceTextView = (TextView) convertView.findViewById(R.id.menuItemPrice);

                CGMenuItem item = (CGMenuItem) childItem;

                menuItemNameTextView.setText(item.showItemName());

                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);

                double dblValue = (double) item.getPrice();
                String text = nf.format((dblValue / 100));

                if(item.getPrice()>0) {
                    menuItemPriceTextView.setText(text);
                } else {
                    menuItemPriceTextView.setText("");
                }

                menuItemDescriptionTextView.setText(item.getDescription());
            }
        } else if (childItem.getClass() == MenuItemGroup.class) {
            // Groups use the no-image layout, with an empty price column.
            convertView = inflator.inflate(R.layout.child_menu_item, null);
            //Set the label
            TextView menuItemNameTextView = (TextView) convertView.findViewById(R.id.menuItemName);
            TextView menuItemDescriptionTextView = (TextView) convertView.findViewById(R.id.menuItemDescription);
            TextView menuItemPriceTextView = (TextView) convertView.findViewById(R.id.menuItemPrice);

            MenuItemGroup childMenuItemGroup = (MenuItemGroup) childItem;
            menuItemNameTextView.setText(childMenuItemGroup.getName());
            menuItemDescriptionTextView.setText(childMenuItemGroup.getDescription());
            menuItemPriceTextView.setText("");
        } else if (childItem.getClass() == Reward.class) {
            Reward reward = (Reward) childItem;

            // Reward rows reuse a recycled view. All type-0 rows, including groups, come from
            // child_menu_item, so a recycled view has the same three text views.
            if (convertView == null) {
                LayoutInflater infalInflater = this.context.getLayoutInflater();
                convertView = infalInflater.inflate(R.layout.child_menu_item, null);
            }


            //Set the label
            TextView menuItemNameTextView = (TextView) convertView.findViewById(R.id.menuItemName);
            TextView menuItemDescriptionTextView = (TextView) convertView.findViewById(R.id.menuItemDescription);
            TextView menuItemPriceTextView = (TextView) convertView.findViewById(R.id.menuItemPrice);

            menuItemNameTextView.setText(reward.getName());
            menuItemDescriptionTextView.setText(reward.getDescription());

            Boolean rewardHasMilestones = false;

            if (reward.getRewardMilestones() != null) {
                rewardHasMilestones = (reward.getRewardMilestones().size() > 0);
            }

            String rewardPriceDetails = "";

            // Only the first milestone counts. With 3 items and 200 points the text is "3 items or
            // 200 points", and with points of 0 or null it is just "3 items". Without milestones
            // it is "200 points" when points are set, otherwise empty.
            if (rewardHasMilestones) {
                RewardMilestone rewardMilestone = reward.getRewardMilestones().get(0);

                rewardPriceDetails = rewardMilestone.getNumberOfItems().toString() + " items";

                //If the reward has a points component in addition to the menu item component
                if ((reward.getPoints() != null) && (reward.getPoints() > 0)) {
                    rewardPriceDetails = rewardMilestone.getNumberOfItems().toString() + " items or "
                            + reward.getPoints().toString() + " points";
                }
            } else if (reward.getPoints() != null) {
                //If the reward ONLY has a points component.
                rewardPriceDetails = reward.getPoints().toString() + " points";
            }

            menuItemPriceTextView.setText(rewardPriceDetails);

        }

        // For a child of any other class, convertView is returned unchanged and may be null.
        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        MenuCategory menuCategory = this.menuCategories.get(groupPosition);
        return this.menuItems.get(menuCategory.getName()).size();
    }

    public Object getGroup(int groupPosition) {
        return this.menuCategories.get(groupPosition);
    }

    public int getGroupCount() {
        return this.menuCategories.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View view,
                             ViewGroup parent) {
        MenuCategory menuCategory = (MenuCategory) getGroup(groupPosition);

        // Group rows reuse the recycled header view when one is given.
        if (view == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = infalInflater.inflate(R.layout.menu_category_item, null);
        }

        TextView menuCategoryTextView = (TextView) view.findViewById(R.id.menuCategory);
        TextView menuCategoryDescriptionTextView = (TextView) view.findViewById(R.id.menuCategoryDescription);

        // Bold is applied on every call, so the category name is bold whether the view is new or
        // recycled.
        menuCategoryTextView.setTypeface(null, Typeface.BOLD);
        menuCategoryTextView.setText(menuCategory.getName());
        menuCategoryDescriptionTextView.setText(menuCategory.getMenuCategoryDescription());

        return view;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Every child can be selected, whatever its class.
     */
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

}
