package com.selsator.remotecontrolcollection;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selsator.remotecontrolcollection.helper.NetworkHelper;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test peer on 127.0.0.1: takes what the app sends the PC on TCP 1925 and UDP 1926 and keeps each
 * message as "tcp ..." or "udp ...": binary commands (first byte 0x80) as hex, e.g. "tcp 80 15 05",
 * text as itself, e.g. "udp [cmd_keyboard]abc".
 */
public class PcListener implements Closeable {
	/**
	 * Filled by both reader threads. It is a blocking queue so that await can wait on it with a
	 * timeout.
	 */
	final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * Messages that await polled but that did not match its prefix, kept in arrival order for
	 * later calls.
	 */
	final List<String> backlog = new ArrayList<String>();
	final ServerSocket tcp;
	final DatagramSocket udp;
	final Thread tcpReader, udpReader;

	public PcListener() throws Exception {
		tcp = new ServerSocket();
		// SO_REUSEADDR is set before bind so a port left in TIME_WAIT by the previous test can be
		// bound again.
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress("127.0.0.1", NetworkHelper.port_tcp));
		// Created unbound (null) so reuse can be set before binding.
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress("127.0.0.1", NetworkHelper.port_udp));
		tcpReader = new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = tcp.accept();
						InputStream is = s.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						// Reads until the app closes its side, so each TCP connection becomes
						// exactly one message.
						for (int n; (n = is.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
						s.close();
						received.add("tcp " + readable(bytes.toByteArray(), bytes.size()));
					}
				} catch (Exception e) {
				}
			}
		};
		udpReader = new Thread() {
			public void run() {
				try {
					while (true) {
						// A fresh 64 KiB buffer each time holds any UDP datagram whole.
						DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
						udp.receive(p);
						received.add("udp " + readable(p.getData(), p.getLength()));
					}
				} catch (Exception e) {
				}
			}
		};
		// The threads start only after both binds succeed; a bind failure throws from the
		// constructor before any thread runs.
		tcpReader.start();
		udpReader.start();
	}

	static String readable(byte[] b, int length) {
		// Empty messages and those not starting with 0x80 are decoded as UTF-8 text. Otherwise
		// every byte becomes hex, e.g. bytes 0x80 0x0a become "80 0a".
		if (length == 0 || b[0] != (byte) 0x80) {
			return new String(b, 0, length, StandardCharsets.UTF_8);
		}
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Java formats a negative byte as unsigned two-digit hex with %02x, so 0x80 prints as
			// 80, not ffffff80.
			hex.append(i == 0 ? "" : " ").append(String.format("%02x", b[i]));
		}
		return hex.toString();
	}

	/** Waits up to ms for a message starting with prefix; others stay for later calls. Null if none came. */
	public String await(String prefix, long ms) throws InterruptedException {
		// The deadline is fixed once, so repeated polls share the same total wait.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			for (String m : backlog) {
				if (m.startsWith(prefix)) {
					// Returning right after the removal keeps the loop from going on and throwing
					// ConcurrentModificationException.
					backlog.remove(m);
					return m;
				}
			}
			// Once the deadline has passed, each poll waits 1 ms instead of zero or less, so await
			// ends at the first empty poll.
			String m = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (m == null) return null;
			// Every polled message goes to the backlog first, and the scan above returns it if it
			// matches.
			backlog.add(m);
		}
	}

	/** Everything received and not yet taken, after waiting ms for stragglers. */
	public List<String> drain(long ms) throws InterruptedException {
		// A fixed sleep rather than waiting for a count, so messages arriving after ms are left
		// for later.
		Thread.sleep(ms);
		// Backlog first, then the queue, which keeps arrival order.
		List<String> all = new ArrayList<String>(backlog);
		backlog.clear();
		received.drainTo(all);
		return all;
	}

	/** Returns once both ports are really closed: a thread blocked in accept() keeps taking connections until it leaves. */
	public void close() {
		// Closing the server socket makes the blocked accept throw, which ends tcpReader through
		// its catch; closing udp ends the blocked receive the same way.
		try { tcp.close(); } catch (Exception e) {}
		udp.close();
		// Joins both threads so the ports are free by the time close returns.
		try { tcpReader.join(); udpReader.join(); } catch (InterruptedException e) {}
	}

	/** Connects Wi-Fi in the shadows, with the device at ip (e.g. 127.0.0.1) on network "TestNet". */
	public static void wifiOn(Application app, String ip) throws Exception {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The device address the app reads as its own IP, as in the broadcast text and the home
		// screen's IP field.
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		// The SSID the app can read as the network name.
		shadowOf(info).setSSID("TestNet");
		shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
