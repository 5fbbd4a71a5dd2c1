// Stand-in for the app's server (a small working replacement; see the class comment below).
package com.sysaren.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's server, which cannot be had: a small working replacement that speaks
 * the protocol described at the top of com.sysaren.android.app.core.SttTransport. It registers
 * clients (HELLO; a guid already registered from another device gets CLASH), keeps groups by
 * guid (JOIN/LEAVE, MEMBERS to the online members), relays packets between the online members
 * of a group (RELAY, only for a client that joined it), stores uploaded log chunks as
 * logDir/guid/createdAt.log (LOG), answers PING, and answers a purchase SYNC as unpaid:
 * pv 0, no flags, every token it was sent with status 0. It grants nothing. It keeps what each
 * client told it of itself: its push provider and token (HELLO, TOKEN), its linked account and
 * how many SYNCs it sent.
 *
 * Start on loopback: java -cp target/classes com.sysaren.server.StubServer [host] [port] [logDir]
 * (defaults 127.0.0.1, 47800, ./stub-logs).
 */
public final class StubServer {
	private static final int MAX_FRAME = 16384;

	private final ServerSocket listener;
	private final File logDir;
	private final Map<String, Client> online = new HashMap<>();
	/** Every open connection, registered or not: stop() closes them all. */
	private final Set<Client> connections = new HashSet<>();
	private final Map<String, String> devices = new HashMap<>();
	private final Map<String, Set<String>> groups = new HashMap<>();
	private final Map<String, List<String[]>> purchases = new HashMap<>();
	/** Per guid: "provider:id" of the linked account (empty id: none), from the last SYNC. */
	private final Map<String, String> accounts = new HashMap<>();
	private final Map<String, Integer> syncCounts = new HashMap<>();
	private volatile boolean running = false;

	public StubServer(String host, int port, File logDir) throws IOException {
		this.logDir = logDir;
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName(host), port));
	}

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 47800;
		File dir = new File(args.length > 2 ? args[2] : "stub-logs");
		StubServer server = new StubServer(host, port, dir);
		System.out.println("StubServer on " + host + ":" + server.getPort() + ", logs in " + dir.getAbsolutePath());
		server.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void start() {
		running = true;
		Thread accept = new Thread(() -> {
			while (running) {
				try {
					Socket socket = listener.accept();
					socket.setTcpNoDelay(true);
					Client client = new Client(socket);
					synchronized (this) {
						if (!running) {
							reset(socket);
							return;
						}
						connections.add(client);
					}
					new Thread(client::run, "stub-client").start();
				} catch (IOException e) {
					if (!running) {
						return;
					}
				}
			}
		}, "stub-accept");
		accept.start();
	}

	public void stop() {
		running = false;
		try {
			listener.close();
		} catch (IOException ignored) {
		}
		List<Client> clients;
		synchronized (this) {
			clients = new ArrayList<>(connections);
		}
		for (Client client : clients) {
			client.close();
		}
	}

	// once stopped, connections are reset rather than closed: no TIME_WAIT is left on the port, so
	// a server can listen on it again at once
	private static void reset(Socket socket) {
		try {
			socket.setSoLinger(true, 0);
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/** The tokens a client sent in its last SYNC: {token, sku} pairs. */
	public synchronized List<String[]> getPurchases(String guid) {
		List<String[]> list = purchases.get(guid);
		return list != null ? new ArrayList<>(list) : new ArrayList<>();
	}

	/** The push provider and token an online client last sent, as "provider:token"; null when offline. */
	public synchronized String getPushToken(String guid) {
		Client c = online.get(guid);
		return c != null ? c.pushProvider + ":" + c.pushToken : null;
	}

	/** The linked account a client sent in its last SYNC, as "provider:id". */
	public synchronized String getAccount(String guid) {
		return accounts.get(guid);
	}

	public synchronized int getSyncCount(String guid) {
		return syncCounts.getOrDefault(guid, 0);
	}

	private final class Client {
		final Socket socket;
		final DataOutputStream out;
		final Set<String> joined = new HashSet<>();
		String guid = null;
		String pushToken = "";
		int pushProvider = -1;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (running) {
					int len = in.readUnsignedShort();
					if (len == 0 || len > MAX_FRAME) {
						break;
					}
					byte[] frame = new byte[len];
					in.readFully(frame);
					DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame, 1, len - 1));
					try {
						if (!handle(frame[0] & 0xff, body)) {
							break;
						}
					} catch (EOFException e) {
						error(3, "truncated frame");
					}
				}
			} catch (IOException ignored) {
			} finally {
				close();
			}
		}

		/** One frame from the client; false ends the connection. */
		boolean handle(int type, DataInputStream in) throws IOException {
			if (guid == null && type != 0x01) {
				error(4, "no HELLO");
				return true;
			}
			switch (type) {
				case 0x01: { // HELLO
					int version = in.readUnsignedByte();
					String id = hex(readBytes(in, 16));
					in.readInt();
					String device = in.readUTF();
					in.readUTF();
					int provider = in.readInt();
					String token = in.readUTF();
					if (version != 1) {
						error(5, "version " + version);
						return false;
					}
					Client old;
					synchronized (StubServer.this) {
						String known = devices.get(id);
						if (known != null && !known.equals(device)) {
							send(0x83, unhex(id));
							return false;
						}
						devices.put(id, device);
						old = online.put(id, this);
						guid = id;
						pushToken = token;
						pushProvider = provider;
					}
					if (old != null && old != this) {
						old.close();
					}
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream o = new DataOutputStream(b);
					o.writeLong(System.currentTimeMillis());
					o.writeLong(System.currentTimeMillis());
					send(0x81, b.toByteArray());
					return true;
				}
				case 0x02: { // PING
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream o = new DataOutputStream(b);
					o.writeLong(in.readLong());
					o.writeLong(System.currentTimeMillis());
					send(0x82, b.toByteArray());
					return true;
				}
				case 0x03: { // JOIN
					String group = in.readUTF();
					synchronized (StubServer.this) {
						groups.computeIfAbsent(group, k -> new HashSet<>()).add(guid);
						joined.add(group);
					}
					sendMembers(group);
					return true;
				}
				case 0x04: { // LEAVE
					String group = in.readUTF();
					synchronized (StubServer.this) {
						Set<String> members = groups.get(group);
						if (members != null) {
							members.remove(guid);
						}
						joined.remove(group);
					}
					sendMembers(group);
					return true;
				}
				case 0x05: { // RELAY
					String group = in.readUTF();
					String target = hex(readBytes(in, 16));
					byte[] packet = new byte[in.available()];
					in.readFully(packet);
					relay(group, target, packet);
					return true;
				}
				case 0x06: { // SYNC
					int seq = in.readInt();
					int n = in.readUnsignedShort();
					List<String[]> tokens = new ArrayList<>();
					for (int i = 0; i < n; i++) {
						String token = in.readUTF();
						String sku = in.readUTF();
						in.readInt();
						in.readLong();
						tokens.add(new String[]{token, sku});
					}
					in.readInt();
					int accProvider = in.readInt();
					String accId = in.readUTF();
					synchronized (StubServer.this) {
						purchases.put(guid, tokens);
						accounts.put(guid, accProvider + ":" + accId);
						syncCounts.merge(guid, 1, Integer::sum);
					}
					StringBuilder json = new StringBuilder("[");
					for (String[] token : tokens) {
						if (json.length() > 1) {
							json.append(',');
						}
						json.append("{\"id\":\"").append(md5Hex(token[0])).append("\",\"sku\":\"")
							.append(escape(token[1])).append("\",\"status\":0}");
					}
					json.append(']');
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream o = new DataOutputStream(b);
					o.writeInt(seq);
					o.writeInt(0);
					o.writeInt(0);
					o.writeUTF(tokens.isEmpty() ? "" : json.toString());
					send(0x86, b.toByteArray());
					return true;
				}
				case 0x07: { // LOG
					long createdAt = in.readLong();
					byte[] data = new byte[in.available()];
					in.readFully(data);
					File dir = new File(logDir, guid);
					if (!dir.isDirectory() && !dir.mkdirs()) {
						error(6, "log not stored");
						return true;
					}
					try (FileOutputStream file = new FileOutputStream(new File(dir, createdAt + ".log"))) {
						file.write(data);
					}
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream o = new DataOutputStream(b);
					o.writeLong(createdAt);
					o.writeInt(data.length);
					send(0x87, b.toByteArray());
					return true;
				}
				case 0x08: { // TOKEN
					int provider = in.readInt();
					String token = in.readUTF();
					synchronized (StubServer.this) {
						pushProvider = provider;
						pushToken = token;
					}
					return true;
				}
				default:
					error(2, "unknown frame " + type);
					return true;
			}
		}

		void relay(String group, String target, byte[] packet) throws IOException {
			List<Client> to = new ArrayList<>();
			synchronized (StubServer.this) {
				if (!joined.contains(group)) {
					to = null;
				} else {
					for (Client c : online.values()) {
						if (c != this && c.joined.contains(group) && (isZero(target) || target.equals(c.guid))) {
							to.add(c);
						}
					}
				}
			}
			if (to == null) {
				error(1, "not a member of " + group);
				return;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeUTF(group);
			o.write(unhex(guid));
			o.write(packet);
			for (Client c : to) {
				c.send(0x85, b.toByteArray());
			}
		}

		void error(int code, String text) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			o.writeByte(code);
			o.writeUTF(text);
			send(0x8F, b.toByteArray());
		}

		void send(int type, byte[] payload) {
			try {
				synchronized (out) {
					out.writeShort(payload.length + 1);
					out.writeByte(type);
					out.write(payload);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			List<String> left;
			synchronized (StubServer.this) {
				left = new ArrayList<>(joined);
				connections.remove(this);
				if (guid != null && online.get(guid) == this) {
					online.remove(guid);
				}
				joined.clear();
			}
			if (!running) {
				reset(socket);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			for (String group : left) {
				sendMembers(group);
			}
		}
	}

	/** Tells the online members of a group who of them is online. */
	private void sendMembers(String group) {
		List<Client> members = new ArrayList<>();
		synchronized (this) {
			for (Client c : online.values()) {
				if (c.joined.contains(group)) {
					members.add(c);
				}
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		try {
			o.writeUTF(group);
			o.writeShort(members.size());
			for (Client c : members) {
				o.write(unhex(c.guid));
			}
		} catch (IOException e) {
			return;
		}
		for (Client c : members) {
			c.send(0x84, b.toByteArray());
		}
	}

	private static byte[] readBytes(DataInputStream in, int n) throws IOException {
		byte[] bytes = new byte[n];
		in.readFully(bytes);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	private static boolean isZero(String hex) {
		return hex.chars().allMatch(c -> c == '0');
	}

	private static String md5Hex(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
