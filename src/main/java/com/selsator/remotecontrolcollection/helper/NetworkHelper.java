/*
 * Sends remote-control commands to a server over TCP and UDP, and receives commands and images
 * back on a listening port. Commands are byte arrays or prefixed UTF-8 strings built from the
 * constants below. The static sendTcpByte opens one connection per call; the instance methods aim
 * at the shared server_ip field through AsyncTask subclasses or plain threads. Background results
 * reach callers as Handler messages whose Bundle holds the payload, or as a bare message on
 * failure. server_ip must be set, directly or by findServerAsync, before any instance send; the
 * connect methods keep isConnected and commands_sent current.
 */
package com.selsator.remotecontrolcollection.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import com.selsator.remotecontrolcollection.GlobalClass;
import com.selsator.remotecontrolcollection.R;
import com.selsator.remotecontrolcollection.Server;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;

/**
 * NetworkHelper can be used to send and receive data from server with TCP or UDP requests.
 */
public class NetworkHelper {

    /**
     * Number of additional tries when sending a command via tcp.
     */
    public static final int RETRIES = 2;

    /**
     * Second byte of a two-byte command whose first byte is cmd_command, as sendConnectCommand and
     * sendDisconnectCommand build them.
     */
    public static final byte cmd_connect = (byte) 10;
    public static final byte cmd_disconnect = (byte) 11;
    public static final byte cmd_pause = (byte) 12;
    public static final byte cmd_resume = (byte) 13;
    public static final byte cmd_control = (byte) 14;

    public static final byte cmd_keyboard = (byte) 25;
    public static final byte cmd_laser = (byte) 28;

    public static final byte cmd_pointer = (byte) 22;
    public static final byte cmd_slideshow = (byte) 23;
    public static final byte cmd_scroll = (byte) 26;

    /* MOTION */
    public static final byte cmd_motion = (byte) 24;

    // Control Types
    public static final byte cmd_pointer_start = (byte) 0;
    public static final byte cmd_pointer_end = (byte) 1;
    public static final byte cmd_pointer_move = (byte) 2;
    public static final byte cmd_pointer_calibrate = (byte) 3;

    public static final byte cmd_mouse = (byte) 21;

    // Control Types
    public static final byte cmd_mouse_down = (byte) 0;
    public static final byte cmd_mouse_up = (byte) 1;
    public static final byte cmd_mouse_down_2 = (byte) 2;
    public static final byte cmd_mouse_up_2 = (byte) 3;
    public static final byte cmd_mouse_move = (byte) 4;
    public static final byte cmd_mouse_left_down = (byte) 5;
    public static final byte cmd_mouse_left_up = (byte) 6;
    public static final byte cmd_mouse_right_down = (byte) 7;
    public static final byte cmd_mouse_right_up = (byte) 8;
    public static final byte cmd_mouse_scroll = (byte) 9;
    public static final byte cmd_mouse_set = (byte) 10;
    public static final byte cmd_mouse_left_click = (byte) 11;
    public static final byte cmd_mouse_right_click = (byte) 12;

    public static final byte cmd_media = (byte) 20;

    /**
     * Three-byte commands: (byte) -128 is the same value as cmd_command, because (byte) 128 wraps
     * to -128, followed by the category byte and then the action.
     */
    public static final byte[] cmd_media_stop = new byte[]{(byte) -128, cmd_media, (byte) 1};
    public static final byte[] cmd_media_play = new byte[]{(byte) -128, cmd_media, (byte) 0};
    public static final byte[] cmd_media_prev = new byte[]{(byte) -128, cmd_media, (byte) 2};
    public static final byte[] cmd_media_next = new byte[]{(byte) -128, cmd_media, (byte) 3};
    public static final byte[] cmd_media_volup = new byte[]{(byte) -128, cmd_media, (byte) 4};
    public static final byte[] cmd_media_voldown = new byte[]{(byte) -128, cmd_media, (byte) 5};
    public static final byte[] cmd_media_mute = new byte[]{(byte) -128, cmd_media, (byte) 6};
    public static final byte[] cmd_media_launch = new byte[]{(byte) -128, cmd_media, (byte) 7};

    public static final byte cmd_request = (byte) 27;
    /**
     * Same three-byte layout as the media commands, with cmd_request as the category;
     * cmd_request_connect is the probe that findServerAsync sends to each candidate.
     */
    public static final byte[] cmd_request_screen = new byte[]{(byte) -128, cmd_request, (byte) 0};
    public static final byte[] cmd_request_screen_full = new byte[]{(byte) -128, cmd_request, (byte) 1};
    public static final byte[] cmd_request_screen_next = new byte[]{(byte) -128, cmd_request, (byte) 2};
    public static final byte[] cmd_request_connect = new byte[]{(byte) -128, cmd_request, (byte) 3};
    /**
     * The cast narrows 128 to -128, so this byte equals the first byte of every three-byte array
     * above.
     */
    public static final byte cmd_command = (byte) 128;

    /**
     * Text markers put in front of a payload before UTF-8 encoding; sendBroadcast uses
     * cmd_broadcast_string followed by app_ip.
     */
    public static final String cmd_google_string = "[cmd_google]";
    public static final String cmd_keyboard_string = "[cmd_keyboard]";
    public static final String cmd_scroll_string = "[cmd_scroll]";
    public static final String cmd_slideshow_string = "[cmd_slide]";
    public static final String cmd_process_string = "[cmd_process]";
    public static final String cmd_broadcast_string = "[cmd_broadcast]";

    /**
     * Prefixes for the five device and app info strings that sendConnectPackage sends after a
     * successful connect.
     */
    public static final String cmd_info_device_name = "[cmd_15]";
    public static final String cmd_info_device_osversion = "[cmd_16]";
    public static final String cmd_info_app_name = "[cmd_17]";
    public static final String cmd_info_app_version = "[cmd_18]";
    public static final String cmd_info_app_mode = "[cmd_19]";

    /**
     * port_udp is used by sendUdp and sendBroadcast, port_tcp by sendTcpByte, and port_data is the
     * port the receive tasks listen on.
     */
    public static final int port_udp = 1926;
    public static final int port_tcp = 1925;
    public static final int port_data = 1927;

    /**
     * Both in milliseconds: SEND_TIMEOUT limits the TCP connect in sendTcpByte, and
     * RECEIVE_TIMEOUT limits how long receiveTcpCommand waits in accept.
     */
    public static final int SEND_TIMEOUT = 700;
    public static final int RECEIVE_TIMEOUT = 2000;

    /**
     * Target of every instance send, and overwritten with each candidate address while
     * findServerAsync runs.
     */
    public String server_ip;
    /**
     * Appended to the broadcast message; if it is still null, string concatenation sends the text
     * "null" in its place.
     */
    public String app_ip;
    /**
     * Counts send attempts, TCP and UDP alike, including failed ones.
     */
    public int commands_sent = 0;

    /**
     * Set by sendReconnectCommand, sendConnectPackage and sendDisconnectCommand;
     * sendConnectCommand leaves it unchanged.
     */
    public boolean isConnected = false;

    /**
     * Sends a byte array to the given IP address via TCP <br>
     * <p/>
     * IMPORTANT: Do not call this method from the main thread! Instead use an AsyncTask to send data in the background.
     *
     * @param ip   ip of the host who should receive the data
     * @param data byte[] to be sent to the host
     * @return boolean true if the data was sent successfully
     */
    public static Boolean sendTcpByte(String ip, byte[]... data) {
        // Stays false unless every array is written.
        Boolean success = false;
        Socket s = null;

        InetAddress serverAddr;
        try {
            serverAddr = InetAddress.getByName(ip);
            s = new Socket();
            // The send buffer size is set before connect, while the socket is still unconnected.
            s.setSendBufferSize(1024);
            // Waits at most SEND_TIMEOUT (700 ms) for the server to accept; a host name is
            // resolved first, which can take longer.
            s.connect(new InetSocketAddress(serverAddr, port_tcp), SEND_TIMEOUT);
        } catch (Exception e) {
            // a failed connect still holds the socket
            try {
                s.close();
            } catch (Exception ex) {
            }
            // A lookup or connect failure returns false before anything is written. If getByName
            // threw, s is still null, and the resulting exception from close is swallowed.
            return false;
        }

        try {
            DataOutputStream dout = new DataOutputStream(s.getOutputStream());

            // The arrays are written back to back on one stream with no length or separator, so
            // {-128, 14} followed by {5} arrives as three consecutive bytes.
            for (int i = 0; i < data.length; i++) {
                dout.write(data[i]);
            }

            success = true;

        } catch (Exception e) {

        } finally {
            try {
                s.close();
            } catch (Exception e) {
                // A return inside finally overrides the result: if close fails, the method returns
                // false even though every write succeeded.
                return false;
            }
        }

        return success;
    }

    /**
     * Returns null when Wi-Fi is not connected or WifiManager has no connection info; otherwise it
     * returns the SSID exactly as WifiInfo reports it.
     */
    public static String getCurrentSsid(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssid = null;
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    /**
     * Returns true if a connection to a WiFi network is available
     *
     * @return boolean true if wifi is available
     */
    public static boolean isConnectedToWiFi(Application context) {
        // A non-null SSID counts as connected, so the result follows the connected state, not mere
        // availability.
        String currentSsid = getCurrentSsid(context);
        if (currentSsid != null) {
            Log.d(GlobalClass.TAG, "WiFi available, connected to " + currentSsid);
            return true;
        } else {
            Log.d(GlobalClass.TAG, "WiFi not available");
            return false;
        }
    }

    /**
     * Returns the current ip address of the device
     *
     * @return current ip address
     */
    public static String getCurrentIpAddress(Application context, boolean nullIfNoWifiAvailable) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ip = null;
        // Checks isAvailable rather than isConnected. When Wi-Fi is unavailable, ip stays null
        // whichever way nullIfNoWifiAvailable is set.
        if (mWifi.isAvailable()) {
            final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // getIpAddress gives the IPv4 address as an int, and formatIpAddress turns it into
            // dotted form.
            ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } else if (nullIfNoWifiAvailable) {
            return null;
        }
        return ip;
    }

    /**
     * Starts an activity which opens the given url
     *
     * @param url
     * @param context
     */
    public static void openWebsite(String url, Activity context) {
        // Lets the system pick an app that can show the URL; Uri.parse does not check the text.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * @return true if the given ip can be found in the network
     */
    public static boolean isValidServerIp(String ip) {
        // Null or empty input is rejected before any lookup.
        if (ip == null || ip.length() < 1) {
            return false;
        }
        try {
            // getByName parses a literal address without network traffic but may do a DNS lookup
            // for a name, so it can block. True only means the text resolved, not that a host
            // answered.
            InetAddress.getByName(ip);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * @return true if the given name is not empty
     */
    public static boolean isValidServerName(String name) {
        // Only checks for non-empty text; whitespace-only names pass.
        if (name == null || name.length() < 1) {
            return false;
        }
        return true;
    }

    /**
     * Sends a byte array to all devices in the network via UDP
     */
    public void sendBroadcast() {
        try {
            // The task ignores its argument; an empty String array is passed only to satisfy the
            // varargs signature.
            new SendBroadcastTask().execute(new String[][]{new String[]{}});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries to find the server device within the network.<br>
     * If the host device can be found a message to the handler containing the index of the server will be sent.<br>
     * <p/>
     * Uses TCP request to find server
     */
    public void findServerAsync(List<Server> serverList, Handler mHandler) {
        // The parameters are copied into finals so the anonymous thread can read them.
        final Handler publicHandler = mHandler;
        final int serverListSize = serverList.size();
        final List<Server> servers = serverList;

        Thread triggerThread = new Thread() {
            // Event handler
            @Override
            public void run() {
                try {
                    Boolean connected = false;
                    int server = 0;
                    // Tries the servers in list order and stops at the first one that accepts a
                    // cmd_request_connect probe. Each try is a blocking sendTcpByte that can take
                    // up to SEND_TIMEOUT, so three unreachable servers take about 2.1 s.
                    for (int i = 0; i < serverListSize; i++) {
                        server = i;
                        // server_ip is updated for each candidate, so after a match it holds the
                        // found server's address, and after a miss it holds the last one tried.
                        server_ip = servers.get(server).ip;
                        connected = sendTcpByte(server_ip, new byte[][]{cmd_request_connect});

                        if (connected) {
                            break;
                        }
                    }
                    if (connected) {
                        Bundle bundle = new Bundle();
                        // Both outcomes arrive with what 0, because a new Message has what 0. The
                        // handler tells success apart by the "server" index in the data.
                        bundle.putInt("server", server);

                        Message msg = new Message();
                        msg.setData(bundle);
                        publicHandler.sendMessage(msg);
                    } else {
                        // Also reached for an empty list, since the loop never runs and connected
                        // stays false.
                        publicHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    publicHandler.sendEmptyMessage(0);
                }
            }
        };
        triggerThread.start();
    }

    /**
     * Runs a blocking HTTP GET and returns the body as a string. Any failure inside the try
     * returns null instead of throwing; only closing the stream can throw IOException out.
     */
    private String getRequest(String stringUrl) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(stringUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Reading may wait up to 10 s and connecting up to 15 s, so callers must run this off
            // the main thread, as getWebRequest and GetWebRequestTask do.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            // Starts the query
            conn.connect();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            return DataHelper.inputStreamToString(is);

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /******************************************************************
     * Asynchronous calls
     ******************************************************************/

    /**
     * Tries to load a website in a background thread and sends the result to the handler
     */
    public void getWebRequest(String request_url, Handler mHandler) {
        final Handler publicHandler = mHandler;
        final String url=request_url;

        Thread triggerThread = new Thread() {
            // Event handler
            @Override
            public void run() {
                try {
                    // getRequest catches its own errors, so the "result" string can be null even
                    // when the message is sent normally.
                    String webReturn = getRequest(url);

                    Bundle bundle = new Bundle();
                    bundle.putString("result", webReturn);

                    Message msg = new Message();
                    msg.setData(bundle);
                    publicHandler.sendMessage(msg);

                } catch (Exception e) {
                    // Reached only when getRequest throws, which means closing its stream failed;
                    // the handler then gets a bare message with no "result".
                    publicHandler.sendEmptyMessage(0);
                }
            }
        };
        triggerThread.start();
    }

    /**
     * Waits for a tcp connection and returns the command and the sender's ip in it
     * Opens a server socket for the duration of the timeout time
     */
    public byte[][] receiveTcpCommand() {
        // Blocks the calling thread until GetTcpCommandTask finishes, about RECEIVE_TIMEOUT at
        // most once the port is bound. It returns {command, senderIp} with either entry null on
        // timeout, or null itself if waiting failed.
        byte[][] data = null;
        try {
            data = new GetTcpCommandTask().execute(RECEIVE_TIMEOUT).get();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public void receiveTcpCommandAsync(Handler mHandler) {
        final Handler publicHandler = mHandler;

        Thread triggerThread = new Thread() {
            // Event handler
            @Override
            public void run() {
                try {
                    // Runs the blocking receive on this thread so the caller's thread is not held.
                    byte[][] receivedPackages = receiveTcpCommand();

                    Bundle bundle = new Bundle();
                    // If receiveTcpCommand returned null, indexing it throws and the catch below
                    // sends the bare failure message.
                    bundle.putByteArray("cmd", receivedPackages[0]);
                    String ip = DataHelper.decodeUTF8(receivedPackages[1]);
                    try {
                        // InetAddress.toString puts a slash before the address text, and removing
                        // every slash leaves just the address when no host name is held.
                        ip = ip.replace("/", "");
                    } catch (Exception e) {
                    }
                    bundle.putString("ip", ip);


                    Message msg = new Message();
                    msg.setData(bundle);
                    publicHandler.sendMessage(msg);
                } catch (Exception e) {
                    // The handler sees a bare message here, and a message with "cmd" and "ip" on
                    // success.
                    publicHandler.sendEmptyMessage(0);
                }
            }
        };
        triggerThread.start();
    }

    /**
     * Blocks the caller for up to 1000 ms of accept plus the time to decode the image. "bmp" is
     * null when nothing arrived or decoding failed; if waiting throws, no message is sent at all.
     */
    public void getTcpBitmap(Handler mHandler) {
        try {
            Bitmap image = new GetTcpImageTask().execute(1000).get();

            Bundle bundle = new Bundle();
            bundle.putParcelable("bmp", image);

            Message msg = new Message();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a byte array to the server ip via TCP.
     */
    public boolean sendTcp(boolean dontUseAsync, byte[]... data) {
        try {
            SendTcpByteTask task = new SendTcpByteTask();
            // the connect package's threads send at the same time
            synchronized (this) {
                // The counter goes up before the send, so it counts attempts, not successes.
                commands_sent++;
            }

            if (dontUseAsync) {
                // get() waits for doInBackground, so this path returns sendTcpByte's real result.
                Boolean value = task.execute(data).get();
                return value;
            }
            task.execute(data);
            // The asynchronous path reports true at once, whether or not the send later succeeds.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a byte array to the server ip via TCP.<br>
     * Afterwards hapticFeedback is performed with the result
     */
    public boolean sendTcpFeedback(Application context, int retries, byte[]... data) {
        // Blocks until the retries finish, then vibrates according to the result.
        Boolean sentSuccessfully = sendTcpRetry(retries, data);
        UiHelper.hapticFeedback(sentSuccessfully, context);
        return sentSuccessfully;
    }

    /**
     * Sends a byte array to the server ip via TCP.<br>
     * Afterwards hapticFeedback is performed with the result
     */
    public boolean sendTcpFeedback(Application context, byte[]... data) {
        // Zero retries means exactly one attempt.
        return sendTcpFeedback(context, 0, data);
    }

    /**
     * Tries to perform a tcp action until it succeeds, at most the given number of retries plus one times.
     */
    public boolean sendTcpRetry(int mRetries, byte[]... data) {
        Boolean successfull = false;
        int tries = 0;
        // Each pass is a blocking sendTcp. With mRetries = RETRIES = 2, failures on try 1 and try
        // 2 go on to try 3, then stop at tries = 3, so at most three attempts; success ends the
        // loop at once.
        do {
            successfull = sendTcp(true, data);
            tries++;
        } while (!successfull && tries < mRetries + 1);
        return successfull;
    }

    /**
     * Tries to perform a tcp action until it succeeds, at most the given number of retries plus one times.<br>
     * Runs in a background thread.
     */
    public void sendTcpRetryAsync(int mRetries, byte[]... mValues) {
        final int retries = mRetries;
        final byte[][] values = mValues;

        Thread triggerThread = new Thread() {
            // Event handler
            @Override
            public void run() {
                // Its result is discarded, so callers of sendTcpRetryAsync never learn whether the
                // send worked.
                sendTcpRetry(retries, values);
            }
        };
        triggerThread.start();
    }

    /**
     * Sends a byte array to the server ip via UDP
     */
    public void sendUdp(byte[]... data) {
        try {
            SendUdpByteTask task = new SendUdpByteTask();
            synchronized (this) {
                commands_sent++;
            }
            // Fire-and-forget: no result is read, and commands_sent has already been raised.
            task.execute(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends disconnect command to the server ip via UDP
     */
    public void sendDisconnectCommand() {
        // The packet is sent asynchronously over UDP, and isConnected is cleared without waiting
        // for delivery or any reply.
        sendUdp(new byte[][]{{cmd_command, cmd_disconnect}});
        isConnected = false;
    }

    /**
     * Sends connect command to the server ip via TCP
     *
     * @returns true if the command was received by the server
     */
    public boolean sendConnectCommand() {
        // Up to three blocking attempts, since RETRIES is 2.
        return sendTcpRetry(RETRIES, new byte[][]{{cmd_command, cmd_connect}});
    }

    /**
     * Sends connect command to the server ip via TCP
     *
     * @returns true if the command was received by the server
     */
    public boolean sendReconnectCommand() {
        // Same send as sendConnectCommand, but it also records the outcome in isConnected.
        boolean result = sendTcpRetry(RETRIES, new byte[][]{{cmd_command, cmd_connect}});
        isConnected = result;
        return result;
    }

    /**
     * Sends connect command and device info packages to the server ip via TCP
     *
     * @returns true if the command was received by the server
     */
    public boolean sendConnectPackage(Application context) {
        // The connect must succeed before any info strings are sent; on failure nothing else goes
        // out.
        boolean result = sendConnectCommand();

        if (result) {
            byte[] deviceName = DataHelper.encodeUTF8(cmd_info_device_name + DataHelper.getDeviceName());
            byte[] deviceOs = DataHelper.encodeUTF8(cmd_info_device_osversion + DataHelper.getDeviceOs());
            byte[] appName = DataHelper.encodeUTF8(cmd_info_app_name + context.getString(R.string.app_name));
            byte[] appVersion = DataHelper.encodeUTF8(cmd_info_app_version + DataHelper.getAppVersion(context));
            byte[] appMode = DataHelper.encodeUTF8(cmd_info_app_mode + "Pro");

            // Each info string gets its own thread with its own retries, so they can reach the
            // server in any order and may still be in flight when this method returns.
            sendTcpRetryAsync(RETRIES, deviceName);
            sendTcpRetryAsync(RETRIES, deviceOs);
            sendTcpRetryAsync(RETRIES, appName);
            sendTcpRetryAsync(RETRIES, appVersion);
            sendTcpRetryAsync(RETRIES, appMode);
        }

        // Reflects only the connect command; failures of the info strings do not change it.
        isConnected = result;

        return result;
    }

    /**
     * Asynchronous Task for sending UDP packets to the server ip via port 1926
     */
    public class SendUdpByteTask extends AsyncTask<byte[], Integer, Boolean> {

        @Override
        protected Boolean doInBackground(byte[]... data) {
            Boolean success = false;
            try {
                // Sends one datagram per array, each through a new socket. A failure stops the
                // loop and returns false, but the datagrams already sent stay sent.
                for (int i = 0; i < data.length; i++) {
                    byte[] message = data[i];

                    InetAddress serverAddr;
                    // The address is resolved again for every array, from the current server_ip.
                    serverAddr = InetAddress.getByName(server_ip);

                    DatagramPacket dp = new DatagramPacket(message, message.length, serverAddr, port_udp);
                    DatagramSocket ds = new DatagramSocket();
                    try {
                        ds.send(dp);
                    } finally {
                        ds.close();
                    }
                }
                // True only means every datagram was handed to the socket; UDP gives no delivery
                // confirmation.
                success = true;
                return success;
            } catch (Exception e) {
                return success;
            }
        }
    }

    /**
     * Asynchronous Task for Sending UDP broadcast via port 1926
     */
    public class SendBroadcastTask extends AsyncTask<String[], Integer, String> {

        @Override
        protected String doInBackground(String[]... data) {
            try {
                // Payload is the broadcast marker followed by app_ip, encoded as UTF-8.
                byte[] message = DataHelper.encodeUTF8(cmd_broadcast_string + app_ip);

                InetAddress serverAddr = InetAddress.getByName(System.getProperty("rcc.broadcast_address", "255.255.255.255"));
                DatagramPacket dp = new DatagramPacket(message, message.length, serverAddr, port_udp);
                DatagramSocket ds = new DatagramSocket();
                try {
                    ds.send(dp);
                } finally {
                    ds.close();
                }

                return null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
    }

    /**
     * Asynchronous Task for sending tcp data to the server ip via port 1925
     */
    public class SendTcpByteTask extends AsyncTask<byte[], Integer, Boolean> {
        @Override
        protected Boolean doInBackground(byte[]... data) {
            // Reads server_ip when the task runs in the background, not when it was created.
            return sendTcpByte(server_ip, data);
        }
    }

    /**
     * Listens once on port_data for one incoming connection and returns {command bytes, sender
     * address as UTF-8}. The accept timeout comes from data[0] in milliseconds.
     */
    public class GetTcpCommandTask extends AsyncTask<Integer, String, byte[][]> {

        @Override
        protected byte[][] doInBackground(Integer... data) {
            byte[] command = null;
            byte[] senderIp = null;
            ServerSocket receiveSocket = null;
            Socket s = null;

            try {
                // create serversocket and wait for connection
                try {
                    // If the port can't be bound, for example while another receive task holds it,
                    // receiveSocket stays null, the next call throws into the inner catch, and
                    // both results stay null.
                    receiveSocket = new ServerSocket(port_data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // timeout server socket
                    receiveSocket.setSoTimeout(data[0]);

                    s = receiveSocket.accept();

                    // The sender address is read before the payload, so it can be set even when
                    // reading the command fails.
                    senderIp = DataHelper.encodeUTF8(s.getInetAddress().toString());

                    try {
                        InputStream is = s.getInputStream();
                        // Reads the payload through DataHelper.inputStreamToByte; any read failure
                        // leaves command null while senderIp is kept.
                        command = DataHelper.inputStreamToByte(is);

                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Both sockets are always closed, even after a timeout, so port_data is free
                    // for the next receive; closing a null socket throws, and that is ignored.
                    s.close();
                } catch (Exception e) {
                }
                try {
                    receiveSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return new byte[][]{command, senderIp};
        }
    }

    /**
     * Same listen-once pattern as GetTcpCommandTask on port_data, but it decodes the incoming
     * stream as an image and returns null on timeout or decode failure.
     */
    public class GetTcpImageTask extends AsyncTask<Integer, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... data) {
            Bitmap imageBitmap = null;
            ServerSocket receiveSocket = null;
            Socket s = null;

            try {
                // create serversocket and wait for connection
                try {
                    receiveSocket = new ServerSocket(port_data);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // timeout server socket
                    receiveSocket.setSoTimeout(data[0]);

                    s = receiveSocket.accept();

                    try {
                        // marked, so a retry decodes the image from its start again
                        InputStream is = new BufferedInputStream(s.getInputStream());
                        // With a read limit of Integer.MAX_VALUE, BufferedInputStream keeps every
                        // byte read since the mark, so the whole image stays in memory for a
                        // retry.
                        is.mark(Integer.MAX_VALUE);

                        try {
                            // decodeStream returns null for data it can't decode; only
                            // OutOfMemoryError triggers the second attempt.
                            imageBitmap = BitmapFactory.decodeStream(is);

                        } catch (OutOfMemoryError e) {
                            Log.e(GlobalClass.TAG, "Out of memory, compressing bitmap");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 2 decodes every second pixel in each direction: a
                            // 1920x1080 image becomes 960x540, a quarter of the pixels.
                            options.inSampleSize = 2;
                            // Returns to the marked start; if this throws, the outer catch
                            // swallows it and imageBitmap stays null.
                            is.reset();
                            imageBitmap = BitmapFactory.decodeStream(is, null, options);

                        }
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    s.close();
                } catch (Exception e) {
                }
                try {
                    receiveSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return imageBitmap;
        }
    }

    /**
     * Returns the body of the URL in data[0][0], or null when getRequest fails internally.
     */
    public class GetWebRequestTask extends AsyncTask<String[], String, String> {
        String request_url;
        String request_type;

        @Override
        protected String doInBackground(String[]... data) { // the first is the URL
            request_url = data[0][0];
            String webReturn = null;

            try {
                webReturn = getRequest(request_url);
            } catch (IOException e) {
                // getRequest catches its own failures and returns null, so this text is returned
                // only when closing its stream throws.
                webReturn = "Unable to retrieve web page. URL may be invalid.";
            }

            return webReturn;
        }
    }
}
