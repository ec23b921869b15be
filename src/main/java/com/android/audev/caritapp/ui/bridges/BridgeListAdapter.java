/*
 * Shows a list of bridges, each a name and URL pair, as an expandable list where each group is a
 * bridge name and its one child row is the bridge URL with Use, Edit and Delete buttons.
 * setBridges rebuilds a title list and a name-to-children map from the pair list, and the getters
 * read groups and children only through those two structures. Each button handler changes the
 * shared bridges list or the selection in BridgeSettings, persists it, and then rebuilds or
 * notifies so the rows redraw. A group row shows its image only when its name matches the bridge
 * currently selected in BridgeSettings.
 */
package com.android.audev.caritapp.ui.bridges;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import data.remote.client.StringPair;
import app.session.BridgeSettings;

import com.audev.carit_android_app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BridgeListAdapter extends BaseExpandableListAdapter {
    private Context context;

    /**
     * The list object given to setBridges is held, not copied, so edits and deletes made here
     * change the caller's list too.
     */
    private ArrayList<StringPair> bridges;
    private List<String> groupTitles;
    /**
     * Keyed by bridge name, with one URL in each list. With two bridges of the same name the later
     * put wins, so both groups show the later URL.
     */
    private HashMap<String, List<String>> childrenByGroup;

    public BridgeListAdapter(
        Context context,
        ArrayList<StringPair> bridges
    ) {
        this.context = context;
        setBridges(bridges);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group title first and then indexes that group's list; since each list holds
        // one URL, childPosition is 0 in practice.
        return this.childrenByGroup.get(this.groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(
        final int groupPosition, final int childPosition,
        boolean isLastChild,
        View convertView,
        ViewGroup parent
    ) {
        // The child value is the bridge URL that setBridges stored for this group.
        final String elem = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infl = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );
            convertView = infl.inflate(R.layout.list_item_bridge, null);
        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText(elem);

        Button bUse = (Button) convertView.findViewById(R.id.bUse);
        Button bEdit = (Button) convertView.findViewById(R.id.bEdit);
        Button bDelete = (Button) convertView.findViewById(R.id.bDelete);

        // Dialogs and toasts from the buttons below use the row view's context.
        final Context itemContext = convertView.getContext();

        // Set button listeners
        bUse.setOnClickListener(new View.OnClickListener() {
            // Marks the bridge at this group position as selected; the listeners capture the
            // groupPosition from the latest bind of this recycled row.
            public void onClick(View view) {
                BridgeSettings.getInstance(itemContext)
                        .saveBridge(
                                bridges.get(groupPosition)
                        );
                Toast.makeText(
                    itemContext, groupTitles.get(groupPosition)
                    + " in use",
                    Toast.LENGTH_SHORT
                ).show();
                // Group views re-check the selection on redraw, so this moves the selection
                // marker.
                notifyDataSetChanged();
            }
        });

        bEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog fields start filled with the bridge's current name and URL.
                final StringPair bridge = bridges.get(groupPosition);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        itemContext
                );

                LinearLayout layout = new LinearLayout(itemContext);
                layout.setOrientation(LinearLayout.VERTICAL);

                alertDialogBuilder.setTitle(R.string.edit_bridge);

                final EditText nameInput = new EditText(itemContext);
                nameInput.setText(bridge.getFirst());
                layout.addView(nameInput);
                final EditText urlInput = new EditText(itemContext);
                urlInput.setText(bridge.getSecond());
                layout.addView(urlInput);

                alertDialogBuilder.setView(layout);
                alertDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BridgeSettings bridgeSettings = BridgeSettings.getInstance(itemContext);
                        StringPair newBridge = new StringPair();
                        newBridge.setFirst(nameInput.getText().toString());
                        String url = urlInput.getText().toString();
                        // Keeps stored URLs ending in a slash, e.g. "host/api" becomes
                        // "host/api/", while "host/api/" stays as is.
                        if (!url.endsWith("/")) {
                            url += "/";
                        }
                        newBridge.setSecond(url);
                        // Keep the selected bridge in sync when it is the one being edited
                        StringPair currentBridge = bridgeSettings.getBridge();
                        // The selection is matched on both name and URL against the pair as it was
                        // before editing; only then is the selection replaced by the edited pair.
                        if (bridge.getFirst().equals(currentBridge.getFirst()) &&
                                bridge.getSecond().equals(currentBridge.getSecond())) {
                            bridgeSettings.saveBridge(newBridge);
                        }
                        // Replaces the pair at the same position, persists the whole list, and
                        // rebuilds titles and the map so a renamed bridge gets a new key.
                        bridges.set(groupPosition, newBridge);
                        bridgeSettings.saveBridgeList(bridges);
                        setBridges(bridges);
                        notifyDataSetChanged();
                    }
                });

                alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // create alert dialog
                alertDialogBuilder.show();
            }
        });
        bDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Deleting the selected bridge also clears the selection.
                BridgeSettings bridgeSettings = BridgeSettings.getInstance(itemContext);
                StringPair bridge = bridges.get(groupPosition);
                StringPair currentBridge = bridgeSettings.getBridge();
                if (bridge.getFirst().equals(currentBridge.getFirst()) &&
                        bridge.getSecond().equals(currentBridge.getSecond())) {
                    bridgeSettings.clearBridge();
                }
                // Later groups shift down by one position, which is why ids are positional and not
                // stable.
                bridges.remove(groupPosition);
                bridgeSettings.saveBridgeList(bridges);
                setBridges(bridges);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every list built by setBridges holds exactly one URL, so this returns 1.
        return this.childrenByGroup.get(groupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(
            int groupPosition, boolean isExpanded, View convertView, ViewGroup parent
    ) {
        String groupTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infl = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            );
            convertView = infl.inflate(R.layout.list_group_bridge, parent, false);
        }

        TextView lblListHeader = (TextView) convertView
            .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(groupTitle);

        // Mark the group of the currently selected bridge
        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_group_bridge_image_view);
        BridgeSettings bridgeSettings = BridgeSettings.getInstance(context);
        // The marker is matched by name alone, so any group whose title equals the selected
        // bridge's name shows it.
        if (bridgeSettings.isBridgeSelected() &&
                bridgeSettings.getBridge().getFirst().equals(groupTitle)) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change after a delete.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Rebuilds groupTitles and childrenByGroup from the given pairs in list order, so group i is
     * bridge i, then notifies the list. An empty list leaves both structures empty and the list
     * shows no groups.
     */
    public void setBridges(ArrayList<StringPair> bridges) {
        this.bridges = bridges;
        groupTitles = new ArrayList<String>();
        childrenByGroup = new HashMap<String, List<String>>();
        if (bridges.size() != 0) {
            for (int i = 0; i < this.bridges.size(); i++) {
                groupTitles.add(this.bridges.get(i).getFirst());
                List<String> child = new ArrayList<String>();
                child.add(this.bridges.get(i).getSecond());
                childrenByGroup.put(groupTitles.get(i), child);
            }
        }
        notifyDataSetChanged();
    }
}
