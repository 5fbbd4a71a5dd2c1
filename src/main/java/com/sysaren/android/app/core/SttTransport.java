/*
 * Runs this client's networking on three threads, plus the core's tick. NetThread connects to the
 * server, writes HELLO and reads frames; LanThread receives datagrams; SendThread drains outQueue,
 * which is the only path for every later frame and datagram. tick does the periodic work on the
 * caller's thread and then asks the core to call again after nextWakeDelay. Incoming data ends in
 * handleFrame, handleAnnounce or handleGroupPacket, which pass audio, record sync, acks and member
 * data to the channels through the deliver methods; outgoing group packets are sealed once and
 * sent to LAN peers, the server relay, or both. The connection, LAN socket and timing fields are
 * shared under lock, while groups and peers are Hashtables walked through copies. startTransport
 * must run before tick does anything, and shutdown ends the threads by clearing their references.
 */
package com.sysaren.android.app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.sysaren.android.app.common.MyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's network layer: the link to the server, the peers on the local network, and the
 * traffic of the groups between them.
 *
 * <h3>Server link (TCP)</h3>
 * The address is the setting ParamLastServerIp, then ParamLastServerIp6 (tried in turn), each
 * "host", "host:port" or "[v6]:port"; the port defaults to 47800. Every frame is
 * u16 length, u8 type, payload (length counts type and payload, at most 16384). Integers are
 * big-endian, "utf" is Java's modified UTF-8 with a u16 length, a guid is 16 raw bytes.
 * <pre>
 * client -> server                              server -> client
 * 01 HELLO  u8 version, guid, i32 guidCrc,      81 WELCOME i64 sessionTs, i64 serverTs
 *           utf device, utf nickname,           82 PONG    i64 clientTs, i64 serverTs
 *           i32 pushProvider, utf pushToken,    83 CLASH   guid (held by another device)
 *           i64 lastSessionTs                   84 MEMBERS utf group, u16 n, n x guid (online)
 * 02 PING   i64 clientTs                        85 RELAYED utf group, guid sender, packet
 * 03 JOIN   utf group                           86 SYNCED  i32 seq, i32 pv, i32 flags,
 * 04 LEAVE  utf group                                      utf purchases (JSON array)
 * 05 RELAY  utf group, guid target (zeros =     87 LOG_ACK i64 createdAt, i32 length
 *           every other member), packet
 * 06 SYNC   i32 seq, u16 n, n x (utf token,     8F ERROR   u8 code, utf text
 *           utf sku, i32 pv, i64 ts), i32 pvFlags,
 *           i32 accProvider, utf accId
 * 07 LOG    i64 createdAt, log bytes
 * 08 TOKEN  i32 pushProvider, utf pushToken
 * </pre>
 * The server relays packets only between members of a group (JOIN), answers a SYNC with the
 * purchase state (applied by SttServiceCore.updatePv) and stores LOG chunks; a CLASH makes the
 * core regenerate the guid.
 *
 * <h3>Group packets</h3>
 * The same packet travels in a RELAY frame or as a LAN datagram:
 * <pre>
 * u8 'S', u8 version, u8 kind, i32 group tag (CRC32 of the group guid), guid sender, 16 bytes IV,
 * AES/CBC/PKCS5 body with the group's key (ByteUtils.aesEncrypt), whose plain text is
 * i32 group tag (again: a wrong key fails here), then by kind:
 * 1 AUDIO  i32 streamId, i32 block, u8 flags (1 end, 2 private), i32 sampleRate, i64 ts,
 *          u16 n, n bytes (one ADTS frame)
 * 2 SYNC   i32 streamId, guid owner, u8 action, i32 flags, i32 recorded, i32 received,
 *          i64 tsReceived, i64 tsPlayed, i64 ts, utf holes (SttAudioRecord.formatRanges)
 * 3 ACK    i32 streamId, guid owner, u8 action
 * 4 MEMBER utf name, then u16 n + n bytes each of the group's signed descriptor, its signature
 *          and public key (empty when unknown): the group's info for a member that joined it by
 *          guid from a LAN search (SttChannel2.applyKeyMaterial)
 * </pre>
 * The group key is the first 16 bytes of SHA-256("stt:" + guid + ":" + password). A packet of an
 * unknown group, with a wrong key or cut short is dropped and counted (dumpStats).
 * SYNC carries the record-state actions of SttAudioRecord.scheduleWork (the BackoffEntry payload
 * LaSyncPacket.Sync.LaSyncState.streamId): a receiver of a record reports 10/21 complete,
 * 11/22 played, 20 received, 23, 24, asks for missing blocks with 15/25 and touches with 18/28;
 * the owner announces the record to a member with 50, its end with 51, touches with 58, and
 * sends 60/61/68 and 62/63/65 for the server-side state. Actions 10..18 and 50..58 go the
 * direct way (the LAN when the peer is there), the others through the server. Every SYNC is
 * answered by an ACK of the same action, which sets the action's done bit.
 *
 * <h3>LAN</h3>
 * UDP on the first free port of ParamLanPort .. +3 (sttSettings long, default 47810). Every
 * 5 s, and to each new peer, a plain ANNOUNCE goes to those ports on the broadcast addresses
 * (unless the sttSettings boolean ParamLanBroadcast, true by default, is false), on loopback and
 * at the peers of this network in nodes_cache:
 * <pre>
 * u8 'S', u8 version, u8 0x10, guid sender, utf nickname, u8 n,
 * n x (i32 tag, u8 listed, utf guid, utf name, i32 passwordCrc)   (hidden groups: tag only)
 * </pre>
 */
class SttTransport {
	/**
	 * Sent in HELLO, in every group packet and every ANNOUNCE, and stored with nodes_cache rows.
	 * An incoming group packet or ANNOUNCE with a different value is counted as malformed and
	 * dropped.
	 */
	static final int PROTOCOL_VERSION = 1;
	static final int DEFAULT_SERVER_PORT = 47800;
	static final int DEFAULT_LAN_PORT = 47810;
	static final int LAN_PORT_COUNT = 4;
	/**
	 * Counts the type byte plus the payload. sendFrame drops any longer frame, and the reader ends
	 * the session when it sees a longer length.
	 */
	static final int MAX_FRAME = 16384;
	/**
	 * The largest datagram sendLan will queue, and also the size of LanThread's receive buffer.
	 */
	static final int MAX_PACKET = 8184;

	static final int F_HELLO = 0x01, F_PING = 0x02, F_JOIN = 0x03, F_LEAVE = 0x04, F_RELAY = 0x05,
		F_SYNC = 0x06, F_LOG = 0x07, F_TOKEN = 0x08;
	static final int F_WELCOME = 0x81, F_PONG = 0x82, F_CLASH = 0x83, F_MEMBERS = 0x84, F_RELAYED = 0x85,
		F_SYNCED = 0x86, F_LOG_ACK = 0x87, F_ERROR = 0x8F;
	static final int K_AUDIO = 1, K_SYNC = 2, K_ACK = 3, K_MEMBER = 4, K_ANNOUNCE = 0x10;

	private static final byte MAGIC = 'S';
	/**
	 * The bytes before the cipher text: 'S', version, kind, i32 tag, 16-byte sender and 16-byte
	 * IV, so 1+1+1+4+16+16 = 39.
	 */
	private static final int HEADER = 39;
	/**
	 * The largest new log chunk. Together with the 8-byte createdAt, a LOG payload stays well
	 * below MAX_FRAME.
	 */
	private static final int LOG_CHUNK = 7000;
	private static final long ANNOUNCE_INTERVAL = 5000L;
	/**
	 * Twenty seconds without an ANNOUNCE drops a peer, which is four missed announces at the 5 s
	 * interval.
	 */
	private static final long PEER_TIMEOUT = 20000L;
	private static final long MAX_RECONNECT_DELAY = 30000L;
	/**
	 * Seven days in ms. Older nodes_cache rows are ignored when loading and deleted on each save.
	 */
	private static final long NODE_TTL = 7L * 24 * 3600 * 1000;
	/**
	 * The all-zero guid. In a RELAY it addresses every other member; guidBytes also returns it for
	 * any text that is not a 32-digit hex guid.
	 */
	private static final byte[] NO_GUID = new byte[16];

	/**
	 * Guards the connection and LAN socket fields, the timing fields and the three thread
	 * references. NetThread and LanThread wait on it; reconnect, openLan and shutdown notify it.
	 */
	private final Object lock = new Object();
	/**
	 * Makes liveRecord's find-then-create one step, so blocks of one stream arriving at once on
	 * the LAN and server threads produce a single record.
	 */
	private final Object recordLock = new Object();
	private final SecureRandom random = new SecureRandom();
	/**
	 * Every server frame after HELLO and every datagram goes through here, so only SendThread
	 * writes them. A frame still queued when no link is up is dropped when SendThread reaches it,
	 * because writeFrame finds no stream.
	 */
	private final LinkedBlockingQueue<Outgoing> outQueue = new LinkedBlockingQueue<>();
	/**
	 * Guarded by its own monitor. runPushTasks uses only how many tasks are waiting.
	 */
	private final LinkedList<SttTasks.PushTask> pushTasks = new LinkedList<>();
	/**
	 * Keyed by group guid and brought in line with the core's groups on every tick by
	 * refreshGroups.
	 */
	private final Hashtable<String, GroupLink> groups = new Hashtable<>();
	/**
	 * Keyed by the lower-case hex guid taken from ANNOUNCEs; lanTick removes the stale ones.
	 */
	private final Hashtable<String, Peer> peers = new Hashtable<>();
	final Stats stats = new Stats();

	private volatile boolean active = false;
	/**
	 * Written only through setConnState. It is volatile because several threads read it without
	 * the lock.
	 */
	private volatile int connState = 0;
	private Socket socket = null;
	private DataOutputStream serverOut = null;
	private InetSocketAddress serverAddress = null;
	/**
	 * Advances after a session that never got a WELCOME, so the next try uses the other configured
	 * address. pickServerAddress takes it modulo the list size.
	 */
	private int addressIndex = 0;
	/**
	 * NetThread does not connect before this time; 0 means connect now.
	 */
	private long nextConnectTs = 0L;
	/**
	 * The wait after the next session ends. Each end doubles it, up to 30 s, so repeated failures
	 * wait 1, 2, 4, 8, 16 and then 30 s. A welcomed session or a reconnect call brings it back to
	 * 1 s.
	 */
	private long reconnectDelay = 1000L;
	private long sessionTs = 0L;
	private long connectedTs = 0L;
	private volatile long lastRxTs = 0L;
	private long lastPingTs = 0L;
	private volatile long rttMs = 0L;
	/**
	 * When the next purchase SYNC is due; 0 means none is pending.
	 */
	private long syncDueTs = 0L;
	private int syncSeq = 0;
	/**
	 * The chunk that has been sent but not yet acked. logSentTs lets uploadLog send it again after
	 * 30 s.
	 */
	private SttTasks.LogUpload.ReportState logInFlight = null;
	private long logSentTs = 0L;

	private volatile DatagramSocket lanSocket = null;
	/**
	 * The first of the four ports this client binds among and announces to.
	 */
	private int lanPortBase = DEFAULT_LAN_PORT;
	private long nextAnnounceTs = 0L;
	private boolean p2pEnabled = false;
	/**
	 * One "type:ssid;" entry per network, built by refreshNetInfo. A change rebinds the LAN socket
	 * and reconnects, and the key also scopes the nodes_cache rows.
	 */
	private String netKey = "";
	private Bundle netInfo = null;
	private int netStatus = 0;

	private NetThread netThread = null;
	private LanThread lanThread = null;
	private SendThread sendThread = null;

	SttTransport() {
	}

	// ---------------------------------------------------------------- life cycle

	void startTransport() {
		// Checking and setting under the lock makes a second call return at once instead of
		// starting a second set of threads.
		synchronized (lock) {
			if (active) {
				return;
			}
			active = true;
			nextConnectTs = 0L;
			reconnectDelay = 1000L;
		}
		// active must already be true at this point, because openLan returns without binding when
		// it is not.
		refreshNetInfo();
		openLan();
		NetThread net = new NetThread();
		LanThread lan = new LanThread();
		SendThread send = new SendThread();
		// The references are stored before start(), because each thread exits as soon as its
		// reference does not point to itself.
		synchronized (lock) {
			netThread = net;
			lanThread = lan;
			sendThread = send;
		}
		net.start();
		lan.start();
		send.start();
		SttServiceCore.requestUpdate(0, 1901);
	}

	void shutdown() {
		Thread[] threads;
		// Clearing the references under the lock makes each thread's own-reference check fail, and
		// notifyAll wakes the threads that are waiting on the lock.
		synchronized (lock) {
			active = false;
			threads = new Thread[]{netThread, lanThread, sendThread};
			netThread = null;
			lanThread = null;
			sendThread = null;
			lock.notifyAll();
		}
		// Closing the sockets ends blocking connect, read and receive calls, which interrupt()
		// alone does not end.
		closeServer();
		closeLan();
		for (Thread t : threads) {
			if (t != null) {
				t.interrupt();
			}
		}
		// Queued frames and datagrams are thrown away. Peers come back through ANNOUNCEs after the
		// next start.
		outQueue.clear();
		peers.clear();
		setConnState(0);
	}

	/**
	 * Groups are refreshed first so the later steps see the current set. An exception skips the
	 * rest of this round but not the rescheduling below, so one failure does not stop the ticks.
	 */
	void tick() {
		if (!active) {
			return;
		}
		long now = System.currentTimeMillis();
		try {
			refreshGroups();
			runPushTasks();
			keepAlive(now);
			runServerSync(now);
			uploadLog(now);
			lanTick(now);
			updatePresence();
			runRecordSync();
		} catch (Exception e) {
			SttServiceCore.logError("SttTransport", e);
		}
		SttServiceCore.scheduleUpdate(0, 1902, nextWakeDelay(System.currentTimeMillis()));
	}

	/** Drops the server link and every LAN peer; they come back on reconnect and announce. */
	void resetConnections() {
		closeServer();
		peers.clear();
		synchronized (lock) {
			nextAnnounceTs = 0L;
		}
	}

	/** Connects to the server now, ending any wait between attempts. */
	void reconnect() {
		synchronized (lock) {
			nextConnectTs = 0L;
			reconnectDelay = 1000L;
			// notifyAll wakes NetThread from its wait, so the cleared time takes effect at once
			// rather than after up to 1 s.
			lock.notifyAll();
		}
	}

	/** Mode 1 (refreshNetwork): reads the networks again, rebinds the LAN port and reconnects. */
	void reset(int mode) {
		if ((mode & 1) != 0) {
			onNetworkChanged(true);
		} else {
			// Every other mode keeps the LAN socket and only drops the server link and the peers.
			resetConnections();
			reconnect();
		}
	}

	void resetStats() {
		stats.reset();
	}

	/**
	 * Without force this only acts when netKey changed. For example, going from "4:Home;1:;" to
	 * "1:;" when Wi-Fi is lost rebinds the LAN socket and restarts the server link.
	 */
	void onNetworkChanged(boolean force) {
		if (!active) {
			return;
		}
		String oldKey = netKey;
		refreshNetInfo();
		if (!force && TextUtils.equals(oldKey, netKey)) {
			return;
		}
		closeLan();
		openLan();
		resetConnections();
		reconnect();
	}

	/**
	 * p2pEnabled decides whether refreshNetInfo lists the p2p interfaces, so toggling it can
	 * change netKey.
	 */
	void setP2pEnabled(boolean enabled) {
		if (p2pEnabled != enabled) {
			p2pEnabled = enabled;
			onNetworkChanged(false);
		}
	}

	/** The guid changed (regenerateGuid): the server must learn the new one in a new HELLO. */
	void onGuidChanged() {
		closeServer();
		reconnect();
		synchronized (lock) {
			nextAnnounceTs = 0L;
		}
	}

	void onPushTokenChanged() {
		// Sends TOKEN only while connected. Otherwise the next HELLO carries the token, and the
		// WELCOME check catches a token that changed during setup.
		if (getConnectionState() != 1) {
			return;
		}
		Identity id = identity();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(id.pushProvider);
			out.writeUTF(nonNull(id.pushToken));
		} catch (IOException ignored) {
		}
		sendFrame(F_TOKEN, bytes.toByteArray());
	}

	void removeGroup(String guid) {
		// Also called by refreshGroups for groups the core no longer lists. LEAVE goes out only
		// when the server was told about the group and the link is up, and the reset announce time
		// drops the group from the next ANNOUNCE at once.
		GroupLink g = groups.remove(guid);
		if (g != null && g.joined && getConnectionState() == 1) {
			sendFrame(F_LEAVE, utfBytes(guid));
		}
		synchronized (lock) {
			nextAnnounceTs = 0L;
		}
	}

	/** A push message: the server has something for this client, so the link must be up. */
	void enqueue(SttTasks.PushTask task) {
		synchronized (pushTasks) {
			pushTasks.add(task);
		}
		stats.pushes++;
		SttServiceCore.requestUpdate(0, 1903);
	}

	/** Sends the purchase state to the server after delayMs; the answer goes to updatePv. */
	void scheduleSync(Object reason, long delayMs) {
		long due = System.currentTimeMillis() + Math.max(0L, delayMs);
		synchronized (lock) {
			// Keeps the earliest due time. If a sync is pending at now+5000 and a call with delay
			// 0 arrives, it moves to now; a later due time never postpones it. A negative delay
			// counts as 0.
			if (syncDueTs <= 0L || due < syncDueTs) {
				syncDueTs = due;
			}
		}
		SttServiceCore.scheduleUpdate(0, 1904, delayMs);
	}

	// ---------------------------------------------------------------- state

	/** 0 off (no address or stopped), 1 connected, 2 connecting, 3 waiting to reconnect. */
	int getConnectionState() {
		return connState;
	}

	boolean isActive() {
		return active;
	}

	/** The server socket is open (before or after the WELCOME). */
	boolean isOpen() {
		synchronized (lock) {
			return socket != null && !socket.isClosed();
		}
	}

	boolean isConnected() {
		return connState == 1;
	}

	/**
	 * What keeps the networks' names (SSIDs) unread: 0x10 no location permission, 0x20 no
	 * background location permission, 0x100 location is off.
	 */
	int getStatus() {
		return netStatus;
	}

	int getRttMs() {
		return (int) rttMs;
	}

	/** NET_TYPES (1 cellular, 2 ethernet, 4 Wi-Fi, 0x100 Wi-Fi P2P, 0x1000 VPN) and NET_SSIDS. */
	Bundle getInfo() {
		Bundle info = netInfo;
		if (info == null) {
			refreshNetInfo();
			info = netInfo;
		}
		// Always returns a copy, never null: an empty Bundle when no network info could be built.
		return info != null ? new Bundle(info) : new Bundle();
	}

	/** Groups that peers on the local network show; joinMode 1 for the groups this app has. */
	Hashtable<String, SttParcelables.FoundGroup> getFoundGroups() {
		Hashtable<String, SttParcelables.FoundGroup> found = new Hashtable<>();
		for (Peer peer : peerList()) {
			synchronized (peer) {
				for (SttParcelables.FoundGroup listed : peer.listed) {
					SttParcelables.FoundGroup group = new SttParcelables.FoundGroup();
					group.guid = listed.guid;
					group.name = listed.name;
					group.capacity = listed.capacity;
					// A fresh object per entry, so the caller's copies are unaffected when the
					// next ANNOUNCE replaces a peer's list. A guid listed by several peers keeps
					// the last peer seen in this loop.
					group.joinMode = groups.containsKey(listed.guid) ? 1 : 0;
					found.put(group.guid, group);
				}
			}
		}
		return found;
	}

	/** Where the LAN peers listen. */
	List<InetSocketAddress> getPeers() {
		ArrayList<InetSocketAddress> result = new ArrayList<>();
		for (Peer peer : peerList()) {
			result.add(peer.address);
		}
		return result;
	}

	// ---------------------------------------------------------------- audio

	/** An own record's block (or its end, without data) goes to the other members of its group. */
	void enqueueOutbound(AudioEngine.AudioBlock block) {
		SttAudioRecord record = block != null ? block.session : null;
		SttChannel2 channel = record != null ? record.getChannel2() : null;
		// Records without a stream id are not sent.
		if (channel == null || record.getStreamId() <= 0) {
			return;
		}
		GroupLink g = groups.get(channel.getGuid());
		if (g == null) {
			return;
		}
		String target = null;
		// A marked record goes only to the member whose id is the record's user id. If that member
		// is unknown, nothing is sent.
		if (record.isMarked()) {
			ChatUser user = channel.getUserById(record.getUserId());
			if (user == null) {
				return;
			}
			target = user.getGuid();
		}
		// The block's blockType travels as the block index.
		byte[] body = audioBody(record.getStreamId(), block.blockType, block.endFlag, record.isMarked(),
			record.getSampleRate(), record.getTimestamp(), block.buffer);
		sendGroupPacket(g, K_AUDIO, body, target);
		stats.audioOut++;
	}

	/** A block sent again to one LAN address (SttAudioRecord.sendTo, for a missing block). */
	void sendPacket(AudioEngine.AudioBlock block, InetSocketAddress address) {
		SttAudioRecord record = block.session;
		SttChannel2 channel = record != null ? record.getChannel2() : null;
		GroupLink g = channel != null ? groups.get(channel.getGuid()) : null;
		if (g != null) {
			byte[] body = audioBody(record.getStreamId(), block.blockType, block.endFlag, record.isMarked(),
				record.getSampleRate(), record.getTimestamp(), block.buffer);
			sendLan(seal(g, K_AUDIO, body), address);
			stats.audioOut++;
		}
		// The block is released in every case, even when the group is unknown, so the caller gives
		// up the block by calling this.
		block.releaseFlags(0);
	}

	/**
	 * Layout is 4+4+1+4+8+2 = 23 bytes, then the data; an end block of a private record with no
	 * data is 23 bytes with flags byte 3. duplicate() and rewind() read the whole buffer from 0 to
	 * its limit without moving the caller's position.
	 */
	static byte[] audioBody(int streamId, int index, boolean end, boolean priv, int sampleRate, long ts, ByteBuffer data) {
		ByteBuffer src = null;
		if (data != null) {
			src = data.duplicate();
			src.rewind();
		}
		int len = src != null ? src.remaining() : 0;
		ByteBuffer body = ByteBuffer.allocate(23 + len);
		body.putInt(streamId).putInt(index).put((byte) ((end ? 1 : 0) | (priv ? 2 : 0)))
			.putInt(sampleRate).putLong(ts).putShort((short) len);
		if (src != null) {
			body.put(src);
		}
		return body.array();
	}

	// ---------------------------------------------------------------- dumps

	String dumpConnections() {
		StringBuilder sb = new StringBuilder("\n--- CONNECTIONS -----------\n");
		// Read under the lock so the values shown belong to one moment.
		synchronized (lock) {
			sb.append("\tactive:          ").append(active).append("\n");
			sb.append("\tstate:           ").append(connState).append("\n");
			sb.append("\tserver:          ").append(serverAddress).append("\n");
			sb.append("\tsessionTs:       ").append(sessionTs).append("\n");
			sb.append("\tconnectedTs:     ").append(MyApp.formatTime(connectedTs)).append("\n");
			sb.append("\tlastRxTs:        ").append(MyApp.formatTime(lastRxTs)).append("\n");
			sb.append("\trtt:             ").append(rttMs).append(" ms\n");
			sb.append("\treconnectDelay:  ").append(reconnectDelay).append(" ms\n");
			sb.append("\tlan:             ").append(lanSocket != null ? lanSocket.getLocalPort() : -1)
				.append(" (base ").append(lanPortBase).append(")\n");
			sb.append("\tnet:             ").append(netKey).append(", status: 0x")
				.append(Integer.toHexString(netStatus)).append(", p2p: ").append(p2pEnabled).append("\n");
		}
		return sb.toString();
	}

	String dumpPeers() {
		StringBuilder sb = new StringBuilder("\n--- PEERS -----------------\n");
		long now = System.currentTimeMillis();
		for (Peer peer : peerList()) {
			synchronized (peer) {
				sb.append("\t").append(peer.guid).append(" / ").append(peer.name).append(" @ ").append(peer.address)
					.append(", seen ").append(now - peer.lastSeen).append(" ms ago, groups: ").append(peer.tags.size())
					.append(", listed: ").append(peer.listed.size()).append("\n");
			}
		}
		return sb.toString();
	}

	String dumpQueue() {
		StringBuilder sb = new StringBuilder("\n--- QUEUE -----------------\n");
		sb.append("\toutbound:        ").append(outQueue.size()).append("\n");
		synchronized (pushTasks) {
			sb.append("\tpush tasks:      ").append(pushTasks.size()).append("\n");
		}
		synchronized (lock) {
			sb.append("\tsync due:        ").append(MyApp.formatTime(syncDueTs)).append("\n");
			sb.append("\tlog in flight:   ").append(logInFlight != null ? logInFlight.reportLength : 0).append("\n");
		}
		sb.append("\tsync waiting:    ").append(BackoffEntry.hasWaiting()).append("\n");
		return sb.toString();
	}

	String dumpStats() {
		return "\n--- NET STATS -------------\n" + stats;
	}

	String dumpSessions() {
		StringBuilder sb = new StringBuilder("\n--- SESSIONS --------------\n");
		for (GroupLink g : groupList()) {
			synchronized (g) {
				sb.append("\t").append(g.guid).append(" (").append(g.name).append("), tag: ")
					.append(Integer.toHexString(g.tag)).append(", joined: ").append(g.joined)
					.append(", online: ").append(g.online.size()).append(", key since: ")
					.append(MyApp.formatTime(g.key.createdAt)).append("\n");
			}
		}
		// The pending record-sync entries are listed after the groups.
		for (Object entry : BackoffEntry.snapshotKeys()) {
			sb.append("\t\t").append(entry).append("\n");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- tick parts

	private void refreshGroups() {
		boolean changed = false;
		HashSet<String> seen = new HashSet<>();
		// loadGroups builds new GroupLinks, each with its own key, every time. A group already
		// known only takes their values through update, so its joined flag and online set survive.
		for (GroupLink fresh : loadGroups()) {
			seen.add(fresh.guid);
			GroupLink g = groups.get(fresh.guid);
			if (g == null) {
				groups.put(fresh.guid, fresh);
				changed = true;
				// the LAN peers that have the group meet this member (as joinGroup does at the server)
				for (Peer peer : peerList()) {
					if (peer.hasGroup(fresh.tag) && peer.address != null) {
						sendLan(seal(fresh, K_MEMBER, memberBody(fresh)), peer.address);
					}
				}
			} else if (g.update(fresh)) {
				changed = true;
			}
		}
		// Loops over a copy of the keys because removeGroup removes from the map.
		for (String guid : new ArrayList<>(groups.keySet())) {
			if (!seen.contains(guid)) {
				removeGroup(guid);
			}
		}
		// Only while connected: joinGroup queues a JOIN and a relayed MEMBER, which sendRelay
		// would drop in any other state.
		if (getConnectionState() == 1) {
			for (GroupLink g : groupList()) {
				if (!g.joined) {
					joinGroup(g);
				}
			}
		}
		// Any change makes lanTick, later in this same tick, send an ANNOUNCE at once.
		if (changed) {
			synchronized (lock) {
				nextAnnounceTs = 0L;
			}
		}
	}

	private void joinGroup(GroupLink g) {
		// joined is set before the frames are queued so that sendRelay's joined check passes for
		// the MEMBER, and the MEMBER reaches the queue after the JOIN.
		g.joined = true;
		sendFrame(F_JOIN, utfBytes(g.guid));
		sendGroupPacket(g, K_MEMBER, memberBody(g), null);
	}

	private void runPushTasks() {
		int count;
		synchronized (pushTasks) {
			// Only the count matters: any pending push brings the link up and schedules an
			// immediate purchase SYNC, which runServerSync sends once connected.
			count = pushTasks.size();
			pushTasks.clear();
		}
		if (count > 0) {
			if (getConnectionState() != 1) {
				reconnect();
			}
			scheduleSync(null, 0L);
		}
	}

	private void keepAlive(long now) {
		if (getConnectionState() != 1) {
			return;
		}
		// Pings every 20 s while operational and every 60 s otherwise. The link is dropped when
		// nothing has arrived for twice the interval plus 10 s, which is 50 s or 130 s.
		long interval = isOperational() ? 20000L : 60000L;
		long lastPing;
		synchronized (lock) {
			lastPing = lastPingTs;
		}
		if (now - lastRxTs > interval * 2 + 10000L) {
			stats.timeouts++;
			// Closing the socket makes NetThread's read fail, and its finally then schedules the
			// reconnect.
			closeServer();
		} else if (now - lastPing >= interval) {
			sendPing(now);
		}
	}

	private void sendPing(long now) {
		synchronized (lock) {
			// Set even if the frame is later dropped, so keepAlive waits a full interval before
			// pinging again.
			lastPingTs = now;
		}
		ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(now);
		sendFrame(F_PING, b.array());
	}

	private void runServerSync(long now) {
		int seq;
		synchronized (lock) {
			// syncDueTs is cleared and the sequence taken under the lock, so one scheduled sync
			// sends one SYNC. The first seq is 1, and SYNCED only applies answers with seq above
			// 0.
			if (connState != 1 || syncDueTs <= 0L || now < syncDueTs) {
				return;
			}
			syncDueTs = 0L;
			seq = ++syncSeq;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(seq);
			writeSyncState(out);
		} catch (IOException e) {
			// An over-long string, past writeUTF's 65535 encoded bytes, ends up here; the sync is
			// skipped until it is scheduled again.
			return;
		}
		sendFrame(F_SYNC, bytes.toByteArray());
		stats.syncs++;
	}

	private void uploadLog(long now) {
		synchronized (lock) {
			// At most one chunk is in flight, and it is sent again after 30 s without a LOG_ACK.
			if (connState != 1 || (logInFlight != null && now - logSentTs < 30000L)) {
				return;
			}
		}
		// The pending chunk is kept by the core, so it is resent with the same createdAt and
		// length until a matching ack arrives.
		SttTasks.LogUpload.ReportState state = getLogChunk();
		byte[] data;
		if (state != null) {
			data = readLog(state.reportLength);
			// If the log is now shorter than the chunk, for example a 7000-byte chunk with only
			// 5000 bytes left, the chunk is forgotten and nothing is sent this time.
			if (data == null || data.length < state.reportLength) {
				setLogChunk(null);
				return;
			}
		} else {
			if (!isLogDue()) {
				return;
			}
			// A new chunk is started only when isLogDue, and holds at most LOG_CHUNK bytes.
			data = readLog(LOG_CHUNK);
			if (data == null || data.length == 0) {
				return;
			}
			state = new SttTasks.LogUpload.ReportState();
			state.createdAt = now;
			state.reportLength = data.length;
			setLogChunk(state);
		}
		synchronized (lock) {
			logInFlight = state;
			logSentTs = now;
		}
		// The payload is the 8-byte createdAt, which the LOG_ACK handler matches on, followed by
		// the log bytes.
		ByteBuffer b = ByteBuffer.allocate(8 + data.length);
		b.putLong(state.createdAt).put(data);
		sendFrame(F_LOG, b.array());
		stats.logChunks++;
	}

	private void lanTick(long now) {
		boolean gone = false;
		for (Peer peer : peerList()) {
			// A peer is dropped after PEER_TIMEOUT without an ANNOUNCE; the loop walks a copy, so
			// removing while iterating is fine.
			if (now - peer.lastSeen > PEER_TIMEOUT) {
				peers.remove(peer.guid);
				gone = true;
			}
		}
		if (gone) {
			SttServiceCore.sendStateEvent(1 | 0x80000);
		}
		boolean due;
		synchronized (lock) {
			// The next announce time is claimed under the lock before sending, so two ticks cannot
			// both announce.
			due = now >= nextAnnounceTs;
			if (due) {
				nextAnnounceTs = now + ANNOUNCE_INTERVAL;
			}
		}
		if (due) {
			// Reopens the LAN socket if it was lost, for example after LanThread saw it closed and
			// cleared it.
			if (lanSocket == null) {
				openLan();
			}
			announce(null);
		}
	}

	/**
	 * Takes the earliest of the next announce, purchase sync, ping and record-sync backoff times,
	 * then clamps the wait to 50..5000 ms. An announce due in 3000 ms with nothing sooner gives
	 * 3000; a time already past gives a negative value and so 50.
	 */
	private long nextWakeDelay(long now) {
		long next;
		synchronized (lock) {
			next = nextAnnounceTs;
			if (syncDueTs > 0L) {
				next = Math.min(next, syncDueTs);
			}
			if (connState == 1) {
				next = Math.min(next, lastPingTs + 20000L);
			}
		}
		long delay = Math.min(next - now, BackoffEntry.earliestDelay());
		return Math.max(50L, Math.min(delay, ANNOUNCE_INTERVAL));
	}

	// ---------------------------------------------------------------- server link

	private final class NetThread extends SttServiceCore.NamedThread {
		NetThread() {
			super("SttNet");
		}

		@Override
		void runBody() {
			// One session per pass. Waits are capped at 1 s so a changed nextConnectTs or a
			// shutdown is noticed even without a notify.
			while (!isInterrupted()) {
				touch();
				InetSocketAddress target = null;
				synchronized (lock) {
					if (!active || netThread != this) {
						return;
					}
					long wait = nextConnectTs - System.currentTimeMillis();
					if (wait > 0L) {
						try {
							beginSleep();
							lock.wait(Math.min(wait, 1000L));
						} catch (InterruptedException e) {
							return;
						} finally {
							endSleep();
						}
						continue;
					}
					target = pickServerAddress();
					if (target == null) {
						// With no usable address configured, the state goes to 0 and the next look
						// is in 5 s.
						nextConnectTs = System.currentTimeMillis() + 5000L;
					}
				}
				if (target == null) {
					setConnState(0);
					continue;
				}
				runSession(target);
			}
		}

		private void runSession(InetSocketAddress target) {
			Socket s = new Socket();
			boolean welcomed = false;
			try {
				setConnState(2);
				stats.connects++;
				// A 5 s connect timeout. Failures land in the catch below, and the finally
				// schedules the next attempt.
				s.connect(target, 5000);
				s.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
				DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
				synchronized (lock) {
					// A shutdown may have happened during connect. Returning still runs the
					// finally, which closes s.
					if (!active) {
						return;
					}
					socket = s;
					serverAddress = target;
				}
				// Starts the silence clock at connect time, so keepAlive measures from here.
				lastRxTs = System.currentTimeMillis();
				// HELLO goes first; only then may the send thread write on the socket.
				writeFrameTo(out, F_HELLO, helloBody());
				synchronized (lock) {
					if (socket == s) {
						serverOut = out;
					}
				}
				while (!isInterrupted()) {
					int len = in.readUnsignedShort();
					// A length of 0 or over MAX_FRAME is treated as a protocol error and ends the
					// session.
					if (len == 0 || len > MAX_FRAME) {
						throw new IOException("frame length " + len);
					}
					byte[] frame = new byte[len];
					in.readFully(frame);
					lastRxTs = System.currentTimeMillis();
					stats.framesIn++;
					stats.bytesIn += len + 2;
					touch();
					// Whether a WELCOME arrived is what decides, in the finally, between resetting
					// the backoff and moving on to the next address.
					if ((frame[0] & 0xff) == F_WELCOME) {
						welcomed = true;
					}
					handleFrame(frame);
				}
			} catch (Exception e) {
				stats.linkErrors++;
			} finally {
				try {
					s.close();
				} catch (IOException ignored) {
				}
				synchronized (lock) {
					// Clears the fields only if closeServer or a newer session has not already
					// replaced the socket.
					if (socket == s) {
						socket = null;
						serverOut = null;
					}
					if (welcomed) {
						reconnectDelay = 1000L;
					} else {
						addressIndex++;
					}
					nextConnectTs = System.currentTimeMillis() + reconnectDelay;
					reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
				}
				// The server's joins end with the session, so every group must JOIN again after
				// the next WELCOME, and the online lists are emptied.
				for (GroupLink g : groupList()) {
					g.joined = false;
					synchronized (g) {
						g.online.clear();
					}
				}
				setConnState(active ? 3 : 0);
				SttServiceCore.requestUpdate(0, 1905);
			}
		}
	}

	/** The address to try next: ParamLastServerIp and ParamLastServerIp6 in turn. */
	private InetSocketAddress pickServerAddress() {
		ArrayList<InetSocketAddress> list = new ArrayList<>();
		for (String key : new String[]{"ParamLastServerIp", "ParamLastServerIp6"}) {
			// Unparsable and duplicate settings are skipped, so with one valid address the index
			// has no effect. With two addresses and addressIndex 3, the second address is used.
			InetSocketAddress address = parseAddress(getSetting(key), DEFAULT_SERVER_PORT);
			if (address != null && !list.contains(address)) {
				list.add(address);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		return list.get(Math.abs(addressIndex) % list.size());
	}

	/** "host", "host:port", "[v6]" or "[v6]:port"; a bare IPv6 literal has no port. */
	static InetSocketAddress parseAddress(String text, int defaultPort) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		text = text.trim();
		String host = text;
		int port = defaultPort;
		try {
			// "[fe80::1]:5000" gives host fe80::1 and port 5000, while "[fe80::1]" keeps the
			// default port. A missing ']' throws inside the try and so returns null.
			if (text.startsWith("[")) {
				int end = text.indexOf(']');
				host = text.substring(1, end);
				if (text.length() > end + 2 && text.charAt(end + 1) == ':') {
					port = Integer.parseInt(text.substring(end + 2));
				}
			} else if (text.indexOf(':') > 0 && text.indexOf(':') == text.lastIndexOf(':')) {
				host = text.substring(0, text.indexOf(':'));
				port = Integer.parseInt(text.substring(text.indexOf(':') + 1));
			}
			if (port <= 0 || port > 65535) {
				return null;
			}
			// getByName may resolve a name over DNS and so can block; any failure returns null.
			return new InetSocketAddress(InetAddress.getByName(host), port);
		} catch (Exception e) {
			return null;
		}
	}

	/** The push provider and token the last HELLO carried. */
	private volatile String helloToken;

	private byte[] helloBody() throws IOException {
		Identity id = identity();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(PROTOCOL_VERSION);
		out.write(guidBytes(id.guid));
		out.writeInt(id.guidCrc);
		out.writeUTF(nonNull(id.device));
		out.writeUTF(nonNull(id.nickname));
		out.writeInt(id.pushProvider);
		out.writeUTF(nonNull(id.pushToken));
		out.writeLong(id.lastSessionTs);
		// Stored as "provider:token" so the WELCOME handling can tell whether a later change never
		// reached the server.
		helloToken = id.pushProvider + ":" + nonNull(id.pushToken);
		return bytes.toByteArray();
	}

	private void handleFrame(byte[] frame) throws IOException {
		// The stream starts after the type byte.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 1, frame.length - 1));
		switch (frame[0] & 0xff) {
			case F_WELCOME: {
				// Only the session timestamp is read; the server time that follows is left unread.
				long ts = in.readLong();
				synchronized (lock) {
					sessionTs = ts;
					connectedTs = System.currentTimeMillis();
				}
				// Must come before the joins, because sendRelay drops the MEMBER relays unless the
				// state is 1.
				setConnState(1);
				onSession(ts);
				// a token that came while the link was being set up went neither in HELLO nor as TOKEN
				Identity id = identity();
				if (!(id.pushProvider + ":" + nonNull(id.pushToken)).equals(helloToken)) {
					onPushTokenChanged();
				}
				// Every group joins again, whatever its joined flag says.
				for (GroupLink g : groupList()) {
					joinGroup(g);
				}
				sendPing(System.currentTimeMillis());
				scheduleSync(null, 0L);
				break;
			}
			case F_PONG: {
				long sample = System.currentTimeMillis() - in.readLong();
				if (sample >= 0L) {
					// The first sample is taken as is; after that the estimate is three quarters
					// old and one quarter new, so 100 ms and a 200 ms sample give 125 ms. A sample
					// below 0, as when the clock went back, is ignored.
					rttMs = rttMs <= 0L ? sample : (rttMs * 3 + sample) / 4;
				}
				break;
			}
			case F_CLASH: {
				byte[] guid = new byte[16];
				in.readFully(guid);
				stats.clashes++;
				// The clashing guid goes to the core as lower-case hex.
				onGuidClash(ByteUtils.toLowerHex(guid));
				break;
			}
			case F_MEMBERS: {
				// A list for a group not held here is still read through, then dropped.
				GroupLink g = groups.get(in.readUTF());
				int n = in.readUnsignedShort();
				HashSet<String> online = new HashSet<>();
				for (int i = 0; i < n; i++) {
					byte[] guid = new byte[16];
					in.readFully(guid);
					online.add(ByteUtils.toLowerHex(guid));
				}
				if (g != null) {
					// added holds the guids that are new since the last list, minus this client's
					// own. Each one gets this client's MEMBER, over the LAN when that peer is
					// there.
					HashSet<String> added = new HashSet<>(online);
					synchronized (g) {
						added.removeAll(g.online);
						g.online.clear();
						g.online.addAll(online);
					}
					added.remove(ownGuid());
					for (String guid : added) {
						sendGroupPacket(g, K_MEMBER, memberBody(g), guid);
					}
				}
				break;
			}
			case F_RELAYED: {
				in.readUTF();
				in.readFully(new byte[16]);
				// in counts only what is left after the type byte, so frame.length - available()
				// is the index in frame where the group packet starts. The relay's group and
				// sender are skipped because the packet carries its own sender.
				int offset = frame.length - in.available();
				handleGroupPacket(frame, offset, frame.length - offset, null);
				break;
			}
			case F_SYNCED: {
				int seq = in.readInt();
				int pv = in.readInt();
				int flags = in.readInt();
				String purchases = in.readUTF();
				stats.syncsAnswered++;
				// A seq of 0 is counted but not applied; this client's own SYNCs always use seq 1
				// or more.
				if (seq > 0) {
					onPurchaseState(pv, flags, purchases);
				}
				break;
			}
			case F_LOG_ACK: {
				long createdAt = in.readLong();
				int length = in.readInt();
				SttTasks.LogUpload.ReportState state;
				synchronized (lock) {
					state = logInFlight;
					// An ack for a different chunk is ignored, and break leaves the switch.
					if (state == null || state.createdAt != createdAt) {
						break;
					}
					logInFlight = null;
				}
				// Never trims more than the chunk that was sent: an ack length of 8000 for a
				// 7000-byte chunk trims 7000.
				trimLog(Math.min(length, state.reportLength));
				setLogChunk(null);
				break;
			}
			case F_ERROR: {
				stats.serverErrors++;
				break;
			}
			default:
				// An unknown frame type is counted but does not end the session.
				stats.malformed++;
				break;
		}
	}

	/** Writes one frame on the server socket; false when there is none or it failed. */
	private boolean writeFrame(int type, byte[] payload) {
		DataOutputStream out;
		synchronized (lock) {
			out = serverOut;
		}
		if (out == null) {
			return false;
		}
		try {
			writeFrameTo(out, type, payload);
			return true;
		} catch (IOException e) {
			// A write failure closes the socket; NetThread's read then fails and schedules the
			// reconnect.
			closeServer();
			return false;
		}
	}

	private void writeFrameTo(DataOutputStream out, int type, byte[] payload) throws IOException {
		// Locking the stream keeps NetThread's HELLO and SendThread's frames from interleaving on
		// the socket.
		synchronized (out) {
			out.writeShort(payload.length + 1);
			out.writeByte(type);
			out.write(payload);
			out.flush();
		}
		stats.framesOut++;
		// The 3 counts the u16 length and the type byte.
		stats.bytesOut += payload.length + 3;
	}

	private void sendFrame(int type, byte[] payload) {
		// Over-long payloads are dropped silently; a 16384-byte payload makes 16385 and is not
		// sent.
		if (payload.length + 1 <= MAX_FRAME) {
			outQueue.offer(new Outgoing(type, payload, null));
		}
	}

	private void closeServer() {
		Socket s;
		synchronized (lock) {
			s = socket;
			socket = null;
			serverOut = null;
		}
		// NetThread sees the close as a read failure and does the reconnect bookkeeping itself.
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void setConnState(int state) {
		int old;
		synchronized (lock) {
			old = connState;
			connState = state;
		}
		// Events fire only when entering or leaving state 1: going from 2 to 3 sends none, going
		// from 2 to 1 sends one.
		if (old != state && (old == 1 || state == 1)) {
			SttServiceCore.sendStateEvent(1);
			SttServiceCore.requestUpdate(0, 1906);
		}
	}

	// ---------------------------------------------------------------- sending

	private static final class Outgoing {
		final int type;
		final byte[] data;
		final InetSocketAddress lanTarget;

		Outgoing(int type, byte[] data, InetSocketAddress lanTarget) {
			this.type = type;
			this.data = data;
			this.lanTarget = lanTarget;
		}
	}

	private final class SendThread extends SttServiceCore.NamedThread {
		SendThread() {
			super("SttOut");
		}

		@Override
		void runBody() {
			while (!isInterrupted()) {
				Outgoing item;
				try {
					beginSleep();
					// The 1 s poll lets a shutdown be noticed even while the queue is empty.
					item = outQueue.poll(1000L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return;
				} finally {
					endSleep();
				}
				touch();
				// Checked after each wakeup, so a replaced thread stops without sending what it
				// took.
				synchronized (lock) {
					if (!active || sendThread != this) {
						return;
					}
				}
				if (item == null) {
					continue;
				}
				if (item.lanTarget != null) {
					DatagramSocket s = lanSocket;
					if (s == null) {
						// A datagram queued while the LAN socket is closed is dropped.
						continue;
					}
					try {
						s.send(new DatagramPacket(item.data, item.data.length, item.lanTarget));
						stats.datagramsOut++;
					} catch (Exception e) {
						stats.lanErrors++;
					}
				} else {
					// Server frames go through writeFrame, which drops them when no link is up.
					writeFrame(item.type, item.data);
				}
			}
		}
	}

	private void sendLan(byte[] datagram, InetSocketAddress target) {
		// Drops a null target and any datagram over MAX_PACKET, because LanThread could not
		// receive a larger one whole.
		if (target != null && datagram.length <= MAX_PACKET) {
			outQueue.offer(new Outgoing(0, datagram, target));
		}
	}

	/**
	 * A group packet to one member (targetGuid) or to all the others (null): on the LAN to the
	 * peers that have the group, and through the server unless the one target was reached on
	 * the LAN.
	 */
	private void sendGroupPacket(GroupLink g, int kind, byte[] body, String targetGuid) {
		// Sealed once, so the LAN and the relay carry the same bytes.
		byte[] packet = seal(g, kind, body);
		boolean reachedOnLan = false;
		for (Peer peer : peerList()) {
			if ((targetGuid == null || targetGuid.equalsIgnoreCase(peer.guid)) && peer.hasGroup(g.tag)) {
				sendLan(packet, peer.address);
				reachedOnLan = true;
			}
		}
		// A packet for all members (null target) always goes through the server too, because
		// members on other networks can only be reached there. A single target that was found on
		// the LAN is not relayed.
		if (targetGuid != null && reachedOnLan) {
			return;
		}
		sendRelay(g, packet, targetGuid);
	}

	private void sendRelay(GroupLink g, byte[] packet, String targetGuid) {
		// Nothing goes to the server before the WELCOME or before the group's JOIN.
		if (getConnectionState() != 1 || !g.joined) {
			return;
		}
		byte[] guid = utfBytes(g.guid);
		ByteBuffer b = ByteBuffer.allocate(guid.length + 16 + packet.length);
		// The group as utf (u16 length plus bytes), then the 16-byte target, then the packet.
		b.put(guid).put(targetGuid != null ? guidBytes(targetGuid) : NO_GUID).put(packet);
		sendFrame(F_RELAY, b.array());
	}

	/** Sends a group packet back the way it came: to a LAN address or through the server. */
	private void reply(GroupLink g, int kind, byte[] body, String targetGuid, InetSocketAddress lanFrom) {
		// A SYNC that came by LAN is acked by LAN to the address it came from; a relayed one is
		// relayed back to its sender.
		if (lanFrom != null) {
			sendLan(seal(g, kind, body), lanFrom);
		} else {
			sendRelay(g, seal(g, kind, body), targetGuid);
		}
	}

	// ---------------------------------------------------------------- group packets

	/** Encrypts a body with the group's key and puts the header before it. */
	byte[] seal(GroupLink g, int kind, byte[] body) {
		byte[] iv = new byte[16];
		// A new random IV for every packet.
		random.nextBytes(iv);
		ByteBuffer plain = ByteBuffer.allocate(4 + body.length);
		// The tag inside the plain text is what lets a receiver detect a wrong key.
		plain.putInt(g.tag).put(body);
		plain.flip();
		// PKCS5 output is (p/16+1)*16 bytes for p plain bytes, so 27 gives 32 and 32 gives 48,
		// plus the 39-byte header.
		ByteBuffer out = ByteBuffer.allocate(HEADER + (plain.remaining() / 16 + 1) * 16);
		out.put(MAGIC).put((byte) PROTOCOL_VERSION).put((byte) kind).putInt(g.tag).put(guidBytes(ownGuid())).put(iv);
		// On failure an empty array is returned.
		if (!ByteUtils.aesEncrypt(plain, out, g.key, new IvParameterSpec(iv))) {
			return new byte[0];
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	/** Checks, decrypts and dispatches one group packet; what fails a rule is counted and dropped. */
	void handleGroupPacket(byte[] data, int offset, int length, InetSocketAddress lanFrom) {
		ByteBuffer in = ByteBuffer.wrap(data, offset, length);
		// Needs at least one cipher block after the header and a whole number of 16-byte blocks;
		// 39+32 = 71 bytes passes, 70 does not.
		if (length < HEADER + 16 || in.get() != MAGIC || in.get() != PROTOCOL_VERSION || (length - HEADER) % 16 != 0) {
			stats.malformed++;
			return;
		}
		int kind = in.get();
		int tag = in.getInt();
		byte[] senderBytes = new byte[16];
		in.get(senderBytes);
		byte[] iv = new byte[16];
		in.get(iv);
		// The tag picks the group. A different group whose tag happens to match fails at
		// decryption.
		GroupLink g = groupByTag(tag);
		if (g == null) {
			stats.unknownGroup++;
			return;
		}
		String sender = ByteUtils.toLowerHex(senderBytes);
		// This client's own packets are dropped.
		if (sender.equalsIgnoreCase(ownGuid())) {
			return;
		}
		ByteBuffer plain = ByteBuffer.allocate(in.remaining());
		// A decryption failure, such as bad padding under a wrong key, is counted as wrongKey.
		if (!ByteUtils.aesDecrypt(in, plain, g.key, new IvParameterSpec(iv))) {
			stats.wrongKey++;
			return;
		}
		plain.flip();
		try {
			// Decryption can succeed by chance under a wrong key; the inner tag catches that case.
			if (plain.getInt() != tag) {
				stats.wrongKey++;
				return;
			}
			if (lanFrom != null) {
				Peer peer = peers.get(sender);
				// The peer's address follows where this authenticated datagram came from, so later
				// LAN sends go there.
				if (peer != null) {
					peer.address = lanFrom;
				}
			}
			switch (kind) {
				case K_AUDIO: {
					int streamId = plain.getInt();
					int index = plain.getInt();
					int flags = plain.get();
					int sampleRate = plain.getInt();
					long ts = plain.getLong();
					int n = plain.getShort() & 0xffff;
					// The declared length must fit in what is left. slice and limit keep only n
					// bytes, so anything after them is not passed on.
					if (n > plain.remaining() || index < 0) {
						stats.malformed++;
						return;
					}
					ByteBuffer audio = plain.slice();
					audio.limit(n);
					stats.audioIn++;
					deliverAudio(g, sender, streamId, index, (flags & 1) != 0, (flags & 2) != 0, sampleRate, ts, audio);
					break;
				}
				case K_SYNC: {
					SyncState s = new SyncState();
					s.streamId = plain.getInt();
					byte[] owner = new byte[16];
					plain.get(owner);
					s.owner = ByteUtils.toLowerHex(owner);
					s.action = plain.get() & 0xff;
					s.flags = plain.getInt();
					s.recorded = plain.getInt();
					s.received = plain.getInt();
					s.tsReceived = plain.getLong();
					s.tsPlayed = plain.getLong();
					s.ts = plain.getLong();
					s.holes = readUtf(plain);
					stats.syncIn++;
					// Only a SYNC that was taken is acked; without an ACK the sender's done bit
					// stays unset.
					if (deliverSync(g, sender, s, lanFrom)) {
						reply(g, K_ACK, ackBody(s.streamId, s.owner, s.action), sender, lanFrom);
					}
					break;
				}
				case K_ACK: {
					int streamId = plain.getInt();
					byte[] owner = new byte[16];
					plain.get(owner);
					int action = plain.get() & 0xff;
					stats.acksIn++;
					deliverAck(g, sender, streamId, ByteUtils.toLowerHex(owner), action);
					break;
				}
				case K_MEMBER: {
					String name = readUtf(plain);
					byte[][] keys = new byte[3][];
					for (int i = 0; i < keys.length; i++) {
						// Each piece has a u16 length; a length past the remaining bytes throws
						// BufferUnderflowException, which is counted as malformed.
						keys[i] = new byte[plain.getShort() & 0xffff];
						plain.get(keys[i]);
					}
					deliverMember(g, sender, name, keys);
					break;
				}
				default:
					stats.malformed++;
					break;
			}
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			stats.malformed++;
		}
	}

	/**
	 * The field order must match the K_SYNC reader in handleGroupPacket, and holes is written with
	 * its own u16 length by utfBytes.
	 */
	static byte[] syncBody(SyncState s) {
		byte[] holes = utfBytes(s.holes != null ? s.holes : "");
		ByteBuffer b = ByteBuffer.allocate(61 + holes.length);
		b.putInt(s.streamId).put(guidBytes(s.owner)).put((byte) s.action).putInt(s.flags).putInt(s.recorded)
			.putInt(s.received).putLong(s.tsReceived).putLong(s.tsPlayed).putLong(s.ts).put(holes);
		return b.array();
	}

	/** This client's name in the group and the group's key material (MEMBER). */
	byte[] memberBody(GroupLink g) {
		byte[] name = utfBytes(ownName(g));
		byte[][] keys = keyMaterial(g);
		// name is already utf-encoded with its u16 length. Each key adds 2 length bytes, and
		// keyMaterial keeps each key under 4096 bytes so its length fits the u16.
		int length = name.length;
		for (byte[] key : keys) {
			length += 2 + key.length;
		}
		ByteBuffer b = ByteBuffer.allocate(length);
		b.put(name);
		for (byte[] key : keys) {
			b.putShort((short) key.length).put(key);
		}
		return b.array();
	}

	static byte[] ackBody(int streamId, String owner, int action) {
		// 4 + 16 + 1 = 21 bytes: stream id, owner guid and action.
		ByteBuffer b = ByteBuffer.allocate(21);
		b.putInt(streamId).put(guidBytes(owner)).put((byte) action);
		return b.array();
	}

	/** A record-state message of SttAudioRecord's sync (see the protocol above). */
	static final class SyncState {
		int streamId;
		String owner;
		/**
		 * action selects what the message means; see reportBit, doneBit and viaServer.
		 */
		int action;
		int flags;
		int recorded;
		int received;
		long tsReceived;
		long tsPlayed;
		long ts;
		/**
		 * formatRanges text of the missing block indices; it is filled only for actions 15 and 25.
		 */
		String holes;
	}

	// ---------------------------------------------------------------- LAN

	private final class LanThread extends SttServiceCore.NamedThread {
		LanThread() {
			super("SttLan");
		}

		@Override
		void runBody() {
			// One buffer reused for every receive. Each handler parses or decrypts into new arrays
			// before the next receive overwrites it.
			byte[] buffer = new byte[MAX_PACKET];
			while (!isInterrupted()) {
				touch();
				DatagramSocket s;
				synchronized (lock) {
					if (!active || lanThread != this) {
						return;
					}
					s = lanSocket;
					if (s == null) {
						try {
							// Waits for openLan's notify, or at most 1 s.
							lock.wait(1000L);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
				}
				try {
					DatagramPacket p = new DatagramPacket(buffer, buffer.length);
					beginSleep();
					try {
						// The 1 s timeout set in openLan makes this return every second so the
						// shutdown checks run.
						s.receive(p);
					} finally {
						endSleep();
					}
					stats.datagramsIn++;
					handleDatagram(p.getData(), p.getOffset(), p.getLength(), (InetSocketAddress) p.getSocketAddress());
				} catch (java.net.SocketTimeoutException e) {
					// wakes up to check for shutdown
				} catch (Exception e) {
					// A socket closed by closeLan is cleared here, if still current, so lanTick
					// can open a new one.
					if (s.isClosed()) {
						synchronized (lock) {
							if (lanSocket == s) {
								lanSocket = null;
							}
						}
					} else {
						stats.lanErrors++;
					}
				}
			}
		}
	}

	void handleDatagram(byte[] data, int offset, int length, InetSocketAddress from) {
		// The third byte is the kind in both formats. Only the ANNOUNCE kind goes to
		// handleAnnounce; everything else must pass handleGroupPacket's checks.
		if (length >= 3 && data[offset] == MAGIC && data[offset + 2] == K_ANNOUNCE) {
			handleAnnounce(data, offset, length, from);
		} else {
			handleGroupPacket(data, offset, length, from);
		}
	}

	private void handleAnnounce(byte[] data, int offset, int length, InetSocketAddress from) {
		Peer peer;
		boolean isNew;
		boolean changed;
		try {
			// The stream starts after the magic, version and kind bytes.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset + 3, length - 3));
			if (data[offset + 1] != PROTOCOL_VERSION) {
				stats.malformed++;
				return;
			}
			byte[] guidBytes = new byte[16];
			in.readFully(guidBytes);
			String guid = ByteUtils.toLowerHex(guidBytes);
			// This client's own ANNOUNCEs come back through broadcast and loopback and are
			// ignored.
			if (guid.equalsIgnoreCase(ownGuid())) {
				return;
			}
			String name = in.readUTF();
			int n = in.readUnsignedByte();
			HashSet<Integer> tags = new HashSet<>();
			ArrayList<SttParcelables.FoundGroup> listed = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				int tag = in.readInt();
				boolean isListed = in.readUnsignedByte() != 0;
				SttParcelables.FoundGroup group = new SttParcelables.FoundGroup();
				group.guid = in.readUTF();
				group.name = in.readUTF();
				// capacity takes the field the sender writes as passwordCrc.
				group.capacity = in.readInt();
				tags.add(tag);
				// Hidden groups, which have listed 0 and an empty guid, count only by tag, for
				// hasGroup.
				if (isListed && !group.guid.isEmpty()) {
					listed.add(group);
				}
			}
			peer = peers.get(guid);
			isNew = peer == null;
			if (isNew) {
				peer = new Peer(guid);
			}
			synchronized (peer) {
				// changed means a new peer, or a different set of tags than before.
				changed = isNew || !peer.tags.equals(tags);
				peer.name = name;
				peer.address = from;
				peer.lastSeen = System.currentTimeMillis();
				peer.tags.clear();
				peer.tags.addAll(tags);
				peer.listed.clear();
				peer.listed.addAll(listed);
			}
			// A new peer is put into the map only after it is filled, so other threads never see
			// it half-built.
			peers.put(guid, peer);
		} catch (IOException e) {
			stats.malformed++;
			return;
		}
		stats.announcesIn++;
		if (isNew) {
			// A new peer gets this client's ANNOUNCE at once, and its address is remembered for
			// this network.
			announce(from);
			saveNode(peer);
		}
		// a new peer, or one that has other groups now: the shared groups' members meet, the list changes
		if (changed) {
			for (GroupLink g : groupList()) {
				if (peer.hasGroup(g.tag)) {
					// A MEMBER for each shared group goes to the address the ANNOUNCE came from.
					sendLan(seal(g, K_MEMBER, memberBody(g)), from);
				}
			}
			SttServiceCore.sendStateEvent(1 | 0x80000);
		}
	}

	/** Sends this client's ANNOUNCE to one address, or to every place a peer may listen. */
	private void announce(InetSocketAddress to) {
		DatagramSocket s = lanSocket;
		if (s == null) {
			return;
		}
		byte[] datagram;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(MAGIC);
			out.writeByte(PROTOCOL_VERSION);
			out.writeByte(K_ANNOUNCE);
			out.write(guidBytes(ownGuid()));
			out.writeUTF(nonNull(ownName(null)));
			List<GroupLink> list = groupList();
			// The count is a single byte; at most 64 groups are listed and the rest are left out.
			int n = Math.min(list.size(), 64);
			out.writeByte(n);
			for (int i = 0; i < n; i++) {
				GroupLink g = list.get(i);
				out.writeInt(g.tag);
				// Hidden groups are sent as their tag only.
				out.writeByte(g.hidden ? 0 : 1);
				out.writeUTF(g.hidden ? "" : g.guid);
				out.writeUTF(g.hidden ? "" : nonNull(g.name));
				out.writeInt(g.hidden ? 0 : g.passwordCrc);
			}
			datagram = bytes.toByteArray();
		} catch (IOException e) {
			return;
		}
		stats.announcesOut++;
		if (to != null) {
			sendLan(datagram, to);
			return;
		}
		HashSet<InetSocketAddress> targets = new HashSet<>();
		ArrayList<InetAddress> broadcasts = new ArrayList<>();
		if (isLanBroadcastOn()) {
			try {
				broadcasts.add(InetAddress.getByName("255.255.255.255"));
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					if (!ni.isUp()) {
						continue;
					}
					for (InterfaceAddress address : ni.getInterfaceAddresses()) {
						if (address.getBroadcast() != null) {
							broadcasts.add(address.getBroadcast());
						}
					}
				}
			} catch (Exception ignored) {
			}
		}
		// Loopback is always included, to reach other clients on this device on the other ports.
		broadcasts.add(InetAddress.getLoopbackAddress());
		int own = s.getLocalPort();
		for (int i = 0; i < LAN_PORT_COUNT; i++) {
			for (InetAddress address : broadcasts) {
				// Skips this client's own port on loopback: bound to 47811 with base 47810,
				// loopback gets 47810, 47812 and 47813.
				if (!(address.isLoopbackAddress() && lanPortBase + i == own)) {
					targets.add(new InetSocketAddress(address, lanPortBase + i));
				}
			}
		}
		// The HashSet removes addresses that appear more than once.
		for (Peer peer : peerList()) {
			targets.add(peer.address);
		}
		// nodes_cache addresses for this network key reach peers that the broadcasts miss.
		targets.addAll(loadNodes());
		for (InetSocketAddress target : targets) {
			sendLan(datagram, target);
		}
	}

	private void openLan() {
		synchronized (lock) {
			if (!active || lanSocket != null) {
				return;
			}
		}
		// The first free port of the four wins; each failed bind is counted as a LAN error.
		int base = (int) getLanPortSetting();
		for (int i = 0; i < LAN_PORT_COUNT; i++) {
			try {
				DatagramSocket s = new DatagramSocket(null);
				// With address reuse off, two clients on one device end up on different ports.
				s.setReuseAddress(false);
				s.bind(new InetSocketAddress(base + i));
				s.setBroadcast(true);
				// The 1 s receive timeout lets LanThread check for shutdown.
				s.setSoTimeout(1000);
				synchronized (lock) {
					lanPortBase = base;
					lanSocket = s;
					// Schedules an announce right away from the new port and wakes LanThread from
					// its wait.
					nextAnnounceTs = 0L;
					lock.notifyAll();
				}
				return;
			} catch (Exception e) {
				stats.lanErrors++;
			}
		}
	}

	private void closeLan() {
		DatagramSocket s;
		synchronized (lock) {
			s = lanSocket;
			lanSocket = null;
		}
		if (s != null) {
			s.close();
		}
	}

	/** A peer on the local network: where it listens and which groups it has (by tag). */
	static final class Peer {
		final String guid;
		/**
		 * Updated from each ANNOUNCE and from authenticated group datagrams. tags and listed are
		 * changed only under the peer's monitor.
		 */
		InetSocketAddress address;
		String name;
		long lastSeen;
		final HashSet<Integer> tags = new HashSet<>();
		final ArrayList<SttParcelables.FoundGroup> listed = new ArrayList<>();

		Peer(String guid) {
			this.guid = guid;
		}

		synchronized boolean hasGroup(int tag) {
			return tags.contains(tag);
		}
	}

	private List<Peer> peerList() {
		// A snapshot, so loops do not break when another thread changes the Hashtable.
		return new ArrayList<>(peers.values());
	}

	private List<GroupLink> groupList() {
		return new ArrayList<>(groups.values());
	}

	/**
	 * A linear search; if two groups share a tag, the first one in the copy wins.
	 */
	private GroupLink groupByTag(int tag) {
		for (GroupLink g : groupList()) {
			if (g.tag == tag) {
				return g;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- nodes_cache

	/** Remembers where a peer listened on this network (nodes_cache), for the next start. */
	private void saveNode(Peer peer) {
		SttDatabaseHelper helper = SttServiceCore.getDbHelper();
		if (helper == null || peer.address == null) {
			return;
		}
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			String[] key = new String[]{netKey, peer.guid};
			// At most one row per network key and guid; rows past NODE_TTL are pruned on every
			// save.
			db.delete("nodes_cache", "net = ? AND guid = ?", key);
			db.delete("nodes_cache", "ts < ?", new String[]{String.valueOf(System.currentTimeMillis() - NODE_TTL)});
			android.content.ContentValues values = new android.content.ContentValues();
			values.put("net", netKey);
			values.put("guid", peer.guid);
			// Stored as an address literal, so loadNodes' getByName does not need a lookup.
			values.put("address", peer.address.getAddress().getHostAddress());
			values.put("port", peer.address.getPort());
			values.put("ver", PROTOCOL_VERSION);
			values.put("ts", System.currentTimeMillis());
			db.insert("nodes_cache", null, values);
		} catch (Exception e) {
			SttServiceCore.logError("SttTransport", e);
		}
	}

	private List<InetSocketAddress> loadNodes() {
		ArrayList<InetSocketAddress> list = new ArrayList<>();
		SttDatabaseHelper helper = SttServiceCore.getDbHelper();
		if (helper == null) {
			return list;
		}
		Cursor cursor = null;
		try {
			// Only rows for the current netKey and newer than seven days. On an error, the rows
			// read so far are still returned.
			cursor = helper.getReadableDatabase().query("nodes_cache", new String[]{"address", "port"},
				"net = ? AND ts >= ?", new String[]{netKey, String.valueOf(System.currentTimeMillis() - NODE_TTL)},
				null, null, null);
			while (cursor.moveToNext()) {
				InetAddress address = InetAddress.getByName(cursor.getString(0));
				list.add(new InetSocketAddress(address, cursor.getInt(1)));
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttTransport", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- networks

	/** Reads the networks: NET_TYPES / NET_SSIDS, the status bits and the key of this network. */
	private void refreshNetInfo() {
		ArrayList<Integer> types = new ArrayList<>();
		ArrayList<String> ssids = new ArrayList<>();
		int status = 0;
		Context context = SttServiceCore.getAppContext();
		if (context != null) {
			boolean ssidAllowed = mayReadSsids();
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				status |= 0x10;
			}
			// The background permission exists only from API 29, so below that bit 0x20 is never
			// set.
			if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				status |= 0x20;
			}
			if (!isLocationOn()) {
				status |= 0x100;
			}
			try {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (cm != null) {
					for (Network network : cm.getAllNetworks()) {
						NetworkCapabilities caps = cm.getNetworkCapabilities(network);
						if (caps == null) {
							continue;
						}
						int type = 0;
						if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type |= 1;
						if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type |= 2;
						if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type |= 4;
						if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) type |= 0x100;
						if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) type |= 0x1000;
						String ssid = "";
						// An SSID is read only for a Wi-Fi network when the feature flag allows it
						// and no status bit is set; otherwise it stays empty, so netKey changes
						// once permission is granted.
						if ((type & 4) != 0 && ssidAllowed && status == 0 && wm != null) {
							WifiInfo wifi = wm.getConnectionInfo();
							ssid = wifi != null ? cleanSsid(wifi.getSSID()) : "";
						}
						types.add(type);
						ssids.add(ssid);
					}
				}
			} catch (Exception e) {
				SttServiceCore.logError("SttTransport", e);
			}
		}
		// Hotspots and tethering show as interfaces of their own.
		try {
			// Interfaces are matched by name prefix and added after the system's networks; p2p
			// interfaces are added only with p2pEnabled.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				String name = ni.getName();
				if (name.startsWith("p2p")) {
					if (p2pEnabled) {
						types.add(0x100);
						ssids.add("_<STT%HOTSPOT%DIRECT>_" + name);
					}
				} else if (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap")) {
					types.add(4);
					ssids.add("_<STT%HOTSPOT>_");
				} else if (name.startsWith("bt-pan")) {
					types.add(0);
					ssids.add("_<STT%HOTSPOT%BT>_");
				} else if (name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm")) {
					types.add(2);
					ssids.add("_<STT%HOTSPOT%USB>_");
				}
			}
		} catch (Exception ignored) {
		}
		Bundle info = new Bundle();
		info.putIntegerArrayList("NET_TYPES", types);
		info.putStringArrayList("NET_SSIDS", ssids);
		// Follows the order of the lists: Wi-Fi "Home" and then cellular give "4:Home;1:;".
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < types.size(); i++) {
			key.append(types.get(i)).append(':').append(ssids.get(i)).append(';');
		}
		// All three are published together under the lock.
		synchronized (lock) {
			netInfo = info;
			netStatus = status;
			netKey = key.toString();
		}
	}

	private static String cleanSsid(String ssid) {
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return "";
		}
		// getSSID wraps names it can decode in quotes, so "\"Home\"" becomes Home.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	// ---------------------------------------------------------------- the app side
	// What the transport reads from the core and hands to it. A second client of this code (the
	// tests' other device) overrides these.

	/** Own guid, name, push token and the last server session. */
	static final class Identity {
		String guid;
		String device;
		int guidCrc;
		String nickname;
		/**
		 * Stays -1 when there is no core.
		 */
		int pushProvider = -1;
		String pushToken;
		long lastSessionTs;
	}

	Identity identity() {
		Identity id = new Identity();
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			id.guid = core.getGuid();
			id.device = Build.MANUFACTURER + " " + Build.MODEL;
			id.guidCrc = core.getGuidCrc();
			id.nickname = core.getNickname();
			id.pushProvider = core.getPushProviderId();
			id.pushToken = core.getPushToken();
			id.lastSessionTs = core.getLongParam("ParamLastServerSessionTs");
		}
		return id;
	}

	String ownGuid() {
		SttServiceCore core = SttServiceCore.getInstance();
		// Lower case, the same form toLowerHex gives incoming guids; "" when there is no core.
		return core != null ? nonNull(core.getGuid()).toLowerCase() : "";
	}

	/** The own name in a group ("User"), else the nickname. */
	String ownName(GroupLink g) {
		if (g != null && g.owner instanceof SttChannel2) {
			String name = ((SttChannel2) g.owner).getValue("User");
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		SttServiceCore core = SttServiceCore.getInstance();
		return core != null ? nonNull(core.getNickname()) : "";
	}

	String getSetting(String key) {
		SttServiceCore core = SttServiceCore.getInstance();
		return core != null ? core.getStringParam(key) : null;
	}

	long getLanPortSetting() {
		Context context = SttServiceCore.getAppContext();
		long port = context != null ? context.getSharedPreferences("sttSettings", 0).getLong("ParamLanPort", DEFAULT_LAN_PORT) : DEFAULT_LAN_PORT;
		// All four ports must fit: 65533 gives 65537, which is over 65536, so it falls back to
		// 47810, as do 0 and negative values.
		return port > 0 && port + LAN_PORT_COUNT <= 65536 ? port : DEFAULT_LAN_PORT;
	}

	/** Announces go to the networks' broadcast addresses unless ParamLanBroadcast is false. */
	boolean isLanBroadcastOn() {
		Context context = SttServiceCore.getAppContext();
		// True when there is no context.
		return context == null || context.getSharedPreferences("sttSettings", 0).getBoolean("ParamLanBroadcast", true);
	}

	boolean isOperational() {
		SttServiceCore core = SttServiceCore.getInstance();
		return core != null && core.isOperationalNow();
	}

	boolean mayReadSsids() {
		SttServiceCore core = SttServiceCore.getInstance();
		return core != null && !core.getBoolParam("FtrLocationDisabled");
	}

	boolean isLocationOn() {
		SttServiceCore core = SttServiceCore.getInstance();
		return core != null && core.isLocationEnabled();
	}

	List<GroupLink> loadGroups() {
		ArrayList<GroupLink> list = new ArrayList<>();
		SttServiceCore core = SttServiceCore.getInstance();
		if (core == null) {
			return list;
		}
		for (SttChannel2 channel : core.getGroupsList()) {
			String guid = channel.getGuid();
			if (TextUtils.isEmpty(guid)) {
				continue;
			}
			// A negative PasswordCrc is sent as 0. Channels without a guid are left out, because
			// the guid keys the map and the group key.
			list.add(new GroupLink(guid, channel.getName(), channel.getValue("Password"),
				Math.max(channel.getInt("PasswordCrc"), 0), channel.isHidden(), channel));
		}
		return list;
	}

	/** The purchase tokens (getTokensString: token -> {pv, sku, ts}), pvFlags and linked account. */
	void writeSyncState(DataOutputStream out) throws IOException {
		SttServiceCore core = SttServiceCore.getInstance();
		SttParcelables.LinkedAcc acc = core != null ? core.getLinkedAcc() : null;
		JSONObject tokens;
		try {
			String json = core != null ? core.getTokensString() : null;
			// Token JSON that is absent or cannot be parsed sends an empty list.
			tokens = json != null ? new JSONObject(json) : new JSONObject();
		} catch (JSONException e) {
			tokens = new JSONObject();
		}
		// A u16 count, then for each token: utf token, utf sku, i32 pv, i64 ts. Missing fields
		// become "", 0 and 0.
		out.writeShort(tokens.length());
		for (Iterator<String> it = tokens.keys(); it.hasNext(); ) {
			String token = it.next();
			JSONObject entry = tokens.optJSONObject(token);
			out.writeUTF(token);
			out.writeUTF(entry != null ? entry.optString("sku") : "");
			out.writeInt(entry != null ? entry.optInt("pv") : 0);
			out.writeLong(entry != null ? entry.optLong("ts") : 0L);
		}
		out.writeInt(core != null ? core.getPvFlags() : 0);
		// -1 and "" when no account is linked.
		out.writeInt(acc != null ? acc.provider : -1);
		out.writeUTF(acc != null ? nonNull(acc.id) : "");
	}

	void onSession(long ts) {
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			core.setLongParam("ParamLastServerSessionTs", ts);
		}
	}

	void onPurchaseState(int pv, int flags, String purchases) {
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			core.updatePv(pv, flags, purchases);
		}
	}

	void onGuidClash(String guid) {
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			core.regenerateGuid(guid);
		}
	}

	SttTasks.LogUpload.ReportState getLogChunk() {
		SttServiceCore core = SttServiceCore.getInstance();
		return core != null ? core.getLastLogChunk() : null;
	}

	void setLogChunk(SttTasks.LogUpload.ReportState state) {
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			core.setLastLogChunk(state);
		}
	}

	boolean isLogDue() {
		return MyApp.isDebugLogStale();
	}

	byte[] readLog(int maxLen) {
		return MyApp.readDebugLog(maxLen);
	}

	void trimLog(int length) {
		SttServiceCore.trimDebugLog(length);
	}

	private static ChatUser findUser(SttChannel2 channel, String guid) {
		return channel.findUserByAlias(guid);
	}

	/** Every record of the group, oldest first. */
	private static List<SttAudioRecord> allRecords(SttChannel2 channel) {
		ArrayList<SttAudioRecord> list = new ArrayList<>();
		for (int id : channel.getIndices(0L)) {
			SttRecord record = channel.openSubChannel(id);
			if (record instanceof SttAudioRecord) {
				list.add((SttAudioRecord) record);
			}
		}
		return list;
	}

	/** An own record by its id, or a member's live record by its stream id. */
	private static SttAudioRecord findRecord(SttChannel2 channel, boolean live, int userId, int streamId) {
		// Own records are looked up with streamId as the record id. Live ones are found by user
		// and stream, newest first, so a reused stream id matches the latest record.
		if (!live) {
			SttRecord record = channel.openSubChannel(streamId);
			return record instanceof SttAudioRecord && !((SttAudioRecord) record).isLive() ? (SttAudioRecord) record : null;
		}
		List<SttAudioRecord> list = allRecords(channel);
		for (int i = list.size() - 1; i >= 0; i--) {
			SttAudioRecord record = list.get(i);
			if (record.isLive() && record.getUserId() == userId && record.getStreamId() == streamId) {
				return record;
			}
		}
		return null;
	}

	private ChatUser memberFor(SttChannel2 channel, String guid) {
		ChatUser user = findUser(channel, guid);
		if (user == null) {
			Peer peer = peers.get(guid);
			// An unknown sender becomes a member with its LAN name, or "" if it was never seen on
			// the LAN.
			user = channel.addUser(guid, peer != null ? nonNull(peer.name) : "");
		}
		return user;
	}

	/** A block of another member's record: into its live record, which the audio engine writes. */
	void deliverAudio(GroupLink g, String sender, int streamId, int index, boolean end, boolean priv,
		int sampleRate, long ts, ByteBuffer data) {
		if (!(g.owner instanceof SttChannel2)) {
			return;
		}
		SttChannel2 channel = (SttChannel2) g.owner;
		ChatUser user = memberFor(channel, sender);
		if (user == null) {
			return;
		}
		SttAudioRecord record = liveRecord(channel, user, streamId, priv, ts);
		if (record == null) {
			return;
		}
		record.setSampleRate(sampleRate);
		ByteBuffer buffer = null;
		// data is a slice of the decrypted packet; it is copied into a pooled buffer that the
		// record takes over. End blocks without data pass a null buffer.
		if (data.remaining() > 0) {
			buffer = SttServiceCore.obtainBuffer(data.remaining(), 1907);
			buffer.put(data);
			buffer.rewind();
		}
		if (!record.startReceiving(new AudioEngine.AudioBlock(record, buffer, index, end, 0, System.currentTimeMillis()))) {
			stats.audioRefused++;
			// A refused block's buffer goes back to the pool.
			SttServiceCore.recycleBuffer(buffer, 1907);
		}
	}

	private SttAudioRecord liveRecord(SttChannel2 channel, ChatUser user, int streamId, boolean priv, long ts) {
		synchronized (recordLock) {
			SttAudioRecord record = findRecord(channel, true, user.getId(), streamId);
			if (record == null) {
				record = new SttAudioRecord(channel, streamId, user.getId(), true, priv, false, ts);
				channel.addRecordToChannel(record);
				// An id of 0 or less means the channel did not take the record.
				if (record.getId() <= 0) {
					return null;
				}
			}
			return record;
		}
	}

	/** The group's descriptor, signature and public key, each empty when unknown. */
	byte[][] keyMaterial(GroupLink g) {
		byte[][] keys = g.owner instanceof SttChannel2 ? ((SttChannel2) g.owner).getKeyMaterial() : null;
		byte[][] result = new byte[3][];
		for (int i = 0; i < result.length; i++) {
			// Pieces of 4096 bytes or more are sent as empty, keeping each length inside its u16
			// field.
			result[i] = keys != null && keys[i] != null && keys[i].length < 4096 ? keys[i] : new byte[0];
		}
		return result;
	}

	/** Another member's name, and the group's key material for a group joined from a search. */
	void deliverMember(GroupLink g, String sender, String name, byte[][] keys) {
		if (g.owner instanceof SttChannel2) {
			SttChannel2 channel = (SttChannel2) g.owner;
			ChatUser user = findUser(channel, sender);
			// The member is added again only when it is unknown or its name changed.
			if (user == null || !TextUtils.equals(user.getName(), name)) {
				channel.addUser(sender, name);
			}
			// keys[2] is the public key; without it, nothing is applied.
			if (keys[2].length > 0) {
				channel.applyKeyMaterial(keys[0], keys[1], keys[2]);
			}
		}
	}

	/** Marks members online: 1 seen on the LAN, 2 online at the server. */
	void updatePresence() {
		String own = ownGuid();
		long now = System.currentTimeMillis();
		for (GroupLink g : groupList()) {
			if (!(g.owner instanceof SttChannel2)) {
				continue;
			}
			SttChannel2 channel = (SttChannel2) g.owner;
			HashSet<String> online;
			synchronized (g) {
				online = new HashSet<>(g.online);
			}
			for (int id : channel.getAllIds()) {
				ChatUser user = channel.getUserById(id);
				String guid = user != null ? user.getGuid() : null;
				if (guid == null || guid.equalsIgnoreCase(own)) {
					continue;
				}
				Peer peer = peers.get(guid.toLowerCase());
				// A member seen on the LAN in this group and also in the server's list gets 3. One
				// in neither gets 0 and a last-seen of -1.
				int mask = (peer != null && peer.hasGroup(g.tag) ? 1 : 0) | (online.contains(guid.toLowerCase()) ? 2 : 0);
				// An event is added only when updateStatus reports a change.
				if (user.updateStatus((byte) mask, mask != 0 ? now : -1L, 0)) {
					SttServiceCore.addEvent(2097152, channel.getId(), user.getId(), 0);
				}
			}
		}
	}

	// record-state sync ------------------------------------------------

	/** Bits a receiver's report sets in the owner's per-member state (mergeConfig). */
	private static int reportBit(int action) {
		// Report 21 sets 0x1000, the same as 10. Any other action sets nothing, and deliverSync
		// only touches the timestamp for it.
		switch (action) {
			case 10: case 21: return 0x1000;
			case 11: case 22: return 0x2000;
			case 20: return 0x20000;
			case 23: return 0x100000;
			case 24: return 0x200000;
			default: return 0;
		}
	}

	/** Bits an ACK sets on the sending side: record flags (receiver) or member state (owner). */
	private static int doneBit(int action) {
		// An ACK of 51 sets 0x200. Unmapped actions such as 15 or 18 give 0 and only touch the
		// timestamp.
		switch (action) {
			case 10: return 0x400;
			case 11: return 0x800;
			case 20: return 0x800000;
			case 21: return 0x1000000;
			case 22: return 0x2000000;
			case 23: return 0x10000000;
			case 24: return 0x20000000;
			case 50: return 0x20000;
			case 51: return 0x200;
			case 60: return 0x4000000;
			case 61: return 0x8000000;
			case 62: return 0x400000;
			default: return 0;
		}
	}

	/** Actions that go through the server (sASync); the others go the direct way (lASync). */
	private static boolean viaServer(int action) {
		// For example, 15 and 55 go direct, while 25 and 60 go through the server.
		return (action >= 20 && action < 50) || action >= 60;
	}

	/** Sends the record-sync actions that SttAudioRecord.scheduleWork made pending. */
	void runRecordSync() {
		BackoffEntry.expireStale();
		if (!BackoffEntry.hasWaiting()) {
			return;
		}
		// drained holds the entries taken from the waiting set. Each one is matched to its record
		// by walking every record of every group.
		HashSet drained = BackoffEntry.drainWaiting();
		SttServiceCore core = SttServiceCore.getInstance();
		if (core == null) {
			return;
		}
		for (SttChannel2 channel : core.getGroupsList()) {
			GroupLink g = groups.get(channel.getGuid());
			for (SttAudioRecord record : allRecords(channel)) {
				// Stops as soon as every drained entry has been found.
				if (drained.isEmpty()) {
					return;
				}
				if (record.getSession() == null) {
					continue;
				}
				// Each record has two entries of its own and two per member id; clientId is -1 for
				// the record's own ones.
				sendSync(g, channel, record, record.getSyncAction(0), -1, drained);
				sendSync(g, channel, record, record.getSecondaryTask(0), -1, drained);
				for (int clientId : record.snapshotChannelIds()) {
					sendSync(g, channel, record, record.getChannelTask(clientId, 0), clientId, drained);
					sendSync(g, channel, record, record.getSecondaryTaskForChannel(clientId, 0), clientId, drained);
				}
			}
		}
	}

	private void sendSync(GroupLink g, SttChannel2 channel, SttAudioRecord record, BackoffEntry entry, int clientId, HashSet drained) {
		// remove makes each drained entry go out at most once per round.
		if (entry == null || !drained.remove(entry)) {
			return;
		}
		Object payload = entry.getPayload();
		// The action number travels in the payload's streamId field.
		int action = payload instanceof LaSyncPacket.Sync.LaSyncState ? ((LaSyncPacket.Sync.LaSyncState) payload).streamId : 0;
		// The entry is marked and backed off before the checks below, so an entry that is not sent
		// now is handled like one that was.
		entry.markInFlight();
		entry.backOffNow();
		// Nothing is sent with no group, no action, or a server action while the link is down.
		if (g == null || action <= 0 || (viaServer(action) && getConnectionState() != 1)) {
			return;
		}
		SyncState s = new SyncState();
		s.streamId = record.getStreamId();
		s.action = action;
		s.flags = record.getFlags();
		s.recorded = record.getRecordedCount();
		s.received = record.getReceivedCount();
		s.tsReceived = record.getReceivedTs();
		s.tsPlayed = record.getLastTime();
		s.ts = record.getTimestamp();
		String target = null;
		// A live record, another member's, reports to its owner. An own record goes to one member
		// (clientId), or to all when there is no such member.
		if (record.isLive()) {
			s.owner = record.getOwnerName();
			target = s.owner;
			// Up to 32 missing indices are asked for, and each is marked as requested.
			if (action == 15 || action == 25) {
				LinkedList<Integer> holes = record.collectIds(32);
				s.holes = SttAudioRecord.formatRanges(holes.toArray(new Integer[0]));
				for (int index : holes) {
					record.markHoleRequested(index);
				}
			}
		} else {
			s.owner = ownGuid();
			ChatUser user = clientId > 0 ? channel.getUserById(clientId) : null;
			target = user != null ? user.getGuid() : null;
		}
		if (s.owner == null) {
			return;
		}
		byte[] body = syncBody(s);
		// Server actions go by relay only, even when the peer is on the LAN.
		if (viaServer(action)) {
			sendRelay(g, seal(g, K_SYNC, body), target);
		} else {
			sendGroupPacket(g, K_SYNC, body, target);
		}
		stats.syncOut++;
	}

	/**
	 * A record-state message from another member: about an own record (a receiver reports) or
	 * about the sender's record (the owner announces). True when it was taken, so it is acked.
	 */
	boolean deliverSync(GroupLink g, String sender, SyncState s, InetSocketAddress lanFrom) {
		if (!(g.owner instanceof SttChannel2)) {
			return false;
		}
		SttChannel2 channel = (SttChannel2) g.owner;
		ChatUser user = memberFor(channel, sender);
		if (user == null) {
			return false;
		}
		// The message is about one of this client's records, so the sender is a receiver
		// reporting.
		if (s.owner.equalsIgnoreCase(ownGuid())) {
			SttAudioRecord record = findRecord(channel, false, 0, s.streamId);
			if (record == null) {
				return false;
			}
			if (s.action == 15 || s.action == 25) {
				for (Integer index : SttAudioRecord.parseRanges(s.holes)) {
					// Indices at or past the recorded count are skipped.
					if (index >= record.getRecordedCount()) {
						continue;
					}
					// A LAN request gets the block sent back to that address; a relayed one reads
					// the block from the record and relays it to the sender.
					if (lanFrom != null) {
						record.sendTo(index, lanFrom);
					} else {
						AudioEngine.AudioBlock block = record.getOrCreateSession(0, null).readPacket(index);
						if (block != null) {
							byte[] body = audioBody(record.getStreamId(), index, false, record.isMarked(),
								record.getSampleRate(), record.getTimestamp(), block.buffer);
							sendRelay(g, seal(g, K_AUDIO, body), sender);
							block.releaseFlags(0);
						}
					}
				}
			} else if (reportBit(s.action) != 0) {
				// The report's bit, counts and times are merged into the sender's per-member state
				// and stored.
				record.mergeConfig(user, new SttAudioRecord.ChannelState(reportBit(s.action), s.received, s.tsReceived, s.tsPlayed), false);
				record.persist();
			} else {
				record.touchTimestamp(user.getId());
			}
			return true;
		}
		// An announcement must come from the record's owner; otherwise it returns false and no ACK
		// is sent.
		if (!s.owner.equalsIgnoreCase(sender)) {
			return false;
		}
		SttAudioRecord record = liveRecord(channel, user, s.streamId, (s.flags & 2) != 0, s.ts);
		if (record == null) {
			return false;
		}
		// For 51 and 63 the update carries 0x200; for every other action it carries 0.
		record.applyUpdate(s.ts, (s.action == 51 || s.action == 63) ? 0x200 : 0, s.recorded);
		record.touchTimestamp(-1);
		record.persist();
		return true;
	}

	/** The other side took a sync action: its done bit is set, so it is not sent again. */
	void deliverAck(GroupLink g, String sender, int streamId, String owner, int action) {
		if (!(g.owner instanceof SttChannel2)) {
			return;
		}
		SttChannel2 channel = (SttChannel2) g.owner;
		int bit = doneBit(action);
		// The ack comes from a receiver of one of this client's records.
		if (owner.equalsIgnoreCase(ownGuid())) {
			SttAudioRecord record = findRecord(channel, false, 0, streamId);
			ChatUser user = findUser(channel, sender);
			if (record == null) {
				return;
			}
			// Action 62 sets a record flag rather than member state.
			if (action == 62) {
				record.updateFlags(bit, 0);
			} else if (user != null && bit != 0) {
				record.mergeConfig(user, new SttAudioRecord.ChannelState(bit, 0, 0, 0), false);
			} else if (user != null) {
				record.touchTimestamp(user.getId());
			}
			record.persist();
			record.scheduleWork(false, 1908);
			return;
		}
		ChatUser user = findUser(channel, owner);
		SttAudioRecord record = user != null ? findRecord(channel, true, user.getId(), streamId) : null;
		if (record == null) {
			return;
		}
		// For a member's record, the done bit goes into the record's own flags.
		if (bit != 0) {
			record.updateFlags(bit, 0);
			record.persist();
		} else {
			record.touchTimestamp(-1);
		}
		record.scheduleWork(false, 1908);
	}

	// ---------------------------------------------------------------- groups

	/** A group as the transport knows it: its guid, tag, what the LAN shows of it and its key. */
	static final class GroupLink {
		final String guid;
		final int tag;
		final Object owner;
		String name;
		String password;
		int passwordCrc;
		boolean hidden;
		/**
		 * volatile so the reading threads see a replaced key without taking the group's monitor.
		 */
		volatile ByteUtils.CipherKey key;
		/**
		 * Set by joinGroup and cleared when the session ends.
		 */
		volatile boolean joined = false;
		/**
		 * The guids from the last MEMBERS frame, guarded by this GroupLink's monitor.
		 */
		final HashSet<String> online = new HashSet<>();

		GroupLink(String guid, String name, String password, int passwordCrc, boolean hidden, Object owner) {
			this.guid = guid;
			this.tag = groupTag(guid);
			this.name = name;
			this.password = nonNull(password);
			this.passwordCrc = passwordCrc;
			this.hidden = hidden;
			this.owner = owner;
			this.key = groupKey(guid, this.password);
		}

		/** Takes the fresh values; true when what the LAN shows changed. */
		synchronized boolean update(GroupLink fresh) {
			// changed covers only what an ANNOUNCE shows: name, passwordCrc and hidden. The key is
			// swapped only when the password text differs, so an unchanged password keeps the
			// existing key object.
			boolean changed = !TextUtils.equals(name, fresh.name) || passwordCrc != fresh.passwordCrc || hidden != fresh.hidden;
			name = fresh.name;
			passwordCrc = fresh.passwordCrc;
			hidden = fresh.hidden;
			if (!password.equals(fresh.password)) {
				password = fresh.password;
				key = fresh.key;
			}
			return changed;
		}
	}

	static int groupTag(String guid) {
		CRC32 crc = new CRC32();
		crc.update(guid.getBytes(StandardCharsets.UTF_8));
		// getValue is the unsigned 32-bit CRC in a long; the cast keeps the bits, so a tag may be
		// negative.
		return (int) crc.getValue();
	}

	/** The group's AES key: the first 16 bytes of SHA-256("stt:" + guid + ":" + password). */
	static ByteUtils.CipherKey groupKey(String guid, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(("stt:" + guid + ":" + nonNull(password)).getBytes(StandardCharsets.UTF_8));
			return new ByteUtils.CipherKey(new SecretKeySpec(hash, 0, 16, "AES"));
		} catch (Exception e) {
			// SHA-256 must be present on every Java platform, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- helpers

	static byte[] guidBytes(String guid) {
		// 32 hex digits give 16 bytes; anything else gives NO_GUID.
		byte[] bytes = guid != null && guid.length() == 32 ? ByteUtils.parseHex(guid) : null;
		return bytes != null && bytes.length == 16 ? bytes : NO_GUID;
	}

	static byte[] utfBytes(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The result includes writeUTF's u16 length prefix. A string over 65535 encoded bytes
			// throws before anything is written, giving an empty array.
			new DataOutputStream(bytes).writeUTF(nonNull(text));
		} catch (IOException ignored) {
		}
		return bytes.toByteArray();
	}

	private static String readUtf(ByteBuffer in) {
		int n = in.getShort() & 0xffff;
		if (n > in.remaining()) {
			throw new BufferUnderflowException();
		}
		// Rebuilds the u16 prefix so DataInputStream.readUTF can decode the modified UTF-8. A bad
		// encoding becomes IllegalArgumentException, which handleGroupPacket counts as malformed.
		byte[] bytes = new byte[n + 2];
		bytes[0] = (byte) (n >> 8);
		bytes[1] = (byte) n;
		in.get(bytes, 2, n);
		try {
			return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String nonNull(String text) {
		return text != null ? text : "";
	}

	/** Counters since the last resetStats. */
	static final class Stats {
		volatile long since = System.currentTimeMillis();
		/**
		 * Plain volatile longs, updated from all the threads without a lock.
		 */
		volatile long framesIn, framesOut, bytesIn, bytesOut, datagramsIn, datagramsOut, connects, linkErrors,
			lanErrors, timeouts, clashes, serverErrors, syncs, syncsAnswered, logChunks, pushes, announcesIn,
			announcesOut, audioIn, audioOut, audioRefused, syncIn, syncOut, acksIn, malformed, wrongKey,
			unknownGroup;

		void reset() {
			framesIn = framesOut = bytesIn = bytesOut = datagramsIn = datagramsOut = connects = linkErrors = 0;
			lanErrors = timeouts = clashes = serverErrors = syncs = syncsAnswered = logChunks = pushes = 0;
			announcesIn = announcesOut = audioIn = audioOut = audioRefused = syncIn = syncOut = acksIn = 0;
			malformed = wrongKey = unknownGroup = 0;
			// since restarts together with the counters.
			since = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return "\tsince:           " + MyApp.formatTime(since) + "\n"
				+ "\tserver:          frames in/out " + framesIn + "/" + framesOut + ", bytes in/out " + bytesIn + "/" + bytesOut
				+ ", connects " + connects + ", errors " + linkErrors + ", timeouts " + timeouts + ", clashes " + clashes
				+ ", server errors " + serverErrors + "\n"
				+ "\tlan:             datagrams in/out " + datagramsIn + "/" + datagramsOut + ", announces in/out "
				+ announcesIn + "/" + announcesOut + ", errors " + lanErrors + "\n"
				+ "\taudio:           blocks in/out " + audioIn + "/" + audioOut + ", refused " + audioRefused + "\n"
				+ "\tsync:            records in/out " + syncIn + "/" + syncOut + ", acks in " + acksIn
				+ ", purchases sent/answered " + syncs + "/" + syncsAnswered + ", log chunks " + logChunks
				+ ", pushes " + pushes + "\n"
				+ "\tdropped:         malformed " + malformed + ", wrong key " + wrongKey + ", unknown group " + unknownGroup + "\n";
		}
	}
}
