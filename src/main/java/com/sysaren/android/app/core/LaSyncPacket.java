/*
 * Only nests types: the inner LaSyncState holds a single field, streamId, which is 0 in every new
 * instance.
 */
package com.sysaren.android.app.core;

/**
 * The LAN sync exchange of a live record.
 */
class LaSyncPacket {
	static class Sync {
		// the payload of a record's LAN sync entry: the sync action to send (SttAudioRecord codes
		// 10, 11, 15, 18)
		static class LaSyncState {
			int streamId = 0;
		}
	}
}
