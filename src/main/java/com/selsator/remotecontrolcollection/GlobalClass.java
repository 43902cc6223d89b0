/*
 * Application subclass that holds the app-wide state every screen shares: the network helper, the
 * purchase helper, the SQL helper and the in-memory server and remote lists. initApp must run
 * before anything else, because it builds those objects and loads the lists from SQL and the
 * stored command counter from preferences; most other methods dereference them without checks.
 * Opening a remote flows through showRemote, then autoConnectServer if not connected, then the
 * scan handler, then connectServer, which starts RemotesActivity. Voice input is classified by its
 * first word in readVoiceType, then by its second word in readVoiceCommand, which can send the
 * matching network command. saveSettings writes the lists and counter back.
 */
package com.selsator.remotecontrolcollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.selsator.remotecontrolcollection.helper.DataHelper;
import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.PurchaseHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GlobalClass extends Application {

    /**
     * Log tag used by every Log call in this class.
     */
    public static String TAG = "rcc";

    public static String admobLargeBannerId = "YOUR_ADMOB_BANNER_ID";
    public static String admobSmallBannerId = "YOUR_ADMOB_BANNER_ID";

    public static String analyticsId = "YOUR_ANALYTICS_TRACKING_ID";
    GoogleAnalytics ga;
    /**
     * Created in initApp; trackEvent catches the exception thrown while this is still null, so
     * events sent before initialization are dropped silently.
     */
    Tracker gaTracker;

    /**
     * Set only as the last step of initApp, so it stays false if any earlier step throws.
     */
    public boolean isInitialized = false;
    public boolean isMultiPane = false;

    /**
     * Shared between showConnectSearch and hideConnectSearch; each show replaces it with a new
     * dialog, so hide acts only on the most recent one.
     */
    public ProgressDialog progressDialog;

    public NetworkHelper network;
    public PurchaseHelper purchases;
    public SqlHelper sql;
    /**
     * loadSettings and clearStats assign new list objects here, so a reference taken earlier keeps
     * pointing at the previous list.
     */
    public ArrayList<Server> servers;
    public ArrayList<Remote> remotes;

    @Override
    public void onCreate() {
        super.onCreate();

    }


    /**
     * Order matters: network must exist before loadSettings, which writes network.commands_sent.
     * The empty lists created here are replaced by loadSettings.
     */
    public void initApp(Activity activity) {
        Log.d(TAG, "Initializing app");

        network = new NetworkHelper();
        network.app_ip = NetworkHelper.getCurrentIpAddress(this, false);

        //Google Analytics
        ga = GoogleAnalytics.getInstance(this);
        gaTracker = ga.getTracker(analyticsId);

        servers = new ArrayList<Server>();

        remotes = new ArrayList<Remote>();

        // Replaces the empty lists with the rows read from SQL.
        loadSettings();

        demoData();

        //billing
        purchases = new PurchaseHelper();
        // Billing is set up last and is given the calling activity.
        purchases.unlockRemotes(activity);

        isInitialized = true;
    }

    public void initAppAsync(Activity activity) {
        checkAppVersion(activity);
    }

    /**
     * Compares the installed version code with the one stored in preferences. A missing or
     * non-numeric preference parses to 0. So on a first run, run_count is 0 and no changelog
     * appears. Example: stored 5, installed 6, run_count 3 shows the dialog, then stores 6 and 4.
     */
    public void checkAppVersion(Activity activity) {
        int currentAppVersionCode = DataHelper.getAppVersionCode(this);
        int prefAppVersionCode = 0;
        int prefRunCount = 0;
        try {
            prefAppVersionCode = Integer.parseInt(DataHelper.getPreference("versioncode", this));
        } catch (Exception e) {}
        try {
            prefRunCount = Integer.parseInt(DataHelper.getPreference("run_count", this));
        } catch (Exception e) {}

        // Requiring a previous run keeps a fresh install from seeing the changelog.
        if (currentAppVersionCode > prefAppVersionCode && prefRunCount > 0) {
            Log.d(TAG, "App version code updated");
            //show changelog
            try {
                // Any failure while building or showing the dialog is only printed, so the
                // preferences below are still updated.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getString(R.string.changelog))
                        .setTitle(getString(R.string.dialog_changelog));

                builder.setPositiveButton(getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Create the AlertDialog object and show it
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //update version code
        DataHelper.setPreference("versioncode", String.valueOf(currentAppVersionCode), this);
        // Both values are written every call, so the changelog appears once per upgrade, whether
        // or not the dialog showed.
        DataHelper.setPreference("run_count", String.valueOf(prefRunCount + 1), this);
    }

    public void demoData() {
    }

    /**
     * If SQL has no remotes, resetRemotes supplies the list used. A missing commands_sent
     * preference gives 0; a stored value must be numeric for Integer.valueOf.
     */
    public void loadSettings() {
        Log.d(TAG, "Loading settings");

        sql = new SqlHelper(getApplicationContext());
        servers = sql.getServers();
        remotes = sql.getRemotes();

        if (remotes.size() < 1) {
            remotes = sql.resetRemotes();
        }

        String commands_sent = DataHelper.getPreference("commands_sent", this);
        if (commands_sent != null) {
            network.commands_sent = Integer.valueOf(commands_sent);
        } else {
            network.commands_sent = 0;
        }
    }

    /**
     * Saves servers, then remotes, then closes the SQL connection; the command counter goes to
     * preferences rather than SQL.
     */
    public void saveSettings() {
        Log.d(TAG, "Saving settings");

        sql.saveServers(servers);

        sql.saveRemotes(remotes);

        sql.closeConnection();

        DataHelper.setPreference("commands_sent", String.valueOf(network.commands_sent), this);
    }

    /**
     * Linear search that returns the first remote whose name equals remoteName, or null when none
     * does.
     */
    public Remote getRemoteByName(String remoteName) {
        for (int r = 0; r < remotes.size(); r++) {
            String name = remotes.get(r).name;
            if (name.equals(remoteName)) {
                return remotes.get(r);
            }
        }
        return null;
    }

    /**
     * The id returned by the insert is set before the server joins the list, so in-memory entries
     * carry their database ids.
     */
    public void addServer(String name, String ip) {
        Server s = new Server(name, ip);
        s.id = sql.insertServer(s);
        servers.add(s);
    }

    /**
     * The reset's return value is ignored and the list is read again. The counter reset is only in
     * memory until saveSettings stores it.
     */
    public void clearStats() {
        sql.resetRemotes();
        remotes = sql.getRemotes();
        network.commands_sent = 0;
    }

    /**
     * An out-of-range position throws inside the try, so nothing is removed or saved and no error
     * is reported.
     */
    public void deleteServer(int pos) {
        try {
            servers.remove(pos);
            saveSettings();
        } catch (Exception e) {

        }
    }

    /**
     * Shows the error dialog only when the reconnect command reports failure.
     */
    public void reconnectServer() {
        if (!network.sendReconnectCommand()) {
            showConnectError();
        }
    }

    public void disconnectServer() {
        network.sendDisconnectCommand();
    }

    /**
     * Shows the search dialog only when scanIfNeeded is set, then lets findServerAsync report a
     * server index through the handler below. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called on a thread that has one, such as the UI thread.
     */
    public void autoConnectServer(final Boolean scanIfNeeded, final Boolean showError, final Boolean openRemotes, final String selectedRemote, final Context context) {
        if (scanIfNeeded) {
            showConnectSearch(context);
        }

        Handler scanNetworkHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // Bundle.getInt gives 0 for a missing key. An index with no matching server,
                    // as with an empty list, lands in the catch and shows the add-a-server-first
                    // dialog.
                    int serverPos = msg.getData().getInt("server");
                    connectServer(servers.get(serverPos), showError, openRemotes, selectedRemote);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.showDialog(getString(R.string.server_add_first), getString(R.string.server_add_first_description), context);
                }
                // Runs after both success and failure, so the search dialog always closes once the
                // handler fires.
                hideConnectSearch(context);
            }
        };

        network.findServerAsync(servers, scanNetworkHandler);
    }

    /**
     * An invalid position leaves s null. The s.name access then throws inside connectServer's try,
     * and the error dialog shows because showError is true here.
     */
    public void connectServer(int position) {
        Server s = null;
        try {
            s = servers.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        connectServer(s, true, true, null);
    }

    public void connectServer(Server s, Boolean showError, Boolean openRemotes, String selectedRemote) {
        try {
            Log.i(TAG, "Connecting to "+s.name+" ("+s.ip+")");
            // The target IP must be set before sendConnectPackage, which connects to
            // network.server_ip.
            network.server_ip = s.ip;
            if (network.sendConnectPackage(this)) {
                // Connection count and time are updated and saved only on a successful connect.
                s.connections += 1;
                s.lastConnection = new Date();
                sql.updateServer(s);

                if (openRemotes) {
                    Intent intent = new Intent(this, RemotesActivity.class);
                    // NEW_TASK is required because this starts an activity from the Application
                    // context, not from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (selectedRemote != null) {
                        intent.putExtra("remote", selectedRemote);
                    }
                    startActivity(intent);
                }
            } else {
                if (!showError) {
                    return;
                }
                showConnectError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (showError) {
                showConnectError();
            }
        }
    }

    /**
     * Broadcasts a discovery packet, then listens for TCP replies and forwards each reply's data
     * to scanHandler.
     */
    public void scanNetwork(final Boolean showMessage, final Context context, final Handler scanHandler) {
        if (showMessage) {
            showConnectSearch(context);
        }
        network.sendBroadcast();
        Handler scanNetworkHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    // The received Message is still being dispatched, so its Bundle is moved onto
                    // a fresh Message instead of sending msg again.
                    Message msgToMain = new Message();
                    msgToMain.setData(msg.getData());
                    scanHandler.sendMessage(msgToMain);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        network.receiveTcpCommandAsync(scanNetworkHandler);
    }


    public void hideConnectSearch(Context context) {
        try {
            // Calling this before any showConnectSearch finds a null dialog; the exception is
            // caught and ignored.
            progressDialog.setProgress(100);
            progressDialog.hide();
        } catch (Exception e) {

        }
    }

    public void showConnectSearch(Context context) {
        // The listener is empty, so cancelling only closes the dialog; nothing here stops the
        // running search.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        };

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(getString(R.string.connection_search));
        progressDialog.setMessage(getString(R.string.connection_search_description));
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public void showConnectSuccess() {
        Intent intent = new Intent(this, DialogConnectSuccess.class);
        // NO_HISTORY keeps the dialog activity off the back stack; NEW_TASK is needed because the
        // Application context starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showConnectError() {
        Intent intent = new Intent(this, DialogConnectError.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void showNetworkError() {
        Intent intent = new Intent(this, DialogNetworktError.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * An unknown name gives a null remote, which throws at remote.name in the overload below and
     * ends in its catch without starting anything.
     */
    public void showRemote(String remoteName, Context context) {
        Remote remote = getRemoteByName(remoteName);
        showRemote(remote, context);
    }

    /**
     * When not connected, control passes to autoConnectServer with the remote's name, and
     * connectServer opens it after a successful connect. Usage count rises only when purchases
     * allows the remote, but the activity opens either way.
     */
    public void showRemote(Remote remote, Context context) {
        try {
            if (!network.isConnected) {
                autoConnectServer(true, true, true, remote.name, context);
                return;
            }
            if (purchases.canUseRemote(remote)) {
                remote.count += 1;
            }
            Intent intent = new Intent(this, RemotesActivity.class);
            intent.putExtra("remote", remote.name);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSetupGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void destroy() {

    }

    /**
     * Any failure, including a null tracker before initApp, is swallowed so tracking never
     * interrupts the caller.
     */
    public void trackEvent(String category, String action, String label, Long value){
        try {
            Map<String,String> hitParameters = MapBuilder.createEvent(category, action, label, value).build();
            gaTracker.send(hitParameters);
        } catch (Exception e) {}
    }

    /**
     * Returns true only when both a type and a command are recognized. With execute false it can
     * check an utterance without sending anything.
     */
    public boolean readVoiceInput(ArrayList<String> spokenText, Boolean execute) {
        String type = readVoiceType(spokenText);
        //check if could get type
        if (type != null) {
            //try to get command
            String command = readVoiceCommand(spokenText, type, execute);
            //check if got command
            if (command != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each recognition result is cut to its first word, then checked against the keyword groups in
     * the order command, media, audio, google; the first group that matches wins. A non-null
     * listContains result counts as a match. Example: results "media play" and "medium play"
     * become "media" and "medium", so a media list holding "media" returns "media".
     */
    public String readVoiceType(List<String> spokenText) {
        //keep only the first word of each result
        List<String> text = new ArrayList<String>(spokenText);
        for (int i = 0; i < text.size(); i++) {
            if (text.get(i).contains(" ")) {
                text.set(i, text.get(i).substring(0, text.get(i).indexOf(" ")));
            }
        }

        //command
        String[] keywords = getString(R.string.v_identify_command).split(",");
        if (DataHelper.listContains(Arrays.asList(keywords), text) != null) {
            return "command";
        }

        //media
        keywords = getString(R.string.v_identify_media).split(",");
        if (DataHelper.listContains(Arrays.asList(keywords), text) != null) {
            return "media";
        }

        //audio
        keywords = getString(R.string.v_identify_audio).split(",");
        if (DataHelper.listContains(Arrays.asList(keywords), text) != null) {
            return "audio";
        }

        //google
        keywords = getString(R.string.v_identify_google).split(",");
        if (DataHelper.listContains(Arrays.asList(keywords), text) != null) {
            return "google";
        }

        return null;
    }

    /**
     * Each result is reduced to its second word: "media play now" becomes "play now" after the
     * first cut and "play" after the second. A one-word result stays as it is. Returns a label for
     * the matched command, or null when nothing in the branch matches.
     */
    public String readVoiceCommand(ArrayList<String> spokenText, String type, Boolean execute) {
        //keep only the second word of each result
        List<String> command = new ArrayList<String>(spokenText);
        for (int i = 0; i < command.size(); i++) {
            if (command.get(i).contains(" ")) {
                command.set(i, command.get(i).substring((command.get(i).indexOf(" "))+1));

                if (command.get(i).contains(" ")) {
                    command.set(i, command.get(i).substring(0, command.get(i).indexOf(" ")));
                }
            }
        }

        String[] keywords;

        if (type.equals("command")) {

        } else if (type.equals("google")) {
            //remove 'google' keyword from query
            String googleQuery = spokenText.get(0).toLowerCase().replace("google ", "");
            //send cmd
            if (execute) {
                network.sendTcpRetry(1, DataHelper.encodeUTF8(NetworkHelper.cmd_google_string + googleQuery));
            }
            // Returns the label even when execute is false, so readVoiceInput can report
            // recognition without sending.
            return "google";

        } else if (type.equals("media")) {
            //play
            keywords = getString(R.string.v_play).split(",");
            // Media checks run in the order play, next, prev, mute, voldown, volup, and the first
            // keyword list that matches decides the command.
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_play);
                }
                return "play";
            }

            //next
            keywords = getString(R.string.v_next).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_next);
                }
                return "next";
            }

            //prev
            keywords = getString(R.string.v_prev).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_prev);
                }
                return "prev";
            }

            //mute
            keywords = getString(R.string.v_volmute).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_mute);
                }
                return "mute";
            }

            //voldown
            keywords = getString(R.string.v_voldown).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_voldown);
                    // Volume changes are sent over UDP as well as TCP, unlike play, next, prev and
                    // mute.
                    network.sendUdp(network.cmd_media_voldown, network.cmd_media_voldown);
                }
                return "voldown";
            }

            //volup
            keywords = getString(R.string.v_volup).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_volup);
                    network.sendUdp(network.cmd_media_volup, network.cmd_media_volup);
                }
                return "volup";
            }
        } else if (type.equals("audio")) {
            //mute
            keywords = getString(R.string.v_volmute).split(",");
            // The audio type accepts only mute and the two volume commands, checked in that order.
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_mute);
                }
                return "mute";
            }

            //voldown
            keywords = getString(R.string.v_voldown).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_voldown);
                    network.sendUdp(network.cmd_media_voldown, network.cmd_media_voldown);
                }
                return "voldown";
            }

            //volup
            keywords = getString(R.string.v_volup).split(",");
            if (DataHelper.listContains(Arrays.asList(keywords), command) != null) {
                if (execute) {
                    network.sendTcpFeedback(this, network.cmd_media_volup);
                    network.sendUdp(network.cmd_media_volup, network.cmd_media_volup);
                }
                return "volup";
            }
        }
        return null;
    }
}
