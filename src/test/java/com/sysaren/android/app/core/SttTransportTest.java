/*
 * Runs the app's core together with OtherClient instances, second clients built on the same
 * SttTransport code, all linked through a StubServer on loopback or over the LAN ports. setUp
 * starts the server on a random port and stores a random LAN port before AppHost.start(), so the
 * core reads that port at start. The tests link clients through the server or the LAN and then
 * poll with waitFor, which also ticks every OtherClient, because only the core has a thread of its
 * own. tearDown shuts the clients down, then stops the core, then the server.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.sysaren.android.app.AppHost;
import com.sysaren.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The app's core under Robolectric and a second client of the same SttTransport code, linked
 * through the stand-in server on loopback and through the LAN ports on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SttTransportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;
	private int port;
	private SttServiceCore core;
	private final List<OtherClient> others = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// a port below Linux's ephemeral range: while the server is down (the reconnect test), the
		// app's connects to it could otherwise take it as their own local port and connect to themselves
		for (int i = 0; server == null; i++) {
			try {
				// Tries random ports from 20000 to 31999 until one binds; a BindException means
				// another try, and it is rethrown on the 22nd failure (i = 21).
				server = AppHost.startServer(folder.newFolder("logs" + i), 20000 + new java.util.Random().nextInt(12000));
			} catch (java.net.BindException e) {
				if (i > 20) throw e;
			}
		}
		port = server.getPort();
		// The LAN port is 20000 + 4n for n below 10000, so it runs from 20000 to 59996, and it is
		// stored before start so the core picks it up.
		SttServiceCore.putLongPref(RuntimeEnvironment.getApplication(), "ParamLanPort", 20000 + new java.util.Random().nextInt(10000) * 4);
		core = AppHost.start();
	}

	@After
	public void tearDown() {
		for (OtherClient other : others) {
			other.shutdown();
		}
		AppHost.stop();
		server.stop();
	}

	@Test
	public void audioBlocksOfTheAppReachTheOtherMemberAsOneRecord() {
		SttChannel2 group = createGroup("Alpha");
		// The other member joins with the group's guid and password, then polls until the app's
		// guid appears among the group's members.
		OtherClient other = startOther(group.getGuid(), group.getValue("Password"));
		waitFor("both in the group", () -> other.members.contains(core.getGuid()));

		// A local record is filled through onPacketReady, blocks 0 to 4 with distinct frames, then
		// an end block numbered 5 that has no data.
		SttAudioRecord record = new SttAudioRecord(group, 0, 0, false, false, false, System.currentTimeMillis());
		group.addRecordToChannel(record);
		record.setSampleRate(16000);
		for (int i = 0; i < 5; i++) {
			record.onPacketReady(new AudioEngine.AudioBlock(record, ByteBuffer.wrap(frame(i)), i, false, 0, 0L));
		}
		record.onPacketReady(new AudioEngine.AudioBlock(record, null, 5, true, 0, 0L));

		waitFor("the end of the record", () -> other.ends.containsKey(record.getId()));
		// The other side keeps blocks by index in a TreeMap, so the keys come out as 0..4 whatever
		// order the blocks arrived in.
		TreeMap<Integer, byte[]> blocks = other.records.get(record.getId());
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), new ArrayList<>(blocks.keySet()));
		for (int i = 0; i < 5; i++) {
			assertArrayEquals(frame(i), blocks.get(i));
		}
		// The end is reported with the block count 5, and the sender recorded for the record is
		// the core's guid.
		assertEquals(5, (int) other.ends.get(record.getId()));
		assertEquals(core.getGuid(), other.senders.get(record.getId()));
	}

	@Test
	public void aGroupAnnouncedOnTheLanShowsInTheFoundGroups() {
		OtherClient other = new OtherClient();
		String guid = OtherClient.randomGuid();
		// Announces over the LAN a group named 'Nearby' with an empty password and capacity 4242;
		// no server link is involved.
		other.groups.add(new SttTransport.GroupLink(guid, "Nearby", "", 4242, false, null));
		start(other);

		waitFor("the found group", () -> findGroup(guid) != null);
		SttParcelables.FoundGroup found = findGroup(guid);
		assertEquals("Nearby", found.name);
		assertEquals(4242, found.capacity);
		assertEquals(0, found.joinMode);
		assertTrue(core.hasNearbyGroups());
	}

	@Test
	public void afterASyncTheAppHoldsTheUnpaidStateOfTheServer() {
		waitFor("the server link", () -> core.isConnected());
		assertTrue(core.addPurchaseToken("sysaren_premium", "token-1", "order-1", System.currentTimeMillis(), 0));

		// The core looks up a purchase's status by the MD5 hex of its token.
		String id = ByteUtils.md5Hex("token-1");
		// A status of 0 is the server's unpaid answer; after it, the bit 4 that the premium token
		// set while it waited is clear.
		waitFor("the server's answer", () -> core.getPurchaseStatus(id) == 0);
		assertEquals(0, core.getPv());
		assertEquals(0, core.getPvFlags() & 4);
		assertEquals("token-1", server.getPurchases(core.getGuid()).get(0)[0]);
		assertTrue(core.getLongParam("ParamLastServerSessionTs") > 0);
	}

	@Test
	public void withoutTheServerTheAppIsNotConnectedAndConnectsWhenItIsBack() throws Exception {
		waitFor("the server link", () -> core.isConnected());
		server.stop();
		waitFor("the link to drop", () -> !core.isConnected());

		// The new server reuses the same port, so the core's reconnect attempts reach it at the
		// address they already use.
		server = new StubServer("127.0.0.1", port, folder.newFolder("logs2"));
		server.start();
		waitFor("the link to come back", () -> core.isConnected());
	}

	@Test
	public void packetsWithAWrongKeyForAnotherGroupOrCutShortAreDropped() {
		SttChannel2 group = createGroup("Beta");
		SttTransport app = SttServiceCore.getCore();
		// The group must be in the transport's sessions first; before that, packets for it could
		// not be matched to it.
		waitFor("the group in the transport", () -> app.dumpSessions().contains(group.getGuid()));
		OtherClient other = new OtherClient();
		// Packets go straight into handleDatagram from a fixed loopback sender, and each dropped
		// packet raises one counter in app.stats by one.
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 9);
		byte[] body = SttTransport.audioBody(7, 0, false, false, 16000, 1L, ByteBuffer.wrap(frame(0)));

		SttTransport.GroupLink wrongKey = new SttTransport.GroupLink(group.getGuid(), "Beta", "not the password", 0, false, null);
		// Sealed with the right guid but a different password, the packet is counted as wrongKey.
		byte[] packet = other.seal(wrongKey, SttTransport.K_AUDIO, body);
		app.handleDatagram(packet, 0, packet.length, from);
		assertEquals(1, app.stats.wrongKey);

		SttTransport.GroupLink another = new SttTransport.GroupLink(OtherClient.randomGuid(), "Gamma", "", 0, false, null);
		packet = other.seal(another, SttTransport.K_AUDIO, body);
		app.handleDatagram(packet, 0, packet.length, from);
		assertEquals(1, app.stats.unknownGroup);

		SttTransport.GroupLink right = new SttTransport.GroupLink(group.getGuid(), "Beta", group.getValue("Password"), 0, false, null);
		packet = other.seal(right, SttTransport.K_AUDIO, body);
		// Three malformed cases: the sealed packet less its last 5 bytes, only its first 20 bytes,
		// and a full seal around a body cut to 10 bytes; all three count as malformed and none
		// adds a record.
		app.handleDatagram(packet, 0, packet.length - 5, from);
		app.handleDatagram(packet, 0, 20, from);
		byte[] shortBody = other.seal(right, SttTransport.K_AUDIO, Arrays.copyOf(body, 10));
		app.handleDatagram(shortBody, 0, shortBody.length, from);
		assertEquals(3, app.stats.malformed);
		assertEquals(0, group.getIndices(0L).length);

		// The same packet at full length is accepted and adds one record to the group.
		app.handleDatagram(packet, 0, packet.length, from);
		assertEquals(1, group.getIndices(0L).length);
	}

	// ------------------------------------------------------------------ helpers

	private SttChannel2 createGroup(String name) {
		// Creates a group through the core with only a name and a user name; a positive id means
		// success, and the group is then fetched by that id.
		Bundle data = new Bundle();
		data.putString("Name", name);
		data.putString("User", "App");
		int id = core.createGroup(data);
		assertTrue("group created: " + id, id > 0);
		SttChannel2 group = core.findGroupById(id);
		assertNotNull(group);
		return group;
	}

	/** A member of the group that is not on the app's LAN ports: it meets the app at the server only. */
	private OtherClient startOther(String guid, String password) {
		OtherClient other = new OtherClient();
		// The LAN port is 50000 + 4n for n below 3000, that is 50000 to 61996, and it is set
		// before join and start.
		other.lanPort = 50000 + new java.util.Random().nextInt(3000) * 4;
		other.join(guid, password);
		start(other);
		return other;
	}

	private void start(OtherClient other) {
		// Added to the list before starting, so tearDown shuts it down even if a later step fails,
		// and waitFor ticks it.
		others.add(other);
		other.startTransport();
	}

	private SttParcelables.FoundGroup findGroup(String guid) {
		for (SttParcelables.FoundGroup group : core.getFoundGroups()) {
			if (guid.equals(group.guid)) {
				return group;
			}
		}
		return null;
	}

	/** Waits up to 20 s, ticking the other clients as the core's thread ticks its own transport. */
	private void waitFor(String what, BooleanSupplier condition) {
		// Each round ticks the clients, lets the main looper run 50 ms of posted work, then sleeps
		// 20 ms of real time for the core's thread; the assert fails once 20000 ms have passed.
		long end = System.currentTimeMillis() + 20000L;
		while (!condition.getAsBoolean()) {
			assertFalse("timed out waiting for " + what, System.currentTimeMillis() > end);
			for (OtherClient other : others) {
				other.tick();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** An ADTS frame of 20 bytes whose payload tells the block apart. */
	private static byte[] frame(int index) {
		// Bytes 0 and 1 begin the ADTS header, and bytes 2 to 6 stay 0; from byte 7 each byte is
		// index*31+i, so byte 7 of block 1 is 38, which keeps every block's payload different.
		byte[] frame = new byte[20];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xF9;
		for (int i = 7; i < frame.length; i++) {
			frame[i] = (byte) (index * 31 + i);
		}
		return frame;
	}
}
