package com.sysaren.android.app.core;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * The service core's audio: capture, AAC encoding into blocks, decoding and playback, routing,
 * audio focus and the effects. The core creates it in startCore and calls it from its thread.
 * This holds the members the core and the records call; capture and playback are not done yet,
 * so the engine stays idle: it starts no talk, plays nothing and drops the blocks handed to it.
 */
class AudioEngine {

	/**
	 * One block of a record's audio on its way between the recorder, the file, the network and
	 * the player. blockType is the block's index in the record (negative ids are effects and
	 * markers); a block without a buffer carries only its index and the end flag. The low four
	 * flag bits are holds: the buffer goes back to the pool once no hold is left.
	 */
	static class AudioBlock {
		final SttAudioRecord session;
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

		synchronized void addFlags(int flags) {
			this.flags |= flags;
		}

		void releaseFlags(int flags) {
			ByteBuffer free = null;
			synchronized (this) {
				this.flags &= ~flags;
				if ((this.flags & 0xF) == 0 && buffer != null) {
					free = buffer;
					buffer = null;
				}
			}
			SttServiceCore.recycleBuffer(free, 6);
		}
	}

	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private static final Set<SttAudioRecord> sessions = new HashSet<>();
	private static boolean enabled = true;

	// ADTS sampling frequency index; 15 means an explicit rate
	static int sampleRateToIndex(int sampleRate) {
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			if (SAMPLE_RATES[i] == sampleRate) {
				return i;
			}
		}
		return 15;
	}

	// the silence that stands for a missing block: one 1024-sample frame of 16-bit PCM
	static ByteBuffer bufferForRate(int sampleRate) {
		ByteBuffer bb = SttServiceCore.obtainBuffer(2048, 7);
		for (int i = 0; i < 2048; i++) {
			bb.put(i, (byte) 0);
		}
		return bb;
	}

	static void registerSession(SttAudioRecord record) {
		synchronized (sessions) {
			sessions.add(record);
		}
	}

	static void unregisterSession(SttAudioRecord record) {
		synchronized (sessions) {
			sessions.remove(record);
		}
	}

	// the record being recorded or played now
	static SttAudioRecord getActiveSession() {
		return null;
	}

	static SttAudioRecord getPrioritySession() {
		return null;
	}

	static SttAudioRecord getTalkingUser() {
		return null;
	}

	static SttAudioRecord getPlayingUser() {
		return null;
	}

	static boolean hasActiveSessions() {
		return getActiveSession() != null;
	}

	static boolean isIdle() {
		return getActiveSession() == null;
	}

	static boolean isPlaying() {
		return getPlayingUser() != null;
	}

	static void notifyWaiters() {
		synchronized (AudioEngine.class) {
			AudioEngine.class.notifyAll();
		}
	}

	static void setEnabled(boolean on, int source) {
		synchronized (AudioEngine.class) {
			enabled = on;
		}
	}

	static void stopPlayback(int source) {
	}

	static void onRingerModeChanged() {
	}

	static void refreshDndState() {
	}

	static void onUiStateChanged() {
	}

	void startEngine() {
	}

	void tick(long now) {
	}

	void shutdown() {
		synchronized (sessions) {
			sessions.clear();
		}
	}

	void refresh() {
	}

	void command(int command, int arg) {
	}

	void handleIntent(Intent intent) {
	}

	// the audio path is open (headset icon)
	boolean isActive() {
		return false;
	}

	void onScreenChanged() {
	}

	void onVolumeChanged(int stream, int prevVolume, int volume, int source, int showUi) {
	}

	void onHeadsetPlug(boolean plugged, boolean mic) {
	}

	void onScoStateChanged(int state, int prevState) {
	}

	void onSettingsChanged() {
	}

	// starts or stops the capture for a talk; false when it cannot start
	boolean setTalking(boolean talking, int source) {
		return false;
	}

	void reportError(int kind, int code) {
		SttServiceCore.logDebug("SttAudio", "[AUDIO] error " + kind + " / " + code + "\n");
	}

	void enqueueDecode(AudioBlock packet) {
		packet.releaseFlags(0);
	}

	void enqueueDispatch(AudioBlock packet) {
		packet.releaseFlags(0);
	}

	void enqueueReceived(AudioBlock packet) {
		packet.releaseFlags(0);
	}

	void enqueuePlay(AudioBlock packet) {
		packet.releaseFlags(0);
	}

	void loadFxSettings(SttChannel2.FxSettings fx) {
	}

	void playBlockById(int blockId, SttAudioRecord record, int marker) {
	}

	boolean playRecord(SttAudioRecord record, boolean auto, int position, SttChannel2.FxSettings fx) {
		return false;
	}

	void sendAutoplayEvent(SttAudioRecord record) {
	}

	void tryStartRecording(boolean force, int source) {
	}

	String dumpState() {
		synchronized (sessions) {
			return "\tenabled: " + enabled + ", sessions: " + sessions.size() + "\n";
		}
	}

	String dumpRecorder() {
		return "\trecorder: idle\n";
	}

	String dumpPlayer() {
		return "\tplayer: idle\n";
	}

	String dumpFocus() {
		return "\tfocus: none\n";
	}

	String dumpRoutes() {
		return "\troute: default\n";
	}

	String dumpQueue() {
		return "\tqueue: 0\n";
	}
}
