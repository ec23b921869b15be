/*
 * Manages bridges on one screen: it lists them through BridgeListAdapter, adds new ones from a
 * dialog, and tests the selected one over the network. onCreate loads the stored list, substitutes
 * an empty list for null, and hands that same list object to the adapter, so the activity and the
 * adapter change one list. A connectivity broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, restyles the test button on each network change. A test runs the HTTP
 * request in an AsyncTask while a progress dialog shows, and showTestResult dismisses the dialog
 * and reports success or the failure reason.
 */
package com.android.audev.caritapp.ui.bridges;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import data.remote.client.StringPair;
import app.session.BridgeSettings;
import app.session.SslHelper;

import com.audev.carit_android_app.R;

import java.util.ArrayList;

public class BridgeSettingsActivity extends AppCompatActivity {
    private ExpandableListView bridgeList;
    private BridgeListAdapter adapter;
    /**
     * Shared with the adapter, which edits and deletes entries in place; addBridge appends to it.
     */
    private ArrayList<StringPair> bridges;
    private Button testButton;
    private BroadcastReceiver connectivityReceiver;
    private ProgressDialog progressDialog;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridgesettings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bridge_settings);
        setSupportActionBar(toolbar);

        FloatingActionButton fabCreateNewBridge = (FloatingActionButton) findViewById(
                R.id.fabCreateNewBridge
        );
        fabCreateNewBridge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateBridgeDialog();
            }
        });

        // Used for the strings of the create-bridge dialog.
        resources = getApplicationContext().getResources();

        bridgeList = (ExpandableListView) findViewById(R.id.elvBridges);
        testButton = (Button) findViewById(R.id.bTestBridgeConnection);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testBridgeConnection();
            }
        });

        bridges = BridgeSettings.getInstance(getApplicationContext()).getBridgeList();
        // Must run before the adapter is built, because setBridges calls size() on the list.
        initBridgeList();

        adapter = new BridgeListAdapter(this, bridges);
        bridgeList.setAdapter(adapter);

        bridgeList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView expandableListView,
                    View view, int group, int child,
                    long l) {
                // Returning false leaves the click unconsumed; the child row's own buttons handle
                // their clicks.
                return false;
            }
        });

        bridgeList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {

            }
        });

        bridgeList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int i) {
            }
        });

        registerConnectivityReceiver();
        // Styles the button right away instead of waiting for the first connectivity broadcast.
        updateTestButtonState();
    }

    // Registered in onCreate, so released here.
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * The receiver ignores the intent's contents and re-reads WiFi state on every connectivity
     * change.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateTestButtonState();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    // The test button is only enabled while WiFi is connected or connecting.
    private void updateTestButtonState() {
        int grey = getResources().getColor(R.color.grey);
        int dark_grey = getResources().getColor(R.color.dark_grey);
        int primary = getResources().getColor(R.color.audev_colorPrimary);
        int white = getResources().getColor(R.color.white);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Connected shows the primary colour with white text and accepts clicks; otherwise dark
        // grey with grey text and clicks are ignored.
        if (ni.isConnectedOrConnecting()) {
            setButtonStyle(testButton, primary, white, true);
        } else {
            setButtonStyle(testButton, dark_grey, grey, false);
        }
    }

    /**
     * Neither field is checked before saving, so an empty URL input reaches addBridge and is
     * stored as "/".
     */
    private void showCreateBridgeDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        alertDialogBuilder.setTitle(resources.getString(R.string.create_new_bridge));
        final EditText descriptionInput = new EditText(this);
        descriptionInput.setHint(resources.getString(R.string.description));
        layout.addView(descriptionInput);
        final EditText urlInput = new EditText(this);
        urlInput.setHint(resources.getString(R.string.url));
        layout.addView(urlInput);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String description = descriptionInput.getText().toString();
                String url = urlInput.getText().toString();
                addBridge(description, url);
            }
        });

        alertDialogBuilder.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        alertDialogBuilder.show();
    }

    /**
     * Replaces a null bridge list with an empty one.
     */
    private void initBridgeList() {
        if (bridges == null) {
            bridges = new ArrayList<>();
        }
    }

    /**
     * Normalises the URL to end in a slash, appends the bridge, refreshes the adapter, persists
     * the list, and then asks whether to select the new bridge. Because the bridge is saved before
     * the question, answering No still keeps it in the list.
     */
    protected void addBridge(String description, String url) {
        if (url.endsWith("/") == false) {
            url += "/";
        }
        final StringPair bridge = new StringPair(description, url);
        bridges.add(bridge);
        // Rebuilds the adapter's titles and map from the same list object it already holds, now
        // containing the new entry.
        adapter.setBridges(bridges);
        BridgeSettings.getInstance(getApplicationContext()).saveBridgeList(bridges);

        // Set dialog
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(
                BridgeSettingsActivity.this
        );
        builder.setTitle(R.string.dialog_title_use_created_bridge);
        builder.setMessage(R.string.dialog_msg_use_created_bridge);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Selecting the new bridge changes which group shows the selection marker, so the
                // list is redrawn.
                BridgeSettings.getInstance(getApplicationContext()).saveBridge(bridge);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    private void testBridgeConnection() {
        BridgeSettings bridgeSettings = BridgeSettings.getInstance(this);
        final StringPair selected = bridgeSettings.getBridge();
        // A selection counts only when both its name and its URL are non-null; otherwise the user
        // is asked to pick one first.
        if (selected.getFirst() == null || selected.getSecond() == null) {
            Toast.makeText(this, R.string.please_select_bridge_first, Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Void, Void>() {
                // Written on the background thread and read in onPostExecute on the main thread
                // after the task finishes.
                private int responseCode;
                @Override
                protected Void doInBackground(Void... params) {
                    // Stays -1 when the request fails
                    responseCode = -1;
                    try {
                        // Any exception, such as a timeout or a malformed URL, leaves responseCode
                        // at -1.
                        responseCode = SslHelper.getResponseCode(selected.getSecond());
                    } catch (Exception e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    showTestResult(selected, responseCode);
                }
            }.execute();
            // The dialog is created after execute, but onPostExecute runs on the main thread only
            // after this click handler returns, so the dialog exists by the time showTestResult
            // dismisses it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.testing_the_bridge_connection_for) + " " + selected.getFirst());
            progressDialog.show();
        }
    }

    protected void showTestResult(StringPair server, int status) {
        // Dismissed first so the toast or the failure dialog is not hidden behind it.
        progressDialog.dismiss();
        // A 401 response still proves that the bridge is reachable
        if (status == 200 || status == 401) {
            String okMsg = getString(R.string.bridge_test_connection_successful);
            Toast.makeText(this, okMsg, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(
                    BridgeSettingsActivity.this
            );
            builder.setTitle(R.string.bridge_connection_failed);
            // A negative status means no HTTP response was received at all, which the task reports
            // as -1.
            if (status < 0) {
                builder.setMessage(
                        getString(R.string.failed_to_establish_a_connection_to_the_selected_bridge)
                                + getString(R.string.the_connection_to_the_server_timed_out)
                );
            } else {
                // A reachable server with any other code is reported with that code, e.g. 404
                // gives the failure text followed by " 404".
                builder.setMessage(
                        getString(R.string.failed_to_establish_a_connection_to_the_selected_bridge)
                                + " " + getString(R.string.the_server_responded_with_the_http_status_code)
                                + " " + status
                );
            }
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        }
    }

    /**
     * Only colours and clickability change; the button is not disabled, so its pressed and
     * disabled visuals come from these colours alone.
     */
    private void setButtonStyle(
            Button button,
            int bgcolor,
            int color,
            Boolean clickable
    ) {
        button.setBackgroundColor(bgcolor);
        button.setTextColor(color);
        button.setClickable(clickable);
    }


}
