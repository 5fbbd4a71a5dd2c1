/*
 * Holds small work items the transport keeps: the state of one uploaded log chunk and a push
 * trigger.
 */
package com.sysaren.android.app.core;

import java.util.Map;

/**
 * Work items the core hands to the transport.
 */
class SttTasks {

	// upload of the debug log in chunks
	static class LogUpload {
		// the last chunk sent: when it was made and how many bytes of the log it held
		static class ReportState {
			/**
			 * createdAt identifies the chunk in a LOG_ACK; reportLength is how many log bytes get
			 * trimmed once it is acked.
			 */
			long createdAt = 0;
			int reportLength = 0;
		}
	}

	// a push message: the server has something for this client, so the transport connects and syncs
	static class PushTask {
		PushTask(Map<?, ?> data) {
		}
	}
}
