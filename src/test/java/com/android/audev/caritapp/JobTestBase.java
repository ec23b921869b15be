package com.android.audev.caritapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import app.inventory.task.PartLineLoadTask;
import app.session.AppSettings;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import data.remote.client.BcReader;
import data.remote.client.StringPair;
import stubs.bridge.BridgeServer;

/**
 * Common ground of the job tests: a fresh bridge stand-in on 127.0.0.1 for each test, Wi-Fi up,
 * the app's settings singletons bound to this test's application, and AsyncTasks run in place
 * (their onPostExecute still waits for the main looper).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;
    protected BridgeServer bridge;

    @Before
    public void startBridge() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> singleton : new Class<?>[] {AppSettings.class, BridgeSettings.class, CertificateStore.class, LoginPrefs.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setWifi(true);
        bridge = BridgeServer.start(0, 0);
    }

    @After
    public void stopBridge() {
        bridge.stop();
    }

    protected void setWifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
    }

    /** The state a user reaches through Bridge settings: this bridge selected. */
    protected void selectBridge(String url) {
        BridgeSettings.getInstance(app).saveBridge(new StringPair("Stand-in", url));
    }

    /** A URL on this machine where nothing listens. */
    protected static String unreachableUrl() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** The state a user reaches through a successful login. */
    protected void loggedIn(String user, String password) {
        selectBridge(bridge.httpUrl());
        LoginPrefs.getInstance(app).saveLogin(user, password);
        LoginPrefs.getInstance(app).markLoggedIn();
    }

    /** A login, with the user's Users row saved as the app launcher saves it. */
    protected void loggedInAs(String user, String password) {
        loggedIn(user, password);
        for (JsonElement row : bridge.rows("Users")) {
            if (row.getAsJsonObject().get("USERNAME").getAsString().equals(user)) {
                LoginPrefs.getInstance(app).saveUserDetails("[" + row + "]");
            }
        }
    }

    /** The batch read from the bridge and loaded into SQLite as the app loads it. */
    protected void loadBatch(String batchNr) {
        BcReader reader = new BcReader(CertificateStore.getInstance(app), bridge.httpUrl(), "PartInventoryCountBatches",
                LoginPrefs.getInstance(app).getBasicAuth());
        reader.addQueryParam("INH_BATCHNR", batchNr);
        new PartLineLoadTask(app, new JsonParser().parse(reader.read()).getAsJsonArray().get(0).getAsJsonObject()).execute();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The message text of the latest dialog. */
    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** True when some visible TextView under root shows exactly this text. */
    protected static boolean shows(View root, CharSequence text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contentEquals(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
