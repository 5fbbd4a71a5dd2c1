package com.sysaren.android.app.core;

import android.os.Bundle;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The service core's link to the server and to the LAN peers. The core creates it in startCore
 * and calls it from its thread. This holds the members the core and the records call; the links
 * themselves are not made yet, so it reports no connection, no peers and no found groups, and the
 * work handed to it waits in its queues. It is active from startTransport to shutdown.
 */
class SttTransport {
	private volatile boolean active = false;
	private volatile boolean p2pEnabled = false;

	private final ConcurrentLinkedQueue<SttTasks.PushTask> pushTasks = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<AudioEngine.AudioBlock> outbound = new ConcurrentLinkedQueue<>();
	private final Hashtable<String, SttParcelables.FoundGroup> foundGroups = new Hashtable<>();
	private final List<InetSocketAddress> peers = new ArrayList<>();

	private long syncDeadline = 0;
	private long statsStartTs = System.currentTimeMillis();

	void startTransport() {
		active = true;
	}

	void shutdown() {
		active = false;
		pushTasks.clear();
		drainOutbound();
	}

	// the core thread's loop
	void tick() {
	}

	void resetConnections() {
	}

	void reconnect() {
	}

	void reset(int mode) {
	}

	void resetStats() {
		synchronized (this) {
			statsStartTs = System.currentTimeMillis();
		}
	}

	void onNetworkChanged(boolean force) {
	}

	void setP2pEnabled(boolean enabled) {
		p2pEnabled = enabled;
	}

	void onGuidChanged() {
		scheduleSync(null, 0L);
	}

	void onPushTokenChanged() {
		scheduleSync(null, 0L);
	}

	void removeGroup(String guid) {
		foundGroups.remove(guid);
	}

	void enqueue(SttTasks.PushTask task) {
		if (task != null) {
			pushTasks.add(task);
		}
	}

	// asks for a sync with the server after delay ms; the earliest request wins
	void scheduleSync(Object target, long delay) {
		synchronized (this) {
			long deadline = System.currentTimeMillis() + Math.max(0L, delay);
			if (syncDeadline <= 0 || deadline < syncDeadline) {
				syncDeadline = deadline;
			}
		}
	}

	void enqueueOutbound(AudioEngine.AudioBlock packet) {
		if (packet != null) {
			outbound.add(packet);
		}
	}

	// a block sent to one LAN peer: without a link it is not sent
	void sendPacket(AudioEngine.AudioBlock packet, InetSocketAddress address) {
		if (packet != null) {
			packet.releaseFlags(0);
		}
	}

	private void drainOutbound() {
		AudioEngine.AudioBlock packet;
		while ((packet = outbound.poll()) != null) {
			packet.releaseFlags(0);
		}
	}

	boolean isActive() {
		return active;
	}

	// 1 = connected to the server
	int getConnectionState() {
		return 0;
	}

	boolean isOpen() {
		return false;
	}

	boolean isConnected() {
		return getConnectionState() == 1;
	}

	int getStatus() {
		return 0;
	}

	int getRttMs() {
		return 0;
	}

	// the networks seen now: NET_TYPES and NET_SSIDS, read by index
	Bundle getInfo() {
		Bundle info = new Bundle();
		info.putIntegerArrayList("NET_TYPES", new ArrayList<Integer>());
		info.putStringArrayList("NET_SSIDS", new ArrayList<String>());
		return info;
	}

	// groups found on the LAN and the server, by guid; the caller may add to the copy
	Hashtable<String, SttParcelables.FoundGroup> getFoundGroups() {
		return new Hashtable<>(foundGroups);
	}

	List<InetSocketAddress> getPeers() {
		synchronized (peers) {
			return new ArrayList<>(peers);
		}
	}

	String dumpConnections() {
		return "\n--- CONNECTIONS -----------\n\tactive: " + active + ", p2p: " + p2pEnabled + ", state: " + getConnectionState() + "\n";
	}

	String dumpPeers() {
		return "\n--- PEERS -----------------\n\tpeers: " + getPeers().size() + "\n";
	}

	String dumpQueue() {
		return "\n--- QUEUE -----------------\n\tpush tasks: " + pushTasks.size() + ", outbound: " + outbound.size() + "\n";
	}

	String dumpStats() {
		synchronized (this) {
			return "\n--- NET STATS -------------\n\tstarted: " + statsStartTs + ", sync due: " + syncDeadline + "\n";
		}
	}

	String dumpSessions() {
		return "\n--- SESSIONS --------------\n";
	}
}
