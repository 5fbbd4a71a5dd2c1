/*
 * Runs the audio engine inside a started core under Robolectric and checks recording, playback,
 * audio focus, ADTS framing and autoplay from end to end. setUp installs the byte-map codecs and a
 * listener on AudioTrack writes before the core starts, and tearDown removes them and stops the
 * core. Microphone input comes from a shadow source. Received audio arrives as
 * AudioEngine.AudioBlock objects fed to a live SttAudioRecord. Results are read back from the
 * record's slot file or from the bytes collected in played. The static helpers build records the
 * same way for the UI tests.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.sysaren.android.app.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio engine in the running core: the shadowed microphone, codecs and AudioTrack stand in
 * for the device. The test codecs are plain byte maps: the encoder keeps every 16th PCM byte, the
 * decoder repeats each byte 16 times.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
	private SttServiceCore core;
	private SttChannel2 group;
	/**
	 * Stream ids for records made by liveRecord(). The counter goes up with each record, so every
	 * record in a test gets its own id.
	 */
	private int nextStream = 100;
	/**
	 * Collects the PCM bytes written to any AudioTrack. Both writing and reading lock on it,
	 * because the listener writes while the test thread reads.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@Before
	public void setUp() throws Exception {
		shadowOf(AppHost.app()).grantPermissions("android.permission.RECORD_AUDIO");
		// The codecs are registered before the core starts.
		addCodecs();
		ShadowAudioTrack.addAudioDataListener(listener);
		core = AppHost.start();
		group = core.findGroupById(GroupJobTest.createGroup("Audio", "", 0));
		group.setInt("VoiceVolume", 100);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
		AppHost.stop();
	}

	@Test
	public void talkingRecordsTheMicrophoneIntoTheRecordsSlots() throws Exception {
		AtomicInteger frames = new AtomicInteger();
		// Each read fills the buffer so that every run of 128 bytes shares one value, f * 16 + j /
		// 128 for frame f. After five reads the source returns 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				if (frames.get() == 5) {
					return 0;
				}
				int f = frames.getAndIncrement();
				for (int j = 0; j < size; j++) {
					buffer[offset + j] = (byte) (f * 16 + j / 128);
				}
				return size;
			}
		});

		assertTrue(core.getAudioCore().setTalking(true, 0));
		SttAudioRecord talk = group.startTalk(0, 1);
		// Waits until all five frames are read, the record has an id, and five slots are recorded.
		AppHost.await(() -> frames.get() == 5 && talk.getId() > 0 && talk.getRecordedCount() == 5);
		assertEquals(talk, AudioEngine.getTalkingUser());
		talk.isEnabled(2);
		core.getAudioCore().setTalking(false, 0);
		// Stopping finishes later than the call, so the test waits for getActiveSession() to
		// become null.
		AppHost.await(() -> AudioEngine.getActiveSession() == null);

		assertEquals(16000, talk.getSampleRate());
		// the five blocks and the end went to the transport
		assertEquals(6, SttServiceCore.getCore().stats.audioOut);
		assertTrue(talk.isPartial());
		File file = talk.getRecordFile(false, true);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// Slots sit 640 bytes apart, and the last one is cut to its own frame: a 7-byte header
			// plus 128 payload bytes, so 4 * 640 + 135.
			assertEquals(4 * 640 + 7 + 128, raf.length());
			for (int f = 0; f < 5; f++) {
				byte[] slot = new byte[7 + 128];
				raf.seek(f * 640L);
				raf.readFully(slot);
				assertEquals(7 + 128, talk.readFrameSize(ByteBuffer.wrap(slot)));
				assertEquals(16000, AudioEngine.rateOfFrame(ByteBuffer.wrap(slot)));
				for (int i = 0; i < 128; i++) {
					// Payload byte i is PCM byte 16 * i. Its value is f * 16 + 16 * i / 128, that
					// is f * 16 + i / 8. For example, frame 2, byte 20 holds 34.
					assertEquals((byte) (f * 16 + i / 8), slot[7 + i]);
				}
			}
		}
	}

	// a call takes the focus for a while: the next talk asks for it again, and is refused meanwhile
	@Test
	public void aCallRefusesTheNextTalk() {
		AudioManager am = (AudioManager) AppHost.app().getSystemService("audio");
		assertTrue(core.getAudioCore().setTalking(true, 0));
		core.getAudioCore().setTalking(false, 0);
		// Simulates a transient focus loss, as during a call, through the listener of the last
		// focus request.
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// The next focus request fails, so setTalking(true) returns false.
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertFalse(core.getAudioCore().setTalking(true, 0));
	}

	@Test
	public void aReceivedRecordIsDecodedIntoTheAudioTrack() {
		core.setBoolParam("OptAutoplayWoDelay", true);
		SttAudioRecord rec = receive(4, 3);

		AppHost.await(() -> rec.isPlayed() && AudioEngine.isIdle());
		// Four frames of five payload bytes, each byte repeated 16 times by the test decoder, give
		// 320 bytes of value 3.
		assertTrue(contains(playedBytes(), voice(4, 3)));
		assertFalse(rec.isPartlyPlayed());
	}

	@Test
	public void aRecordFromHistoryIsPlayedAgainOnRequest() {
		core.setBoolParam("OptAutoplayWoDelay", true);
		SttAudioRecord rec = receive(3, 7);
		AppHost.await(() -> rec.isPlayed() && AudioEngine.isIdle());
		synchronized (played) {
			// Drops the first playback, so only the replay can satisfy the next check.
			played.reset();
		}

		assertTrue(rec.startPlayback(0));
		AppHost.await(() -> contains(playedBytes(), voice(3, 7)));
	}

	@Test
	public void adtsHeaderAndSampleRateIndex() {
		assertEquals(8, AudioEngine.sampleRateToIndex(16000));
		assertEquals(3, AudioEngine.sampleRateToIndex(48000));
		assertEquals(11, AudioEngine.sampleRateToIndex(8000));
		// 8100 is not an exact rate, yet it maps to index 11, the same as 8000.
		assertEquals(11, AudioEngine.sampleRateToIndex(8100));

		SttAudioRecord rec = new SttAudioRecord();
		rec.setSampleRate(44100);
		byte[] header = new byte[7];
		rec.writeHeader(header, 0, 300);
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF9, 0x50, 0x40, 0x25, (byte) 0x9F, (byte) 0xFC}, header);
		// The size and rate written into the header are read back from it.
		assertEquals(300, rec.readFrameSize(ByteBuffer.wrap(header)));
		assertEquals(44100, AudioEngine.rateOfFrame(ByteBuffer.wrap(header)));

		// a hole's silence is a whole ADTS frame at the record's rate
		ByteBuffer silence = AudioEngine.bufferForRate(16000);
		assertEquals(silence.remaining(), rec.readFrameSize(silence));
		assertEquals(16000, AudioEngine.rateOfFrame(silence));
	}

	@Test
	public void slotsAndHolesOfALiveRecord() throws Exception {
		group.setInt("Speaker", 0);
		SttAudioRecord rec = liveRecord();
		rec.getOrCreateSession(1, null);
		// Blocks 2 and 3 are left out, and block 4 alone makes the recorded count 5.
		for (int i : new int[]{0, 1, 4}) {
			rec.onPacketReady(new AudioEngine.AudioBlock(rec, frame(rec, i, 5), i, false, 0, 0));
		}
		assertEquals(5, rec.getRecordedCount());
		assertEquals("2:2", rec.getHolesText());
		File file = rec.getRecordFile(false, true);
		// Block 4 starts at slot offset 4 * 640 and is a 12-byte frame.
		assertEquals(4 * 640 + 12, file.length());

		// a hole reads back as the silence frame, flagged for the decoder
		AudioEngine.AudioBlock hole = rec.getSession().readPacket(2);
		assertTrue(hole.hasFlags(AudioEngine.FLAG_SILENCE));
		assertEquals(AudioEngine.bufferForRate(16000), hole.buffer);

		rec.onPacketReady(new AudioEngine.AudioBlock(rec, frame(rec, 2, 5), 2, false, 0, 0));
		// A second copy of block 0, with value 9, does not replace the stored one: byte 7, the
		// first payload byte, still reads 5.
		rec.onPacketReady(new AudioEngine.AudioBlock(rec, frame(rec, 0, 9), 0, false, 0, 0));
		// With block 2 filled in, block 3 is the only hole left.
		assertEquals("3", rec.getHolesText());
		assertEquals(5, rec.getSession().readPacket(0).buffer.get(7));

		// playback plays the hole as silence between the blocks around it
		rec.onPacketReady(new AudioEngine.AudioBlock(rec, null, 5, true, 0, 0));
		assertTrue(rec.startPlayback(0));
		AppHost.await(() -> rec.isPlayed() && AudioEngine.isIdle());
		// Blocks 0, 1 and 2 decode to 80 bytes of value 5 each. The hole gives 2048 zero bytes.
		// Block 4 gives another 80 bytes of value 5.
		byte[] expected = new byte[3 * 80 + 2048 + 80];
		Arrays.fill(expected, 0, 3 * 80, (byte) 5);
		Arrays.fill(expected, 3 * 80 + 2048, expected.length, (byte) 5);
		assertTrue(contains(playedBytes(), expected));
	}

	@Test
	public void autoplayRules() {
		// a group without autoplay keeps the record for later
		group.setInt("Speaker", 0);
		core.setBoolParam("OptAutoplayWoDelay", true);
		SttAudioRecord quiet = receive(3, 1);
		AppHost.await(() -> quiet.isPartial());
		assertFalse(quiet.isPlayed());

		// in silent mode only what the group lets through plays (default: nothing)
		group.setInt("Speaker", 1);
		ringer(AudioManager.RINGER_MODE_SILENT);
		SttAudioRecord silenced = receive(3, 2);
		AppHost.await(() -> silenced.isPartial());
		assertFalse(silenced.isPlayed());
		group.setInt("IgnoreSilentMode", 1);
		SttAudioRecord allowed = receive(3, 3);
		AppHost.await(() -> allowed.isPlayed());

		// without the no-delay option a record plays once 500 ms of it are buffered ahead
		ringer(AudioManager.RINGER_MODE_NORMAL);
		core.setBoolParam("OptAutoplayWoDelay", false);
		// Waits for the earlier playback to end before the timing case starts.
		AppHost.await(AudioEngine::isIdle);
		SttAudioRecord buffered = liveRecord();
		// Twelve blocks sent at once do not start playback by themselves: nothing plays once they
		// are recorded.
		for (int i = 0; i < 12; i++) {
			buffered.startReceiving(new AudioEngine.AudioBlock(buffered, frame(buffered, i, 4), i, false, 0, 0));
		}
		AppHost.await(() -> buffered.getRecordedCount() == 12);
		assertNull(AudioEngine.getPlayingUser());
		assertFalse(buffered.isPlayed());
		// After waiting 600 ms, longer than the 500 ms rule, one more block is sent, and then the
		// record plays.
		sleep(600);
		buffered.startReceiving(new AudioEngine.AudioBlock(buffered, frame(buffered, 12, 4), 12, false, 0, 0));
		AppHost.await(() -> buffered.isPlayed());
	}

	////////// helpers (the static ones serve the UI's tests too)

	public static void addCodecs() {
		// The encoder keeps bytes 0, 16, 32 and so on of each input buffer, because i restarts
		// with every call. 2048 PCM bytes become 128.
		ShadowMediaCodec.addEncoder(AudioEngine.MIME, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
			for (int i = 0; in.remaining() > 0; i++) {
				byte b = in.get();
				if (i % 16 == 0) {
					out.put(b);
				}
			}
		}));
		// The decoder writes each input byte 16 times, so the 5 payload bytes of a test frame come
		// out as 80 PCM bytes.
		ShadowMediaCodec.addDecoder(AudioEngine.MIME, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
			while (in.remaining() > 0) {
				byte b = in.get();
				for (int i = 0; i < 16; i++) {
					out.put(b);
				}
			}
		}));
	}

	// a live record of another member, as the transport makes one, with blocks of value v
	private SttAudioRecord receive(int count, int v) {
		return receive(liveRecord(), count, v);
	}

	// the record gets count blocks of value v and its end
	public static SttAudioRecord receive(SttAudioRecord rec, int count, int v) {
		// Each block carries its index 0 to count - 1. The end block follows at index count with
		// no buffer.
		for (int i = 0; i < count; i++) {
			rec.startReceiving(new AudioEngine.AudioBlock(rec, frame(rec, i, v), i, false, 0, 0));
		}
		rec.startReceiving(new AudioEngine.AudioBlock(rec, null, count, true, 0, 0));
		return rec;
	}

	// the record's file on disk, null while it has none
	public static File fileOf(SttAudioRecord rec) {
		return rec.getRecordFile(false, rec.isWritable());
	}

	private SttAudioRecord liveRecord() {
		return liveRecord(group, nextStream++, System.currentTimeMillis());
	}

	public static SttAudioRecord liveRecord(SttChannel2 group, int streamId, long ts) {
		SttAudioRecord rec = new SttAudioRecord(group, streamId, 7, true, false, false, ts);
		group.addRecordToChannel(rec);
		// 16000 is the rate the tests compare against, as in bufferForRate(16000) for holes.
		rec.setSampleRate(16000);
		assertTrue(rec.getId() > 0);
		return rec;
	}

	// an ADTS frame with 5 payload bytes of value v
	private static ByteBuffer frame(SttAudioRecord rec, int index, int v) {
		ByteBuffer buffer = ByteBuffer.allocate(12);
		byte[] header = new byte[7];
		// The header records a frame length of 12: 7 header bytes plus 5 payload bytes.
		rec.writeHeader(header, 0, 12);
		buffer.put(header);
		for (int i = 0; i < 5; i++) {
			buffer.put((byte) v);
		}
		// Rewinding sets position 0, so the whole frame can be read.
		buffer.rewind();
		return buffer;
	}

	// the PCM the test decoder makes of count such frames
	private static byte[] voice(int count, int v) {
		// count * 5 * 16: five payload bytes per frame, each repeated 16 times by the decoder. For
		// example, 4 frames give 320.
		byte[] pcm = new byte[count * 5 * 16];
		Arrays.fill(pcm, (byte) v);
		return pcm;
	}

	private byte[] playedBytes() {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	private static boolean contains(byte[] data, byte[] part) {
		// Tries each start offset in turn. The result is false when part is longer than data.
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return true;
			}
		}
		return false;
	}

	private static void ringer(int mode) {
		((AudioManager) AppHost.app().getSystemService("audio")).setRingerMode(mode);
		// The engine is told of the change directly after the mode is set.
		AudioEngine.onRingerModeChanged();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}
}
