package com.sysaren.android.app.core;

import java.nio.ByteBuffer;

/**
 * Converts 16-bit PCM between sample rates with a gain, for a record's output.
 */
class AudioResampler {
	static class ResampleParams {
		int inputRate = 0;
		int outputRate = 0;
		final ByteUtils.GainSettings gain = new ByteUtils.GainSettings();
	}

	// a new pooled buffer with the converted samples
	static ByteBuffer resample(ByteBuffer pcm, ResampleParams params) {
		return ByteUtils.resampleAudio(pcm, params.inputRate, params.outputRate, params.gain);
	}
}
