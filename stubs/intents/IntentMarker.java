// Stand-in for the push SDK's intent marker, used by notification.NotificationBuilderImpl: marks an
// intent with its request code, as an extra named by the marker's tag.
package intents;

import android.content.Intent;

public final class IntentMarker {
    public static final IntentMarkerCompanion Companion = new IntentMarkerCompanion();
    private final String tag;

    private IntentMarker(String tag) {
        this.tag = tag;
    }

    public void mark(Intent intent, int requestCode) {
        intent.putExtra(tag, requestCode);
    }

    public static final class IntentMarkerCompanion {
        public IntentMarker forTag(String tag) {
            return new IntentMarker(tag);
        }
    }
}
