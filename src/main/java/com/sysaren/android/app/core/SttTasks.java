package com.sysaren.android.app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Work items the core hands to the transport.
 */
class SttTasks {

	// upload of the debug log in chunks
	static class LogUpload {
		// the last chunk sent: when it was made and how many bytes of the log it held
		static class ReportState {
			long createdAt = 0;
			int reportLength = 0;
		}
	}

	// a push message's data, to be acted on by the transport (e.g. a sync request)
	static class PushTask {
		final Map<String, String> data = new HashMap<>();
		final long receivedTs = System.currentTimeMillis();

		PushTask(Map<?, ?> data) {
			if (data != null) {
				for (Map.Entry<?, ?> e : data.entrySet()) {
					this.data.put(String.valueOf(e.getKey()), e.getValue() != null ? String.valueOf(e.getValue()) : null);
				}
			}
		}
	}
}
