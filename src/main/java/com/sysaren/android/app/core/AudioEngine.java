/*
 * Blocks enter through the enqueue methods, which wake the engine thread on the AudioEngine.class
 * monitor; that thread drains recorded and received blocks into their records, lets selectActive
 * pick one record and a mode, serves it, and decodes file blocks into PCM on playQueue, which only
 * the player thread drains into the AudioTrack. The session registry and active record are static
 * under AudioEngine.class, route and focus flags sit under the instance, and the rest belongs to
 * one thread. startEngine must run before talks or plays are accepted, since both check running;
 * shutdown clears the registry and stops both loops, which free codec, focus, route and track on
 * exit.
 */
package com.sysaren.android.app.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The service core's audio: capture, AAC encoding into ADTS blocks, decoding and playback, routing,
 * audio focus and the effects. The core creates it in startCore and calls it from its thread; the
 * records register their sessions here.
 *
 * Three threads: the engine thread hands blocks to their records (file and network), picks the
 * record to serve (a talk first, then the records waiting to play, oldest first), decodes and
 * feeds the player; the recorder thread captures and encodes one talk; the player thread writes
 * PCM to the AudioTrack. The effect sounds are synthesized tones, one pitch per effect number
 * (the app ships no sound files).
 */
class AudioEngine implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * One block of a record's audio on its way between the recorder, the file, the network and
	 * the player. blockType is the block's index in the record (negative ids are effects and
	 * markers); a block without a buffer carries only its index and the end flag. The low four
	 * flag bits are holds: the buffer goes back to the pool once no hold is left.
	 */
	static class AudioBlock {
		/**
		 * Null for previews and error tones, which have no record; such blocks are played at the
		 * default rate and never dispatched or decoded.
		 */
		final SttAudioRecord session;
		/**
		 * Set to null once the last hold is released, so a null buffer here can also mean the
		 * audio has already gone back to the pool.
		 */
		ByteBuffer buffer;
		final int blockType;
		final boolean endFlag;
		final long time;
		private int flags;

		AudioBlock(SttAudioRecord session, ByteBuffer buffer, int blockType, boolean endFlag, int flags, long time) {
			this.session = session;
			this.buffer = buffer;
			this.blockType = blockType;
			this.endFlag = endFlag;
			this.flags = flags;
			this.time = time;
		}

		/**
		 * Adds holds or marker bits; holds must be added before another thread may release the
		 * block.
		 */
		synchronized void addFlags(int flags) {
			this.flags |= flags;
		}

		synchronized boolean hasFlags(int flags) {
			// True only when every given bit is set, so hasFlags(FLAG_SILENCE | FLAG_FX) needs
			// both.
			return (this.flags & flags) == flags;
		}

		/**
		 * Clearing bits under the lock and detaching the buffer there lets only one caller hand it
		 * back to the pool; releaseFlags(0) frees the buffer at once when no hold was ever set.
		 */
		void releaseFlags(int flags) {
			ByteBuffer free = null;
			synchronized (this) {
				this.flags &= ~flags;
				if ((this.flags & 0xF) == 0 && buffer != null) {
					free = buffer;
					buffer = null;
				}
			}
			// Recycling happens outside the lock so the pool is never entered while this block is
			// locked.
			SttServiceCore.recycleBuffer(free, 6);
		}
	}

	static final String MIME = "audio/mp4a-latm";
	/**
	 * One AAC frame holds 1024 samples, so one frame of 16-bit mono PCM is 2048 bytes.
	 */
	static final int FRAME_SAMPLES = 1024;
	static final int FRAME_BYTES = FRAME_SAMPLES * 2;
	static final int DEFAULT_RATE = 16000;
	// block flags above the holds: a hole's silence (set by SttAudioRecord.readPacket), an effect
	static final int FLAG_SILENCE = 16, FLAG_FX = 32;

	private static final String TAG = "SttAudio";
	/**
	 * The encoder's target, 24 kbit/s.
	 */
	private static final int BIT_RATE = 24000;
	/**
	 * A frame plus its 7-byte header longer than this is dropped in Recorder.frame.
	 */
	private static final int SLOT_SIZE = 640;
	/**
	 * The most blocks of the served record allowed to wait in playQueue before servePlay stops
	 * reading its file.
	 */
	private static final int PLAY_AHEAD = 8;
	private static final int MODE_TALK = 1, MODE_PLAY = 2;
	/**
	 * ROUTE_NONE means the audio is released and the audio mode goes back to normal in applyRoute.
	 */
	private static final int ROUTE_NONE = -1, ROUTE_EARPIECE = 0, ROUTE_SPEAKER = 1, ROUTE_WIRED = 2, ROUTE_SCO = 3;
	/**
	 * Ordered as the ADTS sampling frequency index, so a rate's position in the array is its
	 * index.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	// one silent AAC-LC mono frame: a single channel element with max_sfb 0, then the end element
	private static final byte[] SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};

	// guarded by AudioEngine.class
	private static final LinkedHashSet<SttAudioRecord> sessions = new LinkedHashSet<>();
	/**
	 * Guarded by AudioEngine.class like the registry; only setActive, finish and shutdown write
	 * it.
	 */
	private static SttAudioRecord activeSession = null;
	private static int activeMode = 0;
	/**
	 * True while a record is served, a talk is asked for or the player still has blocks; isIdle
	 * needs it false.
	 */
	private static boolean busy = false;
	/**
	 * A bit mask of the sources that disabled playback; 0 means enabled.
	 */
	private static int disabledSources = 0;
	private static boolean ringerSilent = false, dndActive = false;

	/**
	 * The first three queues are drained only by the engine thread; playQueue is blocking so the
	 * player thread can wait on it with a timeout.
	 */
	private final ConcurrentLinkedQueue<AudioBlock> dispatchQueue = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<AudioBlock> receivedQueue = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<AudioBlock> decodeQueue = new ConcurrentLinkedQueue<>();
	private final LinkedBlockingDeque<AudioBlock> playQueue = new LinkedBlockingDeque<>();
	/**
	 * Kept only for dumpRoutes.
	 */
	private final SparseIntArray volumes = new SparseIntArray();
	/**
	 * Scratch list that decodeFrame fills and decode empties, reused for every packet on the
	 * engine thread.
	 */
	private final ArrayList<ByteBuffer> decoded = new ArrayList<>();

	/**
	 * Volatile because all three threads leave their loops once it turns false.
	 */
	private volatile boolean running = false;
	private EngineThread engineThread = null;
	private PlayerThread playerThread = null;

	// engine thread only
	private Recorder recorder = null;
	/**
	 * 0 waits for the start effect, 1 captures, 2 finishes the talk once, 3 is done until the
	 * record stops being served.
	 */
	private int talkState = 0;
	/**
	 * activeBegun makes the first serve call for a newly active record do its setup; setActive
	 * clears both flags.
	 */
	private boolean activeBegun = false, playEnded = false;
	/**
	 * 0 while audio is active, else the time the idle period began.
	 */
	private long idleSince = 0;
	/**
	 * Starts true so that nothing is released before the first activity.
	 */
	private boolean released = true;
	private MediaCodec decoder = null;
	/**
	 * decoderRate is 0 while no decoder exists.
	 */
	private int decoderRate = 0, decoderChannels = 1;
	private final MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();

	// guarded by this
	private boolean talkMode = false, restartActive = false, hasFocus = false, routeDirty = true;
	private boolean wiredPlugged = false, scoConnected = false, scoStarted = false;
	private int appliedRoute = ROUTE_NONE;
	/**
	 * The record replay plays again.
	 */
	private SttAudioRecord lastPlayed = null;
	private String lastError = null;

	// player thread only, volatile for the dumps
	private volatile AudioTrack track = null;
	private volatile int trackRate = 0;
	/**
	 * Set by dropQueued on the engine thread and consumed by the player thread, which discards
	 * what it has already written.
	 */
	private volatile boolean flushTrack = false;
	/**
	 * Only for dumpPlayer.
	 */
	private long playedBytes = 0;

	////////// the ADTS rules

	// ADTS sampling frequency index of the rate, or of the nearest listed rate
	static int sampleRateToIndex(int sampleRate) {
		// The nearest rate wins and a tie keeps the earlier, higher rate: 16000 gives 8, 46000
		// gives 44100's index 4, and 7675 sits 325 from both 8000 and 7350, so it gives 11.
		int best = 0;
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (Math.abs(SAMPLE_RATES[i] - sampleRate) < Math.abs(SAMPLE_RATES[best] - sampleRate)) {
				best = i;
			}
		}
		return best;
	}

	static int indexToSampleRate(int index) {
		// Indexes outside the table, such as 13 to 15, give 0.
		return index >= 0 && index < SAMPLE_RATES.length ? SAMPLE_RATES[index] : 0;
	}

	// the rate an ADTS frame's header names
	static int rateOfFrame(ByteBuffer frame) {
		// The index sits in bits 5 to 2 of the header's third byte; the absolute get leaves the
		// buffer's position alone.
		return indexToSampleRate((frame.get(2) >> 2) & 0x0F);
	}

	/**
	 * The frame that stands for a missing block (a hole): one ADTS frame of AAC silence at the
	 * rate, laid out as SttAudioRecord.writeHeader lays out the recorded frames.
	 */
	static ByteBuffer bufferForRate(int sampleRate) {
		// At 16000 Hz the frame is 7 + 4 = 11 bytes; the third byte is (8 << 2) + 64 = 96, and the
		// 13-bit length 11 splits into a fifth byte of 1 and a sixth of (3 << 5) + 0x1F = 127.
		int size = 7 + SILENT_FRAME.length;
		ByteBuffer bb = ByteBuffer.allocate(size);
		bb.put((byte) 0xFF).put((byte) 0xF9).put((byte) ((sampleRateToIndex(sampleRate) << 2) + 64));
		bb.put((byte) (64 + (size >> 11))).put((byte) ((size & 0x7FF) >> 3)).put((byte) (((size & 0x07) << 5) + 0x1F));
		bb.put((byte) 0xFC).put(SILENT_FRAME);
		// Rewound so readers start at the header.
		bb.rewind();
		return bb;
	}

	////////// sessions

	static void registerSession(SttAudioRecord record) {
		synchronized (AudioEngine.class) {
			// The set keeps registration order and ignores a record added twice; findTalk
			// therefore returns the earliest registered talk.
			sessions.add(record);
		}
	}

	static void unregisterSession(SttAudioRecord record) {
		synchronized (AudioEngine.class) {
			sessions.remove(record);
			// Wakes the engine so selectActive soon finds the record unregistered and finishes it.
			AudioEngine.class.notifyAll();
		}
	}

	private static SttAudioRecord[] snapshot() {
		synchronized (AudioEngine.class) {
			// A copy, so loops over the records do not hold the class lock while calling into
			// them.
			return sessions.toArray(new SttAudioRecord[0]);
		}
	}

	// a talk is asked for while its session is ready (SttAudioRecord.hasHeader)
	private static SttAudioRecord findTalk(SttAudioRecord[] list) {
		for (SttAudioRecord rec : list) {
			// Session type 3 is the talk; hasHeader must also hold.
			if (rec.getSessionType() == 3 && rec.hasHeader()) {
				return rec;
			}
		}
		return null;
	}

	// open sessions with a start time wait to be played (a talk's session has none)
	private static boolean isWaitingToPlay(SttAudioRecord rec) {
		return rec.isSessionActive() && rec.getSessionBytes() > 0 && !rec.hasHeader();
	}

	// the record being recorded or played now
	static SttAudioRecord getActiveSession() {
		synchronized (AudioEngine.class) {
			// May be a talk or a playback; activeMode tells which.
			return activeSession;
		}
	}

	// the record the engine serves first: a talk asked for, else the one being served
	static SttAudioRecord getPrioritySession() {
		// The talk returned may not be active yet; the engine takes it over on its next pass.
		SttAudioRecord talk = findTalk(snapshot());
		return talk != null ? talk : getActiveSession();
	}

	static SttAudioRecord getTalkingUser() {
		synchronized (AudioEngine.class) {
			// The talk being served comes first, else one that is asked for and not yet picked up.
			if (activeMode == MODE_TALK) {
				return activeSession;
			}
		}
		return findTalk(snapshot());
	}

	static SttAudioRecord getPlayingUser() {
		synchronized (AudioEngine.class) {
			return activeMode == MODE_PLAY ? activeSession : null;
		}
	}

	static boolean hasActiveSessions() {
		return getActiveSession() != null;
	}

	static boolean isIdle() {
		synchronized (AudioEngine.class) {
			// busy keeps this false while effects still wait at the player after the record ends.
			return activeSession == null && !busy;
		}
	}

	static boolean isPlaying() {
		return getPlayingUser() != null;
	}

	static void notifyWaiters() {
		synchronized (AudioEngine.class) {
			AudioEngine.class.notifyAll();
		}
	}

	// disabling by a source (1: the UI's history player) stops the playback and any autoplay
	static void setEnabled(boolean on, int source) {
		synchronized (AudioEngine.class) {
			// Each source sets or clears only its own bit: source 1 disabling gives mask 1, and
			// only source 1 enabling again brings it back to 0.
			disabledSources = on ? (disabledSources & ~source) : (disabledSources | source);
		}
		if (!on) {
			// Called after the lock is left, since stopping resets records.
			stopPlayback(source);
		}
		notifyWaiters();
	}

	private static boolean isEnabledNow() {
		synchronized (AudioEngine.class) {
			return disabledSources == 0;
		}
	}

	// ends the record playing now and those waiting to play
	static void stopPlayback(int source) {
		SttAudioRecord active;
		int mode;
		synchronized (AudioEngine.class) {
			// Read under the lock and acted on outside it, so the record's reset never runs while
			// the class lock is held.
			active = activeSession;
			mode = activeMode;
		}
		if (active != null && mode == MODE_PLAY) {
			// Only a playback is stopped; a talk being served goes on.
			active.resetSession();
		}
		for (SttAudioRecord rec : snapshot()) {
			if (rec != active && isWaitingToPlay(rec)) {
				rec.resetSession();
			}
		}
		// The engine's next pass sees the reset sessions inactive and finishes them in
		// selectActive.
		notifyWaiters();
	}

	static void onRingerModeChanged() {
		AudioManager am = audioManager();
		if (am == null) {
			return;
		}
		// Vibrate counts as silent as well as silent mode.
		boolean silent = am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		synchronized (AudioEngine.class) {
			ringerSilent = silent;
		}
	}

	static void refreshDndState() {
		Context context = SttServiceCore.getAppContext();
		// Below API 23 the previous DND value stays.
		if (context == null || Build.VERSION.SDK_INT < 23) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any filter above INTERRUPTION_FILTER_ALL (priority only, alarms, none) counts as
		// do-not-disturb.
		boolean dnd = nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
		synchronized (AudioEngine.class) {
			dndActive = dnd;
		}
	}

	static void onUiStateChanged() {
		AudioEngine engine = SttServiceCore.getAudioCore();
		if (engine != null) {
			engine.refresh();
		}
	}

	private static AudioManager audioManager() {
		Context context = SttServiceCore.getAppContext();
		return context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
	}

	/**
	 * Autoplay in silent ringer mode and in do-not-disturb follows the group's IgnoreSilentMode and
	 * IgnoreDnd: 0 plays private records only, 1 plays all, 2 (a new group's default) none.
	 */
	static boolean mayAutoplay(SttAudioRecord rec) {
		boolean silent, dnd;
		synchronized (AudioEngine.class) {
			silent = ringerSilent;
			dnd = dndActive;
		}
		SttChannel2 channel = rec.getChannel2();
		// Each active restriction must be overridden on its own: silent ringer, IgnoreSilentMode 0
		// and an unmarked record give false whatever IgnoreDnd says.
		return (!silent || overrides(channel, "IgnoreSilentMode", rec)) && (!dnd || overrides(channel, "IgnoreDnd", rec));
	}

	private static boolean overrides(SttChannel2 channel, String key, SttAudioRecord rec) {
		// A missing channel reads as -1, which like 0 lets through only records whose isMarked is
		// true; 2 lets none through.
		int value = channel != null ? channel.getInt(key) : -1;
		return value == 1 || (value <= 0 && rec.isMarked());
	}

	////////// life cycle

	void startEngine() {
		// Ringer, DND and wired state are read first so mayAutoplay and pickRoute are right from
		// the first pass.
		onRingerModeChanged();
		refreshDndState();
		AudioManager am = audioManager();
		synchronized (this) {
			wiredPlugged = am != null && am.isWiredHeadsetOn();
		}
		// Set before the threads start, since both loops end as soon as running is false.
		running = true;
		EngineThread et = new EngineThread();
		PlayerThread pt = new PlayerThread();
		synchronized (this) {
			engineThread = et;
			playerThread = pt;
		}
		et.start();
		pt.start();
	}

	// the core's loop: wakes the engine for its timed checks (autoplay delay, release when idle)
	void tick(long now) {
		// The time is not used; the notify only cuts short the engine's wait, which is bounded at
		// 20 or 500 ms anyway.
		notifyWaiters();
	}

	void shutdown() {
		// Cleared first so the interrupted loops do not run another pass; each thread frees its
		// codec, focus, route or track on its way out.
		running = false;
		EngineThread et;
		PlayerThread pt;
		synchronized (this) {
			et = engineThread;
			pt = playerThread;
		}
		if (et != null) {
			et.interrupt();
		}
		if (pt != null) {
			pt.interrupt();
		}
		synchronized (AudioEngine.class) {
			// With the registry cleared the static getters report nothing active or talking.
			sessions.clear();
			activeSession = null;
			activeMode = 0;
			busy = false;
			AudioEngine.class.notifyAll();
		}
	}

	// the route is chosen again on the engine thread
	void refresh() {
		synchronized (this) {
			// routeDirty makes applyRoute apply the route again even when the chosen route has not
			// changed.
			routeDirty = true;
		}
		notifyWaiters();
	}

	/**
	 * The settings' previews (FragmentSettings): an effect number 1..15 plays that effect, 22 the
	 * voice tone, each at the volume in arg (percent).
	 */
	void command(int command, int arg) {
		// Command 3 with arg 50 plays tone(3, 16000, 0.5), a 640 Hz beep; command 22 plays the 400
		// Hz tone of number 0.
		if ((command >= 1 && command <= 15) || command == 22) {
			enqueuePlay(new AudioBlock(null, tone(command == 22 ? 0 : command, DEFAULT_RATE, arg * 0.01f), -1, true, FLAG_FX, 0));
		}
	}

	// media buttons: stop, play/pause (stops, or plays the last record again), play
	void handleIntent(Intent intent) {
		KeyEvent event = intent != null ? (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT) : null;
		// Only the first key-down counts; key-ups and auto-repeats are ignored.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
			return;
		}
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				stopPlayback(4);
				break;
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				if (isPlaying()) {
					stopPlayback(4);
					break;
				}
				replay();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				replay();
				break;
			default:
				break;
		}
	}

	// plays the record played last once more
	boolean replay() {
		SttAudioRecord rec;
		synchronized (this) {
			rec = lastPlayed;
		}
		// False when nothing has been played yet or playRecord refuses the record.
		return rec != null && playRecord(rec, false, 0, null);
	}

	// a headset is in use: a wired one or Bluetooth SCO (the headset icon)
	synchronized boolean isActive() {
		return wiredPlugged || scoConnected;
	}

	// with the screen off the engine keeps the CPU awake while audio runs (see process)
	void onScreenChanged() {
		refresh();
	}

	void onVolumeChanged(int stream, int prevVolume, int volume, int source, int showUi) {
		synchronized (this) {
			// Stored only for dumpRoutes; the route is not affected.
			volumes.put(stream, volume);
		}
	}

	void onHeadsetPlug(boolean plugged, boolean mic) {
		synchronized (this) {
			wiredPlugged = plugged;
		}
		refresh();
		// Asks the core to refresh so the headset icon follows isActive.
		SttServiceCore.requestUpdate(0, 8005);
	}

	void onScoStateChanged(int state, int prevState) {
		synchronized (this) {
			scoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
		}
		refresh();
		SttServiceCore.requestUpdate(0, 8006);
	}

	void onSettingsChanged() {
		refresh();
	}

	/**
	 * Talk mode (the talk button or a PTT button is down): takes the audio focus and the route
	 * ahead of the talk's record. False when no talk can start: no microphone, or the focus is
	 * refused (a call).
	 */
	boolean setTalking(boolean talking, int source) {
		if (talking) {
			SttServiceCore core = SttServiceCore.getInstance();
			// The focus is requested last, so it is never taken when another check already fails.
			if (!running || core == null || core.getBoolParam("FtrMicDisabled")
				|| !core.checkPermission("android.permission.RECORD_AUDIO") || !requestFocus()) {
				return false;
			}
		}
		synchronized (this) {
			// Turning talk mode off only clears the flag; the focus and route go when process
			// finds the engine idle.
			talkMode = talking;
		}
		refresh();
		return true;
	}

	void reportError(int kind, int code) {
		synchronized (this) {
			lastError = kind + "/" + code + " at " + System.currentTimeMillis();
		}
		SttServiceCore.logDebug(TAG, "[AUDIO] error " + kind + " / " + code + "\n");
		// The error tone, 300 Hz for 300 ms at 0.75, plays through the normal player queue.
		enqueuePlay(new AudioBlock(null, tone(-1, DEFAULT_RATE, 0.75f), -1, true, FLAG_FX, 0));
		SttServiceCore.requestUpdate(0, 8007);
	}

	////////// the queues

	// a block read from a record's file, to decode and play
	void enqueueDecode(AudioBlock packet) {
		decodeQueue.add(packet);
		notifyWaiters();
	}

	// a recorded block: to the record's file and the network
	void enqueueDispatch(AudioBlock packet) {
		dispatchQueue.add(packet);
		notifyWaiters();
	}

	// a received block: to the record's file, then the autoplay rules
	void enqueueReceived(AudioBlock packet) {
		receivedQueue.add(packet);
		notifyWaiters();
	}

	// PCM, an effect or a marker (blockType -2 start, -4 end) for the player
	void enqueuePlay(AudioBlock packet) {
		// No notify: the player thread waits on playQueue itself.
		playQueue.add(packet);
	}

	void loadFxSettings(SttChannel2.FxSettings fx) {
		// the effects are synthesized when played
	}

	/**
	 * Plays effect blockId (1..15, none for 0 or less) for the record, at its effects volume;
	 * marker -2 or -4 tells the record when the start or end effect has played.
	 */
	void playBlockById(int blockId, SttAudioRecord record, int marker) {
		if (blockId <= 0) {
			return;
		}
		// The effect takes the record's low rate factor as its volume, or 0.75 without a record,
		// and is made at the record's rate (16 kHz when it has none).
		float gain = record != null ? record.getRateFactorLow() : 0.75f;
		// The marker rides as the block's type, so play reports -2 or -4 to the record once the
		// effect has been written.
		enqueuePlay(new AudioBlock(record, tone(blockId, rateOf(record), gain), marker, true, FLAG_FX, 0));
	}

	/**
	 * Plays a record from its file (a history play, or the next record in the history player:
	 * auto). mode is the history player's mode, kept in the record until it has played. Auto plays
	 * are refused while the playback is disabled.
	 */
	boolean playRecord(SttAudioRecord record, boolean auto, int mode, SttChannel2.FxSettings fx) {
		if (record == null || record.isCanceled() || !running || (auto && !isEnabledNow())) {
			return false;
		}
		// Opens the record's session as type 2, the one playback uses.
		record.getOrCreateSession(2, fx);
		record.setOutputMode(mode);
		synchronized (this) {
			lastPlayed = record;
			// Playing the record already served makes the engine drop its queued audio and read it
			// again from the start (see selectActive).
			if (record == getActiveSession()) {
				restartActive = true;
			}
		}
		notifyWaiters();
		return true;
	}

	// the record's rules allow autoplay: it waits to play, unless silenced (see mayAutoplay)
	void sendAutoplayEvent(SttAudioRecord record) {
		if (record == null || !isEnabledNow() || !mayAutoplay(record)) {
			return;
		}
		// Only a record whose start succeeds wakes the engine and the core.
		if (record.start()) {
			notifyWaiters();
			SttServiceCore.requestUpdate(0, 8008);
		}
	}

	// a talk's session changed: the engine starts or stops the capture (force: talk mode too)
	void tryStartRecording(boolean force, int source) {
		// Without force only the engine is woken; it notices the talk through findTalk.
		if (force) {
			synchronized (this) {
				talkMode = true;
			}
		}
		notifyWaiters();
	}

	////////// the engine thread

	private final class EngineThread extends SttServiceCore.NamedThread {

		EngineThread() {
			super("SttAudio");
		}

		@Override
		void runBody() {
			try {
				// process runs in a try so one failed pass is logged and the loop goes on; only an
				// interrupt or running turning false ends it.
				while (running && !isInterrupted()) {
					touch();
					beginLoop();
					try {
						process(System.currentTimeMillis());
					} catch (Exception e) {
						SttServiceCore.logError(TAG, e);
					}
					endLoop();
					synchronized (AudioEngine.class) {
						// The check and the wait hold the same monitor that the enqueue methods
						// notify on, so a block queued after the check wakes the wait instead of
						// being missed.
						if (dispatchQueue.isEmpty() && receivedQueue.isEmpty() && decodeQueue.isEmpty()) {
							beginSleep();
							// 20 ms while a record is served keeps reading and decoding going, 500
							// ms otherwise.
							AudioEngine.class.wait(activeSession != null ? 20 : 500);
							endSleep();
						}
					}
				}
			} catch (InterruptedException ignored) {
			}
			// Runs on every exit, so the decoder, focus and route are freed by this thread.
			release();
		}
	}

	private void process(long now) {
		AudioBlock block;
		// Queued blocks reach their records before selectActive runs, so a record's file holds
		// them when it is chosen.
		while ((block = dispatchQueue.poll()) != null) {
			dispatch(block, false);
		}
		while ((block = receivedQueue.poll()) != null) {
			dispatch(block, true);
		}

		SttAudioRecord rec = selectActive(now);
		int mode;
		synchronized (AudioEngine.class) {
			mode = activeMode;
		}
		if (rec != null && mode == MODE_TALK) {
			serveTalk(rec);
		} else if (rec != null && mode == MODE_PLAY) {
			servePlay(rec);
		}
		// Called after serving too, which picks up blocks that enqueueDecode received from other
		// threads.
		decodePending();

		boolean talking;
		synchronized (this) {
			talking = talkMode;
		}
		boolean active = rec != null || talking;
		SttServiceCore core = SttServiceCore.getInstance();
		if (active) {
			idleSince = 0;
			// the core's loop ticks the records (storing a talk, their timeouts) while audio runs
			SttServiceCore.scheduleUpdate(0, 8013, 250L);
			if (core != null && !core.isScreenOn()) {
				SttServiceCore.acquireCpuLock(1000L, 8010);
			}
		} else if (idleSince == 0) {
			idleSince = now;
		}
		// released at once with OptAudioReleaseAsap, else after 3 s idle
		long delay = core != null && core.getBoolParam("OptAudioReleaseAsap") ? 0 : 3000;
		if (active) {
			released = false;
		} else if (!released && now - idleSince >= delay) {
			released = true;
			abandonFocus();
			releaseDecoder();
		}
		// The route stays during the idle grace period and goes to ROUTE_NONE once released.
		applyRoute(!released);
	}

	private void dispatch(AudioBlock block, boolean received) {
		SttAudioRecord rec = block.session;
		if (rec == null) {
			// A block without a record only gives its buffer back.
			block.releaseFlags(0);
			return;
		}
		if (received && block.buffer != null && rec.getSampleRate() <= 0) {
			// A received record without a rate takes it from its first frame's header.
			rec.setSampleRate(rateOfFrame(block.buffer));
		}
		rec.onPacketReady(block);
		int rate = rec.getSampleRate();
		if (received && rate > 0) {
			// 50 received frames at 16000 Hz give 50 × 1024 × 1000 / 16000 = 3200 ms.
			rec.setDuration(rec.getRecordedCount() * (long) FRAME_SAMPLES * 1000L / rate);
		}
	}

	private SttAudioRecord selectActive(long now) {
		SttAudioRecord[] list = snapshot();
		SttAudioRecord current;
		int mode;
		synchronized (AudioEngine.class) {
			current = activeSession;
			mode = activeMode;
		}

		// a talk takes the engine over from a playback; a talk ending finishes first
		SttAudioRecord talk = findTalk(list);
		// A talk already being served is left as it is; a different talk or a playback is reset
		// and finished before the new talk is set.
		if (talk != null && current != talk && mode != MODE_TALK) {
			if (current != null) {
				current.resetSession();
				finish(current, mode);
			}
			setActive(talk, MODE_TALK);
			return talk;
		}
		boolean restart;
		synchronized (this) {
			restart = restartActive;
			// The flag is read and cleared together, so one playRecord call restarts the playback
			// once.
			restartActive = false;
		}
		// Dropping queued audio and clearing activeBegun makes servePlay begin the playback again.
		if (current != null && restart && mode == MODE_PLAY) {
			dropQueued(current);
			releaseDecoder();
			activeBegun = false;
		}
		// A served record keeps the engine only while its session is open and it is still
		// registered.
		if (current != null && current.isSessionActive() && isRegistered(current)) {
			return current;
		}
		if (current != null) {
			finish(current, mode);
		}

		// nothing served: the record waiting longest to play
		SttAudioRecord next = null;
		for (SttAudioRecord rec : list) {
			// Type 1 records must also pass canAutoplay; among the rest the smallest
			// getSessionBytes, the oldest start, wins.
			if (isWaitingToPlay(rec) && (rec.getSessionType() != 1 || rec.canAutoplay(now))
				&& (next == null || rec.getSessionBytes() < next.getSessionBytes())) {
				next = rec;
			}
		}
		if (next != null) {
			setActive(next, MODE_PLAY);
		}
		synchronized (AudioEngine.class) {
			// busy is recomputed only on this path; the earlier returns leave it as setActive set
			// it, true.
			busy = next != null || talk != null || !playQueue.isEmpty();
		}
		return next;
	}

	private static boolean isRegistered(SttAudioRecord rec) {
		synchronized (AudioEngine.class) {
			return sessions.contains(rec);
		}
	}

	private void setActive(SttAudioRecord rec, int mode) {
		synchronized (AudioEngine.class) {
			activeSession = rec;
			activeMode = mode;
			busy = true;
		}
		activeBegun = false;
		playEnded = false;
		talkState = 0;
		// The per-record state is reset here so the next serve call runs its setup again.
		SttServiceCore.requestUpdate(0, 8011);
	}

	// the record is no longer served: its queued audio is dropped
	private void finish(SttAudioRecord rec, int mode) {
		if (mode == MODE_TALK) {
			if (recorder != null) {
				// The recorder thread ends by itself once it sees the request; the engine only
				// forgets it.
				recorder.stopRequested = true;
				recorder = null;
			}
			synchronized (this) {
				talkMode = false;
			}
		}
		if (mode == MODE_PLAY) {
			dropQueued(rec);
			releaseDecoder();
		}
		rec.clearHeaderFlag();
		synchronized (AudioEngine.class) {
			// Cleared only if still this record, so a record set active meanwhile is kept.
			if (activeSession == rec) {
				activeSession = null;
				activeMode = 0;
			}
		}
		SttServiceCore.requestUpdate(0, 8012);
	}

	/**
	 * A talk: the record's start effect, then the capture while its session is ready, then (with
	 * the last block queued) its end effect; the player's end marker completes the session.
	 */
	private void serveTalk(SttAudioRecord rec) {
		if (!activeBegun) {
			activeBegun = true;
			requestFocus();
			rec.scheduleActions();
		}
		boolean ready = rec.hasHeader();
		switch (talkState) {
			case 0:
				// isSessionStale: the start effect has played or there is none
				if (ready && rec.isSessionStale()) {
					recorder = new Recorder(rec);
					recorder.start();
					talkState = 1;
				}
				break;
			case 1:
				// The session stopping being ready ends the capture; the recorder then closes the
				// encoder and queues the end block.
				if (!ready) {
					recorder.stopRequested = true;
				}
				if (recorder.finished) {
					// A talk that failed before any frame is reset with flag 4 and the error tone
					// plays.
					if (recorder.frames == 0 && recorder.failed) {
						rec.resetFlags(4);
						reportError(1, 0);
					}
					recorder = null;
					talkState = 2;
				}
				break;
			case 2:
				// Runs once after the capture, so the end effect and actions are scheduled a
				// single time.
				rec.clearDirty();
				rec.scheduleActions();
				talkState = 3;
				break;
			default:
				break;
		}
	}

	/**
	 * A playback: the record's blocks are read (SttAudioRecord.processNext) while fewer than
	 * PLAY_AHEAD wait at the player, then decoded; the end block brings the end effect.
	 */
	private void servePlay(SttAudioRecord rec) {
		if (!activeBegun) {
			// With the focus refused the session is reset, and the next selectActive finishes the
			// record.
			if (!requestFocus()) {
				rec.resetSession();
				return;
			}
			activeBegun = true;
			playEnded = false;
			synchronized (this) {
				lastPlayed = rec;
			}
			rec.beginPlayback();
		}
		// Decoding right after each read puts the PCM in playQueue, so countQueued sees it; with 8
		// blocks waiting, reading pauses until the player takes one.
		while (!playEnded && countQueued(rec) < PLAY_AHEAD && rec.isSessionActive()) {
			// processNext returning false means there is nothing more to read now.
			if (!rec.processNext()) {
				break;
			}
			decodePending();
		}
	}

	private void decodePending() {
		AudioBlock packet;
		while ((packet = decodeQueue.poll()) != null) {
			try {
				decode(packet);
			} catch (Exception e) {
				SttServiceCore.logError(TAG, e);
				// A failed decode drops the decoder so the next frame builds a new one through
				// decoderFor.
				releaseDecoder();
			}
		}
	}

	private void decode(AudioBlock packet) {
		SttAudioRecord rec = packet.session;
		if (rec == null) {
			packet.releaseFlags(0);
			return;
		}
		decoded.clear();
		ByteBuffer frame = packet.buffer;
		if (frame != null && packet.hasFlags(FLAG_SILENCE)) {
			// A hole plays as 2048 zero bytes, one frame of silence, without the decoder.
			ByteBuffer pcm = SttServiceCore.obtainBuffer(FRAME_BYTES, 8020);
			// Every byte is written, so the result is silence whatever the pooled buffer held.
			for (int i = 0; i < FRAME_BYTES; i++) {
				pcm.put(i, (byte) 0);
			}
			decoded.add(pcm);
		} else if (frame != null && frame.limit() > 7) {
			int rate = rec.getSampleRate() > 0 ? rec.getSampleRate() : rateOfFrame(frame);
			decodeFrame(frame, rate, false, packet.time);
		}
		// The end block sends end of stream so the decoder gives out the PCM it still holds.
		if (packet.endFlag && decoder != null) {
			decodeFrame(null, decoderRate, true, packet.time);
		}
		// The frame is freed before its PCM is queued, since the PCM lives in its own buffers.
		packet.releaseFlags(0);

		for (ByteBuffer pcm : decoded) {
			AudioBlock block = rec.nextDecodedBlock(pcm, false, packet.time);
			if (block == null) {
				// A PCM buffer the record turns down goes back to the pool.
				SttServiceCore.recycleBuffer(pcm, 8021);
				continue;
			}
			// the start effect, when due, goes to the player ahead of the first decoded block
			rec.scheduleActions();
			enqueuePlay(block);
		}
		decoded.clear();

		if (packet.endFlag) {
			// playEnded stops servePlay reading, and the decoder is freed so the next record
			// starts with a fresh one.
			playEnded = true;
			rec.clearEnqueued();
			rec.scheduleActions();
			releaseDecoder();
		}
	}

	// feeds one ADTS frame (or the end of stream) to the decoder, its PCM output goes to decoded
	private void decodeFrame(ByteBuffer frame, int rate, boolean eos, long timeMs) {
		MediaCodec dec = decoderFor(rate);
		// Without a free input buffer within 10 ms the frame is skipped.
		int in = dec.dequeueInputBuffer(10000);
		if (in < 0) {
			return;
		}
		ByteBuffer input = dec.getInputBuffer(in);
		input.clear();
		int size = 0;
		if (frame != null) {
			ByteBuffer payload = frame.duplicate();
			// the header is 7 bytes, 9 with a CRC (protection_absent clear)
			payload.position((frame.get(1) & 1) != 0 ? 7 : 9);
			// The payload is cut to the input buffer's size, so an oversized frame loses its tail.
			size = Math.min(payload.remaining(), input.remaining());
			payload.limit(payload.position() + size);
			input.put(payload);
		}
		// The presentation time is the block time in microseconds.
		dec.queueInputBuffer(in, 0, size, timeMs * 1000L, eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
		// At most 8 outputs per frame, waiting 2 ms each, or 10 ms at end of stream; a format
		// change counts as one of them.
		for (int i = 0; i < 8; i++) {
			int out = dec.dequeueOutputBuffer(decodeInfo, eos ? 10000 : 2000);
			if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = dec.getOutputFormat();
				// The channel count is read so toMono mixes stereo output down.
				decoderChannels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
				continue;
			}
			if (out < 0) {
				break;
			}
			ByteBuffer output = dec.getOutputBuffer(out);
			if (decodeInfo.size > 0 && output != null) {
				output.position(decodeInfo.offset);
				output.limit(decodeInfo.offset + decodeInfo.size);
				decoded.add(toMono(output, decoderChannels));
			}
			dec.releaseOutputBuffer(out, false);
			if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				break;
			}
		}
	}

	// 16-bit PCM into a pooled buffer (its byte order stays, the pool checks it), stereo mixed down to mono
	private static ByteBuffer toMono(ByteBuffer pcm, int channels) {
		channels = Math.max(channels, 1);
		// Capped at 4092 frames, so the output is at most 8184 bytes.
		int frames = Math.min(pcm.remaining() / (2 * channels), 8184 / 2);
		ByteBuffer out = SttServiceCore.obtainBuffer(frames * 2, 8022);
		pcm.order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			int sum = 0;
			for (int c = 0; c < channels; c++) {
				// Two channels of 1000 and -200 sum to 800 and give 400, written low byte first as
				// 0x90 0x01; the division truncates toward zero.
				sum += pcm.getShort();
			}
			out.put((byte) (sum / channels)).put((byte) ((sum / channels) >> 8));
		}
		out.flip();
		return out;
	}

	private MediaCodec decoderFor(int rate) {
		// A decoder is kept while the rate stays; a new rate closes it and builds another.
		if (decoder != null && decoderRate == rate) {
			return decoder;
		}
		releaseDecoder();
		try {
			MediaCodec dec = MediaCodec.createDecoderByType(MIME);
			MediaFormat format = MediaFormat.createAudioFormat(MIME, rate, 1);
			// AudioSpecificConfig: AAC LC (2), the rate's index, 1 channel
			int index = sampleRateToIndex(rate);
			// At 16000 Hz, index 8, the two bytes are (2 << 3) | 4 = 0x14 and 0x08.
			format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (1 << 3))}));
			dec.configure(format, null, null, 0);
			dec.start();
			decoder = dec;
			decoderRate = rate;
			decoderChannels = 1;
			return dec;
		} catch (java.io.IOException e) {
			// Rethrown unchecked so decodePending catches it and logs it.
			throw new IllegalStateException(e);
		}
	}

	private void releaseDecoder() {
		MediaCodec dec = decoder;
		// The fields are cleared first, so a failing stop or release leaves no stale decoder
		// behind.
		decoder = null;
		decoderRate = 0;
		if (dec != null) {
			try {
				dec.stop();
			} catch (Exception ignored) {
			}
			dec.release();
		}
	}

	private int countQueued(SttAudioRecord rec) {
		int count = 0;
		// Counts only the given record's blocks; effects without a record are not counted.
		for (AudioBlock block : playQueue) {
			if (block.session == rec) {
				count++;
			}
		}
		return count;
	}

	private void dropQueued(SttAudioRecord rec) {
		Iterator<AudioBlock> it = playQueue.iterator();
		while (it.hasNext()) {
			AudioBlock block = it.next();
			if (block.session == rec) {
				it.remove();
				// The removed blocks give back their buffers.
				block.releaseFlags(0);
			}
		}
		AudioBlock pending;
		// The whole decode queue is emptied, whatever record its blocks belong to.
		while ((pending = decodeQueue.poll()) != null) {
			pending.releaseFlags(0);
		}
		// The player then discards audio already written to the track.
		flushTrack = true;
	}

	////////// focus and route

	private boolean requestFocus() {
		synchronized (this) {
			// Once granted the focus is kept until abandonFocus, so repeated requests do not reach
			// the AudioManager.
			if (hasFocus) {
				return true;
			}
		}
		AudioManager am = audioManager();
		// Transient focus on the voice-call stream, the stream the AudioTrack plays on.
		boolean granted = am != null && am.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		synchronized (this) {
			hasFocus = granted;
		}
		return granted;
	}

	private void abandonFocus() {
		synchronized (this) {
			if (!hasFocus) {
				return;
			}
			// Cleared before the AudioManager call, so a second call returns early.
			hasFocus = false;
		}
		AudioManager am = audioManager();
		if (am != null) {
			am.abandonAudioFocus(this);
		}
	}

	// a call or another app takes the audio: the playback stops
	@Override
	public void onAudioFocusChange(int change) {
		// A transient loss stops the playback just as a permanent one does; ducking is not
		// handled.
		if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			abandonFocus();
			stopPlayback(3);
		}
	}

	// Bluetooth SCO when the core has it active, a wired headset, the speaker when the core says so, else the earpiece
	private int pickRoute() {
		SttServiceCore core = SttServiceCore.getInstance();
		boolean sco, wired;
		synchronized (this) {
			sco = scoConnected;
			wired = wiredPlugged;
		}
		// SCO needs Bluetooth support from the core; then the wired headset; then the speaker,
		// which is also used without a core.
		if (core != null && (core.isScoActive() || sco) && core.isSupportBluetooth()) {
			return ROUTE_SCO;
		}
		if (wired) {
			return ROUTE_WIRED;
		}
		return core == null || core.shouldUseSpeaker() ? ROUTE_SPEAKER : ROUTE_EARPIECE;
	}

	private void applyRoute(boolean active) {
		int route = active ? pickRoute() : ROUTE_NONE;
		boolean sco;
		synchronized (this) {
			// Nothing is done while the route is the same and no refresh asked for it.
			if (route == appliedRoute && !routeDirty) {
				return;
			}
			appliedRoute = route;
			routeDirty = false;
			sco = scoStarted;
			// scoStarted records whether SCO was started here, so SCO is started or stopped only
			// on a change.
			scoStarted = route == ROUTE_SCO;
		}
		AudioManager am = audioManager();
		if (am == null) {
			return;
		}
		try {
			// Any route but ROUTE_NONE puts the device in communication mode.
			am.setMode(route == ROUTE_NONE ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
			if (sco != (route == ROUTE_SCO)) {
				if (route == ROUTE_SCO) {
					am.startBluetoothSco();
				} else {
					am.stopBluetoothSco();
				}
				am.setBluetoothScoOn(route == ROUTE_SCO);
			}
			// The speakerphone is on only for ROUTE_SPEAKER, off for every other route.
			am.setSpeakerphoneOn(route == ROUTE_SPEAKER);
		} catch (Exception e) {
			SttServiceCore.logError(TAG, e);
		}
	}

	private void release() {
		Recorder r = recorder;
		if (r != null) {
			r.stopRequested = true;
		}
		releaseDecoder();
		abandonFocus();
		// ROUTE_NONE brings the audio mode back to normal and stops SCO if it was started.
		applyRoute(false);
	}

	////////// the recorder

	/**
	 * Captures one talk at the record's sample rate (16 kHz when it has none), encodes AAC-LC and
	 * queues each frame with its ADTS header as the record's next block; the last block carries
	 * the end flag.
	 */
	private final class Recorder extends SttServiceCore.NamedThread {
		final SttAudioRecord rec;
		/**
		 * Volatile because the engine thread reads them to follow the capture.
		 */
		volatile boolean stopRequested = false, finished = false, failed = false;
		volatile int frames = 0;
		private int rate;
		private long samples = 0;
		private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		Recorder(SttAudioRecord rec) {
			super("SttAudioRec");
			this.rec = rec;
		}

		@Override
		void runBody() {
			AudioRecord ar = null;
			MediaCodec enc = null;
			AutomaticGainControl agc = null;
			try {
				rec.setSampleRate(DEFAULT_RATE);
				// The rate is read back from the record after setting it, and the record's value
				// is the one used.
				rate = rec.getSampleRate();
				int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4));
				if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new Exception("_A1");
				}
				SttServiceCore core = SttServiceCore.getInstance();
				// Gain control is added only when the option is on and the device offers it.
				if (core != null && core.getBoolParam("OptAutoRecVolumeControl") && AutomaticGainControl.isAvailable()) {
					agc = AutomaticGainControl.create(ar.getAudioSessionId());
					if (agc != null) {
						agc.setEnabled(true);
					}
				}
				enc = MediaCodec.createEncoderByType(MIME);
				MediaFormat format = MediaFormat.createAudioFormat(MIME, rate, 1);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES);
				enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				enc.start();
				ar.startRecording();
				// The record is marked after the capture has started.
				rec.markHeaderSet();

				byte[] pcm = new byte[FRAME_BYTES];
				while (!stopRequested && !isInterrupted()) {
					touch();
					int read = ar.read(pcm, 0, pcm.length);
					if (read < 0) {
						throw new Exception("_A2: " + read);
					}
					if (read == 0) {
						// An empty read waits 10 ms instead of spinning.
						Thread.sleep(10);
						continue;
					}
					AudioBlock block = rec.nextRecordedBlock(ByteBuffer.wrap(pcm, 0, read), 0, false);
					if (block == null) {
						// The record refusing the block ends the capture.
						break;
					}
					encode(enc, block.buffer);
				}
				// End of stream drains the frames the encoder still holds.
				encode(enc, null);
			} catch (InterruptedException ignored) {
			} catch (Exception e) {
				// Any failure ends the capture; serveTalk reports it only when no frame was made.
				failed = true;
				SttServiceCore.logError(TAG, e);
			}
			// The capture, gain control and encoder are freed on every path, success or failure.
			if (ar != null) {
				try {
					ar.stop();
				} catch (Exception ignored) {
				}
				ar.release();
			}
			if (agc != null) {
				agc.release();
			}
			if (enc != null) {
				try {
					enc.stop();
				} catch (Exception ignored) {
				}
				enc.release();
			}
			try {
				// An end block is written only after at least one frame and when claimWrite holds;
				// its time is samples × 1000 / rate ms.
				if (frames > 0 && rec.claimWrite()) {
					AudioBlock end = rec.nextEncodedBlock(null, true, samples * 1000L / rate);
					if (end != null) {
						rec.queueRecorded(end);
					}
				}
			} catch (Exception e) {
				SttServiceCore.logError(TAG, e);
			}
			// Set last, after everything is freed, so serveTalk sees a finished recorder only when
			// nothing remains open.
			finished = true;
			notifyWaiters();
		}

		// PCM into the encoder (null: the end of stream), then its output
		private void encode(MediaCodec enc, ByteBuffer pcm) throws Exception {
			if (pcm == null) {
				int in = enc.dequeueInputBuffer(10000);
				if (in >= 0) {
					enc.queueInputBuffer(in, 0, 0, samples * 1000000L / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
				drain(enc, true);
				return;
			}
			// Up to 50 tries of 10 ms each for input; the encoder's output is drained between
			// tries so its input frees up.
			for (int tries = 0; pcm.hasRemaining() && tries < 50; tries++) {
				int in = enc.dequeueInputBuffer(10000);
				if (in < 0) {
					drain(enc, false);
					continue;
				}
				ByteBuffer input = enc.getInputBuffer(in);
				input.clear();
				int size = Math.min(input.remaining(), pcm.remaining());
				ByteBuffer part = pcm.duplicate();
				part.limit(part.position() + size);
				input.put(part);
				pcm.position(pcm.position() + size);
				enc.queueInputBuffer(in, 0, size, samples * 1000000L / rate, 0);
				// samples counts 16-bit samples for the timestamps: 2048 bytes add 1024, 64000 µs
				// at 16 kHz.
				samples += size / 2;
				drain(enc, false);
			}
		}

		private void drain(MediaCodec enc, boolean eos) throws Exception {
			for (int i = 0; i < 64; i++) {
				// Without end of stream, an empty output returns at once; with it each of the 64
				// tries waits 10 ms.
				int out = enc.dequeueOutputBuffer(info, eos ? 10000 : 0);
				if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (!eos) {
						return;
					}
					continue;
				}
				if (out < 0) {
					continue;
				}
				ByteBuffer output = enc.getOutputBuffer(out);
				// The codec config output is skipped, since every frame's ADTS header carries the
				// format.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && output != null) {
					output.position(info.offset);
					output.limit(info.offset + info.size);
					frame(output);
				}
				enc.releaseOutputBuffer(out, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			}
		}

		// one AAC frame: ADTS header + payload, one 640-byte slot at most
		private void frame(ByteBuffer payload) throws Exception {
			// A 100-byte payload makes a 107-byte frame.
			int size = payload.remaining() + 7;
			if (size > SLOT_SIZE) {
				SttServiceCore.logDebug(TAG, "[AUDIO] frame dropped, " + size + " bytes\n");
				return;
			}
			byte[] header = new byte[7];
			rec.writeHeader(header, 0, size);
			ByteBuffer buffer = SttServiceCore.obtainBuffer(size, 8030);
			buffer.put(header).put(payload);
			buffer.rewind();
			// The time comes from the frame count before it is raised: frame 0 at 0 ms, frame 1 at
			// 64 ms at 16 kHz.
			AudioBlock block = rec.nextEncodedBlock(buffer, false, frames * (long) FRAME_SAMPLES * 1000L / rate);
			if (block == null) {
				SttServiceCore.recycleBuffer(buffer, 8031);
				// The record refusing the frame ends the capture.
				stopRequested = true;
				return;
			}
			frames++;
			rec.setDuration(frames * (long) FRAME_SAMPLES * 1000L / rate);
			rec.queueRecorded(block);
		}
	}

	////////// the player

	private final class PlayerThread extends SttServiceCore.NamedThread {

		PlayerThread() {
			super("SttAudioPlay");
		}

		@Override
		void runBody() {
			long emptySince = 0;
			try {
				while (running && !isInterrupted()) {
					touch();
					// The 250 ms wait lets flushTrack and the idle release be checked even when no
					// block comes.
					AudioBlock block = playQueue.poll(250, TimeUnit.MILLISECONDS);
					if (flushTrack) {
						flushTrack = false;
						AudioTrack t = track;
						if (t != null) {
							// pause and flush throw away what the track has buffered, then play
							// resumes for new blocks.
							t.pause();
							t.flush();
							t.play();
						}
					}
					if (block == null) {
						long now = System.currentTimeMillis();
						emptySince = emptySince == 0 ? now : emptySince;
						// The track is freed after more than 3 s without blocks and only while the
						// engine is idle.
						if (now - emptySince > 3000 && isIdle()) {
							releaseTrack();
						}
						continue;
					}
					emptySince = 0;
					beginLoop();
					try {
						play(block);
					} catch (Exception e) {
						SttServiceCore.logError(TAG, e);
						// A failed block frees the track; trackFor builds a new one for the next
						// block.
						releaseTrack();
					}
					endLoop();
				}
			} catch (InterruptedException ignored) {
			}
			releaseTrack();
		}
	}

	private void play(AudioBlock block) {
		SttAudioRecord rec = block.session;
		ByteBuffer buffer = block.buffer;
		if (buffer != null && buffer.remaining() > 0) {
			// A copy, so the gain is applied without changing the block's own buffer.
			byte[] data = new byte[buffer.remaining()];
			buffer.duplicate().get(data);
			boolean fx = block.hasFlags(FLAG_FX);
			// effects are made at their volume; voice takes the record's voice volume
			if (!fx && rec != null) {
				applyGain(data, rec.getRateFactorHigh());
			}
			// An effect without a record plays at 16 kHz, anything else at the record's rate; a
			// new rate rebuilds the track.
			AudioTrack t = trackFor(fx && rec == null ? DEFAULT_RATE : rateOf(rec));
			t.write(data, 0, data.length);
			playedBytes += data.length;
			if (!fx && rec != null) {
				rec.markHeaderSet();
			}
		}
		// Markers -2 and -4 go to the record once the audio ahead of them in the queue has been
		// written; -4 also completes the record.
		if (rec != null && (block.blockType == -2 || block.blockType == -4)) {
			rec.setSessionStatus(block.blockType);
			if (block.blockType == -4) {
				rec.markCompleted();
			}
			notifyWaiters();
		}
		// Every block is released here, with or without audio.
		block.releaseFlags(0);
	}

	private AudioTrack trackFor(int rate) {
		AudioTrack t = track;
		// A track is kept while the rate stays the same.
		if (t != null && trackRate == rate) {
			return t;
		}
		releaseTrack();
		int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		t = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4), AudioTrack.MODE_STREAM);
		t.play();
		track = t;
		trackRate = rate;
		return t;
	}

	private void releaseTrack() {
		AudioTrack t = track;
		track = null;
		trackRate = 0;
		if (t != null) {
			try {
				t.stop();
			} catch (Exception ignored) {
			}
			t.release();
		}
	}

	private static int rateOf(SttAudioRecord rec) {
		int rate = rec != null ? rec.getSampleRate() : 0;
		// No record or a rate of 0 or less gives 16 kHz.
		return rate > 0 ? rate : DEFAULT_RATE;
	}

	// 16-bit little-endian samples scaled, clipped at the limits
	static void applyGain(byte[] data, float gain) {
		// A gain of exactly 1 leaves the samples untouched.
		if (gain == 1.0f) {
			return;
		}
		for (int i = 0; i + 1 < data.length; i += 2) {
			int sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
			// 20000 at gain 2 becomes 40000 and is clipped to 32767; an odd trailing byte is left
			// as it is.
			sample = Math.max(-32768, Math.min(32767, Math.round(sample * gain)));
			data[i] = (byte) sample;
			data[i + 1] = (byte) (sample >> 8);
		}
	}

	/**
	 * An effect's sound: a 150 ms tone, pitched by the effect number (0: the voice-volume tone,
	 * -1: the error tone), faded in and out.
	 */
	static ByteBuffer tone(int id, int rate, float gain) {
		// Id 3 at 16000 Hz with gain 0.5 gives 640 Hz, 2400 samples (150 ms), a 160-sample (10 ms)
		// fade and a peak of 8000; id -1 gives 300 Hz for 300 ms.
		double freq = id < 0 ? 300.0 : 400.0 + 80.0 * id;
		int count = rate * (id < 0 ? 300 : 150) / 1000;
		int fade = rate / 100;
		ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			// The envelope rises from 0 over the first fade samples and falls back to 0 at the
			// last one.
			double envelope = Math.min(1.0, Math.min(i, count - 1 - i) / (double) fade);
			pcm.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * envelope * 16000 * gain));
		}
		pcm.rewind();
		return pcm;
	}

	////////// dumps

	String dumpState() {
		SttAudioRecord active;
		int mode, disabled, count;
		boolean silent, dnd, idle;
		// The class-guarded values are read first and the instance ones under a separate lock, so
		// the two locks are never held together.
		synchronized (AudioEngine.class) {
			active = activeSession;
			mode = activeMode;
			disabled = disabledSources;
			count = sessions.size();
			silent = ringerSilent;
			dnd = dndActive;
			idle = activeSession == null && !busy;
		}
		synchronized (this) {
			return "\trunning: " + running + ", idle: " + idle + ", talk mode: " + talkMode + ", disabled: 0x"
				+ Integer.toHexString(disabled) + ", sessions: " + count + "\n"
				+ "\tactive: " + active + " (mode " + mode + "), ringer silent: " + silent + ", dnd: " + dnd
				+ ", last error: " + lastError + "\n";
		}
	}

	String dumpRecorder() {
		Recorder r = recorder;
		return "\trecorder: " + (r == null ? "idle" : r.rec + ", frames: " + r.frames + ", stopping: " + r.stopRequested)
			+ ", talk state: " + talkState + "\n";
	}

	String dumpPlayer() {
		return "\tplayer: track " + (track != null ? trackRate + " Hz" : "none") + ", written: " + playedBytes
			+ " B, decoder: " + (decoder != null ? decoderRate + " Hz" : "none") + "\n";
	}

	synchronized String dumpFocus() {
		return "\tfocus: " + hasFocus + "\n";
	}

	synchronized String dumpRoutes() {
		return "\troute: " + appliedRoute + ", wired: " + wiredPlugged + ", sco: " + scoConnected + "/" + scoStarted
			+ ", volumes: " + volumes + "\n";
	}

	String dumpQueue() {
		return "\tqueues: dispatch " + dispatchQueue.size() + ", received " + receivedQueue.size() + ", decode "
			+ decodeQueue.size() + ", play " + playQueue.size() + "\n";
	}
}
