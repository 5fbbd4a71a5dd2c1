/*
 * Sets and clears the static hooks a talk needs under Robolectric. install must run before the
 * core records and uninstall after, because the audio source set on ShadowAudioRecord is static.
 * talk() reads the engine's current talking record.
 */
package com.sysaren.android.app.core;

import static org.robolectric.Shadows.shadowOf;

import com.sysaren.android.app.AppHost;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * What a talk needs under Robolectric: the microphone permission, a microphone that gives silence
 * at about the real pace, and codecs for the engine's MIME type (AudioEngineTest's byte maps).
 */
public final class Mic {
	private Mic() {}

	public static void install() {
		shadowOf(AppHost.app()).grantPermissions("android.permission.RECORD_AUDIO");
		AudioEngineTest.addCodecs();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					// Each read sleeps 20 ms and reports the whole request as read without writing
					// to the buffer; an interrupt returns 0 bytes.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	public static void uninstall() {
		ShadowAudioRecord.clearSource();
	}

	// the record of the talk now being captured, or null
	public static SttAudioRecord talk() {
		return AudioEngine.getTalkingUser();
	}
}
