// Stand-in for the PC-side server, the app's peer on NetworkHelper's ports. Run: java stubs/servers/PcServer.java [name]
// Takes commands on TCP 1925 (one per connection, read to EOF) and UDP 1926 on all local addresses and prints each
// in readable form, e.g. "TCP connect", "UDP mouse move x=12 y=200", "UDP text [cmd_keyboard]abc". A scan
// "[cmd_broadcast]<app ip>" is answered with this server's name (UTF-8) on <app ip>:1927; a screen request with a PNG
// of its own screen, drawn here, on the requester's TCP 1927. Both retry briefly: the app opens that port just after.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class PcServer {
	static final String[] MOUSE = {"down", "up", "down 2", "up 2", "move", "left down", "left up", "right down",
			"right up", "scroll", "set", "left click", "right click"};
	static final String[] MEDIA = {"play", "stop", "prev", "next", "volume up", "volume down", "mute", "launch player"};
	static final String[] REQUEST = {"screen", "screen full", "screen next", "connect"};
	static String name;
	static volatile String last = "";

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		name = args.length > 0 ? args[0] : "PcServer";
		ServerSocket tcp = new ServerSocket(1925);
		DatagramSocket udp = new DatagramSocket(1926);
		System.out.println("PC server \"" + name + "\" listening on TCP 1925, UDP 1926");
		new Thread(() -> {
			while (true) {
				try (Socket s = tcp.accept()) {
					s.setSoTimeout(2000);
					handle("TCP", s.getInputStream().readAllBytes(), s.getInetAddress().getHostAddress());
				} catch (Exception e) {
					System.out.println("TCP error " + e);
				}
			}
		}).start();
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
			udp.receive(p);
			handle("UDP", Arrays.copyOf(p.getData(), p.getLength()), p.getAddress().getHostAddress());
		}
	}

	static void handle(String via, byte[] d, String from) throws Exception {
		String text = readable(d);
		System.out.println(via + " " + text);
		if (text.startsWith("text [cmd_broadcast]")) {
			answer(text.substring(20).trim(), name.getBytes(StandardCharsets.UTF_8), "name");
		} else if (text.startsWith("request screen")) {
			answer(from, screen(), "screen");
		} else {
			last = text;
		}
	}

	static String readable(byte[] d) {
		if (d.length < 2 || d[0] != (byte) 0x80) {
			return "text " + new String(d, StandardCharsets.UTF_8);
		}
		int sub = d.length > 2 ? d[2] & 255 : -1;
		switch (d[1]) {
			case 10: return "connect";
			case 11: return "disconnect";
			case 12: return "pause";
			case 13: return "resume";
			case 14: return "mode " + type(sub);
			case 20: return "media " + pick(MEDIA, sub);
			case 27: return "request " + pick(REQUEST, sub);
			case 21:
				String s = "mouse " + pick(MOUSE, sub);
				if (sub == 10 && d.length >= 7) {
					return s + " x=" + ((d[3] & 255) << 8 | d[4] & 255) + " y=" + ((d[5] & 255) << 8 | d[6] & 255);
				}
				if (d.length >= 5) s += " x=" + (d[3] & 255) + " y=" + (d[4] & 255);
				if (d.length >= 7) s += " x2=" + (d[5] & 255) + " y2=" + (d[6] & 255);
				return s;
		}
		StringBuilder hex = new StringBuilder("binary");
		for (byte b : d) hex.append(String.format(" %02x", b));
		return hex.toString();
	}

	static String type(int t) {
		switch (t) {
			case 20: return "media";
			case 21: return "mouse";
			case 22: return "pointer";
			case 23: return "slideshow";
			case 24: return "motion";
			case 25: return "keyboard";
			case 26: return "scroll";
			case 28: return "laser";
		}
		return String.valueOf(t);
	}

	static String pick(String[] names, int i) {
		return i >= 0 && i < names.length ? names[i] : String.valueOf(i);
	}

	// The screen: a desktop, a window with this server's name in its title bar and the last command in it.
	static byte[] screen() throws Exception {
		BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x2e6b8f));
		g.fillRect(0, 0, 640, 400);
		g.setColor(Color.WHITE);
		g.fillRect(80, 60, 480, 260);
		g.setColor(new Color(0x203040));
		g.fillRect(80, 60, 480, 24);
		g.setColor(Color.WHITE);
		g.drawString(name, 90, 77);
		g.setColor(Color.BLACK);
		g.drawString(last, 100, 120);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	static void answer(String ip, byte[] data, String what) {
		new Thread(() -> {
			for (int i = 0; i < 30; i++) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(ip, 1927), 500);
					s.getOutputStream().write(data);
					System.out.println("sent " + what + " (" + data.length + " bytes) to " + ip + ":1927");
					return;
				} catch (Exception e) {
					try { Thread.sleep(100); } catch (InterruptedException x) { return; }
				}
			}
			System.out.println("could not send " + what + " to " + ip + ":1927");
		}).start();
	}
}
