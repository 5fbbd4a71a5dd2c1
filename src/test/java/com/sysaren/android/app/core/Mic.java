package com.sysaren.android.app.core;

import static org.robolectric.Shadows.shadowOf;

import com.sysaren.android.app.AppHost;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * What a talk needs under Robolectric: the microphone permission, a microphone that gives silence
 * at about the real pace, and codecs for the engine's MIME type (AudioEngineTest's byte maps).
 */
public final class Mic {
	private Mic() {}

	public static void install() {
		shadowOf(AppHost.app()).grantPermissions("android.permission.RECORD_AUDIO");
		ShadowMediaCodec.addEncoder(AudioEngine.MIME, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
			for (int i = 0; in.remaining() > 0; i++) {
				byte b = in.get();
				if (i % 16 == 0) {
					out.put(b);
				}
			}
		}));
		ShadowMediaCodec.addDecoder(AudioEngine.MIME, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
			while (in.remaining() > 0) {
				byte b = in.get();
				for (int i = 0; i < 16; i++) {
					out.put(b);
				}
			}
		}));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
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
