/*
 * Declares only an empty nested holder, so a session keeping ResampleParams has no output value to
 * read.
 */
package com.sysaren.android.app.core;

/**
 * The output settings a record's session holds (SttAudioRecord.getResampleParams). The audio
 * engine plays each record at its own rate and applies the group's voice volume itself, so none
 * are read.
 */
class AudioResampler {
	static class ResampleParams {
	}
}
