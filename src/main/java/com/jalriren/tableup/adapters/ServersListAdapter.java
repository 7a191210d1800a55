/*
 * Lists servers by display name. The row whose server id matches the server given at construction
 * gets a checked drawable, and every other row gets an unchecked one. The mark comes from
 * selectedServer; selectedIndex is only stored and returned.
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
import com.jalriren.tableup.models.Server;

import java.util.List;

public class ServersListAdapter extends ArrayAdapter {

    /**
     * Set only by the four-argument constructor. getView uses getContext() instead.
     */
    private Context context;

    //define our member vars
    private int selectedIndex = -1;
    /**
     * Compared by server id in getView. When it is null, every row is unchecked.
     */
    private Server selectedServer;

    /**
     * Getters/Setters
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Initializer
     */
    public ServersListAdapter(Context context, int textViewResourceId) {
        // This constructor leaves selectedServer null, so no row is marked.
        super(context, textViewResourceId);
    }

    public ServersListAdapter(Context context, int textViewResourceId, Server selectedServer, List<Server> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.selectedServer = selectedServer;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Called as the system lays out each list item for the adapter
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.server_list_item, parent, false);
        }

        Server item = (Server)getItem(position);
        if (item != null) {
            // My layout has only one TextView
            TextView serverName = (TextView) view.findViewById(R.id.serverName);
            ImageView img = (ImageView)view.findViewById(R.id.checkboxImageView);
            if (serverName != null) {
                // Display the server name
                serverName.setText(item.getDisplayName());
            }
            if (img != null) {
                // Both ids are unboxed with intValue, so the numbers are compared rather than the
                // wrapper objects. Each id must be non-null.
                if (selectedServer != null && item.getServerId().intValue() == selectedServer.getServerId().intValue()) {
                    img.setBackgroundResource(R.drawable.checked);
                }
                else {
                    // The background is set on every bind, so a recycled row that was checked is
                    // reset.
                    img.setBackgroundResource(R.drawable.check);
                }
            }
        }

        return view;
    }
}
