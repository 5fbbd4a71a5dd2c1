/*
 * Runs a second SttTransport peer inside the test, with a fixed identity and in-memory state, so
 * the app can exchange packets with another member. Groups come from the list that join and create
 * fill, the sync state written is constant, and the session, purchase, clash, log, ack, presence
 * and record-sync hooks do nothing. Incoming audio is kept per stream in index order, together
 * with its sender and end index, and MEMBER senders are collected for tests to read. create has to
 * run before invitation, and start, step and stop drive the transport's startTransport, tick and
 * shutdown.
 */
package com.sysaren.android.app.core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * A second client in the test: the same transport code with its own identity, groups and records,
 * meeting the app at the stand-in server or on the LAN ports on loopback. It can be the creator of
 * a group: it writes the group's invitations (what SttChannel2.getGroupInfo reads) and hands the
 * group's key material on in its MEMBER packets.
 */
public class OtherClient extends SttTransport {
	/**
	 * 32 hex digits: a random UUID with its dashes removed.
	 */
	final String guid = randomGuid();
	final List<GroupLink> groups = new ArrayList<>();
	/**
	 * Stream id to blocks keyed by index; a TreeMap keeps the blocks in index order.
	 */
	final Map<Integer, TreeMap<Integer, byte[]>> records = new ConcurrentHashMap<>();
	/**
	 * Stream id to the index of its end packet.
	 */
	final Map<Integer, Integer> ends = new ConcurrentHashMap<>();
	final Map<Integer, String> senders = new ConcurrentHashMap<>();
	final Set<String> members = ConcurrentHashMap.newKeySet();
	/**
	 * 0 keeps the inherited LAN port setting.
	 */
	long lanPort = 0L;
	private GroupLink created;
	private KeyPair pair;
	/**
	 * Set by create and returned by keyMaterial for every group.
	 */
	private byte[][] keys;

	/** Takes part in the group that it knows by guid and password. */
	public void join(String groupGuid, String password) {
		// The fourth argument, which create fills with the password CRC, is 0 here.
		groups.add(new GroupLink(groupGuid, "", password, 0, true, null));
	}

	/** Creates a group of its own (a new guid and key pair), listed on the LAN. */
	public void create(String name, String password) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(password.getBytes(StandardCharsets.UTF_8));
		// An empty password gives 0; otherwise it is the CRC32 of the UTF-8 bytes cast to int, so
		// it can be negative.
		created = new GroupLink(randomGuid(), name, password, password.isEmpty() ? 0 : (int) crc.getValue(), false, null);
		groups.add(created);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// 256-bit EC keys for the SHA256withECDSA signatures made in signed.
		generator.initialize(256);
		pair = generator.generateKeyPair();
		// The material handed on in MEMBER packets is signed at creation time and marked not
		// premium.
		keys = signed(System.currentTimeMillis(), false);
	}

	/**
	 * An invitation to the created group as SttChannel2.describe writes it: the signed descriptor
	 * (version, guid, CRC32 of the password, flags 1 = premium, the invitation's time, name), its
	 * signature and the public key, in URL-safe Base64.
	 */
	public String invitation(long invitedTs, boolean premium) throws Exception {
		byte[][] k = signed(invitedTs, premium);
		ByteArrayOutputStream link = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(link);
		// The descriptor and the signature each carry a 2-byte length; the public key comes last
		// without one and runs to the end.
		out.writeShort(k[0].length);
		out.write(k[0]);
		out.writeShort(k[1].length);
		out.write(k[1]);
		out.write(k[2]);
		return Base64.encodeToString(link.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Reads created and pair, so it throws NullPointerException unless create ran first; writeUTF
	 * puts a 2-byte length before each string.
	 */
	private byte[][] signed(long ts, boolean premium) throws Exception {
		ByteArrayOutputStream descr = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(descr);
		out.writeByte(1);
		out.writeUTF(created.guid);
		out.writeInt(created.passwordCrc);
		out.writeByte(premium ? 1 : 0);
		out.writeLong(ts);
		out.writeUTF(created.name);
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(pair.getPrivate());
		signer.update(descr.toByteArray());
		// Descriptor, signature and encoded public key, in the order invitation writes them.
		return new byte[][] {descr.toByteArray(), signer.sign(), pair.getPublic().getEncoded()};
	}

	public void start() {
		startTransport();
	}

	public void stop() {
		shutdown();
	}

	public void step() {
		tick();
	}

	static String randomGuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	@Override
	byte[][] keyMaterial(GroupLink g) {
		// Before create there is no material of its own, so the inherited material is used.
		return keys != null ? keys : super.keyMaterial(g);
	}

	@Override
	Identity identity() {
		Identity id = new Identity();
		id.guid = guid;
		id.device = "other device";
		id.nickname = "Other";
		return id;
	}

	@Override
	String ownGuid() {
		return guid;
	}

	@Override
	String ownName(GroupLink g) {
		return "Other";
	}

	@Override
	long getLanPortSetting() {
		return lanPort > 0L ? lanPort : super.getLanPortSetting();
	}

	@Override
	List<GroupLink> loadGroups() {
		// The same list object is returned, so groups added by join or create are the ones the
		// transport uses.
		return groups;
	}

	@Override
	void writeSyncState(DataOutputStream out) throws IOException {
		out.writeShort(0);
		out.writeInt(0);
		out.writeInt(-1);
		out.writeUTF("");
	}

	@Override
	void onSession(long ts) {
	}

	@Override
	void onPurchaseState(int pv, int flags, String purchases) {
	}

	@Override
	void onGuidClash(String guid) {
	}

	@Override
	SttTasks.LogUpload.ReportState getLogChunk() {
		return null;
	}

	@Override
	boolean isLogDue() {
		return false;
	}

	@Override
	synchronized void deliverAudio(GroupLink g, String sender, int streamId, int index, boolean end, boolean priv,
		int sampleRate, long ts, ByteBuffer data) {
		senders.put(streamId, sender);
		if (end) {
			ends.put(streamId, index);
			return;
		}
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		TreeMap<Integer, byte[]> blocks = records.get(streamId);
		if (blocks == null) {
			blocks = new TreeMap<>();
			records.put(streamId, blocks);
		}
		blocks.put(index, bytes);
	}

	@Override
	void deliverMember(GroupLink g, String sender, String name, byte[][] keys) {
		members.add(sender);
	}

	@Override
	boolean deliverSync(GroupLink g, String sender, SyncState s, InetSocketAddress lanFrom) {
		return false;
	}

	@Override
	void deliverAck(GroupLink g, String sender, int streamId, String owner, int action) {
	}

	@Override
	void updatePresence() {
	}

	@Override
	void runRecordSync() {
	}
}
